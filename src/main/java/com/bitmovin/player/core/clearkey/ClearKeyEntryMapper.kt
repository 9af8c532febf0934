package com.bitmovin.player.core.clearkey

import android.util.Base64
import com.bitmovin.player.api.drm.ClearKeyConfigEntry
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object ClearKeyEntryMapper {
    /**
     * Maps one configured key to a key of a ClearKey license: `{"kty":"oct","k":...,"kid":...}`,
     * with the hex key and key id given as base64url without padding. An entry without a key id
     * gets [placeHolder] as its "kid".
     */
    fun toJson(entry: ClearKeyConfigEntry, placeHolder: String): JsonObject = buildJsonObject {
        put("kty", "oct")
        put("k", hexToBase64Url(entry.key))
        // The placeholder is used only when the entry has no key id.
        put("kid", entry.kid?.let(::hexToBase64Url) ?: placeHolder)
    }

    private fun hexToBase64Url(hex: String): String {
        // Two hex digits make one byte, so a 32-digit key gives 16 bytes. That encodes to 22
        // base64url characters without padding. A digit that is not hex throws
        // NumberFormatException.
        val bytes = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
