package com.bitmovin.player.base.internal.util

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Creates the coroutine scopes that components run their work in.
 */
internal interface ScopeProvider {
    /**
     * Returns a new scope on the main thread. Each call gives an independent scope, so cancelling
     * one leaves the others running.
     */
    fun createMainScope(name: String? = null): CoroutineScope
}

/**
 * The work runs on Dispatchers.Main, so it needs the main looper. Without a name,
 * EmptyCoroutineContext adds nothing to the context. With one, CoroutineName labels the scope's
 * coroutines in debug output.
 */
internal class DefaultScopeProvider : ScopeProvider {
    /**
     * A failing child does not cancel the scope's other children.
     */
    override fun createMainScope(name: String?): CoroutineScope = CoroutineScope(
        Dispatchers.Main + SupervisorJob() + (name?.let { CoroutineName(it) } ?: EmptyCoroutineContext),
    )
}
