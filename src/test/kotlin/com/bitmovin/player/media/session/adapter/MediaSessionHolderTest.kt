/*
 * Tests MediaSessionHolder, which builds a media3 MediaSession over a Bitmovin Player and exposes
 * it to controllers as a media3 Player. The session's state, metadata, duration and timeline
 * follow the Bitmovin player's sources and events. Play, pause and seek calls on the session go
 * back to that player, and live seeks become time shifts. StandInPlayer's fields are set directly
 * and its events are emitted by the test, so each check follows a single event.
 */
package com.bitmovin.player.media.session.adapter

import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Player.STATE_BUFFERING
import androidx.media3.common.Player.STATE_ENDED
import androidx.media3.common.Player.STATE_IDLE
import androidx.media3.common.Player.STATE_READY
import androidx.media3.common.Timeline
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.stub.StandInPlayer
import com.bitmovin.player.stub.StandInSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaSessionHolderTest {
    private val player = StandInPlayer()
    private var holder: MediaSessionHolder? = null

    private fun session(p: Player = player) =
        MediaSessionHolder(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), p).also { holder = it }.mediaSession!!.player

    private fun load(duration: Double) = player.load(
        StandInSource(SourceConfig("u", SourceType.Dash).apply {
            title = "T"
            description = "D"
            posterSource = "p.jpg"
        }).also { it.duration = duration },
    )

    @After
    fun release() {
        holder?.release()
    }

    @Test
    fun sessionShowsAndDrivesPlayer() {
        val sp = session()
        assertEquals(STATE_IDLE, sp.playbackState)
        load(30.0)
        assertEquals(STATE_READY, sp.playbackState)
        assertEquals(1, sp.mediaItemCount)
        assertEquals("T", sp.mediaMetadata.title)
        assertEquals("D", sp.mediaMetadata.description)
        assertEquals(Uri.parse("p.jpg"), sp.mediaMetadata.artworkUri)
        // A duration in seconds becomes milliseconds: 30.0 gives 30,000.
        assertEquals(30_000L, sp.duration)
        sp.play()
        assertTrue(player.isPlaying && sp.playWhenReady)
        sp.pause()
        assertFalse(player.isPlaying || sp.playWhenReady)
        sp.seekTo(12_500)
        // A 12,500 ms seek reaches the player as 12.5 s.
        assertEquals(12.5, player.currentTime, 0.0)
        holder!!.release()
        // Releasing a second time doesn't throw.
        holder!!.release()
        assertTrue(holder!!.isReleased)
    }

    /** Idle outranks ended, ended outranks buffering; Play, a seek or a new source leaves ended. */
    @Test
    fun playbackStates() {
        val sp = session()
        load(30.0)
        player.isStalled = true
        player.emit(PlayerEvent.StallStarted())
        assertEquals(STATE_BUFFERING, sp.playbackState)
        player.emit(PlayerEvent.PlaybackFinished())
        // Ended outranks the ongoing stall.
        assertEquals(STATE_ENDED, sp.playbackState)
        player.isStalled = false
        player.play()
        // play() leaves ended, and with the stall cleared the state is ready.
        assertEquals(STATE_READY, sp.playbackState)
        player.emit(PlayerEvent.PlaybackFinished())
        // A seek after finishing also leaves ended.
        player.seek(3.0)
        assertEquals(STATE_READY, sp.playbackState)
        player.emit(PlayerEvent.PlaybackFinished())
        // Loading a new source also leaves ended.
        load(20.0)
        assertEquals(STATE_READY, sp.playbackState)
        player.emit(PlayerEvent.Destroy())
        // Destroy forces idle, which outranks every other state.
        assertEquals(STATE_IDLE, sp.playbackState)
    }

    /** A 60 s window 10 s behind the edge; seeks become time shifts, capped at the edge. */
    @Test
    fun liveWindow() {
        val sp = session()
        player.isLive = true
        // maxTimeShift -60 gives a 60 s window, and timeShift -10 puts the position 10 s before
        // the edge, at 50 s.
        player.maxTimeShift = -60.0
        player.timeShift = -10.0
        player.currentTime = 1_000.0
        load(Double.POSITIVE_INFINITY)
        val window = sp.currentTimeline.getWindow(0, Timeline.Window())
        assertTrue(window.isDynamic && window.isLive)
        assertEquals(60_000L, window.durationMs)
        // Window start is currentTime 1000 s minus the 50 s position, so 950,000 ms.
        assertEquals(950_000L, window.windowStartTimeMs)
        assertEquals(50_000L, sp.currentPosition)
        sp.seekTo(20_000)
        // A seek to 20 s in a 60 s window gives a time shift of 20 - 60 = -40.
        assertEquals(-40.0, player.timeShift, 0.0)
        sp.seekTo(90_000)
        // 90 s lies past the 60 s window, so the shift is capped at 0 (the live edge) and the
        // position at 60,000.
        assertEquals(0.0, player.timeShift, 0.0)
        assertEquals(60_000L, sp.currentPosition)
    }

    /** Play waits for Playing (the session keeps its own state until then); done ones at once. */
    @Test
    fun operationsCompleteOnEvents() {
        var playing = false
        // Delegates to player, but play() does nothing and isPlaying reads the local flag, so the
        // test decides when playing starts.
        val slow = object : Player by player {
            override val isPlaying get() = playing
            override fun play() = Unit
        }
        val sp = session(slow)
        load(-1.0)
        // A negative duration is reported as unset.
        assertEquals(C.TIME_UNSET, sp.duration)
        sp.pause()
        sp.play()
        player.isStalled = true
        player.emit(PlayerEvent.StallStarted())
        // The play isn't done until Playing arrives, so the session keeps its own ready state and
        // ignores the stall.
        assertEquals(STATE_READY, sp.playbackState)
        playing = true
        player.emit(PlayerEvent.Playing())
        // Once Playing arrives the pending play completes, and the stall now shows as buffering.
        assertEquals(STATE_BUFFERING, sp.playbackState)
        sp.play()
        sp.seekTo(3_000)
        player.currentTime = 4.0
        player.emit(PlayerEvent.TimeChanged())
        // The seek completes at once, and the position then follows TimeChanged: 4.0 s gives 4,000
        // ms.
        assertEquals(4_000L, sp.currentPosition)
    }
}
