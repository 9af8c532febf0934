/*
 * Holds the one shared byte array used as the DRM challenge marker.
 */
package com.bitmovin.player.core.drm3

internal object DrmChallenge {
    val challengeBytes: ByteArray = """{"challenge": {}}""".toByteArray()
}
