/*
 * Turns ExoPlayer playback errors into deficiency reports. A Player.Listener registered at
 * construction gives the live recovery service the first chance at each error. Only errors it does
 * not handle that are also ExoPlaybackExceptions go on, routed by type. Source and DRM errors go
 * to the deficiency service of the source the error is traced to through the current timeline, and
 * are dropped when no source is found. Renderer and unexpected errors go to the player-wide
 * service. dispose stops reporting, unregisters the listener and also disposes the recovery
 * service.
 */
package com.bitmovin.player.core.source

import android.media.MediaCodec.CryptoException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer.DecoderInitializationException
import com.bitmovin.player.api.deficiency.SourceErrorCode
import com.bitmovin.player.base.internal.Disposable
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.bitmovin.player.core.deficiency.ExceptionUnwrapper
import com.bitmovin.player.core.deficiency.PlayerDeficiencyService
import com.bitmovin.player.core.exoplayer.ExoPlayerWrapper

internal class PlayerErrorReporter(
    private val deficiencyService: PlayerDeficiencyService,
    private val exoPlayer: ExoPlayerWrapper,
    private val liveErrorRecoveryService: LiveErrorRecoveryService,
    private val sourceProvider: SourceProvider,
) : Disposable {
    private var released = false

    private val playerListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // Checked first, so a callback still delivered after dispose reports nothing and
            // starts no recovery.
            if (released) {
                return
            }
            if (liveErrorRecoveryService.tryRecoverFromError(error)) {
                return
            }

            val exoPlaybackException = error as? ExoPlaybackException ?: return

            // Types other than source, renderer and unexpected fall through unreported.
            when (exoPlaybackException.type) {
                ExoPlaybackException.TYPE_SOURCE -> reportSourceError(exoPlaybackException)
                ExoPlaybackException.TYPE_RENDERER -> reportRendererError(exoPlaybackException)
                ExoPlaybackException.TYPE_UNEXPECTED -> reportUnexpectedError(exoPlaybackException)
            }
        }
    }

    init {
        exoPlayer.addListener(playerListener)
    }

    override fun dispose() {
        released = true
        exoPlayer.removeListener(playerListener)
        liveErrorRecoveryService.dispose()
    }

    private fun reportRendererError(error: ExoPlaybackException) {
        val rendererException = ExceptionUnwrapper.unwrap(error.rendererException)
        val originalThrowable = error.rendererException
        val playerErrorCode = PlaybackErrorMapper.toPlayerErrorCode(error)

        // Checked in order, so a CryptoException wins over the decoder cases; it is matched on the
        // unwrapped exception, while the decoder types are matched on rendererException as thrown.
        when {
            rendererException is CryptoException -> reportDrmError(error, rendererException)

            originalThrowable is DecoderInitializationException ->
                reportDecoderInitializationError(error, originalThrowable)

            originalThrowable is MediaCodecDecoderException ->
                reportDecoderError(error, originalThrowable)

            else -> deficiencyService.report(
                errorCode = playerErrorCode,
                throwable = rendererException,
                reason = rendererException.message?.takeUnless { it.isBlank() } ?: formatInternalCode(error),
            )
        }
    }

    private fun reportDecoderInitializationError(error: ExoPlaybackException, exception: DecoderInitializationException) {
        val details = PlaybackErrorMapper.toDecoderDetails(
            exception = exception,
            diagnosticInfo = exception.diagnosticInfo,
            codecInfo = exception.codecInfo,
            format = error.rendererFormat,
        )
        // Each fallback becomes an ordered name/software/hardware map; these values are null when
        // the fallback has no codec info.
        val fallbackDecoders = PlaybackErrorMapper.getFallbackDecoders(exception).map {
            linkedMapOf(
                "name" to it.codecInfo?.name,
                "software" to it.codecInfo?.softwareOnly,
                "hardware" to it.codecInfo?.hardwareAccelerated,
            )
        }
        // details is mutated in place, adding keys beyond those toDecoderDetails supplies.
        details.put("secure_decoder_required", exception.secureDecoderRequired)
        details.put("fallback_decoders", fallbackDecoders)

        deficiencyService.report(
            errorCode = PlaybackErrorMapper.toPlayerErrorCode(error),
            details = details,
            reason = buildString {
                // With type T, codec name N and two fallbacks, this reads "T decoder N, attempted
                // to use 2 fallback decoders"; a missing key prints null.
                append("${details["type"]} decoder ${details["codec_name"]}")
                if (fallbackDecoders.isNotEmpty()) {
                    append(", attempted to use ${fallbackDecoders.size} fallback decoders")
                }
            },
        )
    }

    private fun reportSourceError(error: ExoPlaybackException) {
        // Returns without reporting when the error can't be tied to a registered source.
        val sourceDeficiencyService = findSourceForError(error) ?: return
        val rootError = ExceptionUnwrapper.unwrap(error)
        val sourceErrorCode = PlaybackErrorMapper.toSourceErrorCode(error)

        // The reported throwable is sourceException, while the reason comes from the unwrapped
        // root's message.
        sourceDeficiencyService.report(
            errorCode = sourceErrorCode,
            throwable = error.sourceException,
            reason = rootError.message?.takeUnless { it.isBlank() } ?: formatInternalCode(error),
        )
    }

    private fun reportDecoderError(error: ExoPlaybackException, exception: MediaCodecDecoderException) {
        val details = PlaybackErrorMapper.toDecoderDetails(
            exception,
            exception.diagnosticInfo,
            exception.codecInfo,
            error.rendererFormat,
        )

        // Unlike the initialization case, no fallback list is added and the reason has no fallback
        // suffix.
        deficiencyService.report(
            errorCode = PlaybackErrorMapper.toPlayerErrorCode(error),
            details = details,
            reason = "${details["type"]} decoder ${details["codec_name"]}",
        )
    }

    private fun reportUnexpectedError(error: ExoPlaybackException) {
        val errorCode = PlaybackErrorMapper.toPlayerErrorCode(error)

        deficiencyService.report(
            errorCode,
            error.unexpectedException,
            ExceptionUnwrapper.unwrap(error.unexpectedException).message?.takeUnless { it.isBlank() }
                ?: formatInternalCode(error),
        )
    }

    private fun reportDrmError(error: ExoPlaybackException, exception: CryptoException) {
        val sourceDeficiencyService = findSourceForError(error) ?: return
        // Only an expired key gets its own code; every other CryptoException code maps to
        // DrmGeneral.
        val errorCode = when (exception.errorCode) {
            CryptoException.ERROR_KEY_EXPIRED -> SourceErrorCode.DrmKeyExpired
            else -> SourceErrorCode.DrmGeneral
        }

        sourceDeficiencyService.report(
            errorCode = errorCode,
            throwable = exception,
            reason = exception.message?.takeUnless { it.isBlank() } ?: formatInternalCode(error),
        )
    }

    /**
     * Reason used when a message is null or blank; error code 2001 gives "(internal code 2001)".
     */
    private fun formatInternalCode(error: ExoPlaybackException): String =
        "(internal code ${error.errorCode})"

    private fun findSourceForError(error: ExoPlaybackException): DeficiencyService? {
        // Null when the mapper finds no source id in the current timeline, or when no registered
        // source has that id.
        val sourceId = PlaybackErrorMapper.findSourceId(error, exoPlayer.currentTimeline) ?: return null
        return sourceProvider.findSourceById(sourceId)?.deficiencyService
    }
}
