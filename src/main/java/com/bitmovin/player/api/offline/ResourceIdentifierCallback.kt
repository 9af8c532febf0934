package com.bitmovin.player.api.offline

import android.net.Uri

/**
 * Names the resources of an offline source in its cache.
 */
fun interface ResourceIdentifierCallback {
    /**
     * Returns the cache key of the resource at [uri]. Requests that get the same key read and
     * write the same cached data, e.g. URLs that differ only in a changing token.
     */
    fun createResourceIdentifier(uri: Uri): String
}
