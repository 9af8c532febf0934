package com.bitmovin.player.base.internal

/**
 * Something that holds resources (listeners, coroutine scopes, sessions) until it is disposed.
 */
internal interface Disposable {
    /**
     * Frees what the object holds; for example, a DrmDataTracker stops emitting.
     */
    fun dispose()
}
