package com.bitmovin.player.core.store

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The playlist as the store knows it: the ids of its sources in order, and which one is active.
 * [activeSourceId] is empty ([NO_SOURCE_ID]) while no source is active.
 */
internal class PlaybackState {
    /**
     * PlayerStore writes these two mutable flows; observers read the read-only views below.
     */
    val mutableSourceIds = MutableStateFlow<List<String>>(emptyList())
    val sourceIds: StateFlow<List<String>> = mutableSourceIds.asStateFlow()

    val mutableActiveSourceId = MutableStateFlow(NO_SOURCE_ID)
    val activeSourceId: StateFlow<String> = mutableActiveSourceId.asStateFlow()

    companion object {
        // A source with an empty id could not be told apart from no active source.
        const val NO_SOURCE_ID = ""
    }
}
