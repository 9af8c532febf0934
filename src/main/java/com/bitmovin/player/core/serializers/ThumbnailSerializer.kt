/*
 * Maps Thumbnail to and from ThumbnailSurrogate, handing all encoding and decoding to the
 * surrogate's serializer and descriptor, so the wire format is exactly the surrogate's.
 */
package com.bitmovin.player.core.serializers

import com.bitmovin.player.api.media.thumbnail.Thumbnail
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Implementation of [KSerializer] for [Thumbnail].
 *
 * This uses the same serial descriptor as the [ThumbnailSurrogate] and converts between the two classes.
 */
internal object ThumbnailSerializer : KSerializer<Thumbnail> {

    override val descriptor: SerialDescriptor = ThumbnailSurrogate.serializer().descriptor

    override fun deserialize(decoder: Decoder): Thumbnail {
        // Fields are passed by position, so start, end, x, y, width, height, uri and text must
        // stay in the same order as the Thumbnail constructor parameters. Reordering either
        // constructor would swap values of the same type without any error.
        return decoder.decodeSerializableValue(ThumbnailSurrogate.serializer()).let { surrogate ->
            Thumbnail(
                surrogate.start,
                surrogate.end,
                surrogate.x,
                surrogate.y,
                surrogate.width,
                surrogate.height,
                surrogate.uri,
                surrogate.text,
            )
        }
    }

    override fun serialize(encoder: Encoder, value: Thumbnail) {
        // The same positional order applies here, matching the ThumbnailSurrogate constructor.
        val surrogate = ThumbnailSurrogate(
            value.start,
            value.end,
            value.x,
            value.y,
            value.width,
            value.height,
            value.uri,
            value.text,
        )

        encoder.encodeSerializableValue(ThumbnailSurrogate.serializer(), surrogate)
    }
}
