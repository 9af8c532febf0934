/*
 * Tests that a source component on a real ExoPlayer emits DrmDataParsed once for each distinct
 * PSSH box in a live HLS playlist. The local server builds the playlist from the keys field, so
 * the test can add key tags between reloads. After the component is disposed, further reloads are
 * expected to add no events.
 */
package com.bitmovin.player.core.drm

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.mp4.PsshAtomUtil
import com.bitmovin.player.LocalHttpServer
import com.bitmovin.player.Reply
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.live.LiveConfig
import com.bitmovin.player.base.internal.util.DefaultScopeProvider
import com.bitmovin.player.core.event.EventEmitter
import com.bitmovin.player.core.exoplayer.ExoPlayerWrapper
import com.bitmovin.player.core.session.PlaybackSessionComponent
import com.bitmovin.player.core.store.PlayerStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class HlsDrmDataTrackerTest {
    /**
     * Three PSSH boxes that differ only in their one data byte, kept as lists so they compare by
     * content.
     */
    private val boxes = (0..2).map { PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, byteArrayOf(it.toByte())).toList() }
    private val events = mutableListOf<List<Byte>>()
    /**
     * Written by the test thread and read on the server thread for each playlist request.
     */
    @Volatile
    private var keys = listOf<Int>()
    /**
     * With no end tag the playlist is live and keeps being reloaded. Each key index adds a key tag
     * carrying that box as a base64 data URI, followed by a one-second segment. Any other path
     * gets an empty body.
     */
    private val server = LocalHttpServer { r ->
        Reply(200, if (r.path != "/p.m3u8") ByteArray(0) else keys.joinToString("", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n") {
            "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"data:;base64,${Base64.getEncoder().encodeToString(boxes[it].toByteArray())}\"," +
                "KEYFORMAT=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"\n#EXTINF:1,\ns.ts\n"
        }.toByteArray())
    }
    private val exoPlayer = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()

    @After
    fun close() {
        exoPlayer.release()
        server.close()
    }

    /**
     * Builds the component for source id "s", then sets and prepares a media item with that id.
     */
    private fun play() = ExoPlayerWrapper(exoPlayer).let { PlaybackSessionComponent(DefaultScopeProvider(), PlayerStore(it), it) }
        .sourceComponentFactory()
        .create("s", EventEmitter().apply { on(SourceEvent.DrmDataParsed::class) { events += it.drmData.data.toList() } }, LiveConfig())
        .build().also {
            exoPlayer.setMediaItem(MediaItem.Builder().setMediaId("s").setUri(server.url("/p.m3u8")).build())
            exoPlayer.prepare()
        }

    private fun loads() = server.requests.count { it.path == "/p.m3u8" }

    /**
     * Advances the main looper in 100 ms steps, up to 300 times, with short real sleeps so the
     * server thread can answer, then requires the condition.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(300) { if (!done()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(10) } }
        assertTrue(done())
    }

    /** Each distinct PSSH is emitted once, also across live refreshes, and none once disposed. */
    @Test
    fun emitsEachNewPsshUntilDisposed() {
        // Two tags with the same box should produce a single event.
        keys = listOf(0, 0)
        val component = play()
        idleUntil { events.size >= 1 }
        // A reload that adds boxes[1] should produce exactly one more event.
        keys = listOf(0, 0, 1)
        idleUntil { events.size >= 2 }
        component.dispose()
        keys = listOf(0, 0, 1, 2)
        // Counts loads at disposal; four more reloads must pass without an event for boxes[2].
        val disposedAt = loads()
        idleUntil { loads() > disposedAt + 4 }
        assertEquals(boxes.take(2), events)
    }
}
