package com.bitmovin.player.api.playlist

import com.bitmovin.player.api.source.SourceConfig

/**
 * The sources a player starts with, in playback order.
 */
data class PlaylistConfig(
    val sourceConfigs: List<SourceConfig> = emptyList(),
)
