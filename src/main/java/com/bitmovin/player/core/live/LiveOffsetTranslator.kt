package com.bitmovin.player.core.live

import androidx.media3.common.C
import androidx.media3.common.Timeline
import com.bitmovin.player.core.exoplayer.ExoPlayerWrapper
import kotlin.math.roundToLong

internal class LiveOffsetTranslator(private val exoPlayer: ExoPlayerWrapper) {
    /**
     * Moves the playback position to [latency] seconds behind the live edge of the current window.
     * The live edge is the end of the window. A null latency, or a window without a known
     * duration, moves to the stream's default live position instead. With an empty timeline there
     * is no position to move to, and nothing happens.
     */
    fun adjustToTargetLatency(latency: Double?) {
        val timeline = exoPlayer.currentTimeline
        if (timeline.isEmpty) {
            return
        }
        val windowIndex = exoPlayer.currentMediaItemIndex
        // The current media item index is taken to lie within the non-empty timeline.
        val window = timeline.getWindow(windowIndex, Timeline.Window())
        // Without a duration there is no live edge to count back from.
        if (latency == null || window.durationMs == C.TIME_UNSET) {
            exoPlayer.seekToDefaultPosition()
            return
        }
        // A latency beyond the window goes to its start; a negative one to the live edge.
        val positionMs = (window.durationMs - (latency * 1000).roundToLong()).coerceIn(0, window.durationMs)
        exoPlayer.seekTo(windowIndex, positionMs)
    }
}
