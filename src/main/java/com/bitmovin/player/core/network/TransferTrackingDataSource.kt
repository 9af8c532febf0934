package com.bitmovin.player.core.network

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener

/**
 * Reads each URI with the data source for its scheme, as upstream [DefaultDataSource] does (files,
 * assets, content and other local schemes with the [context], the network with [baseDataSource]),
 * and reports every transfer to [transferListener]. Network-path references (`//host/path`) carry
 * no scheme but belong to the network, so they go to [baseDataSource] as well.
 */
internal class TransferTrackingDataSource(
    context: Context,
    transferListener: TransferListener?,
    private val baseDataSource: DataSource,
) : DataSource {
    /**
     * Wraps baseDataSource, so network URIs that have a scheme reach it through here.
     */
    private val defaultDataSource = DefaultDataSource(context, baseDataSource)
    /**
     * The source chosen by the last open. It is null before the first open and after close.
     */
    private var dataSource: DataSource? = null

    init {
        // Runs after defaultDataSource is initialized, because property initializers run first in
        // declaration order.
        transferListener?.let { addTransferListener(it) }
    }

    override fun addTransferListener(transferListener: TransferListener) {
        // Upstream adds the listener to the base data source as well.
        defaultDataSource.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val uri = dataSpec.uri
        // A scheme-less URI without an authority goes to defaultDataSource, which reads it as a
        // local file.
        val target = if (uri.scheme == null && uri.authority != null) baseDataSource else defaultDataSource
        dataSource = target
        return target.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        checkNotNull(dataSource).read(buffer, offset, length)

    override fun getUri(): Uri? = dataSource?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = dataSource?.responseHeaders ?: emptyMap()

    override fun close() {
        try {
            dataSource?.close()
        } finally {
            // Cleared even when close throws, so a later read fails instead of reusing the old
            // source.
            dataSource = null
        }
    }
}
