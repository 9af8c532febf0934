package com.bitmovin.player.core.drm

import android.os.Looper
import androidx.media3.common.Format
import androidx.media3.exoplayer.analytics.PlayerId
import com.bitmovin.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionManager

/**
 * A [DrmSessionManager] wrapper that keeps track of all [DrmSession] instances created so they can be
 * released when desired.
 *
 * @property manager The wrapped [DrmSessionManager] instance.
 */
internal class DrmSessionManagerWrapper(
    private val manager: DefaultDrmSessionManager
) : DrmSessionManager by manager {

    /**
     * Holds every session handed out by acquireSession, so each one gets one extra reference that
     * releaseSessions undoes.
     */
    private val sessions = ArrayList<DrmSession>()

    // Kotlin's delegation does not hand on the interface's Java default methods, so these two are
    // handed on here.
    override fun prepare() = manager.prepare()

    override fun release() = manager.release()

    /**
     * Releases all [DrmSession] instances created for this [DrmSessionManager] and then releases the manager.
     */
    fun releaseSessions() {
        // Each stored session got one extra acquire, so one release per entry gives back only that
        // reference.
        sessions.forEach { session ->
            session.release(null)
        }
        // Clearing the list stops a second call from releasing the same sessions again.
        sessions.clear()
        // The manager is released only after its sessions are released.
        manager.release()
    }

    /**
     * Tries to acquire a session, acquires the returned [DrmSession] with the given [eventDispatcher]
     * and stores it internally if not null.
     */
    override fun acquireSession(eventDispatcher: DrmSessionEventListener.EventDispatcher?, format: Format): DrmSession? {
        return manager.acquireSession(eventDispatcher, format)?.also {
            // An extra reference is taken so the session stays open until releaseSessions, even
            // after the caller releases its own.
            it.acquire(eventDispatcher)
            sessions.add(it)
        }
    }
}
