package com.bitmovin.player.api.media.audio

import kotlinx.serialization.Serializable

/**
 * An audio track of a source.
 *
 * @property language Language code, e.g. "en".
 */
@Serializable
data class AudioTrack(
    val id: String,
    val label: String? = null,
    val language: String? = null,
    val isDefault: Boolean = false,
)
