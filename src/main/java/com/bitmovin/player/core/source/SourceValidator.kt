package com.bitmovin.player.core.source

internal object SourceValidator {
    /**
     * Throws [IllegalArgumentException] for a source that cannot be played.
     */
    fun validate(source: InternalSource) {
        // Blank covers both empty and whitespace-only URLs; each throws here.
        require(source.config.url.isNotBlank()) { "The URL of a source must not be blank" }
    }
}
