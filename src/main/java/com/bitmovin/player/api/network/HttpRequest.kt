package com.bitmovin.player.api.network

/**
 * An outgoing HTTP request as a [PreprocessHttpRequestCallback] sees and returns it.
 *
 * @property headers The request headers set for this request (without the user agent).
 */
data class HttpRequest(
    val url: String,
    val headers: Map<String, String>,
)
