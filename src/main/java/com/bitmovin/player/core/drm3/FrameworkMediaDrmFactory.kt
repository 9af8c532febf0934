package com.bitmovin.player.core.drm3

import com.bitmovin.media3.exoplayer.drm.FrameworkMediaDrm
import java.util.UUID

/**
 * Creates the [FrameworkMediaDrm] for a DRM scheme; a failure is returned, not thrown.
 */
internal interface FrameworkMediaDrmFactory {
    /**
     * Callers get a failure back in the result instead of catching an exception.
     */
    fun createFrameworkMediaDrm(uuid: UUID): Result<FrameworkMediaDrm>
}
