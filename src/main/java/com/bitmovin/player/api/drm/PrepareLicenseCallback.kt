package com.bitmovin.player.api.drm

/**
 * Changes a license server's response before it reaches the DRM module.
 */
fun interface PrepareLicenseCallback {
    /**
     * Returns the license to use from the server's [licenseResponse].
     */
    fun prepareLicense(licenseResponse: ByteArray): ByteArray
}
