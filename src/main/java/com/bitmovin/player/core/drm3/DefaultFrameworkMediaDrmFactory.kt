/*
 * Creates the platform MediaDrm wrapper for a scheme UUID and turns construction failures into a
 * Result, so callers can fall back without catching exceptions themselves.
 */
package com.bitmovin.player.core.drm3

import android.media.UnsupportedSchemeException
import com.bitmovin.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.UnsupportedDrmException
import java.util.UUID

/**
 * Default [FrameworkMediaDrmFactory] implementation which instantiates a [PsshFrameworkMediaDrm].
 */
internal class DefaultFrameworkMediaDrmFactory : FrameworkMediaDrmFactory {
    override fun createFrameworkMediaDrm(uuid: UUID): Result<FrameworkMediaDrm> {
        return try {
            Result.success(PsshFrameworkMediaDrm(uuid))
        } catch (e: UnsupportedSchemeException) {
            // Unsupported schemes map to REASON_UNSUPPORTED_SCHEME. This catch must stay before
            // the general Exception catch, or it would never be reached.
            Result.failure(UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME, e))
        } catch (e: Exception) {
            // Any other construction failure becomes REASON_INSTANTIATION_ERROR, with the original
            // exception kept as the cause.
            Result.failure(UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, e))
        }
    }
}
