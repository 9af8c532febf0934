package com.bitmovin.player.api

import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.source.Source
import kotlin.reflect.KClass

/**
 * A video player. All times are in seconds.
 */
interface Player {
    /**
     * The active source, or null when none is loaded.
     */
    val source: Source?

    val isPlaying: Boolean

    val isPaused: Boolean

    /**
     * For a live stream, with timeShift -30 and maxTimeShift -120, playback is 30 s behind the
     * edge. Valid offsets then run from -120 to 0.
     */
    val isLive: Boolean

    /**
     * True while playback waits for data.
     */
    val isStalled: Boolean

    /**
     * True while an ad is playing.
     */
    val isAd: Boolean

    /**
     * The playback position. For live streams it is relative to [playbackTimeOffsetToAbsoluteTime].
     */
    val currentTime: Double

    /**
     * Added to [currentTime], gives the absolute time (for live streams, seconds since the epoch).
     */
    val playbackTimeOffsetToAbsoluteTime: Double

    /**
     * For live streams, the offset from the live edge: 0 at the edge, negative behind it.
     */
    val timeShift: Double

    /**
     * For live streams, the largest possible (most negative) [timeShift], i.e. minus the length of
     * the time shift window.
     */
    val maxTimeShift: Double

    fun play()

    fun pause()

    /**
     * Moves playback to [time].
     */
    fun seek(time: Double)

    /**
     * For live streams, moves playback to [offset] from the live edge (0 or negative).
     */
    fun timeShift(offset: Double)

    /**
     * Calls [action] for every event of [eventClass] until [off] is called with the same action.
     */
    fun <E : Event> on(eventClass: KClass<E>, action: (E) -> Unit)

    /**
     * Removes [action] from every event class it was added for.
     */
    fun <E : Event> off(action: (E) -> Unit)

    /**
     * Calls [action] once, for the next event of [eventClass].
     */
    fun <E : Event> next(eventClass: Class<E>, action: (E) -> Unit)
}
