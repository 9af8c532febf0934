package com.bitmovin.player.core.util

import com.bitmovin.media3.exoplayer.drm.OfflineLicenseHelper

/**
 * Runs [block] with this helper and releases the helper afterwards, also when [block] throws.
 */
internal inline fun <R> OfflineLicenseHelper.use(block: (OfflineLicenseHelper) -> R): R {
    // Being inline, block may return non-locally; finally still releases the helper.
    try {
        return block(this)
    } finally {
        release()
    }
}
