/*
 * Converts SourceEvent.AudioTrackRemoved to and from a structure with one required element,
 * "track", whose AudioTrack value goes through a contextual serializer that is looked up at
 * runtime. The file-level suppression lets this code call kotlinx.serialization internals such as
 * PluginGeneratedSerialDescriptor and throwMissingFieldException. Deserialization records each
 * decoded element in a bit mask and throws if the track never arrived.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.bitmovin.player.core.serializers

import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.media.audio.AudioTrack
import kotlinx.serialization.ContextualSerializer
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
 * Implementation of [KSerializer] for [SourceEvent.AudioTrackRemoved].
 */
internal object AudioTrackRemovedSerializer : KSerializer<SourceEvent.AudioTrackRemoved> {
    /**
     * The single element is marked not optional, so input without "track" fails to decode. The
     * element is named "track" but is read from and written to the audioTrack property.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.bitmovin.player.api.event.SourceEvent.AudioTrackRemoved", null, 1).apply {
            addElement("track", false)
        }

    override fun deserialize(decoder: Decoder): SourceEvent.AudioTrackRemoved {
        var bitMask0 = 0
        var track: AudioTrack? = null
        decoder.decodeStructure(descriptor) {
            // Formats that return true here supply every element in descriptor order, so the track
            // is read directly. Otherwise elements arrive by index until DECODE_DONE, and any
            // index other than 0 is rejected.
            if (decodeSequentially()) {
                track = decodeSerializableElement(descriptor, 0, ContextualSerializer(AudioTrack::class, null, emptyArray()), null)
                bitMask0 = 1
            } else {
                loop@ while (true) {
                    when (val index = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        0 -> {
                            track = decodeSerializableElement(descriptor, 0, ContextualSerializer(AudioTrack::class, null, emptyArray()), track)
                            bitMask0 = 1
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
        }
        // Bit 0 is set only after the track has been decoded, and the !! on the return relies on
        // this check having passed.
        if (bitMask0 != 1) {
            throwMissingFieldException(bitMask0, 1, descriptor)
        }
        return SourceEvent.AudioTrackRemoved(track!!)
    }

    override fun serialize(encoder: Encoder, value: SourceEvent.AudioTrackRemoved) {
        encoder.encodeStructure(descriptor) {
            encodeSerializableElement(descriptor, 0, ContextualSerializer(AudioTrack::class, null, emptyArray()), value.audioTrack)
        }
    }
}
