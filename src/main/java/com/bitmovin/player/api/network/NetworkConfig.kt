package com.bitmovin.player.api.network

/**
 * Network settings of a player.
 *
 * @property preprocessHttpRequestCallback When set, may change the URL and headers of every HTTP
 * request (manifests, segments, DRM licenses) before it is sent.
 */
data class NetworkConfig(
    val preprocessHttpRequestCallback: PreprocessHttpRequestCallback? = null,
)
