package com.bitmovin.player.api

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import com.bitmovin.player.api.media.MediaFilter

/**
 * Settings for playback.
 *
 * @property videoCodecPriority Preferred video codecs, most preferred first.
 * @property audioCodecPriority Preferred audio codecs, most preferred first.
 * @property mediaCodecSelector Chooses the decoders; null uses the default selection. Code, so it
 * is not part of the serialized form.
 */
@kotlinx.serialization.Serializable(with = com.bitmovin.player.core.serializers.PlaybackConfigSerializer::class)
data class PlaybackConfig(
    val isAutoplayEnabled: Boolean = false,
    val isMuted: Boolean = false,
    val isTimeShiftEnabled: Boolean = true,
    val videoCodecPriority: List<String> = listOf("av1", "hevc", "hvc", "vp9", "avc"),
    val audioCodecPriority: List<String> = listOf("ec-3", "mp4a.a6", "ac-3", "mp4a.a5", "mp4a.40"),
    val isTunneledPlaybackEnabled: Boolean = false,
    val seekMode: SeekMode = SeekMode.Exact,
    val mediaCodecSelector: MediaCodecSelector? = null,
    val audioFilter: MediaFilter = MediaFilter.Loose,
    val videoFilter: MediaFilter = MediaFilter.Loose,
    val handleAudioFocus: Boolean = false,
    val handleAudioBecomingNoisy: Boolean = false,
)
