package com.bitmovin.player.core.deficiency

import com.bitmovin.player.api.deficiency.SourceErrorCode
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.core.event.EventEmitter

/**
 * Reports the errors and warnings of one source on that source's emitter.
 */
internal class DeficiencyService(private val eventEmitter: EventEmitter) {
    fun emit(event: SourceEvent) {
        eventEmitter.emit(event)
    }

    /**
     * Emits a [SourceEvent.Error] with [reason] as its message. The event's data is [details]
     * when given, otherwise [throwable].
     */
    fun report(
        errorCode: SourceErrorCode,
        throwable: Throwable? = null,
        reason: String,
        details: Map<String, Any?>? = null,
    ) {
        // With both [details] and [throwable] given, only the details reach the event.
        emit(SourceEvent.Error(errorCode, reason, details ?: throwable))
    }
}
