/*
 * Tests BitmovinDrmSessionManager through DrmSessionManagerWrapper, called in the engine's order.
 * It checks when a key request reaches the media DRM callback, which bytes it carries, how
 * sessions end on release, and which Warning each kind of session manager error becomes through
 * DrmSessionErrorListener. Key request data is recorded in asked, and warnings are collected from
 * an emitter whose listener runs on the main looper.
 */
package com.bitmovin.player.core.drm3

import android.os.Handler
import android.os.Looper.getMainLooper
import androidx.media3.common.*
import androidx.media3.common.DrmInitData.SchemeData
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.drm.*
import androidx.media3.exoplayer.drm.DrmSession.*
import androidx.media3.exoplayer.drm.ExoMediaDrm.KeyRequest
import androidx.media3.extractor.mp4.PsshAtomUtil.buildPsshAtom
import com.bitmovin.media3.exoplayer.drm.FrameworkMediaDrm
import com.bitmovin.player.LocalHttpServer
import com.bitmovin.player.Reply
import com.bitmovin.player.api.deficiency.SourceWarningCode.*
import com.bitmovin.player.api.drm.WidevineConfig
import com.bitmovin.player.api.event.SourceEvent.Warning
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.bitmovin.player.core.drm.DrmSessionManagerWrapper
import com.bitmovin.player.core.drm2.createDrmCallback
import com.bitmovin.player.core.event.EventEmitter
import com.bitmovin.player.core.scheme.DrmSchemes
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BitmovinDrmSessionTest {
    private val cs = DrmSchemes.customSchemeUuid()
    private val wv = C.WIDEVINE_UUID
    private val ch = DrmChallenge.challengeBytes
    private val asked = mutableListOf<ByteArray>()
    /**
     * Provisioning echoes the request; key requests record their data and return one zero byte.
     */
    private val callback = object : MediaDrmCallback {
        override fun executeProvisionRequest(u: UUID, r: ExoMediaDrm.ProvisionRequest) = r.data
        override fun executeKeyRequest(u: UUID, r: KeyRequest) = ByteArray(1).also { asked += r.data }
    }
    private val warnings = mutableListOf<Warning>()
    /**
     * Dispatcher for window 0 with no media period, delivering errors to a DrmSessionErrorListener
     * on the main looper.
     */
    private val dispatcher = DrmSessionEventListener.EventDispatcher().withParameters(0, null).apply {
        addEventListener(Handler(getMainLooper()), DrmSessionErrorListener(EventEmitter().apply { on(Warning::class) { warnings += it } }))
    }

    // The engine's order, through the wrapper alone: setPlayer, prepare, acquireSession.
    private fun acquire(uuid: UUID, data: ByteArray, mode: Int = 0, cb: MediaDrmCallback = callback, drm: (UUID) -> ExoMediaDrm = ::PsshFrameworkMediaDrm) =
        DrmSessionManagerWrapper(
            BitmovinDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(uuid, drm).build(cb).apply { if (mode != 0) setMode(mode, null) },
        ).apply { setPlayer(getMainLooper(), PlayerId.UNSET); prepare() }
            .let { it to it.acquireSession(dispatcher, Format.Builder().setDrmInitData(DrmInitData(SchemeData(uuid, "", data))).build())!! }

    /**
     * Dispatches the error if there is one, idles the main looper so the listener runs, and
     * removes the newest warning. With null it only drains a warning that is already pending.
     */
    private fun warn(e: Exception?) =
        e?.let(dispatcher::drmSessionManagerError).run { shadowOf(getMainLooper()).idle(); warnings.removeLast() }

    @Test
    fun opensSessions() {
        // A custom-scheme session opens with keys without a call to the callback.
        assertEquals(STATE_OPENED_WITH_KEYS, acquire(cs, ch).second.state)
        assertTrue(asked.isEmpty())
        val (wrapper, session) = acquire(wv, ch)
        // For the Widevine scheme the callback gets the very same challenge array.
        assertSame(ch, asked.single())
        session.release(dispatcher)
        wrapper.release()
        // Releasing the session and the wrapper leaves the session open with keys until
        // releaseSessions.
        assertEquals(STATE_OPENED_WITH_KEYS, session.state)
        wrapper.releaseSessions()
        assertEquals(STATE_RELEASED, session.state)
        // Once the sessions are released, acquiring again is expected to throw.
        assertThrows(IllegalStateException::class.java) { wrapper.acquireSession(null, Format.Builder().build()) }
    }

    @Test
    fun skipsCallbackOnlyForStreamingNoneOrChallengeArray() {
        // A NONE-type key request whose data equals the challenge skips the callback.
        acquire(cs, ch) {
            object : FrameworkMediaDrm(it) {
                override fun getKeyRequest(s: ByteArray, d: List<SchemeData>?, t: Int, p: HashMap<String, String>?) =
                    KeyRequest(ch.copyOf(), "", KeyRequest.REQUEST_TYPE_NONE)
            }
        }
        assertTrue(asked.isEmpty())
        // Mode 2 and a PSSH box around a copy of the challenge each reach the callback, as
        // asked[0] and asked[1].
        acquire(cs, ch, 2)
        acquire(cs, buildPsshAtom(cs, ch.copyOf()))
        val box = buildPsshAtom(wv, ch)
        acquire(wv, box)
        // The custom-scheme box is unwrapped to its challenge bytes before the callback sees it.
        assertArrayEquals(ch, asked[1])
        // A Widevine box reaches the callback as the same array, not unwrapped.
        assertSame(box, asked[2])
    }

    @Test
    fun warnsByErrorType() {
        // The license server answers 403, and the failed key request should queue one warning on
        // the main looper.
        LocalHttpServer { Reply(403) }.use { server ->
            val config = WidevineConfig(server.url("/l"))
            acquire(wv, ch, cb = createDrmCallback(config, "ua", null, null, null) { _, _ -> }) {
                DrmProvider(DeficiencyService(EventEmitter()), config, DefaultFrameworkMediaDrmFactory()).acquireExoMediaDrm(it)
            }
        }
        // Null drains that queued request failure, with its response code and message.
        assertEquals(Warning(DrmRequestFailed, "Network Error while getting DRM Licenses. ResponseCode: 403, ResponseMessage: Forbidden"), warn(null))
        assertEquals(DrmKeyExpired, warn(KeysExpiredException()).code)
        // An unexpected playback exception keeps its internal code in the General DRM message.
        assertEquals("General DRM Error (internal code 6000)", warn(ExoPlaybackException.createForUnexpected(RuntimeException(), 6000)).message)
        assertEquals(Warning(DrmGeneral, "General DRM Error"), warn(Exception()))
    }
}
