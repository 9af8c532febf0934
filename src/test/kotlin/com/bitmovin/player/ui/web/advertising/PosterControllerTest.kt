package com.bitmovin.player.ui.web.advertising

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.bitmovin.player.LocalHttpServer
import com.bitmovin.player.Reply
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.base.internal.util.DefaultScopeProvider
import com.bitmovin.player.stub.StandInPlayer
import com.bitmovin.player.stub.StandInSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PosterControllerTest {
    /**
     * The body of every server reply is a 4 by 4 ARGB bitmap encoded as PNG, so the poster decodes
     * to a real drawable.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    /**
     * JUnit makes a fresh instance for each test, so each test gets its own server, which close()
     * shuts down afterwards.
     */
    private val server = LocalHttpServer { Reply(200, png) }
    private val view = ImageView(RuntimeEnvironment.getApplication())
    private val player = StandInPlayer()

    @After
    fun close() = server.close()

    private fun source(path: String?, persist: Boolean = false) = StandInSource(
        SourceConfig("v", SourceType.Hls).apply {
            // A null path leaves posterSource null, which gives a source without a poster.
            posterSource = path?.let(server::url)
            isPosterPersistent = persist
        },
    )

    private fun awaitPoster() {
        // Runs up to 200 rounds. Each round sleeps 5 ms of real time for the background fetch,
        // then advances the main looper 50 ms so posted work runs. That is about 1 s of wall time
        // before the final assert fails.
        repeat(200) {
            if (view.drawable != null) return
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertNotNull(view.drawable)
    }

    /**
     * Any visibility other than VISIBLE, such as GONE or INVISIBLE, counts as hidden.
     */
    private fun assertShown(shown: Boolean) = assertEquals(shown, view.visibility == View.VISIBLE)

    private fun controller() = PosterController(DefaultScopeProvider(), view, player)

    @Test
    fun showsPosterUntilPlaying() {
        controller()
        player.load(source("/p.png"))
        awaitPoster()
        assertShown(true)
        player.play()
        assertShown(false)
    }

    /** An ad keeps the poster on Playing, not on Seeked, TimeShifted, AdStarted; persistent ones stay. */
    @Test
    fun hidingRules() {
        controller()
        player.load(source("/p.png"))
        player.isAd = true
        player.play()
        assertShown(true)
        for (event in listOf(PlayerEvent.Seeked(), PlayerEvent.TimeShifted(), PlayerEvent.AdStarted())) {
            // Reset before each event, so each event on its own must hide the poster; otherwise
            // the state left by the previous iteration would pass.
            view.visibility = View.VISIBLE
            player.emit(event)
            assertShown(false)
        }
        player.load(source("/p.png", true))
        view.visibility = View.VISIBLE
        player.isAd = false
        player.emit(PlayerEvent.Playing())
        player.emit(PlayerEvent.Seeked())
        assertShown(true)
        player.load(source(null))
        assertShown(false)
    }

    @Test
    fun playlistTransitionAppliesNextConfig() {
        controller()
        val first = source(null)
        player.load(first)
        // Only the next source has a poster and is persistent, so the poster that loads and
        // survives Seeked can only come from it.
        player.emit(PlayerEvent.PlaylistTransition(first, source("/n.png", true)))
        awaitPoster()
        player.emit(PlayerEvent.Seeked())
        assertShown(true)
    }

    /** The old player stops driving the poster, as does a disposed controller's; a playing new player's source applies at once. */
    @Test
    fun newPlayerTakesListeners() {
        val controller = controller()
        val next = StandInPlayer()
        next.load(source("/p.png"))
        next.play()
        // The new player is already playing when assigned, so the swap alone must hide the poster.
        controller.player = next
        assertShown(false)
        view.visibility = View.VISIBLE
        // An event from the old player must no longer change the view.
        player.emit(PlayerEvent.Seeked())
        assertShown(true)
        next.emit(PlayerEvent.Seeked())
        assertShown(false)
        controller.dispose()
        view.visibility = View.VISIBLE
        next.emit(PlayerEvent.Seeked())
        assertShown(true)
    }
}
