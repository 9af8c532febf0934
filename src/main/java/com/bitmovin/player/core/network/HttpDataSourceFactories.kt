/*
 * Chooses the HTTP stack for data sources: Cronet when an engine future yields an engine,
 * otherwise a custom or default HTTP factory. The choice is wrapped in a
 * LazyHttpDataSourceFactory, so the engine future is waited on only when the first data source is
 * created, not when the factory is built.
 */
package com.bitmovin.player.core.network

import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import org.chromium.net.CronetEngine
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Each call creates its own single-thread executor for the Cronet factory.
 */
internal fun cronetFactory(engine: CronetEngine) = CronetDataSource.Factory(
    engine,
    Executors.newSingleThreadExecutor(),
)

private fun createCronetFactory(engine: CronetEngine): CronetDataSource.Factory {
    return CronetDataSource.Factory(
        engine,
        Executors.newSingleThreadExecutor(),
    )
}

internal fun lazyHttpFactory(
    cronetEngine: Future<CronetEngine>?,
    useHttpDataSourceAdapter: Boolean,
): HttpDataSource.Factory = LazyHttpDataSourceFactory(
    lazy {
        // Blocks until the Cronet engine is available; without one a plain HTTP factory is used.
        cronetEngine
            ?.get()
            ?.let { createCronetFactory(it) }
            ?: if (useHttpDataSourceAdapter) {
                // A null future, or one that yields null, ends up here, and
                // useHttpDataSourceAdapter picks the custom factory over the default one.
                CustomHttpDataSourceFactory()
            } else {
                DefaultHttpDataSource.Factory()
            }
    },
)

@Suppress("UNCHECKED_CAST")
internal fun createDataSourceFactory(cronetEngine: Future<*>?, useHttpDataSourceAdapter: Boolean) =
    lazyHttpFactory(cronetEngine as Future<CronetEngine>?, useHttpDataSourceAdapter)

internal object HttpDataSourceFactories {
    fun createHttpDataSourceFactory(cronetEngine: Future<CronetEngine>?, useHttpDataSourceAdapter: Boolean) =
        lazyHttpFactory(cronetEngine, useHttpDataSourceAdapter)
}

internal fun createHttpDataSourceFactory(userAgent: String?): DefaultHttpDataSource.Factory =
    DefaultHttpDataSource.Factory().setUserAgent(userAgent)
