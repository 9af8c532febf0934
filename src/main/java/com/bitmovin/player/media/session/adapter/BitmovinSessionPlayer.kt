/*
 * Adapts a Bitmovin Player to Media3's SimpleBasePlayer so that a media session can read and
 * control it. Each subscribed player or source event updates two flags and then calls
 * invalidateState, which makes the base class call getState again to rebuild a snapshot from the
 * player's current values. Session requests arrive through handleSeek and handleSetPlayWhenReady.
 * Both forward the request to the player and return futures that waitForEvent completes when the
 * matching player event fires. The playlist holds at most one item, and that item is built from
 * the current source only once the source is loaded.
 */
package com.bitmovin.player.media.session.adapter

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player.Commands
import androidx.media3.common.SimpleBasePlayer
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.source.LoadingState
import com.bitmovin.player.api.source.Source
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlin.math.min

internal class BitmovinSessionPlayer(
    private val player: Player,
    private val looper: Looper,
) : SimpleBasePlayer(looper) {

    /**
     * One listener serves every event type registered below. updateFlags must run before
     * invalidateState so that the rebuilt state already sees the new flag values.
     */
    private val eventListener: (Event) -> Unit = {
        updateFlags(it)
        invalidateState()
    }

    /**
     * Kotlin runs initializers and init blocks in declaration order, so eventListener must stay
     * declared above this block for the registrations to receive a non-null listener.
     */
    init {
        player.on(PlayerEvent.Play::class, eventListener)
        player.on(SourceEvent.Loaded::class, eventListener)
        player.on(SourceEvent.Unloaded::class, eventListener)
        player.on(PlayerEvent.Ready::class, eventListener)
        player.on(PlayerEvent.Playing::class, eventListener)
        player.on(PlayerEvent.Paused::class, eventListener)
        player.on(PlayerEvent.Seeked::class, eventListener)
        player.on(PlayerEvent.PlaybackFinished::class, eventListener)
        player.on(PlayerEvent.TimeChanged::class, eventListener)
        player.on(PlayerEvent.TimeShifted::class, eventListener)
        player.on(PlayerEvent.StallStarted::class, eventListener)
        player.on(PlayerEvent.StallEnded::class, eventListener)
        player.on(PlayerEvent.Destroy::class, eventListener)
    }

    /**
     * Only these commands are advertised. No playlist navigation is offered because the playlist
     * never holds more than one item, and COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM is the only seek
     * command that handleSeek accepts.
     */
    private val availableCommands = Commands.Builder()
        .add(COMMAND_PLAY_PAUSE)
        .add(COMMAND_GET_METADATA)
        .add(COMMAND_GET_TIMELINE)
        .add(COMMAND_GET_CURRENT_MEDIA_ITEM)
        .add(COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
        .build()

    /**
     * playbackFinished is set by PlaybackFinished and cleared by Play, Loaded or Seeked. Nothing
     * clears destroyed once it is set.
     */
    private var playbackFinished = false
    private var destroyed = false

    /**
     * Built fresh on each call from live player values. playWhenReady mirrors player.isPlaying and
     * is always tagged as a user request.
     */
    override fun getState(): State {
        val currentMediaItem = getCurrentMediaItemData(player)
        val playlist = listOfNotNull(currentMediaItem)
        return State.Builder()
            .setAvailableCommands(availableCommands)
            .setPlaybackState(getPlaybackState(player, playlist))
            .setPlayWhenReady(player.isPlaying, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setContentPositionMs(player.getCurrentPositionMs())
            .setPlaylist(playlist)
            .build()
    }

    private fun getCurrentMediaItemData(player: Player): MediaItemData? {
        // Yields null when there is no source or the source is not yet Loaded. That leaves the
        // playlist empty, so getPlaybackState reports STATE_IDLE.
        return (player.source?.takeIf { it.loadingState == LoadingState.Loaded })?.let { buildMediaItemData(it) }
    }

    private fun buildMediaItemData(source: Source): MediaItemData {
        // The item uid is the hash code of the source config.
        val builder = MediaItemData.Builder(source.config.hashCode())
        builder.setIsDynamic(source.isLiveSource())
        // For a live source (infinite duration), the duration and the single period both span the
        // time shift window, and the window start comes from the live window start.
        if (source.isLiveSource()) {
            builder.setDurationUs(player.getTimeShiftWindow().toMicros())
            builder.setWindowStartTimeMs(player.getLiveWindowStart().toMillis())
            builder.setPeriods(listOf(buildPeriodData(player.getTimeShiftWindow().toMicros())))
            builder.setLiveConfiguration(MediaItem.LiveConfiguration.Builder().build())
        } else {
            // For on-demand content, a negative source duration becomes C.TIME_UNSET through
            // toPlayerTimeUs.
            builder.setDurationUs(source.duration.toPlayerTimeUs())
            builder.setPeriods(listOf(buildPeriodData(source.duration.toPlayerTimeUs())))
        }
        // Seekable is reported for live and on-demand items alike.
        builder.setIsSeekable(true)
        builder.setMediaMetadata(source.getMediaMetadata())
        return builder.build()
    }

    override fun handleSeek(
        mediaItemIndex: Int,
        positionMs: Long,
        seekCommand: Int,
    ): ListenableFuture<*> {
        // Any seek command other than COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM throws, and no other seek
        // command is advertised in availableCommands.
        return when (seekCommand) {
            COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM -> {
                when {
                    player.isLive -> {
                        // The position counts from the start of the time shift window,
                        // the player expects a negative offset from the live edge
                        val relativePosition = min(
                            positionMs.toSeconds(),
                            player.getTimeShiftWindow(),
                        )

                        // Example: a position 30 s into a 120 s window gives min(30, 120) = 30,
                        // then timeShift(30 - 120) = timeShift(-90). A position past the window is
                        // capped at 120 and gives timeShift(0), the live edge. The waiter is
                        // registered before the call, so an event fired during the call still
                        // completes the future.
                        waitForEvent(PlayerEvent.TimeShifted::class.java).also {
                            player.timeShift(relativePosition - player.getTimeShiftWindow())
                        }
                    }

                    else -> {
                        // As with time shifting, the waiter for Seeked is registered before seek
                        // is called.
                        waitForEvent(PlayerEvent.Seeked::class.java).also {
                            player.seek(positionMs.toSeconds())
                        }
                    }
                }
            }

            else -> throw IllegalStateException("Unsupported seek command: $seekCommand")
        }
    }

    /**
     * If the player already reached the target state right after play or pause, an immediate
     * future is returned instead of waiting for a Playing or Paused event.
     */
    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        return when (playWhenReady) {
            true -> {
                player.play()

                when {
                    player.isPlaying -> Futures.immediateVoidFuture()
                    else -> waitForEvent(PlayerEvent.Playing::class.java)
                }
            }

            else -> {
                player.pause()

                when {
                    player.isPaused -> Futures.immediateVoidFuture()
                    else -> waitForEvent(PlayerEvent.Paused::class.java)
                }
            }
        }
    }

    /**
     * The returned future is handed to the EventWaiter that player.next registers for the given
     * event class.
     */
    private fun <E : Event> waitForEvent(eventClass: Class<E>): SettableFuture<Any> {
        val future = SettableFuture.create<Any>()
        player.next(eventClass, EventWaiter(future))
        return future
    }

    private fun buildPeriodData(durationUs: Long): PeriodData {
        // The single period uses uid 0 and copies the item's duration.
        return PeriodData.Builder(0)
            .setDurationUs(durationUs)
            .build()
    }

    private fun updateFlags(event: Event) {
        when (event) {
            is PlayerEvent.Play, is SourceEvent.Loaded, is PlayerEvent.Seeked -> playbackFinished = false

            is PlayerEvent.PlaybackFinished -> playbackFinished = true

            is PlayerEvent.Destroy -> destroyed = true

            else -> Unit
        }
    }

    /**
     * The checks run in priority order, so a player destroyed after playback finished reports
     * STATE_IDLE rather than STATE_ENDED, and a finished stream reports STATE_ENDED even if it is
     * stalled.
     */
    private fun getPlaybackState(
        player: Player,
        playlist: List<MediaItemData>,
    ) = when {
        playlist.isEmpty() || destroyed -> STATE_IDLE
        playbackFinished -> STATE_ENDED
        player.isStalled -> STATE_BUFFERING
        else -> STATE_READY
    }
}
