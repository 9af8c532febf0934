/*
 * Subclasses the media3 platform DRM wrapper to change the init data sent in key requests for the
 * custom scheme. Construction throws UnsupportedSchemeException when the device lacks the scheme.
 */
package com.bitmovin.player.core.drm3

import android.media.UnsupportedSchemeException
import com.bitmovin.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.extractor.mp4.PsshAtomUtil
import com.bitmovin.player.core.scheme.DrmSchemes
import java.util.UUID

internal class PsshFrameworkMediaDrm @Throws(UnsupportedSchemeException::class) constructor(
    uuid: UUID,
) : FrameworkMediaDrm(uuid) {
    override fun adjustRequestInitData(uuid: UUID, initData: ByteArray): ByteArray {
        // For the custom scheme, the scheme-specific payload of the PSSH box for that UUID is
        // used. If parsing yields null, or for any other scheme, the base adjustment applies.
        return (if (uuid == DrmSchemes.customSchemeUuid()) PsshAtomUtil.parseSchemeSpecificData(initData, uuid) else null)
            ?: super.adjustRequestInitData(uuid, initData)
    }
}
