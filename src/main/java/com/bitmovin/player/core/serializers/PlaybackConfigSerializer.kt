/*
 * Converts PlaybackConfig to and from a structure of eleven optional elements, any of which may be
 * left out. Serialization writes an element only when its value differs from a hard-coded default
 * or when the format asks for defaults to be encoded. Deserialization records in a bit mask which
 * elements arrived and substitutes the same defaults for the ones that did not. The defaults
 * therefore appear in both serialize and deserialize, and they must be changed together or a round
 * trip will alter the config. One constructor argument has no element and is set to null on
 * decode.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.bitmovin.player.core.serializers

import com.bitmovin.player.api.PlaybackConfig
import com.bitmovin.player.api.SeekMode
import com.bitmovin.player.api.media.MediaFilter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

/**
 * Implementation of [KSerializer] for [PlaybackConfig].
 */
internal object PlaybackConfigSerializer : KSerializer<PlaybackConfig> {
    /**
     * Element indices 0 to 10 are also the bit positions used in the mask during decoding, and
     * true marks each element as optional.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.bitmovin.player.api.PlaybackConfig", null, 11).apply {
            addElement("autoplay", true)
            addElement("muted", true)
            addElement("timeShift", true)
            addElement("videoCodecPriority", true)
            addElement("audioCodecPriority", true)
            addElement("tunneledPlaybackEnabled", true)
            addElement("seekMode", true)
            addElement("audioFilter", true)
            addElement("videoFilter", true)
            addElement("handleAudioFocus", true)
            addElement("handleAudioBecomingNoisy", true)
        }

    override fun deserialize(decoder: Decoder): PlaybackConfig {
        // Bit i is set once element i has been decoded. The mask is the only record of presence,
        // because the locals below are placeholders whose initial values are not the defaults:
        // timeShift starts as false here but defaults to true.
        var bitMask0 = 0

        var autoplay = false
        var muted = false
        var timeShift = false
        // These stay null until decoded, and the !! at construction runs only when the matching
        // mask bit shows a value was read.
        var videoCodecPriority: List<String>? = null
        var audioCodecPriority: List<String>? = null
        var tunneledPlaybackEnabled = false
        var seekMode: SeekMode? = null
        var audioFilter: MediaFilter? = null
        var videoFilter: MediaFilter? = null
        var handleAudioFocus = false
        var handleAudioBecomingNoisy = false

        decoder.decodeStructure(descriptor) {
            // When the format promises every element in order, all eleven fields are read and no
            // defaults apply.
            if (decodeSequentially()) {
                autoplay = decodeBooleanElement(descriptor, 0)
                muted = decodeBooleanElement(descriptor, 1)
                timeShift = decodeBooleanElement(descriptor, 2)
                // Codec lists are decoded as an ArrayList of String, so a list holding non-string
                // items fails inside StringSerializer.
                videoCodecPriority = decodeSerializableElement(descriptor, 3, ArrayListSerializer(StringSerializer), null)
                audioCodecPriority = decodeSerializableElement(descriptor, 4, ArrayListSerializer(StringSerializer), null)
                tunneledPlaybackEnabled = decodeBooleanElement(descriptor, 5)
                // Null is passed as the previous value because nothing has been read yet in
                // sequential mode.
                seekMode = decodeSerializableElement(descriptor, 6, createSimpleEnumSerializer("com.bitmovin.player.api.SeekMode", SeekMode.values()), null)
                audioFilter = decodeSerializableElement(descriptor, 7, createSimpleEnumSerializer("com.bitmovin.player.api.media.MediaFilter", MediaFilter.values()), null)
                videoFilter = decodeSerializableElement(descriptor, 8, createSimpleEnumSerializer("com.bitmovin.player.api.media.MediaFilter", MediaFilter.values()), null)
                handleAudioFocus = decodeBooleanElement(descriptor, 9)
                handleAudioBecomingNoisy = decodeBooleanElement(descriptor, 10)

                // 2047 is 0x7FF, which sets all eleven low bits, one per element.
                bitMask0 = 2047
            } else {
                // Here elements may arrive in any order or be absent, and each case sets bit 1 shl
                // index; for example, seekMode at index 6 sets 0x40.
                loop@ while (true) {
                    when (val index = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        0 -> {
                            autoplay = decodeBooleanElement(descriptor, 0)
                            // 0x00000001 is bit 0, for element 0, and the constants double at each
                            // index up to 0x400 for index 10.
                            bitMask0 = bitMask0.or(0x00000001)
                        }
                        1 -> {
                            muted = decodeBooleanElement(descriptor, 1)
                            bitMask0 = bitMask0.or(0x00000002)
                        }
                        2 -> {
                            timeShift = decodeBooleanElement(descriptor, 2)
                            bitMask0 = bitMask0.or(0x00000004)
                        }
                        3 -> {
                            videoCodecPriority = decodeSerializableElement(descriptor, 3, ArrayListSerializer(StringSerializer), videoCodecPriority)
                            bitMask0 = bitMask0.or(0x00000008)
                        }
                        4 -> {
                            audioCodecPriority = decodeSerializableElement(descriptor, 4, ArrayListSerializer(StringSerializer), audioCodecPriority)
                            bitMask0 = bitMask0.or(0x00000010)
                        }
                        5 -> {
                            tunneledPlaybackEnabled = decodeBooleanElement(descriptor, 5)
                            bitMask0 = bitMask0.or(0x00000020)
                        }
                        6 -> {
                            // The serial name passed here must equal the one used in serialize so
                            // that both sides describe the same enum.
                            seekMode = decodeSerializableElement(descriptor, 6, createSimpleEnumSerializer("com.bitmovin.player.api.SeekMode", SeekMode.values()), seekMode)
                            bitMask0 = bitMask0.or(0x00000040)
                        }
                        7 -> {
                            audioFilter = decodeSerializableElement(descriptor, 7, createSimpleEnumSerializer("com.bitmovin.player.api.media.MediaFilter", MediaFilter.values()), audioFilter)
                            bitMask0 = bitMask0.or(0x00000080)
                        }
                        8 -> {
                            videoFilter = decodeSerializableElement(descriptor, 8, createSimpleEnumSerializer("com.bitmovin.player.api.media.MediaFilter", MediaFilter.values()), videoFilter)
                            bitMask0 = bitMask0.or(0x00000100)
                        }
                        9 -> {
                            handleAudioFocus = decodeBooleanElement(descriptor, 9)
                            bitMask0 = bitMask0.or(0x00000200)
                        }
                        10 -> {
                            handleAudioBecomingNoisy = decodeBooleanElement(descriptor, 10)
                            bitMask0 = bitMask0.or(0x00000400)
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
        }

        // Elements that were not present fall back to their default values
        return PlaybackConfig(
            if ((bitMask0 and 0x00000001) == 0) false else autoplay,
            if ((bitMask0 and 0x00000002) == 0) false else muted,
            if ((bitMask0 and 0x00000004) == 0) true else timeShift,
            if ((bitMask0 and 0x00000008) == 0) listOf("av1", "hevc", "hvc", "vp9", "avc") else videoCodecPriority!!,
            if ((bitMask0 and 0x00000010) == 0) listOf("ec-3", "mp4a.a6", "ac-3", "mp4a.a5", "mp4a.40") else audioCodecPriority!!,
            if ((bitMask0 and 0x00000020) == 0) false else tunneledPlaybackEnabled,
            if ((bitMask0 and 0x00000040) == 0) SeekMode.Exact else seekMode!!,
            // not part of the serialized form
            null,
            if ((bitMask0 and 0x00000080) == 0) MediaFilter.Loose else audioFilter!!,
            if ((bitMask0 and 0x00000100) == 0) MediaFilter.Loose else videoFilter!!,
            if ((bitMask0 and 0x00000200) == 0) false else handleAudioFocus,
            if ((bitMask0 and 0x00000400) == 0) false else handleAudioBecomingNoisy,
        )
    }

    /**
     * Each element is skipped when it equals its default, unless shouldEncodeElementDefault
     * reports that the format wants defaults written, for example Json configured with
     * encodeDefaults.
     */
    override fun serialize(encoder: Encoder, value: PlaybackConfig) {
        encoder.encodeStructure(descriptor) {
            // These conditions must mirror the fallbacks in deserialize, because an element
            // skipped here is rebuilt from that fallback when read.
            if (shouldEncodeElementDefault(descriptor, 0) || value.isAutoplayEnabled) {
                encodeBooleanElement(descriptor, 0, value.isAutoplayEnabled)
            }
            if (shouldEncodeElementDefault(descriptor, 1) || value.isMuted) {
                encodeBooleanElement(descriptor, 1, value.isMuted)
            }
            // The test is inverted because timeShift defaults to true, so it is written only when
            // disabled, unless defaults are requested.
            if (shouldEncodeElementDefault(descriptor, 2) || !value.isTimeShiftEnabled) {
                encodeBooleanElement(descriptor, 2, value.isTimeShiftEnabled)
            }
            // Lists are compared by equality, so the same codecs in a different order count as
            // non-default and the whole list is written.
            if (shouldEncodeElementDefault(descriptor, 3) || value.videoCodecPriority != listOf("av1", "hevc", "hvc", "vp9", "avc")) {
                encodeSerializableElement(descriptor, 3, ArrayListSerializer(StringSerializer), value.videoCodecPriority)
            }
            if (shouldEncodeElementDefault(descriptor, 4) || value.audioCodecPriority != listOf("ec-3", "mp4a.a6", "ac-3", "mp4a.a5", "mp4a.40")) {
                encodeSerializableElement(descriptor, 4, ArrayListSerializer(StringSerializer), value.audioCodecPriority)
            }
            if (shouldEncodeElementDefault(descriptor, 5) || value.isTunneledPlaybackEnabled) {
                encodeBooleanElement(descriptor, 5, value.isTunneledPlaybackEnabled)
            }
            // Enum elements use simple enum serializers whose descriptor entries are the constant
            // names, so a format such as Json writes the name.
            if (shouldEncodeElementDefault(descriptor, 6) || value.seekMode != SeekMode.Exact) {
                encodeSerializableElement(descriptor, 6, createSimpleEnumSerializer("com.bitmovin.player.api.SeekMode", SeekMode.values()), value.seekMode)
            }
            // audioFilter and videoFilter share the MediaFilter serializer, and both default to
            // Loose, matching the fallback in deserialize.
            if (shouldEncodeElementDefault(descriptor, 7) || value.audioFilter != MediaFilter.Loose) {
                encodeSerializableElement(descriptor, 7, createSimpleEnumSerializer("com.bitmovin.player.api.media.MediaFilter", MediaFilter.values()), value.audioFilter)
            }
            if (shouldEncodeElementDefault(descriptor, 8) || value.videoFilter != MediaFilter.Loose) {
                encodeSerializableElement(descriptor, 8, createSimpleEnumSerializer("com.bitmovin.player.api.media.MediaFilter", MediaFilter.values()), value.videoFilter)
            }
            // Boolean elements that default to false are written only when true, unless defaults
            // are requested.
            if (shouldEncodeElementDefault(descriptor, 9) || value.handleAudioFocus) {
                encodeBooleanElement(descriptor, 9, value.handleAudioFocus)
            }
            if (shouldEncodeElementDefault(descriptor, 10) || value.handleAudioBecomingNoisy) {
                encodeBooleanElement(descriptor, 10, value.handleAudioBecomingNoisy)
            }
        }
    }
}
