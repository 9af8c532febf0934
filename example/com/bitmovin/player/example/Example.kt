package com.bitmovin.player.example

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaController
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.media.session.adapter.MediaSessionHolder
import com.bitmovin.player.reactnative.MediaSessionPlaybackManager
import com.bitmovin.player.reactnative.PlayerModule
import com.bitmovin.player.reactnative.services.MediaSessionPlaybackService
import com.bitmovin.player.stub.StandInPlayer
import com.bitmovin.player.stub.StandInReactContext
import com.bitmovin.player.stub.StandInSource
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An app drives a media session over the player; the React Native side hands the player to the service. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Advances the paused main looper five times by 20 ms, 100 ms in all, so posted messages and
     * short delayed callbacks run before the next check.
     */
    private fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val player = StandInPlayer()
        val config = SourceConfig("https://example.com/movie.mpd", SourceType.Dash).apply {
            title = "Example movie"
            posterSource = "https://example.com/poster.jpg"
        }
        // Source durations are in seconds, so 120.0 is a two-minute movie.
        player.load(StandInSource(config).apply { duration = 120.0 })

        val holder = MediaSessionHolder(app, Looper.getMainLooper(), player)
        val future = MediaController.Builder(app, holder.mediaSession!!.token).buildAsync()
        // The future completes only once the connection messages have run on the main looper, so
        // it must be settled before get().
        settle()
        val controller = future.get()
        // Indexed by media3's playback state constants, which run from 1 (idle) to 4 (ended);
        // index 0 only fills the gap.
        val states = listOf("", "idle", "buffering", "ready", "ended")
        // Controller positions are in milliseconds and player times in seconds, so both scales
        // appear in each line.
        fun show(step: String) = println(
            "$step: controller sees ${states[controller.playbackState]}, playWhenReady=${controller.playWhenReady}, " +
                "'${controller.mediaMetadata.title}' ${controller.currentPosition}/${controller.duration} ms; " +
                "player playing=${player.isPlaying} at ${player.currentTime} s",
        )
        show("connected")
        controller.play()
        settle()
        show("play")
        controller.pause()
        settle()
        show("pause")
        // seekTo takes milliseconds: 42_000 ms is 42 s into the 120 s source.
        controller.seekTo(42_000)
        settle()
        show("seek to 42 s")
        // The controller is connected to the holder's session, so it is released before the
        // holder.
        controller.release()
        holder.release()

        val context = StandInReactContext(app)
        // The id "player-1" is the key that setupMediaSessionPlayback and destroy use below.
        context.addNativeModule(PlayerModule(context).apply { add("player-1", player) })
        val service = Robolectric.setupService(MediaSessionPlaybackService::class.java)
        val intent = Intent(app, MediaSessionPlaybackService::class.java).setAction(Intent.ACTION_MEDIA_BUTTON)
        val name = ComponentName(app, MediaSessionPlaybackService::class.java)
        // Robolectric does not connect bindService calls on its own; this makes a bind with this
        // intent get the binder of the service created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent))
        val manager = MediaSessionPlaybackManager(context)
        manager.setupMediaSessionPlayback("player-1")
        settle()
        // mediaSessionHolder stays null until the service has been handed a player, hence the safe
        // calls.
        val session = service.mediaSessionHolder?.mediaSession
        println(
            "service holds the player: ${service.mediaSessionHolder?.player === player}; its session shows " +
                "'${session?.player?.mediaMetadata?.title}', ${states[session!!.player.playbackState]}",
        )
        manager.destroy("player-1")
        println("after destroy(\"player-1\"): service holds ${service.mediaSessionHolder?.player}")
    }
}
