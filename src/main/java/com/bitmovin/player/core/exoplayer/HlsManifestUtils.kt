package com.bitmovin.player.core.exoplayer

import androidx.media3.common.Timeline
import androidx.media3.exoplayer.hls.HlsManifest

internal object HlsManifestUtils {
    /**
     * A source's media item carries the source id as its media id. Returns the manifest of the
     * first window with that id, or null when there is none or it is not an HLS manifest.
     */
    fun findManifest(timeline: Timeline, sourceId: String): HlsManifest? {
        // One window object is reused for every index, so there is no allocation per window.
        val window = Timeline.Window()
        for (windowIndex in 0 until timeline.windowCount) {
            timeline.getWindow(windowIndex, window)
            if (window.mediaItem.mediaId == sourceId) {
                // The first window with the id decides, even when its manifest is not HLS and null
                // is returned.
                return window.manifest as? HlsManifest
            }
        }
        return null
    }
}
