package com.bitmovin.player.core.network

import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource

/**
 * The HTTP data source of [CustomHttpDataSourceFactory]: an upstream [DefaultHttpDataSource] set up
 * with these arguments.
 */
internal class PlaybackErrorMapper(
    allowCrossProtocolRedirects: Boolean,
    defaultRequestProperties: HttpDataSource.RequestProperties,
    userAgent: String?,
    keepPostFor302Redirects: Boolean,
) : HttpDataSource by DefaultHttpDataSource.Factory()
    .setAllowCrossProtocolRedirects(allowCrossProtocolRedirects)
    .setDefaultRequestProperties(defaultRequestProperties.snapshot)
    .setUserAgent(userAgent)
    .setKeepPostFor302Redirects(keepPostFor302Redirects)
    .createDataSource()
