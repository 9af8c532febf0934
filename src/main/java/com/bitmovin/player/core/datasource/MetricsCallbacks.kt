package com.bitmovin.player.core.datasource

import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.core.event.EventEmitter
import com.bitmovin.player.core.network.ListenerHttpDataSource.LicenseRequestListener

/**
 * Listener durations are in milliseconds and the event takes seconds, so 1500 ms becomes 1.5.
 */
internal object MetricsCallbacks {
    /**
     * Returns a listener that emits a [SourceEvent.DownloadFinished] through [eventEmitter] for
     * every finished request.
     */
    fun create(eventEmitter: EventEmitter): LicenseRequestListener =
        LicenseRequestListener { type, url, bytes, durationMs, isSuccess ->
            eventEmitter.emit(SourceEvent.DownloadFinished(type, url, bytes, durationMs / 1000.0, isSuccess))
        }
}
