/*
 * Applies scheme-specific properties to a created FrameworkMediaDrm. Widevine gets an optional
 * security level, and a failure is reported as a warning. Nagra gets its operator vault, and a
 * failure is reported through an error callback. Exceptions from setting either property are
 * caught here and reported rather than passed to the caller.
 */
package com.bitmovin.player.core.drm3

import com.bitmovin.media3.exoplayer.drm.FrameworkMediaDrm
import com.bitmovin.player.api.deficiency.SourceErrorCode
import com.bitmovin.player.api.deficiency.SourceWarningCode
import com.bitmovin.player.api.drm.NagraConnectConfig
import com.bitmovin.player.api.drm.WidevineConfig
import com.bitmovin.player.core.warning.SourceWarningListener

internal object DrmConfigurator {
    fun applyWidevineConfig(
        drm: FrameworkMediaDrm,
        config: WidevineConfig,
        emitWarning: SourceWarningListener,
    ) {
        applyWidevineSecurityLevel(drm, config, emitWarning)
    }

    fun applyNagraConfig(
        drm: FrameworkMediaDrm,
        config: NagraConnectConfig,
        emitError: (SourceErrorCode, String) -> Unit,
    ) {
        applyNagraOperatorVault(drm, config, emitError)
    }

    private fun applyWidevineSecurityLevel(
        drm: FrameworkMediaDrm,
        config: WidevineConfig,
        emitWarning: SourceWarningListener,
    ) {
        // Without a preferred level nothing is set and the DRM keeps its own default.
        val securityLevel = config.preferredSecurityLevel ?: return
        try {
            drm.setPropertyString("securityLevel", securityLevel)
        } catch (e: Exception) {
            // Only the requested level goes into the message; the caught exception is not passed
            // on.
            emitWarning.onWarning(
                SourceWarningCode.DrmSecurityLevelEnforcementFailed,
                "It was not possible to set the DRM security level: $securityLevel",
            )
        }
    }

    private fun applyNagraOperatorVault(
        drm: FrameworkMediaDrm,
        config: NagraConnectConfig,
        emitError: (SourceErrorCode, String) -> Unit,
    ) {
        try {
            // The vault string is encoded with Kotlin's default UTF-8 before being set as a
            // byte-array property.
            drm.setPropertyByteArray("nagraOpVault", config.operatorVault.toByteArray())
        } catch (e: Exception){
            // Reported through emitError with a fixed message; the caught exception itself is
            // dropped.
            emitError(SourceErrorCode.DrmConfigurationFailed, "Failed to configure `nagraOpVault`.")
        }
    }
}
