/*
 * Configures PlayReady DRM by passing the license URL and the PlayReady scheme UUID to DrmConfig,
 * together with optional request and response callbacks.
 */
package com.bitmovin.player.api.drm

import androidx.media3.common.C
import java.util.UUID

/**
 * PlayReady DRM settings.
 */
class PlayReadyConfig(
    licenseUrl: String?,
    val prepareMessageCallback: PrepareMessageCallback? = defaultPrepareMessageCallback,
    val prepareLicenseCallback: PrepareLicenseCallback? = defaultPrepareLicenseCallback,
) : DrmConfig(licenseUrl, UUID) {
    companion object {
        @JvmField
        val UUID: UUID = C.PLAYREADY_UUID
    }
}
