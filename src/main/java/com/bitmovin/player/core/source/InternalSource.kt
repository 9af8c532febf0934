package com.bitmovin.player.core.source

import com.bitmovin.player.api.live.LiveConfig
import com.bitmovin.player.api.source.Source
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.bitmovin.player.core.event.EventEmitter

/**
 * A source as the player's components see it.
 */
internal interface InternalSource : Source {
    /**
     * Unique per source. The source's media item in the player carries it as its media id.
     */
    val id: String

    /**
     * Emits the events of this source.
     */
    val eventEmitter: EventEmitter

    /**
     * True while this is the player's active source.
     */
    val isActive: Boolean

    /**
     * The live settings in effect for this source: its own values over the player's once it is
     * part of a player, its config's before that.
     */
    val liveConfig: LiveConfig?

    val deficiencyService: DeficiencyService

    /**
     * Called when the source joins a player, with the component that serves it there.
     */
    fun bindComponent(sourceComponent: SourceComponent)

    /**
     * Called when the source has left the player.
     */
    fun onRemoved()
}
