package com.bitmovin.player.api

import com.bitmovin.player.api.live.LiveConfig
import com.bitmovin.player.api.network.NetworkConfig

/**
 * Settings of a player.
 *
 * @property liveConfig Live settings for all sources; a source's own [LiveConfig] values take
 * precedence.
 */
data class PlayerConfig(
    val tweaksConfig: TweaksConfig = TweaksConfig(),
    val networkConfig: NetworkConfig = NetworkConfig(),
    val liveConfig: LiveConfig = LiveConfig(),
)
