/*
 * Tests MediaSessionPlaybackManager, which looks up a player by id in the React context's
 * PlayerModule, binds MediaSessionPlaybackService and hands that player to the service.
 * Robolectric is told which binder to return for the service's media-button intent, and the main
 * looper is idled so the bind completes. Destroying with the same id releases the session and
 * unbinds; other ids are ignored.
 */
package com.bitmovin.player.reactnative

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.reactnative.services.MediaSessionPlaybackService
import com.bitmovin.player.stub.StandInPlayer
import com.bitmovin.player.stub.StandInReactContext
import com.bitmovin.player.stub.StandInSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaSessionPlaybackManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(MediaSessionPlaybackService::class.java)
    private val player = StandInPlayer()
    /**
     * Registers the player as p1 in a PlayerModule, which the manager finds through the context.
     */
    private val manager = StandInReactContext(app).let { context ->
        context.addNativeModule(PlayerModule(context).apply { add("p1", player) })
        MediaSessionPlaybackManager(context)
    }

    private fun setup(id: String) {
        val intent = Intent(app, MediaSessionPlaybackService::class.java).setAction(Intent.ACTION_MEDIA_BUTTON)
        // Connects a bind for this intent to the service that setupService already created.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent,
            ComponentName(app, MediaSessionPlaybackService::class.java),
            service.onBind(intent),
        )
        manager.setupMediaSessionPlayback(id)
        // The service connection is delivered on the main looper, so the bind completes only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun serviceHoldsPlayerUntilDestroyed() {
        player.load(StandInSource(SourceConfig("u", SourceType.Hls).apply { title = "T" }))
        setup("p1")
        assertSame(player, manager.player)
        val holder = service.mediaSessionHolder!!
        assertSame(player, holder.player)
        assertEquals("T", holder.mediaSession!!.player.mediaMetadata.title)
        // destroy with a different id leaves the player and session in place.
        manager.destroy("p2")
        assertSame(player, manager.player)
        manager.destroy("p1")
        assertNull(manager.player)
        assertNull(service.mediaSessionHolder)
        assertTrue(holder.isReleased)
        // No bound service connection remains after destroy.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun unknownIdFailsOnConnect() {
        // The unknown id fails once the connection is made, and the message names the id.
        val e = assertThrows(IllegalArgumentException::class.java) { setup("p9") }
        assertEquals("Invalid PlayerId p9", e.message)
    }
}
