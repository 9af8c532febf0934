package com.bitmovin.player.api.live

import kotlinx.serialization.Serializable

/**
 * Settings for live streams.
 *
 * @property targetLatency Seconds behind the live edge that playback aims for; null keeps the
 * stream's default.
 */
@Serializable
data class LiveConfig(
    val targetLatency: Double? = null,
)
