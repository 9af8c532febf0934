package com.bitmovin.player.core.drm3

import androidx.media3.exoplayer.drm.DummyExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm
import com.bitmovin.player.api.deficiency.SourceWarningCode
import com.bitmovin.player.api.drm.DrmConfig
import com.bitmovin.player.api.drm.NagraConnectConfig
import com.bitmovin.player.api.drm.PlayReadyConfig
import com.bitmovin.player.api.drm.WidevineConfig
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.core.deficiency.DeficiencyService
import java.util.UUID

/**
 * An [ExoMediaDrm.Provider] that configures the created [ExoMediaDrm] depending on the
 * passed [DrmConfig].
 */
internal class DrmProvider(
    private val deficiencyService: DeficiencyService,
    private val drmConfig: DrmConfig,
    private val frameworkMediaDrmFactory: FrameworkMediaDrmFactory
) : ExoMediaDrm.Provider {

    /**
     * Returns an [ExoMediaDrm] for the given [UUID].
     *
     * If an [ExoMediaDrm] cannot be fetched, it returns a [DummyExoMediaDrm] instead.
     */
    override fun acquireExoMediaDrm(uuid: UUID): ExoMediaDrm {
        // Factory failure is reported as a warning and then replaced by DummyExoMediaDrm, so
        // callers always get an ExoMediaDrm.
        return frameworkMediaDrmFactory.createFrameworkMediaDrm(uuid)
            .onFailure {
                // onFailure only observes; it does not stop the chain, so the warning is emitted
                // before the fallback is returned.
                deficiencyService.emit(
                    SourceEvent.Warning(
                        SourceWarningCode.General,
                        "Failed to instantiate a FrameworkMediaDrm for uuid: $uuid"
                    )
                )
            }
            .map { mediaDrm ->
                when (drmConfig) {
                    is WidevineConfig -> DrmConfigurator.applyWidevineConfig(mediaDrm, drmConfig) { code, message ->
                        deficiencyService.emit(SourceEvent.Warning(code, message))
                    }
                    is NagraConnectConfig -> DrmConfigurator.applyNagraConfig(mediaDrm, drmConfig) { code, message ->
                        deficiencyService.emit(SourceEvent.Error(code, message))
                    }
                    is PlayReadyConfig -> {
                        // Nothing needs to be done here.
                    }
                    else -> {
                        // Nothing needs to be done here.
                    }
                }
                // This non-local return exits acquireExoMediaDrm directly with the configured drm,
                // so getOrDefault only runs on failure.
                return mediaDrm
            }
        .getOrDefault(DummyExoMediaDrm())
    }
}
