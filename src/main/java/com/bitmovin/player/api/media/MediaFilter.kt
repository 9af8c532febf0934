package com.bitmovin.player.api.media

/**
 * How strictly the tracks or qualities of a source are filtered against what the device can play.
 */
enum class MediaFilter {
    /**
     * The default of both the audio and video filters of PlaybackConfig.
     */
    Loose,
    Strict,
}
