package com.bitmovin.player.api.source

import com.bitmovin.player.api.live.LiveConfig
import kotlinx.serialization.Serializable

/**
 * Describes a source: where it is, its [type], and how it is shown.
 */
@Serializable
open class SourceConfig(
    val url: String,
    val type: SourceType,
) {
    /**
     * These are not constructor parameters, so subclasses such as OfflineSourceConfig pass only
     * url and type. Set these properties after construction.
     */
    var title: String? = null

    var description: String? = null

    /**
     * URL of an image shown before playback starts.
     */
    var posterSource: String? = null

    /**
     * Keeps the poster shown during playback.
     */
    var isPosterPersistent: Boolean = false

    /**
     * Overrides the player's live settings for this source.
     */
    var liveConfig: LiveConfig? = null
}
