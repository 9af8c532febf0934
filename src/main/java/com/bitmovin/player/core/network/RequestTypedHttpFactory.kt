package com.bitmovin.player.core.network

import androidx.media3.datasource.HttpDataSource
import com.bitmovin.player.api.network.HttpRequestType

/**
 * An HTTP factory whose data sources can be tagged with the type of request they serve.
 */
interface RequestTypedHttpFactory {
    /**
     * Unlike CustomDataSourceFactory, this returns an HttpDataSource, so request properties can be
     * set on it.
     */
    fun createDataSourceFor(httpRequestType: HttpRequestType): HttpDataSource
}
