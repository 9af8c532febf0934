package com.bitmovin.player.api.media.thumbnail

/**
 * A preview image for the playback times [start] to [end] (seconds). The image is the region at
 * [x], [y] of size [width] x [height] (pixels) of the image at [uri], which may hold several
 * thumbnails.
 *
 * @property text The raw text of the thumbnail's cue.
 */
@kotlinx.serialization.Serializable(with = com.bitmovin.player.core.serializers.ThumbnailSerializer::class)
data class Thumbnail(
    val start: Double,
    val end: Double,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val uri: String,
    val text: String,
)
