package com.bitmovin.player.core.datasource

import com.bitmovin.player.core.source.InternalSource

/**
 * Builds the data source factories of a source.
 */
internal interface DataSourceFactoryCreator {
    /**
     * Gives the factories through which [source]'s requests are made.
     */
    fun createDataSourceFactory(source: InternalSource): DataSourceFactoryHolder
}
