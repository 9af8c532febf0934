package com.bitmovin.player.core.store

import com.bitmovin.player.api.source.LoadingState
import com.bitmovin.player.base.internal.Disposable
import com.bitmovin.player.core.exoplayer.ExoPlayerWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The state of one source.
 */
internal class SourceState(
    override val sourceId: String,
    exoPlayer: ExoPlayerWrapper,
) : SourceScopedState {
    val mutableLoadingState = MutableStateFlow(LoadingState.Unloaded)
    val loadingState: StateFlow<LoadingState> = mutableLoadingState.asStateFlow()

    /**
     * Made with the state, so it listens to the player as soon as the store exists.
     */
    val hlsSessionObserver = HlsSessionObserver(sourceId, exoPlayer)
}

/**
 * Holds the state of one source, from the first time the source is used until its state is
 * cleared from the [PlayerStore].
 */
internal class SourceStore(
    sourceId: String,
    exoPlayer: ExoPlayerWrapper,
) : Disposable {
    val sourceState = SourceState(sourceId, exoPlayer)

    override fun dispose() {
        // Only the observer holds a player listener, so it is all that needs releasing.
        sourceState.hlsSessionObserver.dispose()
    }
}
