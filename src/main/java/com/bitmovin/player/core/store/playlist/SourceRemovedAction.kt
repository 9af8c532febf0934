/*
 * Action asking the store to drop a source id from the playlist.
 */
package com.bitmovin.player.core.store.playlist

import com.bitmovin.player.core.store.Action

internal data class SourceRemovedAction(val sourceId: String) : Action
