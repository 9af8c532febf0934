/*
 * Makes each HTTP data source a PlaybackErrorMapper built from the factory's default request
 * properties, with fixed values for the other three arguments.
 */
package com.bitmovin.player.core.network

import androidx.media3.datasource.HttpDataSource

internal class CustomHttpDataSourceFactory : HttpDataSource.BaseFactory() {
    override fun createDataSourceInternal(
        defaultRequestProperties: HttpDataSource.RequestProperties,
    ): PlaybackErrorMapper =
        PlaybackErrorMapper(
            false,
            defaultRequestProperties,
            null,
            false,
        )
}
