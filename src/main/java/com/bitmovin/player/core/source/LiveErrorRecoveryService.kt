package com.bitmovin.player.core.source

import androidx.media3.common.PlaybackException
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.base.internal.Disposable
import com.bitmovin.player.base.internal.util.ScopeProvider
import com.bitmovin.player.core.event.PlayerEventEmitter
import com.bitmovin.player.core.exoplayer.ExoPlayerWrapper
import com.bitmovin.player.core.live.LiveOffsetTranslator
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class LiveErrorRecoveryService(
    scopeProvider: ScopeProvider,
    private val exoPlayer: ExoPlayerWrapper,
    private val eventEmitter: PlayerEventEmitter,
    private val sourceProvider: SourceProvider,
    private val liveOffsetTranslator: LiveOffsetTranslator,
) : Disposable {
    private val scope = scopeProvider.createMainScope("ExoPlayerErrorRecoveringService")

    /**
     * Returns true when the error is taken over here, and the caller then stops handling it. Only
     * the behind-live-window code is handled.
     */
    fun tryRecoverFromError(exception: PlaybackException): Boolean = when (exception.errorCode) {
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> handleDvrWindowExceeded()

        else -> false
    }

    /**
     * LIVE ONLY
     *
     * Playing inside the DVR window is no longer possible.
     * Therefore, adjust to the target latency of the active source and prepare the player again.
     */
    private fun handleDvrWindowExceeded(): Boolean {
        eventEmitter.emit(PlayerEvent.DvrWindowExceeded())
        // Recovery runs later on the main scope, after true has already been returned. dispose
        // cancels recovery that hasn't run yet.
        scope.launch {
            // If we can't get the current active source, targetLatency is null
            val targetLatency = sourceProvider.findActiveSource()?.liveConfig?.targetLatency
            // The offset is adjusted before prepare, so playback resumes at the target latency. A
            // null latency is passed through as is.
            liveOffsetTranslator.adjustToTargetLatency(targetLatency)
            exoPlayer.prepare()
        }
        return true
    }

    override fun dispose() {
        scope.cancel()
    }
}
