package com.bitmovin.player.core.source

import com.bitmovin.player.api.live.LiveConfig

/**
 * Example: source latency null and player 5.0 give 5.0. Source 3.0 gives 3.0.
 */
internal object LiveConfigMerger {
    /**
     * Each value of the source's config that is set wins over the player's.
     */
    fun merge(sourceLiveConfig: LiveConfig?, playerLiveConfig: LiveConfig): LiveConfig = LiveConfig(
        targetLatency = sourceLiveConfig?.targetLatency ?: playerLiveConfig.targetLatency,
    )
}
