package com.bitmovin.player.core.event

import com.bitmovin.player.api.event.Event
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

/**
 * Hands emitted events to the listeners registered for their class. A listener registered for a
 * class also hears events of its subclasses.
 */
internal open class EventEmitter {
    /**
     * Each registration is its own subscription, so the same action registered twice is called
     * twice.
     */
    private class Subscription(
        val eventClass: KClass<out Event>,
        val action: (Event) -> Unit,
        val once: Boolean,
    )

    /**
     * Copy-on-write, so listeners may be added or removed while an event is being handed out.
     */
    private val subscriptions = CopyOnWriteArrayList<Subscription>()

    /**
     * Listeners are called in the order they were registered.
     */
    fun emit(event: Event) {
        /**
         * The loop walks a snapshot. A listener added during emit misses this event. A listener
         * that is not one-time and is removed during emit still hears it.
         */
        subscriptions.forEach { subscription ->
            if (!subscription.eventClass.isInstance(event)) {
                return@forEach
            }
            // A one-time listener is called only if it was still registered, so it hears at most
            // one event.
            if (subscription.once && !subscriptions.remove(subscription)) {
                return@forEach
            }
            subscription.action(event)
        }
    }

    fun <E : Event> on(eventClass: KClass<E>, action: (E) -> Unit) {
        subscribe(eventClass, action, once = false)
    }

    /**
     * Like [on], but the listener is removed after the first event it hears.
     */
    fun <E : Event> next(eventClass: KClass<E>, action: (E) -> Unit) {
        subscribe(eventClass, action, once = true)
    }

    /**
     * Removes every registration of this listener instance, whatever class it was registered for.
     */
    fun <E : Event> off(action: (E) -> Unit) {
        // Listeners are compared by identity, so only the same lambda instance passed to on or
        // next is removed. A new lambda with the same body is not.
        subscriptions.removeIf { it.action === action }
    }

    private fun <E : Event> subscribe(eventClass: KClass<E>, action: (E) -> Unit, once: Boolean) {
        // The listener is only called with events that are instances of eventClass, i.e. of E.
        @Suppress("UNCHECKED_CAST")
        subscriptions.add(Subscription(eventClass, action as (Event) -> Unit, once))
    }
}
