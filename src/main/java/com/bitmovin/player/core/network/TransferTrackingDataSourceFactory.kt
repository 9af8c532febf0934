/*
 * Wraps each data source from a base factory in a TransferTrackingDataSource with the optional
 * transfer listener. When given a request type, it asks the base for a typed source if the base
 * supports that, and otherwise for an untyped one.
 */
package com.bitmovin.player.core.network

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import com.bitmovin.player.api.network.HttpRequestType

internal class TransferTrackingDataSourceFactory(
    context: Context,
    private val transferListener: TransferListener?,
    private val baseDataSourceFactory: DataSource.Factory,
) : CustomDataSourceFactory {
    /**
     * Only the application context is kept, so holding this factory doesn't keep an activity or
     * other short-lived context alive.
     */
    private val context: Context = context.applicationContext

    override fun createDataSource() = TransferTrackingDataSource(
        context,
        transferListener,
        baseDataSourceFactory.createDataSource(),
    )

    override fun createDataSourceFor(httpRequestType: HttpRequestType): DataSource = TransferTrackingDataSource(
        context,
        transferListener,
        if (baseDataSourceFactory is RequestTypedHttpFactory) {
            baseDataSourceFactory.createDataSourceFor(httpRequestType)
        } else {
            baseDataSourceFactory.createDataSource()
        },
    )
}
