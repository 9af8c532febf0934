package com.bitmovin.player.core.cache

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * Hands out one cache per folder: a folder can be used by only one [SimpleCache] at a time.
 */
internal object OfflineCacheProvider {
    /**
     * Keyed by canonical path, so two spellings of one folder, such as with "..", share one cache.
     */
    private val caches = mutableMapOf<String, Cache>()

    /**
     * Synchronized so that two threads cannot each create a SimpleCache for the same folder.
     */
    @Synchronized
    fun getInstance(dir: File, context: Context): Cache = caches.getOrPut(dir.canonicalPath) {
        // Offline content is kept until it is deleted, so nothing is evicted.
        SimpleCache(dir, NoOpCacheEvictor(), StandaloneDatabaseProvider(context))
    }
}
