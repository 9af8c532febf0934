package com.bitmovin.player.api

/**
 * How a seek chooses its target position.
 */
enum class SeekMode {
    /**
     * Exactly the requested position.
     */
    Exact,

    /**
     * The sync point (key frame) closest to the requested position, which is faster.
     */
    ClosestSync,
}
