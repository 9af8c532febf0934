package com.bitmovin.player.api.drm

/**
 * Changes a license request message before it is sent.
 */
fun interface PrepareMessageCallback {
    /**
     * Returns the body to send for the license request [keyMessage].
     */
    fun prepareMessage(keyMessage: ByteArray): ByteArray
}
