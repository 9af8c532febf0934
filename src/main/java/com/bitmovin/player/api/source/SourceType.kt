package com.bitmovin.player.api.source

/**
 * The format of a source.
 */
enum class SourceType {
    /**
     * Dash, Hls and Smooth are manifest-based formats; Progressive is a single media file.
     */
    Dash,
    Hls,
    Smooth,
    Progressive,
}
