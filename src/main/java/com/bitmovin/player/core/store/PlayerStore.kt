package com.bitmovin.player.core.store

import com.bitmovin.player.core.exoplayer.ExoPlayerWrapper
import com.bitmovin.player.core.store.playlist.SourceAddedAction
import com.bitmovin.player.core.store.playlist.SourceRemovedAction
import com.bitmovin.player.core.store.source.SourceLoadingStateChanged
import kotlin.reflect.KClass

/**
 * The player's state. It changes only through [dispatch]; each part of it can be observed as a
 * state flow.
 */
internal class PlayerStore(private val exoPlayer: ExoPlayerWrapper) {
    val playbackState = PlaybackState()

    /**
     * One store per source id, kept until clearState drops it; nothing else here removes entries.
     */
    private val sourceStores = mutableMapOf<String, SourceStore>()

    /**
     * Returns the store of the source with this id, creating it on first use.
     */
    fun getSourceStore(sourceId: String): SourceStore =
        sourceStores.getOrPut(sourceId) { SourceStore(sourceId, exoPlayer) }

    /**
     * Actions of any other type fall through the when and change nothing.
     */
    fun dispatch(action: Action) {
        when (action) {
            is SourceAddedAction -> addSource(action.sourceId, action.index)
            is SourceRemovedAction -> removeSource(action.sourceId)
            is SourceLoadingStateChanged ->
                getSourceStore(action.sourceId).sourceState.mutableLoadingState.value = action.loadingState
        }
    }

    /**
     * Drops the state of the given class that belongs to the source with this id. The next use of
     * that source starts from fresh state.
     */
    fun clearState(stateClass: KClass<out SourceScopedState>, sourceId: String) {
        val sourceStore = sourceStores[sourceId] ?: return
        // sourceState is always a SourceState, so only that class or one of its supertypes clears
        // the store.
        if (stateClass.isInstance(sourceStore.sourceState)) {
            sourceStores.remove(sourceId)
            // Disposing detaches its HLS observer from the player.
            sourceStore.dispose()
        }
    }

    /**
     * An index beyond the end appends. The first source added while none is active becomes the
     * active one.
     */
    private fun addSource(sourceId: String, index: Int) {
        val sourceIds = playbackState.sourceIds.value
        playbackState.mutableSourceIds.value = sourceIds.toMutableList().apply {
            // Clamped into 0..size: with two sources, index 5 inserts at 2 and -1 inserts at 0.
            add(index.coerceIn(0, sourceIds.size), sourceId)
        }
        if (playbackState.activeSourceId.value == PlaybackState.NO_SOURCE_ID) {
            playbackState.mutableActiveSourceId.value = sourceId
        }
    }

    /**
     * When the active source is removed, the source that takes its place in the playlist becomes
     * active (the previous one if it was the last), or none when the playlist is left empty.
     */
    private fun removeSource(sourceId: String) {
        val sourceIds = playbackState.sourceIds.value
        val index = sourceIds.indexOf(sourceId)
        if (index == -1) {
            return
        }
        // Removes the first occurrence only.
        val remaining = sourceIds - sourceId
        playbackState.mutableSourceIds.value = remaining
        if (playbackState.activeSourceId.value == sourceId) {
            playbackState.mutableActiveSourceId.value =
                remaining.getOrNull(index.coerceAtMost(remaining.lastIndex)) ?: PlaybackState.NO_SOURCE_ID
        }
    }
}
