package com.bitmovin.player.core.drm3

import androidx.media3.exoplayer.drm.ExoMediaDrm
import com.bitmovin.media3.exoplayer.drm.HttpMediaDrmCallback
import com.bitmovin.player.core.network.LicenseRequestFactory
import java.util.UUID

/**
 * An [HttpMediaDrmCallback] that posts key requests through the given [LicenseRequestFactory] and,
 * once [setCallbacks] was called, lets [LicenseCallbacks] change each request body before it is sent
 * and each license response before it is handed back.
 */
internal class LicenseSession(
    licenseUrl: String?,
    isPlayReadyClip: Boolean,
    licenseRequestFactory: LicenseRequestFactory,
) : HttpMediaDrmCallback(licenseUrl, isPlayReadyClip, licenseRequestFactory) {
    /**
     * Null until setCallbacks is called, and requests pass through unchanged until then.
     */
    private var callbacks: LicenseCallbacks? = null

    /**
     * A later call replaces the earlier callbacks. A request already running keeps the ones it
     * read.
     */
    fun setCallbacks(callbacks: LicenseCallbacks) {
        this.callbacks = callbacks
    }

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        // The callbacks are read once, so one request never mixes two different callback objects.
        val callbacks = callbacks ?: return super.executeKeyRequest(uuid, request)
        // Only the request data is replaced. The server URL and request type are kept.
        val preparedRequest = ExoMediaDrm.KeyRequest(
            callbacks.prepareMessage(request.data),
            request.licenseServerUrl,
            request.requestType,
        )
        return callbacks.prepareLicense(super.executeKeyRequest(uuid, preparedRequest))
    }

    interface LicenseCallbacks {
        fun prepareMessage(data: ByteArray): ByteArray

        fun prepareLicense(response: ByteArray): ByteArray
    }
}
