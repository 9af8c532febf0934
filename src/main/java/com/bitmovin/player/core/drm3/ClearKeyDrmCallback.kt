/*
 * Answers ClearKey license requests locally instead of over the network. A JSON key response is
 * built once from the config with a placeholder key id. Each key request then gets a copy with the
 * requested key id substituted in. Provisioning is not supported.
 */
package com.bitmovin.player.core.drm3

import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import com.bitmovin.player.api.drm.ClearKeyConfig
import java.util.UUID

internal class ClearKeyDrmCallback(clearKeyConfig: ClearKeyConfig) : MediaDrmCallback {
    /**
     * Rendered to JSON text once, at construction, so each key request only needs a string
     * replace.
     */
    private val licenseTemplate = ClearKeyRequests.buildClearKeyRequest(
        clearKeyConfig,
        placeHolder = PLACE_HOLDER
    ).toString()

    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
        throw UnsupportedOperationException()
    }

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        val kid = ClearKeyRequests.extractKeyId(request)

        // Every occurrence of the placeholder is replaced; when extractKeyId returns an empty
        // string, the placeholder is replaced by nothing.
        return licenseTemplate
            .replace(PLACE_HOLDER, kid)
            .toByteArray()
    }

    companion object {
        private const val PLACE_HOLDER = "{{BIT-PLACEHOLDER}}"
    }
}
