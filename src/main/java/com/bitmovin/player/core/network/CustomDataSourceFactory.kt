package com.bitmovin.player.core.network

import androidx.media3.datasource.DataSource
import com.bitmovin.player.api.network.HttpRequestType

/**
 * A [DataSource.Factory] whose data sources can be tagged with the type of request they serve.
 */
internal interface CustomDataSourceFactory : DataSource.Factory {
    /**
     * Makes a data source tagged with httpRequestType. getInstance delegates here, so overriding
     * this changes both.
     */
    fun createDataSourceFor(httpRequestType: HttpRequestType): DataSource

    /**
     * Returns a data source for media of [mediaType], e.g. the segments of one track.
     */
    fun getInstance(mediaType: HttpRequestType): DataSource = createDataSourceFor(mediaType)
}
