package com.bitmovin.player.core.serializers

import com.bitmovin.player.api.source.SourceConfig
import kotlinx.serialization.Serializable

/**
 * The serialized form of a source: its id and its config.
 */
@Serializable
internal class SourceSurrogate(
    val id: String,
    val config: SourceConfig,
)
