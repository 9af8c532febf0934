/*
 * Turns DRM session manager errors into source warnings on the event emitter. HTTP failures while
 * fetching licenses, expired keys and all other errors each map to their own warning code.
 */
package com.bitmovin.player.core.drm3

import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.KeysExpiredException
import androidx.media3.exoplayer.source.MediaSource
import com.bitmovin.player.api.deficiency.SourceWarningCode
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.core.event.EventEmitter

internal class DrmSessionErrorListener(
    private val eventEmitter: EventEmitter,
) : DrmSessionEventListener {
    override fun onDrmSessionManagerError(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
        error: Exception,
    ) {
        when (error) {
            is HttpDataSource.InvalidResponseCodeException -> {
                // The message carries the HTTP status, so a 403 with message "Forbidden" gives
                // "ResponseCode: 403, ResponseMessage: Forbidden".
                eventEmitter.emit(
                    SourceEvent.Warning(
                        SourceWarningCode.DrmRequestFailed,
                        "Network Error while getting DRM Licenses. " +
                            "ResponseCode: ${error.responseCode}, ResponseMessage: ${error.responseMessage}",
                    ),
                )
            }
            is KeysExpiredException -> {
                eventEmitter.emit(
                    SourceEvent.Warning(SourceWarningCode.DrmKeyExpired, "DRM Keys expired."),
                )
            }
            else -> {
                // Only an ExoPlaybackException adds its code, so an error code of 1000 gives
                // "General DRM Error (internal code 1000)"; any other type gets the plain text.
                val additionalInfo = if (error is ExoPlaybackException) " (internal code ${error.errorCode})" else ""
                eventEmitter.emit(
                    SourceEvent.Warning(SourceWarningCode.DrmGeneral, "General DRM Error$additionalInfo"),
                )
            }
        }
    }
}
