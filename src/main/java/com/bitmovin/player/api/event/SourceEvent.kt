package com.bitmovin.player.api.event

import com.bitmovin.player.api.deficiency.SourceErrorCode
import com.bitmovin.player.api.deficiency.SourceWarningCode
import com.bitmovin.player.api.drm.DrmData
import com.bitmovin.player.api.media.audio.AudioTrack
import com.bitmovin.player.api.network.HttpRequestType
import com.bitmovin.player.api.source.Source

/**
 * Events of one source. The player passes on those of its active source.
 */
sealed class SourceEvent : Event() {
    /**
     * Loading of [source] started.
     */
    data class Load(val source: Source) : SourceEvent()

    class Loaded : SourceEvent()

    class Unloaded : SourceEvent()

    /**
     * [data] is the details map given to DeficiencyService.report, otherwise its throwable. It is
     * null when neither was given. [code] is one of the 2001–2305 values.
     */
    data class Error(val code: SourceErrorCode, val message: String, val data: Any? = null) : SourceEvent()

    /**
     * [code] is a 29xx value, so it is never mistaken for an error code.
     */
    data class Warning(val code: SourceWarningCode, val message: String) : SourceEvent()

    /**
     * DRM data was found in the source, e.g. a PSSH box in an HLS playlist.
     */
    data class DrmDataParsed(val drmData: DrmData) : SourceEvent()

    class AudioAdded : SourceEvent()

    class AudioRemoved : SourceEvent()

    class AudioChanged : SourceEvent()

    class AudioTrackAdded : SourceEvent()

    /**
     * Written by its own serializer, so changes to [audioTrack] must be reflected there.
     */
    @kotlinx.serialization.Serializable(with = com.bitmovin.player.core.serializers.AudioTrackRemovedSerializer::class)
    data class AudioTrackRemoved(val audioTrack: AudioTrack) : SourceEvent()

    class AudioTrackChanged : SourceEvent()

    class AudioQualityChanged : SourceEvent()

    class AudioDownloadQualityChanged : SourceEvent()

    class VideoQualityAdded : SourceEvent()

    class VideoQualityRemoved : SourceEvent()

    class VideoQualityChanged : SourceEvent()

    class VideoDownloadQualityChanged : SourceEvent()

    class SubtitleAdded : SourceEvent()

    class SubtitleRemoved : SourceEvent()

    class SubtitleChanged : SourceEvent()

    class SubtitleTrackAdded : SourceEvent()

    class SubtitleTrackRemoved : SourceEvent()

    class SubtitleTrackChanged : SourceEvent()

    /**
     * An HTTP request of type [downloadType] for [url] finished after [downloadTime] seconds, having
     * read [size] bytes; [isSuccess] is false when it could not be opened.
     */
    data class DownloadFinished(
        val downloadType: HttpRequestType,
        val url: String,
        val size: Long,
        val downloadTime: Double,
        val isSuccess: Boolean,
    ) : SourceEvent()
}
