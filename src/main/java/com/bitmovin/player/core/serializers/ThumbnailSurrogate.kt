package com.bitmovin.player.core.serializers

import kotlinx.serialization.Serializable

/**
 * The serialized form of a thumbnail, with the fields of
 * [com.bitmovin.player.api.media.thumbnail.Thumbnail] in the same order.
 */
@Serializable
internal class ThumbnailSurrogate(
    val start: Double,
    val end: Double,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val uri: String,
    val text: String,
)
