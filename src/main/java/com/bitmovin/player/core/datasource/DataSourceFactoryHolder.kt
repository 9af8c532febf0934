/*
 * Mutable holder for a source's manifest, data and optional variant playlist factories, updated in
 * place.
 */
package com.bitmovin.player.core.datasource

import androidx.media3.datasource.DataSource

internal data class DataSourceFactoryHolder(
    var manifestDataSourceFactory: DataSource.Factory,
    var dataDataSourceFactory: DataSource.Factory,
    var variantDataSourceFactory: DataSource.Factory?,
)
