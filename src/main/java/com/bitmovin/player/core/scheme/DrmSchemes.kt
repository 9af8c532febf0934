package com.bitmovin.player.core.scheme

import java.util.UUID

/**
 * System ids of the DRM schemes that the player treats specially.
 */
internal object DrmSchemes {
    /**
     * The public DRM system id of Nagra Connect.
     */
    val nagraConnectUuid: UUID = UUID.fromString("adb41c24-2dbf-4a6d-958b-4457c0d27b95")

    /**
     * Kept private and handed out through customSchemeUuid. UUID is immutable, so one shared
     * instance serves every caller.
     */
    private val customScheme: UUID = UUID.fromString("e4f9b1a2-6c3d-4b8e-9f71-2a5d0c8e3b46")

    /**
     * The scheme whose PSSH boxes carry the key request data as their scheme specific data.
     */
    fun customSchemeUuid(): UUID = customScheme
}
