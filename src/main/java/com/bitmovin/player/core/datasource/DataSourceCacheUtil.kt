/*
 * Puts CacheDataSource factories in front of the factories held in a DataSourceFactoryHolder, and
 * maps a source type to its manifest request type. For an OfflineSourceConfig, it uses the offline
 * cache for that config's directory with writes disabled and cache keys from its resource
 * identifier callback. Any other config uses the given player cache with writes enabled and
 * default keys. If there is no player cache, the holder is left untouched. The holder's fields are
 * replaced in place, so callers keep using the same holder object.
 */
package com.bitmovin.player.core.datasource

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import com.bitmovin.player.api.network.HttpRequestType
import com.bitmovin.player.api.offline.OfflineSourceConfig
import com.bitmovin.player.api.offline.ResourceIdentifierCallback
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.core.cache.OfflineCacheProvider
import com.bitmovin.player.core.offline.ResourceIdentifierAdapter

internal object DataSourceCacheUtil {

    /**
     * Must be called after the holder has been filled with its upstream factories, because those
     * become the upstreams of the cache factories.
     */
    fun configureCache(
        dataSourceFactoryHolder: DataSourceFactoryHolder,
        sourceConfig: SourceConfig,
        exoPlayerCache: Cache?,
        context: Context,
    ) {
        configureCacheSources(dataSourceFactoryHolder, sourceConfig, exoPlayerCache, context)
    }

    private fun configureCacheSources(
        dataSourceFactoryHolder: DataSourceFactoryHolder,
        sourceConfig: SourceConfig,
        exoPlayerCache: Cache?,
        context: Context
    ) {
        if (sourceConfig is OfflineSourceConfig) {
            val offlineCache = OfflineCacheProvider.getInstance(sourceConfig.cacheDirectory, context)
            val resourceIdentifierCallback = sourceConfig.resourceIdentifierCallback
            // Read-only use of the download cache: what was downloaded is served from it, but
            // streamed data is not written. The resource identifier callback decides the cache
            // keys so lookups match how the content was stored.
            applyCacheToFactories(dataSourceFactoryHolder, offlineCache, resourceIdentifierCallback, true)
        } else if (exoPlayerCache != null) {
            // Writing stays enabled here, so the player cache is filled as content plays.
            applyCacheToFactories(dataSourceFactoryHolder, exoPlayerCache, null, false)
        }
    }

    fun getRequestType(
        sourceConfig: SourceConfig,
    ): HttpRequestType = sourceConfig.mapRequestType()

    /**
     * Only Dash, Hls and Smooth get manifest request types. HLS maps to the master playlist type,
     * and any other source type yields Unknown.
     */
    private fun SourceConfig.mapRequestType(): HttpRequestType = when (type) {
        SourceType.Dash -> HttpRequestType.ManifestDash
        SourceType.Hls -> HttpRequestType.ManifestHlsMaster
        SourceType.Smooth -> HttpRequestType.ManifestSmooth
        else -> HttpRequestType.Unknown
    }

    /**
     * Each factory is wrapped around its current value, so the cache sits in front of whatever the
     * holder held. A null variant factory stays null instead of being wrapped.
     */
    private fun applyCacheToFactories(
        dataSourceFactoryHolder: DataSourceFactoryHolder,
        cache: Cache,
        resourceIdentifierCallback: ResourceIdentifierCallback?,
        disableCacheWrite: Boolean
    ) {
        with(dataSourceFactoryHolder) {
            manifestDataSourceFactory = createCacheFactory(
                manifestDataSourceFactory, cache, resourceIdentifierCallback, disableCacheWrite
            )
            variantDataSourceFactory = variantDataSourceFactory?.let {
                createCacheFactory(
                    it, cache, resourceIdentifierCallback, disableCacheWrite
                )
            }
            dataDataSourceFactory = createCacheFactory(
                dataDataSourceFactory, cache, resourceIdentifierCallback, disableCacheWrite
            )
        }
    }

    /**
     * Reads are served from the cache first, with misses going to the upstream factory.
     */
    fun createCacheFactory(
        upstream: DataSource.Factory,
        cache: Cache,
        resourceIdentifierCallback: ResourceIdentifierCallback?,
        disableCacheWrite: Boolean
    ): CacheDataSource.Factory = CacheDataSource.Factory().apply {
        setCache(cache)
        setUpstreamDataSourceFactory(upstream)
        if (disableCacheWrite) {
            // Will prevent data from being written to the cache:
            setCacheWriteDataSinkFactory(null)
        }
        // Without a callback, CacheDataSource keeps its default cache key for each DataSpec.
        resourceIdentifierCallback?.let {
            // The callback is adapted into a key function once per factory, then reused for every
            // DataSpec it is asked to key.
            val cacheKeyFunction = ResourceIdentifierAdapter.createCacheKeyFunction(it)
            setCacheKeyFactory { dataSpec ->
                cacheKeyFunction(dataSpec)
            }
        }
    }
}
