/*
 * Wraps each data source from a base factory in a NetworkConfigHttpDataSource that receives the
 * user agent, the request type, the optional network config and the warning callback. Request
 * properties go straight to the base factory, so they apply to the inner sources rather than to
 * this wrapper.
 */
package com.bitmovin.player.core.network

import androidx.media3.datasource.HttpDataSource
import com.bitmovin.player.api.network.HttpRequestType
import com.bitmovin.player.api.network.NetworkConfig
import com.bitmovin.player.core.warning.SourceWarningListener

class LicenseRequestFactory internal constructor(
    private val userAgent: String,
    private val dataSourceType: HttpRequestType,
    private val baseDataSourceFactory: HttpDataSource.Factory,
    private val networkConfig: NetworkConfig?,
    private val warningCallback: SourceWarningListener,
) : HttpDataSource.Factory,
    RequestTypedHttpFactory {
    override fun setDefaultRequestProperties(defaultRequestProperties: MutableMap<String, String>): HttpDataSource.Factory =
        baseDataSourceFactory.setDefaultRequestProperties(defaultRequestProperties)

    override fun createDataSourceFor(httpRequestType: HttpRequestType): HttpDataSource = NetworkConfigHttpDataSource(
        userAgent,
        httpRequestType,
        if (baseDataSourceFactory is RequestTypedHttpFactory) {
            baseDataSourceFactory.createDataSourceFor(httpRequestType)
        } else {
            baseDataSourceFactory.createDataSource()
        },
        networkConfig,
        warningCallback,
    )

    /**
     * createDataSource uses the request type given at construction, so one instance serves a
     * single type unless createDataSourceFor is called.
     */
    override fun createDataSource(): HttpDataSource = createDataSourceFor(dataSourceType)
}
