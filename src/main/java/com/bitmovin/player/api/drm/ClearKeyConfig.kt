package com.bitmovin.player.api.drm

import androidx.media3.common.C
import java.util.UUID

/**
 * ClearKey DRM settings: the keys are given here, so no license server is asked.
 */
class ClearKeyConfig(
    val entries: List<ClearKeyConfigEntry>,
) : DrmConfig(null, UUID) {
    /**
     * Set when the class is initialized, before any instance exists. The constructor's superclass
     * call therefore already sees it. ClearKey passes no license URL.
     */
    companion object {
        /**
         * Exposes UUID to Java as a static field.
         */
        @JvmField
        val UUID: UUID = C.CLEARKEY_UUID
    }
}

/**
 * One ClearKey key: [key] and its key id [kid], both as hex strings (16 bytes, 32 digits). Without
 * a [kid], the key is used for the key id the content asks for.
 */
data class ClearKeyConfigEntry(
    val key: String,
    val kid: String? = null,
)
