/*
 * Keeps the ordered list of the player's sources and wires each source into the playback session.
 * initialize must run exactly once before any add or remove. It stores the session component and
 * appends the playlist's configured sources without dispatching store actions. Each insert
 * attaches an error listener, builds a per-source component from the session's factory, binds it
 * to the source and announces SourceAdded. Each removal detaches and disposes these, updates the
 * store, and announces unloading and SourceRemoved. The listener and component maps are keyed by
 * source id and hold what removal must later detach and dispose.
 */
package com.bitmovin.player.core.source

import com.bitmovin.player.api.PlayerConfig
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.playlist.PlaylistConfig
import com.bitmovin.player.api.source.LoadingState
import com.bitmovin.player.core.event.PlayerEventEmitter
import com.bitmovin.player.core.playlist.PlaylistSourceFactory
import com.bitmovin.player.core.session.PlaybackSessionComponent
import com.bitmovin.player.core.store.PlayerStore
import com.bitmovin.player.core.store.SourceScopedState
import com.bitmovin.player.core.store.playlist.SourceAddedAction
import com.bitmovin.player.core.store.playlist.SourceRemovedAction
import com.bitmovin.player.core.store.source.SourceLoadingStateChanged

internal class DefaultSourceRegistry(
    private val playerEventEmitter: PlayerEventEmitter,
    private val store: PlayerStore,
    private val playlistConfig: PlaylistConfig,
    private val playerConfig: PlayerConfig
) : SourceRegistry {

    /**
     * True once initialize has assigned the lateinit session component; reading that property
     * earlier would throw, so the property reference's isInitialized check is used instead.
     */
    private val isInitialized: Boolean
        get() = ::playbackSessionComponent.isInitialized

    private lateinit var playbackSessionComponent: PlaybackSessionComponent
    private val errorListeners = mutableMapOf<String, (event: SourceEvent.Error) -> Unit>()
    private val components = mutableMapOf<String, SourceComponent>()

    override var sources: List<InternalSource> = emptyList()
        private set

    private fun attachErrorListener(source: InternalSource) {
        val listener = createErrorListener(source)
        errorListeners[source.id] = listener
        source.eventEmitter.on(SourceEvent.Error::class, listener)
    }

    private fun detachErrorListener(source: InternalSource) {
        errorListeners.remove(source.id)?.let { source.eventEmitter.off(it) }
    }

    /**
     * Forwards a source's error events to the player emitter only while that source is not active.
     */
    private fun createErrorListener(source: InternalSource): (event: SourceEvent.Error) -> Unit =
        { event: SourceEvent.Error ->
            if (!source.isActive) {
                playerEventEmitter.emit(event)
            }
        }

    override fun dispose() {
        // Iterates the list as it was at the call; removeSource reassigns sources to a new list
        // rather than mutating it, so the loop is not disturbed.
        sources.forEach { removeSource(it) }
    }

    override fun initialize(playbackSessionComponent: PlaybackSessionComponent) {
        check(!isInitialized) { "Source registry is already initialized" }
        this.playbackSessionComponent = playbackSessionComponent

        PlaylistSourceFactory
            .createSources(playlistConfig)
            .forEach { insertSource(it, sources.lastIndex + 1, skipStoreUpdate = true) }
    }

    override fun addSource(source: InternalSource, index: Int) =
        insertSource(source, index, skipStoreUpdate = false)

    private fun insertSource(source: InternalSource, index: Int, skipStoreUpdate: Boolean) {
        check(isInitialized) { "Source registry is not initialized" }
        SourceValidator.validate(source)

        // Copies into a mutable list so that sources stays a read-only snapshot; index must lie in
        // 0..size, or add throws before any listener, store action or event happens.
        sources = sources.toMutableList().apply {
            add(index, source)
        }.toList()

        attachErrorListener(source)

        if (!skipStoreUpdate) {
            store.dispatch(SourceAddedAction(source.id, index))
        }

        val mergedLiveConfig = LiveConfigMerger.merge(source.config.liveConfig, playerConfig.liveConfig)
        val sourceComponent = playbackSessionComponent
            .sourceComponentFactory()
            .create(source.id, source.eventEmitter, mergedLiveConfig)
            .build()

        source.bindComponent(sourceComponent)
        components[source.id] = sourceComponent

        playerEventEmitter.emit(PlayerEvent.SourceAdded(source, index))
    }

    override fun removeSource(source: InternalSource) {
        check(isInitialized) { "Source registry is not initialized" }
        // Removing a source that isn't registered, or removing it a second time, does nothing.
        if (source !in sources) {
            return
        }

        detachErrorListener(source)
        components.remove(source.id)?.dispose()

        // The active flag, loading state and index are read before the store is updated and the
        // source is dropped from the list; afterwards indexOf would return -1.
        val wasActive = source.isActive
        val previousLoadingState = source.loadingState
        val removedSourceIndex = sources.indexOf(source)

        store.dispatch(SourceLoadingStateChanged(source.id, LoadingState.Unloaded))
        store.dispatch(SourceRemovedAction(source.id))

        store.clearState(SourceScopedState::class, source.id)
        sources = sources - source
        source.onRemoved()

        // notify the source instance about its unloading if it wasn't already unloaded when it was removed
        if (previousLoadingState != LoadingState.Unloaded) {
            val sourceUnloadedEvent = SourceEvent.Unloaded()
            source.eventEmitter.emit(sourceUnloadedEvent)

            // if the removed source was active, notify also the player instance
            if (wasActive) {
                playerEventEmitter.emit(sourceUnloadedEvent)
            }
        }

        // SourceRemoved carries the index the source held before removal.
        playerEventEmitter.emit(PlayerEvent.SourceRemoved(source, removedSourceIndex))
    }
}
