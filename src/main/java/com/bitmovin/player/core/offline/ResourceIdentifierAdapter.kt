package com.bitmovin.player.core.offline

import androidx.media3.datasource.DataSpec
import com.bitmovin.player.api.offline.ResourceIdentifierCallback

/**
 * The key depends only on the URI, so every byte range of one URI shares a key.
 */
internal object ResourceIdentifierAdapter {
    /**
     * Returns a cache key function that names each requested resource as [callback] does.
     */
    fun createCacheKeyFunction(callback: ResourceIdentifierCallback): (DataSpec) -> String =
        { dataSpec -> callback.createResourceIdentifier(dataSpec.uri) }
}
