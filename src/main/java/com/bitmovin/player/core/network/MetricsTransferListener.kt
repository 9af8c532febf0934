/*
 * Acts as an HTTP data source factory: each source from the inner factory is wrapped in a
 * NetworkPathHttpDataSource so that scheme-less URIs get a retry.
 */
package com.bitmovin.player.core.network

import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import com.bitmovin.player.core.warning.SourceWarningListener

internal class MetricsTransferListener(
    private val transferListener: TransferListener?,
    private val warningCallback: SourceWarningListener,
    private val httpDataSourceFactory: HttpDataSource.Factory,
) : HttpDataSource.Factory {
    override fun setDefaultRequestProperties(defaultRequestProperties: MutableMap<String, String>): HttpDataSource.Factory =
        httpDataSourceFactory.setDefaultRequestProperties(defaultRequestProperties)

    override fun createDataSource(): HttpDataSource {
        val httpDataSource = NetworkPathHttpDataSource(
            httpDataSourceFactory.createDataSource(),
            warningCallback,
        )
        // The wrapper delegates addTransferListener to the inner source, so the listener sees that
        // source's transfers. A null listener skips this step.
        transferListener?.let { httpDataSource.addTransferListener(it) }
        return httpDataSource
    }
}
