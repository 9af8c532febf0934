package com.bitmovin.player.api.source

/**
 * A piece of media that a player can load.
 */
interface Source {
    /**
     * Holds the URL, type, title and poster of this source.
     */
    val config: SourceConfig

    val loadingState: LoadingState

    /**
     * In seconds; [Double.POSITIVE_INFINITY] for a live stream.
     */
    val duration: Double
}
