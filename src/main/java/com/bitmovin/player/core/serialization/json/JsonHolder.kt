/*
 * Shares one Json instance whose serializers module lets @Contextual AudioTrack properties use
 * AudioTrack's generated serializer.
 */
package com.bitmovin.player.core.serialization.json

import com.bitmovin.player.api.media.audio.AudioTrack
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * Holds the one [Json] of the project.
 */
internal object JsonHolder {
    val json: Json = Json {
        serializersModule = SerializersModule {
            contextual(AudioTrack::class, AudioTrack.serializer())
        }
    }
}
