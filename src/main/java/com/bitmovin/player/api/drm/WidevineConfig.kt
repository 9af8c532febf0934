package com.bitmovin.player.api.drm

import androidx.media3.common.C
import java.util.UUID

/**
 * Widevine DRM settings.
 *
 * @property preferredSecurityLevel Security level asked of the device, e.g. "L3"; null keeps the
 * device default.
 */
class WidevineConfig(
    licenseUrl: String?,
    val preferredSecurityLevel: String? = null,
    val prepareMessageCallback: PrepareMessageCallback? = defaultPrepareMessageCallback,
    val prepareLicenseCallback: PrepareLicenseCallback? = defaultPrepareLicenseCallback,
) : DrmConfig(licenseUrl, UUID) {
    /**
     * Set when the class is initialized, before any instance, so the superclass constructor
     * receives it. Exposed to Java as a static field, like the other configs' UUIDs.
     */
    companion object {
        @JvmField
        val UUID: UUID = C.WIDEVINE_UUID
    }
}
