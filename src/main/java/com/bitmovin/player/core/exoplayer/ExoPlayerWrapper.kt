package com.bitmovin.player.core.exoplayer

import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer

/**
 * The access of the player's components to the engine. Like the engine itself, it is used on the
 * engine's application thread.
 */
internal class ExoPlayerWrapper(private val exoPlayer: ExoPlayer) {
    /**
     * Read from the engine on each access and never cached.
     */
    val currentTimeline: Timeline
        get() = exoPlayer.currentTimeline

    val currentMediaItemIndex: Int
        get() = exoPlayer.currentMediaItemIndex

    fun prepare() {
        exoPlayer.prepare()
    }

    fun addListener(listener: Player.Listener) {
        exoPlayer.addListener(listener)
    }

    fun removeListener(listener: Player.Listener) {
        exoPlayer.removeListener(listener)
    }

    /**
     * mediaItemIndex is a window index in currentTimeline, and positionMs is a position inside
     * that window.
     */
    fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        exoPlayer.seekTo(mediaItemIndex, positionMs)
    }

    /**
     * Stays on the current media item. The engine picks the position.
     */
    fun seekToDefaultPosition() {
        exoPlayer.seekToDefaultPosition()
    }
}
