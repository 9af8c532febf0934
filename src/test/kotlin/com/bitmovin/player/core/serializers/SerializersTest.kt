/*
 * Checks the kotlinx.serialization setup in JsonHolder.json: values encode to the exact expected
 * JSON and decode back to equal values. Default values are left out of the output, and some
 * properties use short names such as muted and timeShift. Input that lacks required fields raises
 * MissingFieldException, while decoding DefaultSource is not implemented.
 */
package com.bitmovin.player.core.serializers

import com.bitmovin.player.api.PlaybackConfig
import com.bitmovin.player.api.SeekMode
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.media.audio.AudioTrack
import com.bitmovin.player.api.media.thumbnail.Thumbnail
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.core.serialization.json.JsonHolder.json
import com.bitmovin.player.core.source.DefaultSource
import kotlinx.serialization.MissingFieldException
import org.junit.Assert.*
import org.junit.Test

class SerializersTest {
    /**
     * Checks both directions; the reified T picks the serializer used for decoding.
     */
    private inline fun <reified T> roundTrip(value: T, text: String) {
        assertEquals(text, json.encodeToString(value))
        assertEquals(value, json.decodeFromString<T>(text))
    }

    @Test
    fun valuesRoundTrip() {
        roundTrip(PlayerEvent.Play(1.5), """{"time":1.5}""")
        roundTrip(SourceEvent.AudioTrackRemoved(AudioTrack("a", "En")), """{"track":{"id":"a","label":"En"}}""")
        roundTrip(
            PlaybackConfig(isMuted = true, isTimeShiftEnabled = false, videoCodecPriority = listOf("avc"),
                seekMode = SeekMode.ClosestSync),
            """{"muted":true,"timeShift":false,"videoCodecPriority":["avc"],"seekMode":"ClosestSync"}""",
        )
        // An all-default config encodes to an empty object, which confirms that defaults are
        // omitted.
        roundTrip(PlaybackConfig(), "{}")
        val thumbnail = Thumbnail(1.0, 2.0, 3, 4, 5, 6, "u", "t")
        // For Thumbnail only equality after a round trip is checked, not the exact text.
        assertEquals(thumbnail, json.decodeFromString<Thumbnail>(json.encodeToString(thumbnail)))
        val source = DefaultSource(SourceConfig("u", SourceType.Hls), "s")
        // DefaultSource is written as its id plus its config, and the unset config fields are
        // omitted.
        assertEquals("""{"id":"s","config":{"url":"u","type":"Hls"}}""", json.encodeToString(source))
    }

    @Test
    fun decodingFailures() {
        // Decoding DefaultSource throws NotImplementedError even though its fields are given.
        assertThrows(NotImplementedError::class.java) { json.decodeFromString<DefaultSource>("""{"id":"s"}""") }
        assertThrows(MissingFieldException::class.java) { json.decodeFromString<PlayerEvent.Play>("{}") }
        assertThrows(MissingFieldException::class.java) { json.decodeFromString<SourceEvent.AudioTrackRemoved>("{}") }
    }
}
