package com.bitmovin.player.api.network

/**
 * Changes outgoing HTTP requests before they are sent.
 */
fun interface PreprocessHttpRequestCallback {
    /**
     * Called before each HTTP request of type [type] is opened. Returns the request to send: its
     * URL replaces the request's URL and its headers replace the request's headers. Returning
     * [request] unchanged sends the request as it is. When this throws, the request is sent
     * unchanged and a warning is emitted.
     */
    fun preprocessHttpRequest(type: HttpRequestType, request: HttpRequest): HttpRequest
}
