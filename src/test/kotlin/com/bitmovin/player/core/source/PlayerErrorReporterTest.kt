/*
 * Tests PlayerErrorReporter, which takes ExoPlayer errors from the wrapper's listeners and reports
 * each one either as a SourceEvent.Error on the source or as a PlayerEvent.Error, and hands
 * behind-live-window errors to LiveErrorRecoveryService. A LocalHttpServer serves a three-segment
 * HLS playlist for paths containing m3u8 and answers 404 otherwise, so preparing the player
 * produces a real segment error. Tests deliver errors straight to the captured listeners and idle
 * the main looper until the expected effect shows. The log records each event as text, so both
 * order and message can be compared.
 */
package com.bitmovin.player.core.source

import android.media.MediaCodec.CryptoException
import android.os.Looper.getMainLooper
import androidx.media3.common.*
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException.*
import androidx.media3.exoplayer.*
import androidx.media3.exoplayer.ExoPlaybackException.*
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer.DecoderInitializationException
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import com.bitmovin.player.*
import com.bitmovin.player.api.*
import com.bitmovin.player.api.event.*
import com.bitmovin.player.api.live.*
import com.bitmovin.player.api.playlist.*
import com.bitmovin.player.api.source.*
import com.bitmovin.player.base.internal.util.DefaultScopeProvider
import com.bitmovin.player.core.deficiency.PlayerDeficiencyService
import com.bitmovin.player.core.live.LiveOffsetTranslator
import java.io.IOException
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
internal class PlayerErrorReporterTest : CoreParts() {
    private val server = LocalHttpServer {
        // Three 10 s segments make a 30 s playlist, and every segment request gets a 404.
        Reply(if ("m3u8" in it.path) 200 else 404, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n${"#EXTINF:10,\ns.ts\n".repeat(3)}".toByteArray())
    }
    /**
     * The playlist is empty; the single live source is added in init.
     */
    private val registry = DefaultSourceRegistry(emitter, store, PlaylistConfig(), PlayerConfig())
    private val provider = PlaybackSourceProvider(store, registry)
    private val reporter = PlayerErrorReporter(
        PlayerDeficiencyService(emitter), wrapper,
        LiveErrorRecoveryService(DefaultScopeProvider(), wrapper, emitter, provider, LiveOffsetTranslator(wrapper)), provider,
    )
    /**
     * A live source with a 5 s target latency, which sets where recovery seeks.
     */
    private val source = DefaultSource(SourceConfig(server.url("/l.m3u8"), SourceType.Hls).apply { liveConfig = LiveConfig(5.0) })
    private val log = mutableListOf<String>()
    /**
     * Source-type error with the behind-live-window code, delivered in both tests.
     */
    private val behindLive = createForSource(IOException(), ERROR_CODE_BEHIND_LIVE_WINDOW)

    init {
        registry.initialize(session)
        registry.addSource(source, 0)
        emitter.on(PlayerEvent.Error::class) { log += "P ${it.code} ${it.message}" }
        emitter.on(PlayerEvent.DvrWindowExceeded::class) { log += "Dvr" }
        source.eventEmitter.on(SourceEvent.Error::class) { log += "S ${it.code} ${it.message}" }
        // The media item carries the registry source's id as its media id.
        player.setMediaItem(MediaItem.Builder().setUri(source.config.url).setMediaId(source.id).build())
    }

    @After
    fun close() = server.close().also { player.release() }

    /**
     * Calls every listener the wrapper registered, as the player would on an error.
     */
    private fun deliver(e: ExoPlaybackException) = listeners.forEach { it.onPlayerError(e) }
    /**
     * Idles the main looper in 100 ms steps, at most 600 times, until done returns true; the short
     * sleep lets work off the main thread move on between steps.
     */
    private fun idleUntil(done: () -> Boolean) =
        repeat(600) { if (!done()) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(5) } }
    /**
     * Invokes a declared and possibly non-public method by name, with one argument of arg's exact
     * class.
     */
    private fun Any.copy(method: String, arg: Any) =
        javaClass.getDeclaredMethod(method, arg.javaClass).apply { isAccessible = true }.invoke(this, arg)

    /** A real source error reaches its source; live recovery seeks to the target latency, re-prepares. */
    @Test
    fun sourceErrorAndLiveRecovery() {
        player.prepare()
        // Waits for the segment 404 to arrive as a source error.
        idleUntil { log.isNotEmpty() }
        deliver(behindLive)
        idleUntil { player.playbackState != Player.STATE_IDLE }
        assertEquals(listOf("S HttpStatus Response code: 404", "Dvr"), log)
        // Recovery seeks to the 30 s window end minus the 5 s target latency, which is 25,000 ms.
        assertEquals(25_000L, player.currentPosition)
        // Re-preparing has cleared the player error.
        assertNull(player.playerError)
    }

    /** Each kind of error is reported its own way; after dispose nothing is, nor recovered. */
    @Test
    fun errorKindsAndDispose() {
        // Period id of the prepared item, which ties the following errors to the loaded source.
        val id = MediaPeriodId(player.currentTimeline.getUidOfPeriod(0))
        val f = Format.Builder().setSampleMimeType("video/avc").build()
        val d = DecoderInitializationException(f, null, false, MediaCodecInfo.newInstance("c2", "", "", null, true, false, true, false, false))
        fun renderer(e: Exception) = createForRenderer(e, "r", 0, f, C.FORMAT_HANDLED, id, false, ERROR_CODE_DRM_SYSTEM_ERROR)
        // A manifest error carrying a period id goes to the source as ParsingFailed with its
        // internal code.
        deliver(createForSource(IOException(), ERROR_CODE_PARSING_MANIFEST_MALFORMED).copy("copyWithMediaPeriodId", id) as ExoPlaybackException)
        // A CryptoException found as the cause maps to DrmKeyExpired and keeps its message.
        deliver(renderer(IllegalStateException(CryptoException(CryptoException.ERROR_KEY_EXPIRED, "gone"))))
        // An unmapped crypto code becomes DrmGeneral, showing the renderer's error code.
        deliver(renderer(CryptoException(1, null)))
        // Decoder initialization failures go to the player and name the codec.
        deliver(renderer(d))
        // When a fallback exception is chained, the message also counts one fallback decoder.
        deliver(renderer(d.copy("copyWithFallbackException", d) as Exception))
        // Unexpected errors become a General player error carrying the root cause's message.
        deliver(createForUnexpected(IllegalStateException(RuntimeException("boom"))))
        assertEquals(
            listOf(
                "S ParsingFailed (internal code 3002)", "S DrmKeyExpired gone", "S DrmGeneral (internal code 6006)",
                "P DecoderInitializationFailed video decoder c2",
                "P DecoderInitializationFailed video decoder c2, attempted to use 1 fallback decoders", "P General boom",
            ),
            log,
        )
        log.clear()
        deliver(behindLive)
        reporter.dispose()
        deliver(behindLive)
        shadowOf(getMainLooper()).idle()
        // Only the delivery before dispose logs Dvr, and after idling no recovery has prepared the
        // player.
        assertEquals(listOf("Dvr"), log)
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }
}
