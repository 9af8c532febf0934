/*
 * Action that sets one source's loading state, creating that source's store on first use.
 */
package com.bitmovin.player.core.store.source

import com.bitmovin.player.api.source.LoadingState
import com.bitmovin.player.core.store.Action

internal data class SourceLoadingStateChanged(val sourceId: String, val loadingState: LoadingState) : Action
