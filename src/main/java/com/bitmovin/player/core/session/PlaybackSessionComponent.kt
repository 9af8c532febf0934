package com.bitmovin.player.core.session

import com.bitmovin.player.base.internal.util.ScopeProvider
import com.bitmovin.player.core.exoplayer.ExoPlayerWrapper
import com.bitmovin.player.core.source.SourceComponent
import com.bitmovin.player.core.store.PlayerStore

/**
 * What one playback session of a player shares among the components of its sources.
 */
internal class PlaybackSessionComponent(
    private val scopeProvider: ScopeProvider,
    private val store: PlayerStore,
    private val exoPlayer: ExoPlayerWrapper,
) {
    /**
     * Each call makes a new factory. Every factory shares this session's scope provider, store and
     * engine wrapper.
     */
    fun sourceComponentFactory(): SourceComponent.Factory =
        SourceComponent.Factory(scopeProvider, store, exoPlayer)
}
