package com.bitmovin.player.core.playlist

import com.bitmovin.player.api.playlist.PlaylistConfig
import com.bitmovin.player.core.source.DefaultSource
import com.bitmovin.player.core.source.InternalSource

/**
 * Each source gets a new random id, so two calls never yield the same sources.
 */
internal object PlaylistSourceFactory {
    /**
     * One new source per source config of the playlist, in the playlist's order.
     */
    fun createSources(playlistConfig: PlaylistConfig): List<InternalSource> =
        playlistConfig.sourceConfigs.map { DefaultSource(it) }
}
