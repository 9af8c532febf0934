// A plain stand-in for the player core, which hands a Player to these components: it keeps its state in plain fields and emits the events of what it is asked to do.
package com.bitmovin.player.stub

import com.bitmovin.player.api.Player
import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.source.LoadingState
import com.bitmovin.player.api.source.Source
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.core.event.EventEmitter
import com.bitmovin.player.core.source.DefaultSource
import kotlin.reflect.KClass

/**
 * A source as the stand-in player holds it: the project's [DefaultSource] for its config, and the
 * values that a player keeps for it (loading state, duration) as plain fields.
 */
class StandInSource private constructor(defaultSource: DefaultSource) : Source by defaultSource {
    constructor(config: SourceConfig) : this(DefaultSource(config))

    override var loadingState: LoadingState = LoadingState.Unloaded

    /**
     * In seconds; [Double.POSITIVE_INFINITY] for a live stream, -1 while unknown.
     */
    override var duration: Double = -1.0
}

class StandInPlayer : Player {
    private val eventEmitter = EventEmitter()

    override var source: StandInSource? = null
        private set

    override var isPlaying: Boolean = false
        private set

    override val isPaused: Boolean
        get() = !isPlaying

    override var isLive: Boolean = false

    override var isStalled: Boolean = false

    override var isAd: Boolean = false

    override var currentTime: Double = 0.0

    override var playbackTimeOffsetToAbsoluteTime: Double = 0.0

    override var timeShift: Double = 0.0

    override var maxTimeShift: Double = 0.0

    /**
     * Loaded follows Load at once here. The real player sends Loaded only after the source has
     * loaded, which happens after load returns.
     */
    fun load(source: StandInSource) {
        this.source = source
        source.loadingState = LoadingState.Loading
        emit(SourceEvent.Load(source))
        source.loadingState = LoadingState.Loaded
        emit(SourceEvent.Loaded())
    }

    override fun play() {
        if (isPlaying) {
            return
        }
        isPlaying = true
        emit(PlayerEvent.Play(currentTime))
        emit(PlayerEvent.Playing())
    }

    override fun pause() {
        if (!isPlaying) {
            return
        }
        isPlaying = false
        emit(PlayerEvent.Paused())
    }

    override fun seek(time: Double) {
        emit(PlayerEvent.Seek())
        currentTime = time
        emit(PlayerEvent.Seeked())
    }

    /**
     * The live edge stays where it is: the playback position moves by the change of the offset.
     */
    override fun timeShift(offset: Double) {
        emit(PlayerEvent.TimeShift())
        currentTime += offset - timeShift
        timeShift = offset
        emit(PlayerEvent.TimeShifted())
    }

    /**
     * Hands [event] to the listeners, as the player core does for what happens in playback.
     */
    fun emit(event: Event) {
        eventEmitter.emit(event)
    }

    override fun <E : Event> on(eventClass: KClass<E>, action: (E) -> Unit) {
        eventEmitter.on(eventClass, action)
    }

    override fun <E : Event> off(action: (E) -> Unit) {
        eventEmitter.off(action)
    }

    override fun <E : Event> next(eventClass: Class<E>, action: (E) -> Unit) {
        eventEmitter.next(eventClass.kotlin, action)
    }
}
