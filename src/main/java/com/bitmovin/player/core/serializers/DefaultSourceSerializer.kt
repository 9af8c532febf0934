/*
 * Writes a DefaultSource as a SourceSurrogate built from its id and config, and reuses that
 * surrogate's descriptor so the output has exactly the surrogate's shape. Reading one back always
 * throws NotImplementedError.
 */
package com.bitmovin.player.core.serializers

import com.bitmovin.player.core.source.DefaultSource
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * This is a stub serializer for [DefaultSource]. It serializes the source as a [SourceSurrogate]
 * and cannot be deserialized.
 */
internal object DefaultSourceSerializer : KSerializer<DefaultSource> {
    override val descriptor: SerialDescriptor =
        SourceSurrogate.serializer().descriptor

    /**
     * Declared as Nothing because it can never return, so any attempt to decode this type fails
     * here.
     */
    override fun deserialize(decoder: Decoder): Nothing {
        throw NotImplementedError("Deserializing DefaultSource not implemented")
    }

    override fun serialize(encoder: Encoder, value: DefaultSource) {
        encoder.encodeSerializableValue(
            SourceSurrogate.serializer(),
            SourceSurrogate(
                value.id,
                value.config,
            ),
        )
    }
}
