/*
 * Plugs BitmovinDrmSession into the media3 session manager. The manager forwards all its settings
 * to DefaultDrmSessionManager and overrides the bitmovinCreateDrmSession factory hook, so sessions
 * created through that hook are BitmovinDrmSession instances. The nested Builder makes build()
 * return this manager instead of the base type. Control runs from Builder.build to the manager and
 * then through bitmovinCreateDrmSession to the session, with every argument passed on unchanged.
 */
package com.bitmovin.player.core.drm3

import android.os.Looper
import androidx.media3.common.DrmInitData.SchemeData
import androidx.media3.exoplayer.analytics.PlayerId
import com.bitmovin.media3.exoplayer.drm.DefaultDrmSession
import com.bitmovin.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.util.HashMap
import java.util.UUID

internal class BitmovinDrmSessionManager(
    uuid: UUID,
    exoMediaDrmProvider: ExoMediaDrm.Provider,
    callback: MediaDrmCallback,
    keyRequestParameters: HashMap<String, String>,
    multiSession: Boolean,
    useDrmSessionsForClearContentTrackTypes: IntArray,
    playClearSamplesWithoutKeys: Boolean,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    sessionKeepaliveMs: Long,
) : DefaultDrmSessionManager(
    uuid,
    exoMediaDrmProvider,
    callback,
    keyRequestParameters,
    multiSession,
    useDrmSessionsForClearContentTrackTypes,
    playClearSamplesWithoutKeys,
    loadErrorHandlingPolicy,
    sessionKeepaliveMs,
) {
    /**
     * The expression body returns the subclass. Arguments are forwarded positionally in the order
     * the DefaultDrmSession constructor takes them, so reordering them here would silently mix up
     * parameters of the same type, such as the two Booleans.
     */
    override fun bitmovinCreateDrmSession(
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
    ) = BitmovinDrmSession(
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

    /**
     * Reads the builder fields inherited from DefaultDrmSessionManager.Builder, so any value
     * configured on it reaches this manager unchanged.
     */
    class Builder : DefaultDrmSessionManager.Builder() {
        // The callback is supplied at build time rather than stored on the builder, so one builder
        // can produce managers with different license callbacks.
        override fun build(mediaDrmCallback: MediaDrmCallback): DefaultDrmSessionManager = BitmovinDrmSessionManager(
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
}
