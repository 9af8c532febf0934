package com.bitmovin.player.core.source

import com.bitmovin.player.base.internal.Disposable
import com.bitmovin.player.core.session.PlaybackSessionComponent

/**
 * Holds the source instances of a player, in playlist order.
 */
internal interface SourceRegistry : Disposable {
    /**
     * Kept in playlist order; the index given to addSource is a position in this list.
     */
    val sources: List<InternalSource>

    /**
     * Takes the playback session whose components serve the sources, and adds the sources of the
     * player's playlist config.
     */
    fun initialize(playbackSessionComponent: PlaybackSessionComponent)

    fun addSource(source: InternalSource, index: Int)

    fun removeSource(source: InternalSource)
}
