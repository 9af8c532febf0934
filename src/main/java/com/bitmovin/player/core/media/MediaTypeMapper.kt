package com.bitmovin.player.core.media

import androidx.media3.common.C
import com.bitmovin.player.api.network.HttpRequestType

internal object MediaTypeMapper {
    /**
     * The request type under which the media of a track of [trackType] (a `C.TRACK_TYPE_*` value)
     * is loaded; other track types are [HttpRequestType.Unknown].
     */
    fun resolveMediaType(trackType: Int): HttpRequestType = when (trackType) {
        C.TRACK_TYPE_VIDEO -> HttpRequestType.MediaVideo
        C.TRACK_TYPE_AUDIO -> HttpRequestType.MediaAudio
        // All text tracks, subtitles and captions alike, map to MediaSubtitles.
        C.TRACK_TYPE_TEXT -> HttpRequestType.MediaSubtitles
        else -> HttpRequestType.Unknown
    }
}
