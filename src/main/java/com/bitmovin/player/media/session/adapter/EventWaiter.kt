package com.bitmovin.player.media.session.adapter

import com.bitmovin.player.api.event.Event
import com.google.common.util.concurrent.SettableFuture

/**
 * Completes [future] with the event it hears.
 */
internal class EventWaiter(private val future: SettableFuture<Any>) : (Event) -> Unit {
    override fun invoke(event: Event) {
        // A settable future keeps its first value; later events leave the result unchanged.
        future.set(event)
    }
}
