// Stand-in for the engine's modified HttpMediaDrmCallback, built on androidx.media3 (1.8.0).
package com.bitmovin.media3.exoplayer.drm

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import java.util.UUID

/**
 * A [MediaDrmCallback] that posts key and provision requests over HTTP, handed on to androidx's
 * [androidx.media3.exoplayer.drm.HttpMediaDrmCallback]. Open, so subclasses can work around each
 * request.
 */
open class HttpMediaDrmCallback(
    licenseUrl: String?,
    forceDefaultLicenseUrl: Boolean,
    dataSourceFactory: DataSource.Factory,
) : MediaDrmCallback {
    private val delegate = androidx.media3.exoplayer.drm.HttpMediaDrmCallback(
        licenseUrl,
        forceDefaultLicenseUrl,
        dataSourceFactory,
    )

    /** Sets a header for key requests made by the callback. */
    fun setKeyRequestProperty(name: String, value: String) {
        delegate.setKeyRequestProperty(name, value)
    }

    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray =
        delegate.executeProvisionRequest(uuid, request)

    /** A licence server's error response is handed on as its [HttpDataSource.InvalidResponseCodeException] itself. */
    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray = try {
        delegate.executeKeyRequest(uuid, request)
    } catch (e: MediaDrmCallbackException) {
        throw e.cause as? HttpDataSource.InvalidResponseCodeException ?: e
    }
}
