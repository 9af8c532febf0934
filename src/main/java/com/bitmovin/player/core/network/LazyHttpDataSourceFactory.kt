/*
 * Defers building the real HTTP factory until the first data source is requested, then reuses that
 * one factory. Setting default request properties is not supported and always throws.
 */
package com.bitmovin.player.core.network

import androidx.media3.datasource.HttpDataSource

internal class LazyHttpDataSourceFactory(
    private val baseFactory: Lazy<HttpDataSource.Factory>,
) : HttpDataSource.Factory {
    override fun setDefaultRequestProperties(requestProperties: MutableMap<String, String>): HttpDataSource.Factory =
        throw UnsupportedOperationException()

    override fun createDataSource(): HttpDataSource = baseFactory.value.createDataSource()
}
