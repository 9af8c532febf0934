// Stand-in for the engine's modified DefaultDrmSession, built on androidx.media3 (1.8.0).
package com.bitmovin.media3.exoplayer.drm

import android.os.Looper
import androidx.media3.common.DrmInitData.SchemeData
import androidx.media3.common.util.CopyOnWriteMultiset
import androidx.media3.common.util.Log
import androidx.media3.decoder.CryptoConfig
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmUtil
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.util.HashMap
import java.util.UUID

/**
 * A [DrmSession] that opens a session on its [ExoMediaDrm] on the first [acquire] and loads its
 * keys, all synchronously on the calling thread (no request threads, no retries). Before a key
 * request is sent, [bitmovinHasKeysWithoutKeyRequest] may declare the keys present.
 *
 * [provisioningManager], [isPlaceholderSession], [playbackLooper] and [loadErrorHandlingPolicy] are
 * taken for the engine's constructor shape; the synchronous session with the in-memory module needs
 * none of them, and the project's manager makes no placeholder sessions.
 */
open class DefaultDrmSession(
    private val uuid: UUID,
    private val mediaDrm: ExoMediaDrm,
    provisioningManager: ProvisioningManager,
    private val referenceCountListener: ReferenceCountListener,
    schemeDatas: List<SchemeData>?,
    private val mode: Int,
    playClearSamplesWithoutKeys: Boolean,
    isPlaceholderSession: Boolean,
    offlineLicenseKeySetId: ByteArray?,
    private val keyRequestParameters: HashMap<String, String>,
    private val callback: MediaDrmCallback,
    playbackLooper: Looper,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    private val playerId: PlayerId,
) : DrmSession {

    /** The engine's hook for provisioning the module; the in-memory module is always provisioned. */
    interface ProvisioningManager

    /** Told of every change of the session's reference count. */
    interface ReferenceCountListener {
        fun onReferenceCountIncremented(session: DefaultDrmSession, newReferenceCount: Int)

        fun onReferenceCountDecremented(session: DefaultDrmSession, newReferenceCount: Int)
    }

    /** The scheme datas of the session; null when it works from an offline key set id. */
    private val schemeDatas: List<SchemeData>?

    private val clearSamplesWithoutKeys = playClearSamplesWithoutKeys
    private var offlineLicenseKeySetId: ByteArray? = offlineLicenseKeySetId
    private val eventDispatchers = CopyOnWriteMultiset<DrmSessionEventListener.EventDispatcher>()

    private var state = DrmSession.STATE_OPENING
    private var referenceCount = 0
    private var sessionId: ByteArray? = null
    private var cryptoConfig: CryptoConfig? = null
    private var lastException: DrmSession.DrmSessionException? = null

    init {
        if (mode == DefaultDrmSessionManager.MODE_QUERY || mode == DefaultDrmSessionManager.MODE_RELEASE) {
            checkNotNull(offlineLicenseKeySetId)
        }
        this.schemeDatas = if (offlineLicenseKeySetId == null) checkNotNull(schemeDatas).toList() else null
    }

    /**
     * Returns true when the keys can be treated as present without sending [request] to the
     * license server. [state] is the key type of the request ([ExoMediaDrm.KEY_TYPE_STREAMING],
     * [ExoMediaDrm.KEY_TYPE_OFFLINE] or [ExoMediaDrm.KEY_TYPE_RELEASE]).
     */
    open fun bitmovinHasKeysWithoutKeyRequest(state: Int, uuid: UUID, request: ExoMediaDrm.KeyRequest?): Boolean = false

    final override fun getState(): Int = state

    override fun playClearSamplesWithoutKeys(): Boolean = clearSamplesWithoutKeys

    final override fun getError(): DrmSession.DrmSessionException? =
        if (state == DrmSession.STATE_ERROR) lastException else null

    final override fun getSchemeUuid(): UUID = uuid

    final override fun getCryptoConfig(): CryptoConfig? = cryptoConfig

    override fun queryKeyStatus(): Map<String, String>? = sessionId?.let { mediaDrm.queryKeyStatus(it) }

    override fun getOfflineLicenseKeySetId(): ByteArray? = offlineLicenseKeySetId

    override fun requiresSecureDecoder(mimeType: String): Boolean =
        mediaDrm.requiresSecureDecoder(checkNotNull(sessionId), mimeType)

    override fun acquire(eventDispatcher: DrmSessionEventListener.EventDispatcher?) {
        if (eventDispatcher != null) {
            eventDispatchers.add(eventDispatcher)
        }
        if (++referenceCount == 1) {
            check(state == DrmSession.STATE_OPENING)
            // In media3 the key request runs on a separate thread and acquire returns while keys
            // are still pending; here the keys are loaded, or the error set, before acquire
            // returns.
            if (openInternal()) {
                doLicense()
            }
        } else if (eventDispatcher != null && isOpen() && eventDispatchers.count(eventDispatcher) == 1) {
            // A new dispatcher of an already open session hears of the acquisition itself.
            eventDispatcher.drmSessionAcquired(state)
        }
        referenceCountListener.onReferenceCountIncremented(this, referenceCount)
    }

    override fun release(eventDispatcher: DrmSessionEventListener.EventDispatcher?) {
        if (referenceCount <= 0) {
            Log.e(TAG, "release() called on a session that's already fully released.")
            return
        }
        if (--referenceCount == 0) {
            state = DrmSession.STATE_RELEASED
            cryptoConfig = null
            lastException = null
            sessionId?.let { mediaDrm.closeSession(it) }
            sessionId = null
        }
        if (eventDispatcher != null) {
            eventDispatchers.remove(eventDispatcher)
            if (eventDispatchers.count(eventDispatcher) == 0) {
                eventDispatcher.drmSessionReleased()
            }
        }
        referenceCountListener.onReferenceCountDecremented(this, referenceCount)
    }

    private fun isOpen() = state == DrmSession.STATE_OPENED || state == DrmSession.STATE_OPENED_WITH_KEYS

    /** Opens the session on the module; returns whether it is open. */
    private fun openInternal(): Boolean {
        if (isOpen()) return true
        try {
            val sessionId = mediaDrm.openSession()
            this.sessionId = sessionId
            mediaDrm.setPlayerIdForSession(sessionId, playerId)
            cryptoConfig = mediaDrm.createCryptoConfig(sessionId)
            state = DrmSession.STATE_OPENED
            val openedState = state
            dispatchEvent { it.drmSessionAcquired(openedState) }
            return true
        } catch (e: Exception) {
            // Every failure, a not-provisioned one included, becomes a session error here; media3
            // starts provisioning on a not-provisioned failure instead.
            onError(e, DrmUtil.ERROR_SOURCE_EXO_MEDIA_DRM)
        }
        return false
    }

    private fun doLicense() {
        val sessionId = checkNotNull(sessionId)
        val offlineLicenseKeySetId = offlineLicenseKeySetId
        when (mode) {
            DefaultDrmSessionManager.MODE_PLAYBACK, DefaultDrmSessionManager.MODE_QUERY -> {
                if (offlineLicenseKeySetId == null) {
                    postKeyRequest(sessionId, ExoMediaDrm.KEY_TYPE_STREAMING)
                } else if (restoreKeys()) {
                    // Only a query restores keys here, and keys of the in-memory module never expire.
                    state = DrmSession.STATE_OPENED_WITH_KEYS
                    dispatchEvent { it.drmKeysRestored() }
                }
            }
            DefaultDrmSessionManager.MODE_DOWNLOAD -> {
                if (offlineLicenseKeySetId == null || restoreKeys()) {
                    postKeyRequest(sessionId, ExoMediaDrm.KEY_TYPE_OFFLINE)
                }
            }
            DefaultDrmSessionManager.MODE_RELEASE -> {
                if (restoreKeys()) {
                    postKeyRequest(checkNotNull(offlineLicenseKeySetId), ExoMediaDrm.KEY_TYPE_RELEASE)
                }
            }
        }
    }

    private fun restoreKeys(): Boolean = try {
        mediaDrm.restoreKeys(checkNotNull(sessionId), checkNotNull(offlineLicenseKeySetId))
        true
    } catch (e: Exception) {
        onError(e, DrmUtil.ERROR_SOURCE_EXO_MEDIA_DRM)
        false
    }

    /** Gets a key request of [type] for [scope] and loads the keys for it. */
    private fun postKeyRequest(scope: ByteArray, type: Int) {
        val request = try {
            mediaDrm.getKeyRequest(scope, schemeDatas, type, keyRequestParameters)
        } catch (e: Exception) {
            onKeysError(e, true)
            return
        }
        if (bitmovinHasKeysWithoutKeyRequest(type, uuid, request)) {
            state = DrmSession.STATE_OPENED_WITH_KEYS
            dispatchEvent { it.drmKeysLoaded() }
            return
        }
        val response = try {
            callback.executeKeyRequest(uuid, request)
        } catch (e: Exception) {
            onKeysError(e, false)
            return
        }
        onKeyResponse(response)
    }

    private fun onKeyResponse(response: ByteArray) {
        if (!isOpen()) return
        try {
            if (mode == DefaultDrmSessionManager.MODE_RELEASE) {
                mediaDrm.provideKeyResponse(checkNotNull(offlineLicenseKeySetId), response)
                dispatchEvent { it.drmKeysRemoved() }
            } else {
                val keySetId = mediaDrm.provideKeyResponse(checkNotNull(sessionId), response)
                if (mode == DefaultDrmSessionManager.MODE_DOWNLOAD && keySetId != null && keySetId.isNotEmpty()) {
                    offlineLicenseKeySetId = keySetId
                }
                state = DrmSession.STATE_OPENED_WITH_KEYS
                dispatchEvent { it.drmKeysLoaded() }
            }
        } catch (e: Exception) {
            onKeysError(e, true)
        }
    }

    private fun onKeysError(error: Exception, thrownByExoMediaDrm: Boolean) {
        // media3 first hands a not-provisioned error to provisioning; here it always ends in
        // onError.
        onError(
            error,
            if (thrownByExoMediaDrm) DrmUtil.ERROR_SOURCE_EXO_MEDIA_DRM else DrmUtil.ERROR_SOURCE_LICENSE_ACQUISITION,
        )
    }

    private fun onError(error: Exception, errorSource: Int) {
        lastException = DrmSession.DrmSessionException(
            error,
            DrmUtil.getErrorCodeForMediaDrmException(error, errorSource),
        )
        Log.e(TAG, "DRM session error", error)
        dispatchEvent { it.drmSessionManagerError(error) }
        if (state != DrmSession.STATE_OPENED_WITH_KEYS) {
            state = DrmSession.STATE_ERROR
        }
    }

    private fun dispatchEvent(event: (DrmSessionEventListener.EventDispatcher) -> Unit) {
        for (eventDispatcher in eventDispatchers.elementSet()) {
            event(eventDispatcher)
        }
    }

    private companion object {
        const val TAG = "DefaultDrmSession"
    }
}
