// Stand-in for the engine's modified DefaultDrmSessionManager, built on androidx.media3 (1.8.0).
package com.bitmovin.media3.exoplayer.drm

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.DrmInitData.SchemeData
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.ErrorStateDrmSession
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.util.HashMap
import java.util.UUID

/**
 * A [DrmSessionManager] that hands out [DefaultDrmSession]s made by [bitmovinCreateDrmSession].
 * Sessions load their keys synchronously and are closed on their last release. [multiSession],
 * [useDrmSessionsForClearContentTrackTypes] and [sessionKeepaliveMs] are taken for the engine's
 * constructor shape: the project always gives false and no track types, and no session is kept alive.
 */
open class DefaultDrmSessionManager(
    private val uuid: UUID,
    private val exoMediaDrmProvider: ExoMediaDrm.Provider,
    private val callback: MediaDrmCallback,
    private val keyRequestParameters: HashMap<String, String>,
    multiSession: Boolean,
    useDrmSessionsForClearContentTrackTypes: IntArray,
    private val playClearSamplesWithoutKeys: Boolean,
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    sessionKeepaliveMs: Long,
) : DrmSessionManager {

    /** Builds a [DefaultDrmSessionManager]; subclasses read the configured fields. */
    open class Builder {
        protected var uuid: UUID = C.WIDEVINE_UUID
        protected var exoMediaDrmProvider: ExoMediaDrm.Provider = FrameworkMediaDrm.DEFAULT_PROVIDER
        protected val keyRequestParameters: HashMap<String, String> = HashMap()
        /**
         * These are fixed here with no setters, unlike media3's Builder, which lets multi-session,
         * clear-content track types, clear-sample playback, the load error policy and the
         * keepalive be set.
         */
        protected val multiSession: Boolean = false
        protected val useDrmSessionsForClearContentTrackTypes: IntArray = IntArray(0)
        protected val playClearSamplesWithoutKeys: Boolean = false
        protected val loadErrorHandlingPolicy: LoadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()
        protected val sessionKeepaliveMs: Long = 300_000L

        /** Replaces the key request parameters; null clears them. */
        fun setKeyRequestParameters(keyRequestParameters: Map<String, String>?): Builder {
            this.keyRequestParameters.clear()
            if (keyRequestParameters != null) {
                this.keyRequestParameters.putAll(keyRequestParameters)
            }
            return this
        }

        fun setUuidAndExoMediaDrmProvider(uuid: UUID, exoMediaDrmProvider: ExoMediaDrm.Provider): Builder {
            this.uuid = uuid
            this.exoMediaDrmProvider = exoMediaDrmProvider
            return this
        }

        open fun build(mediaDrmCallback: MediaDrmCallback): DefaultDrmSessionManager = DefaultDrmSessionManager(
            uuid,
            exoMediaDrmProvider,
            mediaDrmCallback,
            keyRequestParameters,
            multiSession,
            useDrmSessionsForClearContentTrackTypes,
            playClearSamplesWithoutKeys,
            loadErrorHandlingPolicy,
            sessionKeepaliveMs,
        )
    }

    /** Raised when the media holds no scheme data for the manager's scheme. */
    class MissingSchemeDataException(uuid: UUID) : Exception("Media does not support uuid: $uuid")

    private val provisioningManager = object : DefaultDrmSession.ProvisioningManager {}
    private val referenceCountListener = ReferenceCountListenerImpl()

    private var prepareCallsCount = 0
    private var exoMediaDrm: ExoMediaDrm? = null
    private var noMultiSessionDrmSession: DefaultDrmSession? = null
    private var playbackLooper: Looper? = null
    private var playerId: PlayerId? = null
    private var mode = MODE_PLAYBACK
    private var offlineLicenseKeySetId: ByteArray? = null

    /**
     * Sets the mode of the sessions acquired from now on; [offlineLicenseKeySetId] is required for
     * [MODE_QUERY] and [MODE_RELEASE]. Only allowed while no session is held.
     */
    fun setMode(mode: Int, offlineLicenseKeySetId: ByteArray?) {
        check(noMultiSessionDrmSession == null)
        if (mode == MODE_QUERY || mode == MODE_RELEASE) {
            checkNotNull(offlineLicenseKeySetId)
        }
        this.mode = mode
        this.offlineLicenseKeySetId = offlineLicenseKeySetId
    }

    override fun prepare() {
        if (prepareCallsCount++ != 0) return
        if (exoMediaDrm == null) {
            // Unlike media3, which registers its own event listener on a newly acquired
            // ExoMediaDrm, no listener is set here.
            exoMediaDrm = exoMediaDrmProvider.acquireExoMediaDrm(uuid)
        }
    }

    override fun release() {
        if (--prepareCallsCount != 0) return
        maybeReleaseMediaDrm()
    }

    override fun setPlayer(playbackLooper: Looper, playerId: PlayerId) {
        val currentLooper = this.playbackLooper
        if (currentLooper == null) {
            this.playbackLooper = playbackLooper
        } else {
            check(currentLooper === playbackLooper)
        }
        this.playerId = playerId
    }

    override fun acquireSession(
        eventDispatcher: DrmSessionEventListener.EventDispatcher?,
        format: Format,
    ): DrmSession? {
        check(prepareCallsCount > 0)
        checkNotNull(playbackLooper)
        // The project's builder gives no track types for clear content, so clear content gets no session.
        val drmInitData = format.drmInitData ?: return null

        val schemeDatas: List<SchemeData>?
        if (offlineLicenseKeySetId == null) {
            schemeDatas = getSchemeDatas(drmInitData, allowMissingData = false)
            if (schemeDatas.isEmpty()) {
                val error = MissingSchemeDataException(uuid)
                Log.e(TAG, "DRM error", error)
                eventDispatcher?.drmSessionManagerError(error)
                return ErrorStateDrmSession(
                    DrmSession.DrmSessionException(error, PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR),
                )
            }
        } else {
            schemeDatas = null
        }

        // The project's builder never sets multiSession: one session serves every format.
        val existingSession = noMultiSessionDrmSession
        if (existingSession != null) {
            existingSession.acquire(eventDispatcher)
            return existingSession
        }
        // Unlike media3, a session that fails for lack of resources is not retried after
        // kept-alive or preacquired sessions are released.
        val session = createAndAcquireSession(schemeDatas, eventDispatcher)
        noMultiSessionDrmSession = session
        return session
    }

    override fun getCryptoType(format: Format): Int {
        val cryptoType = checkNotNull(exoMediaDrm).cryptoType
        val drmInitData = format.drmInitData ?: return C.CRYPTO_TYPE_NONE
        return if (canAcquireSession(drmInitData)) cryptoType else C.CRYPTO_TYPE_UNSUPPORTED
    }

    /** Makes each session of this manager. */
    open fun bitmovinCreateDrmSession(
        uuid: UUID,
        exoMediaDrm: ExoMediaDrm,
        provisioningManager: DefaultDrmSession.ProvisioningManager,
        referenceCountListener: DefaultDrmSession.ReferenceCountListener,
        schemeDatas: List<SchemeData>?,
        mode: Int,
        playClearSamplesWithoutKeys: Boolean,
        isPlaceholderSession: Boolean,
        offlineLicenseKeySetId: ByteArray?,
        keyRequestParameters: HashMap<String, String>,
        callback: MediaDrmCallback,
        playbackLooper: Looper,
        loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
        playerId: PlayerId,
    ): DefaultDrmSession = DefaultDrmSession(
        uuid,
        exoMediaDrm,
        provisioningManager,
        referenceCountListener,
        schemeDatas,
        mode,
        playClearSamplesWithoutKeys,
        isPlaceholderSession,
        offlineLicenseKeySetId,
        keyRequestParameters,
        callback,
        playbackLooper,
        loadErrorHandlingPolicy,
        playerId,
    )

    private fun createAndAcquireSession(
        schemeDatas: List<SchemeData>?,
        eventDispatcher: DrmSessionEventListener.EventDispatcher?,
    ): DefaultDrmSession {
        val session = bitmovinCreateDrmSession(
            uuid,
            checkNotNull(exoMediaDrm),
            provisioningManager,
            referenceCountListener,
            schemeDatas,
            mode,
            playClearSamplesWithoutKeys,
            false,
            offlineLicenseKeySetId,
            keyRequestParameters,
            callback,
            checkNotNull(playbackLooper),
            loadErrorHandlingPolicy,
            checkNotNull(playerId),
        )
        session.acquire(eventDispatcher)
        return session
    }

    private fun canAcquireSession(drmInitData: DrmInitData): Boolean {
        if (offlineLicenseKeySetId != null) return true
        // Unlike media3, which also rejects the cbc1 and cens scheme types and requires API 25 for
        // cbcs, any scheme type passes here.
        if (getSchemeDatas(drmInitData, allowMissingData = true).isNotEmpty()) return true
        // Media that only carries common PSSH data is assumed to support the scheme.
        return drmInitData.schemeDataCount == 1 && drmInitData.get(0).matches(C.COMMON_PSSH_UUID)
    }

    /** The scheme datas of [drmInitData] for this manager's scheme. */
    private fun getSchemeDatas(drmInitData: DrmInitData, allowMissingData: Boolean): List<SchemeData> {
        val matchingSchemeDatas = ArrayList<SchemeData>(drmInitData.schemeDataCount)
        for (i in 0 until drmInitData.schemeDataCount) {
            val schemeData = drmInitData.get(i)
            val uuidMatches = schemeData.matches(uuid) ||
                (C.CLEARKEY_UUID == uuid && schemeData.matches(C.COMMON_PSSH_UUID))
            if (uuidMatches && (schemeData.data != null || allowMissingData)) {
                matchingSchemeDatas.add(schemeData)
            }
        }
        return matchingSchemeDatas
    }

    private fun maybeReleaseMediaDrm() {
        val exoMediaDrm = exoMediaDrm ?: return
        if (prepareCallsCount == 0 && noMultiSessionDrmSession == null) {
            exoMediaDrm.release()
            this.exoMediaDrm = null
        }
    }

    /** Forgets a session on its last release, and lets go of the module when nothing needs it. */
    private inner class ReferenceCountListenerImpl : DefaultDrmSession.ReferenceCountListener {
        override fun onReferenceCountIncremented(session: DefaultDrmSession, newReferenceCount: Int) {
            // Sessions are not kept alive, so nothing to do.
        }

        override fun onReferenceCountDecremented(session: DefaultDrmSession, newReferenceCount: Int) {
            // Unlike media3, which with its 300 000 ms keepalive holds an extra reference and
            // releases a session that long after its count falls to 1, sessions here close as soon
            // as their count reaches 0.
            if (newReferenceCount != 0) return
            if (noMultiSessionDrmSession === session) noMultiSessionDrmSession = null
            maybeReleaseMediaDrm()
        }
    }

    companion object {
        const val MODE_PLAYBACK = 0
        const val MODE_QUERY = 1
        const val MODE_DOWNLOAD = 2
        const val MODE_RELEASE = 3

        private const val TAG = "DefaultDrmSessionMgr"
    }
}
