/*
 * Helpers for the locally served ClearKey flow. extractKeyId reads the first key id from a key
 * request body, and buildClearKeyRequest builds the JSON object that ClearKeyDrmCallback uses as
 * its license template.
 */
package com.bitmovin.player.core.drm3

import androidx.media3.exoplayer.drm.ExoMediaDrm
import com.bitmovin.player.api.drm.ClearKeyConfig
import com.bitmovin.player.core.clearkey.ClearKeyEntryMapper
import com.bitmovin.player.core.serialization.json.JsonHolder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal object ClearKeyRequests {
    /**
     * Decodes the request bytes as text and parses them as JSON, so a body of {"kids":["abc"]}
     * yields "abc". A body that is not valid JSON makes the parser throw.
     */
    fun extractKeyId(request: ExoMediaDrm.KeyRequest): String {
        val data = JsonHolder.json.parseToJsonElement(request.data.decodeToString())

        // A top-level value that is not an object, or an object without "kids", gives an empty
        // string; only the first array entry is used.
        return if (data is JsonObject && "kids" in data) {
            (data["kids"] as JsonArray)[0].jsonPrimitive.content
        } else {
            ""
        }
    }

    fun buildClearKeyRequest(config: ClearKeyConfig, placeHolder: String): JsonObject {
        return buildJsonObject {
            put("type", "temporary")
            put(
                "keys",
                buildJsonArray {
                    // Each config entry becomes one key object carrying the placeholder; with no
                    // entries the keys array is empty.
                    config.entries.forEach { entry ->
                        add(
                            ClearKeyEntryMapper.toJson(
                                entry,
                                placeHolder
                            )
                        )
                    }
                }
            )
        }
    }
}
