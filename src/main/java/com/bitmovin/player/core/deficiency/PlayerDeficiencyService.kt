package com.bitmovin.player.core.deficiency

import com.bitmovin.player.api.deficiency.PlayerErrorCode
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.core.event.PlayerEventEmitter

/**
 * Reports the errors of the player on the player's emitter.
 */
internal class PlayerDeficiencyService(private val eventEmitter: PlayerEventEmitter) {
    fun emit(event: PlayerEvent) {
        eventEmitter.emit(event)
    }

    /**
     * Emits a [PlayerEvent.Error] with [reason] as its message. The event's data is [details]
     * when given, otherwise [throwable].
     */
    fun report(
        errorCode: PlayerErrorCode,
        throwable: Throwable? = null,
        reason: String,
        details: Map<String, Any?>? = null,
    ) {
        // With both [details] and [throwable] given, only the details reach the event.
        emit(PlayerEvent.Error(errorCode, reason, details ?: throwable))
    }
}
