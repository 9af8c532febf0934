/*
 * Reads and writes PlayerEvent.Play as a structure with a single required double element, "time".
 * Decoding takes the element either in fixed order or by index, sets bit 0 of a mask once it is
 * read, and raises a missing-field error if that bit is still clear, so the 0.0 placeholder is
 * never returned.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.bitmovin.player.core.serializers

import com.bitmovin.player.api.event.PlayerEvent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Implementation of [KSerializer] for [PlayerEvent.Play].
 */
internal object PlayEventSerializer : KSerializer<PlayerEvent.Play> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.bitmovin.player.api.event.PlayerEvent.Play", null, 1).apply {
            // false marks time as required, so there is no default to fall back on.
            addElement("time", false)
        }

    override fun deserialize(decoder: Decoder): PlayerEvent.Play {
        var bitMask0 = 0
        var time = 0.0
        decoder.decodeStructure(descriptor) {
            if (decodeSequentially()) {
                time = decodeDoubleElement(descriptor, 0)
                bitMask0 = 1
            } else {
                loop@ while (true) {
                    // Each decoded index is matched against the descriptor. A repeated time
                    // overwrites the earlier value, and an unknown index throws
                    // UnknownFieldException.
                    when (val index = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        0 -> {
                            time = decodeDoubleElement(descriptor, 0)
                            bitMask0 = 1
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
        }
        if (bitMask0 != 1) {
            throwMissingFieldException(bitMask0, 1, descriptor)
        }
        return PlayerEvent.Play(time)
    }

    override fun serialize(encoder: Encoder, value: PlayerEvent.Play) {
        encoder.encodeStructure(descriptor) {
            // Time is always written, since it has no default that could be skipped.
            encodeDoubleElement(descriptor, 0, value.time)
        }
    }
}
