/*
 * Wraps every data source from a base factory in a ListenerHttpDataSource that carries the request
 * type and an optional license request listener. When the base factory is itself request-typed,
 * the type is passed down so inner wrappers see it too; otherwise the base's untyped data source
 * is used.
 */
package com.bitmovin.player.core.network

import androidx.media3.datasource.HttpDataSource
import com.bitmovin.player.api.network.HttpRequestType

class LicenseRequestData internal constructor(
    private val dataSourceType: HttpRequestType,
    private val baseDataSourceFactory: HttpDataSource.Factory,
    private val listener: ListenerHttpDataSource.LicenseRequestListener?,
) : HttpDataSource.Factory,
    RequestTypedHttpFactory {
    override fun setDefaultRequestProperties(defaultRequestProperties: MutableMap<String, String>): HttpDataSource.Factory =
        baseDataSourceFactory.setDefaultRequestProperties(defaultRequestProperties)

    override fun createDataSourceFor(httpRequestType: HttpRequestType): HttpDataSource = ListenerHttpDataSource(
        httpRequestType,
        if (baseDataSourceFactory is RequestTypedHttpFactory) {
            baseDataSourceFactory.createDataSourceFor(httpRequestType)
        } else {
            baseDataSourceFactory.createDataSource()
        },
        listener,
    )

    /**
     * The untyped entry point uses the type fixed at construction, so both paths build the same
     * kind of wrapper.
     */
    override fun createDataSource(): HttpDataSource = createDataSourceFor(dataSourceType)
}
