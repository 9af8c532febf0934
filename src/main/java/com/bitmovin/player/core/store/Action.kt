package com.bitmovin.player.core.store

/**
 * A change of the player's state, handed to [PlayerStore.dispatch].
 */
internal interface Action
