package com.bitmovin.player.core.source

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer.DecoderInitializationException
import com.bitmovin.player.api.deficiency.PlayerErrorCode
import com.bitmovin.player.api.deficiency.SourceErrorCode

/**
 * Translates the engine's playback errors into the player's error codes and details.
 */
internal object PlaybackErrorMapper {
    /**
     * Decoder errors get their own codes, from the renderer's exception or the error code; all
     * others are general.
     */
    fun toPlayerErrorCode(error: ExoPlaybackException): PlayerErrorCode {
        // The library allows rendererException only for renderer errors and throws an exception
        // otherwise, so the type is checked first.
        val rendererException = if (error.type == ExoPlaybackException.TYPE_RENDERER) error.rendererException else null
        return when {
            // The exception type is checked before the error code, so it decides when both apply.
            rendererException is DecoderInitializationException -> PlayerErrorCode.DecoderInitializationFailed
            rendererException is MediaCodecDecoderException -> PlayerErrorCode.DecoderGeneral
            else -> when (error.errorCode) {
                // Reached for errors that are not renderer errors, and for renderer exceptions of
                // other types.
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                -> PlayerErrorCode.DecoderInitializationFailed

                PlaybackException.ERROR_CODE_DECODING_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED,
                -> PlayerErrorCode.DecoderGeneral

                else -> PlayerErrorCode.General
            }
        }
    }

    /**
     * Only the error code decides here. The error type is not consulted.
     */
    fun toSourceErrorCode(error: ExoPlaybackException): SourceErrorCode = when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> SourceErrorCode.HttpStatus

        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
        PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED,
        -> SourceErrorCode.NetworkGeneral

        // Container and manifest errors, whether malformed or unsupported, all count as parsing
        // failures.
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
        -> SourceErrorCode.ParsingFailed

        PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED -> SourceErrorCode.DrmUnsupported

        PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED,
        PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED,
        -> SourceErrorCode.DrmRequestFailed

        // An expired license has its own code, apart from the other DRM errors.
        PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> SourceErrorCode.DrmKeyExpired

        // DRM errors that are neither unsupported, request failures nor expiry fall here.
        PlaybackException.ERROR_CODE_DRM_UNSPECIFIED,
        PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR,
        PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION,
        PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR,
        PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED,
        -> SourceErrorCode.DrmGeneral

        else -> SourceErrorCode.General
    }

    /**
     * Describes the decoder that failed. "type" is the track type ("video", "audio", "text" or
     * "unknown") of the format, or of the decoder's MIME type without a format; "codec_name" is the
     * decoder's name ("unknown" without one).
     */
    fun toDecoderDetails(
        exception: Exception,
        diagnosticInfo: String?,
        codecInfo: MediaCodecInfo?,
        format: Format?,
    ): MutableMap<String, Any?> {
        // The format's MIME type wins over the decoder's. When both are null, the type is unknown.
        val mimeType = format?.sampleMimeType ?: codecInfo?.mimeType
        // A linked map keeps the keys in this order. Every value except type and codec_name may be
        // null.
        return linkedMapOf(
            "type" to trackTypeName(mimeType),
            "codec_name" to (codecInfo?.name ?: "unknown"),
            "mime_type" to mimeType,
            "codecs" to format?.codecs,
            "diagnostic_info" to diagnosticInfo,
            "message" to exception.message,
        )
    }

    /**
     * The exceptions of the decoders that were tried after the first one failed, in the order they
     * were tried.
     */
    fun getFallbackDecoders(exception: DecoderInitializationException): List<DecoderInitializationException> =
        generateSequence(exception.fallbackDecoderInitializationException) {
            // Follows the chain until a link is null. The first exception itself is left out, so
            // the list is empty when it had no fallback.
            it.fallbackDecoderInitializationException
        }.toList()

    /**
     * The id of the source whose media period caused [error]: the media id of the period's window
     * in [timeline]. Null when the error names no period or the timeline no longer holds it.
     */
    fun findSourceId(error: ExoPlaybackException, timeline: Timeline): String? {
        // Errors that name no media period stop here.
        val periodUid = error.mediaPeriodId?.periodUid ?: return null
        val periodIndex = timeline.getIndexOfPeriod(periodUid)
        // The period may be gone if the timeline changed after the error.
        if (periodIndex == C.INDEX_UNSET) {
            return null
        }
        // Goes from period to window: period 3 lying in window 1 returns window 1's media id.
        val windowIndex = timeline.getPeriod(periodIndex, Timeline.Period()).windowIndex
        return timeline.getWindow(windowIndex, Timeline.Window()).mediaItem.mediaId
    }

    /**
     * MimeTypes checks the top-level type, so video/avc is video. A null MIME type matches none
     * and gives unknown.
     */
    private fun trackTypeName(mimeType: String?): String = when {
        MimeTypes.isVideo(mimeType) -> "video"
        MimeTypes.isAudio(mimeType) -> "audio"
        MimeTypes.isText(mimeType) -> "text"
        else -> "unknown"
    }
}
