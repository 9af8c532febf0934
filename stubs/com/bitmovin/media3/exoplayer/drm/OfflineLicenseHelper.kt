// Stand-in for the engine's modified OfflineLicenseHelper, built on androidx.media3 (1.8.0).
package com.bitmovin.media3.exoplayer.drm

import android.os.Looper
import android.util.Pair
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.WidevineUtil

/**
 * Downloads, renews, releases and queries offline licenses through [drmSessionManager]. The
 * manager's sessions load their keys synchronously, so every call completes on the calling thread
 * (its looper, or the main looper when it has none, is handed to the manager).
 */
class OfflineLicenseHelper(
    private val drmSessionManager: DefaultDrmSessionManager,
    private val eventDispatcher: DrmSessionEventListener.EventDispatcher,
) {
    /** Downloads an offline license for [format] and returns its key set id. */
    @Synchronized
    @Throws(DrmSession.DrmSessionException::class)
    fun downloadLicense(format: Format): ByteArray {
        require(format.drmInitData != null)
        return acquireSessionAndGetOfflineLicenseKeySetId(DefaultDrmSessionManager.MODE_DOWNLOAD, null, format)
    }

    /** Renews the offline license of [offlineLicenseKeySetId] and returns the renewed key set id. */
    @Synchronized
    @Throws(DrmSession.DrmSessionException::class)
    fun renewLicense(offlineLicenseKeySetId: ByteArray): ByteArray = acquireSessionAndGetOfflineLicenseKeySetId(
        DefaultDrmSessionManager.MODE_DOWNLOAD,
        offlineLicenseKeySetId,
        FORMAT_WITH_EMPTY_DRM_INIT_DATA,
    )

    /** Releases the offline license of [offlineLicenseKeySetId]. */
    @Synchronized
    @Throws(DrmSession.DrmSessionException::class)
    fun releaseLicense(offlineLicenseKeySetId: ByteArray) {
        acquireSessionAndGetOfflineLicenseKeySetId(
            DefaultDrmSessionManager.MODE_RELEASE,
            offlineLicenseKeySetId,
            FORMAT_WITH_EMPTY_DRM_INIT_DATA,
        )
    }

    /**
     * Returns the remaining license and playback durations, in seconds, of the offline license of
     * [offlineLicenseKeySetId] (keys of the in-memory module never expire).
     */
    @Synchronized
    @Throws(DrmSession.DrmSessionException::class)
    fun getLicenseDurationRemainingSec(offlineLicenseKeySetId: ByteArray): Pair<Long, Long> {
        prepareManager()
        val drmSession = acquireFirstSession(
            DefaultDrmSessionManager.MODE_QUERY,
            offlineLicenseKeySetId,
            FORMAT_WITH_EMPTY_DRM_INIT_DATA,
        )
        val error = drmSession.error
        val licenseDurationRemainingSec = WidevineUtil.getLicenseDurationRemainingSec(drmSession)
        drmSession.release(eventDispatcher)
        drmSessionManager.release()
        if (error != null) {
            throw error
        }
        return checkNotNull(licenseDurationRemainingSec)
    }

    /** Releases the helper. Nothing is held between calls, so there is nothing left to free. */
    fun release() {
    }

    private fun acquireSessionAndGetOfflineLicenseKeySetId(
        licenseMode: Int,
        offlineLicenseKeySetId: ByteArray?,
        format: Format,
    ): ByteArray {
        prepareManager()
        val drmSession = acquireFirstSession(licenseMode, offlineLicenseKeySetId, format)
        val error = drmSession.error
        val keySetId = drmSession.offlineLicenseKeySetId
        drmSession.release(eventDispatcher)
        drmSessionManager.release()
        if (error != null) {
            throw error
        }
        return checkNotNull(keySetId)
    }

    private fun prepareManager() {
        // Unlike androidx's OfflineLicenseHelper, which drives the manager on its own handler
        // thread and blocks until the keys load, this hands the manager the caller's looper and
        // does all the work on it.
        drmSessionManager.setPlayer(Looper.myLooper() ?: Looper.getMainLooper(), PlayerId.UNSET)
        drmSessionManager.prepare()
    }

    private fun acquireFirstSession(licenseMode: Int, offlineLicenseKeySetId: ByteArray?, format: Format): DrmSession {
        drmSessionManager.setMode(licenseMode, offlineLicenseKeySetId)
        return checkNotNull(drmSessionManager.acquireSession(eventDispatcher, format))
    }

    private companion object {
        val FORMAT_WITH_EMPTY_DRM_INIT_DATA: Format =
            Format.Builder().setDrmInitData(DrmInitData(emptyList())).build()
    }
}
