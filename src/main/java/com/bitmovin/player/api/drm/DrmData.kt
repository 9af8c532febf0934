package com.bitmovin.player.api.drm

/**
 * DRM data found in a source, of the kind [type].
 */
class DrmData(
    val data: ByteArray,
    val type: Type,
) {
    /**
     * Tells how to read [data]; a PSSH box is the only kind.
     */
    enum class Type {
        /**
         * A PSSH box.
         */
        PsshBox,
    }
}
