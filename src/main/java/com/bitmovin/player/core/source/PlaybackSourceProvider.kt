/*
 * Resolves sources named by the store's playback state against the registry's list, matching by
 * id; the find variants return null where the require variants throw.
 */
package com.bitmovin.player.core.source

import com.bitmovin.player.core.store.PlayerStore

internal class PlaybackSourceProvider(
    private val store: PlayerStore,
    private val sourceRegistry: SourceRegistry
) : SourceProvider {

    override fun requireActiveSource(): InternalSource =
        findActiveSource() ?: error("There is no active source")

    override fun findActiveSource(): InternalSource? =
        findSourceById(store.playbackState.activeSourceId.value)

    /**
     * Order follows the store's sourceIds; an id missing from the registry makes first throw
     * NoSuchElementException.
     */
    override fun getSources(): List<InternalSource> =
        store.playbackState.sourceIds.value.map { requireSourceById(it) }

    override fun requireSourceById(id: String): InternalSource =
        sourceRegistry.sources.first { it.id == id }

    override fun findSourceById(id: String): InternalSource? =
        sourceRegistry.sources.firstOrNull { it.id == id }
}
