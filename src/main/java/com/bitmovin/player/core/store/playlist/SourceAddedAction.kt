/*
 * Action asking the store to insert a source id at a playlist index.
 */
package com.bitmovin.player.core.store.playlist

import com.bitmovin.player.core.store.Action

internal data class SourceAddedAction(val sourceId: String, val index: Int) : Action
