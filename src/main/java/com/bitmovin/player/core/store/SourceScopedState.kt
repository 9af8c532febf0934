package com.bitmovin.player.core.store

/**
 * State that belongs to one source. The store keeps it until it is cleared for that source.
 */
internal interface SourceScopedState {
    /**
     * Matches the id under which PlayerStore keeps this state's store.
     */
    val sourceId: String
}
