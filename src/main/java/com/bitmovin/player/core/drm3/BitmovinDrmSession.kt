/*
 * Subclasses the media3 DRM session so that, for one custom DRM scheme, a session can be treated
 * as already holding keys without sending a key request. Every constructor argument goes straight
 * to DefaultDrmSession, and the only change is the override of the
 * bitmovinHasKeysWithoutKeyRequest hook, which decides from the session state, scheme UUID and
 * pending key request.
 */
package com.bitmovin.player.core.drm3

import android.os.Looper
import androidx.media3.common.DrmInitData.SchemeData
import androidx.media3.exoplayer.analytics.PlayerId
import com.bitmovin.media3.exoplayer.drm.DefaultDrmSession
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.bitmovin.player.core.scheme.DrmSchemes
import java.util.HashMap
import java.util.UUID

internal class BitmovinDrmSession(
    uuid: UUID,
    mediaDrm: ExoMediaDrm,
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
    playerId: PlayerId
) : DefaultDrmSession(
    uuid,
    mediaDrm,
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
) {
    /**
     * Returns true only when state is 1, the UUID equals DrmSchemes.customSchemeUuid(), and the
     * request either has type REQUEST_TYPE_NONE or carries the DrmChallenge array. For example,
     * state 2 with a matching UUID gives false.
     */
    override fun bitmovinHasKeysWithoutKeyRequest(
        state: Int,
        uuid: UUID,
        request: ExoMediaDrm.KeyRequest?,
    ): Boolean {
        // A missing request never counts as having keys.
        if (request == null) return false

        // The challenge check compares against the shared challenge instance, not its content.
        return state == 1
            && uuid == DrmSchemes.customSchemeUuid()
            && (request.requestType == ExoMediaDrm.KeyRequest.REQUEST_TYPE_NONE
            || request.data == DrmChallenge.challengeBytes)
    }
}
