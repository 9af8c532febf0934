/*
 * Builds, for one source, the data source factories used for manifests, media data and, for HLS
 * only, variant playlists. One HTTP factory is created and handed to a single
 * MetricsTransferListener. Each request type then gets a LicenseRequestFactory that reports
 * through that listener, wrapped in LicenseRequestData and a TransferTrackingDataSourceFactory
 * tied to the shared bandwidth meter. Warnings from these layers are emitted as
 * SourceEvent.Warning on the source's emitter. The filled holder then passes through
 * DataSourceCacheUtil, which may swap in cache-backed factories before it is returned.
 */
package com.bitmovin.player.core.datasource

import android.content.Context
import androidx.media3.common.util.Util
import androidx.media3.datasource.HttpDataSource
import com.bitmovin.player.api.PlayerConfig
import com.bitmovin.player.api.deficiency.SourceWarningCode
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.network.HttpRequestType
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.core.R
import com.bitmovin.player.core.network.DelegatingBandwidthMeter
import com.bitmovin.player.core.network.HttpDataSourceFactories
import com.bitmovin.player.core.network.LicenseRequestData
import com.bitmovin.player.core.network.LicenseRequestFactory
import com.bitmovin.player.core.network.ListenerHttpDataSource.LicenseRequestListener
import com.bitmovin.player.core.network.MetricsTransferListener
import com.bitmovin.player.core.network.TransferTrackingDataSourceFactory
import com.bitmovin.player.core.source.InternalSource
import com.bitmovin.player.core.warning.SourceWarningListener

internal class DataSourceFactoryProvider(
    private val context: Context,
    private val playerConfig: PlayerConfig,
    private val bandwidthMeter: DelegatingBandwidthMeter,
) : DataSourceFactoryCreator {

    /**
     * Builds a fresh set of factories on every call, so two sources never share listeners, warning
     * callbacks or holder objects.
     */
    override fun createDataSourceFactory(source: InternalSource): DataSourceFactoryHolder {
        // All three factories send the same user agent, derived from the app name resource.
        val userAgent = Util.getUserAgent(context, context.getString(R.string.app_name))

        // Every SourceWarningListener created below wraps this lambda, so any warning ends up on
        // this source's event emitter.
        val onWarning: (code: SourceWarningCode, message: String) -> Unit =
            { code, message ->
                source.eventEmitter.emit(SourceEvent.Warning(code, message))
            }

        val customizableDataSourceFactory = HttpDataSourceFactories.createHttpDataSourceFactory(
            playerConfig.tweaksConfig.cronetEngine,
            true,
        )

        // All request types report through this one listener, which feeds the shared bandwidth
        // meter.
        val transferListener = MetricsTransferListener(
            bandwidthMeter,
            SourceWarningListener(onWarning),
            customizableDataSourceFactory,
        )

        // Follows the source type: for example, Dash gives ManifestDash, Hls gives
        // ManifestHlsMaster, and an unmapped type gives Unknown.
        val manifestRequestType = DataSourceCacheUtil.getRequestType(source.config)

        // Manifest DataSource Factory
        val manifestDataSource = createMetricsDataSource(
            manifestRequestType,
            LicenseRequestFactory(
                userAgent,
                manifestRequestType,
                transferListener,
                playerConfig.networkConfig,
                SourceWarningListener(onWarning),
            ),
            MetricsCallbacks.create(source.eventEmitter),
        )

        val manifestDataSourceFactory = TransferTrackingDataSourceFactory(
            context,
            bandwidthMeter,
            manifestDataSource,
        )

        // Data DataSource Factory
        val dataRequestType = HttpRequestType.Unknown
        // Media data requests have no more specific type, so they are tagged Unknown.
        val dataDataSource = createMetricsDataSource(
            dataRequestType,
            LicenseRequestFactory(
                userAgent,
                dataRequestType,
                transferListener,
                playerConfig.networkConfig,
                SourceWarningListener(onWarning),
            ),
            MetricsCallbacks.create(source.eventEmitter),
        )
        val dataDataSourceFactory = TransferTrackingDataSourceFactory(context, bandwidthMeter, dataDataSource)

        // Variant DataSource Factory for HLS
        var variantDataSourceFactory: TransferTrackingDataSourceFactory? = null
        // Only HLS sources get a variant factory tagged ManifestHlsVariant. For other types the
        // holder field stays null, and the cache step skips it.
        if (source.config.type == SourceType.Hls) {
            val variantRequestType = HttpRequestType.ManifestHlsVariant
            val variantDataSource = createMetricsDataSource(
                variantRequestType,
                LicenseRequestFactory(
                    userAgent,
                    variantRequestType,
                    transferListener,
                    playerConfig.networkConfig,
                    SourceWarningListener(onWarning),
                ),
                MetricsCallbacks.create(source.eventEmitter),
            )
            variantDataSourceFactory = TransferTrackingDataSourceFactory(context, bandwidthMeter, variantDataSource)
        }

        // May be null. An offline source still gets its download cache, but any other source then
        // keeps uncached factories.
        val cache = playerConfig.tweaksConfig.exoPlayerCache
        val dataSourceFactoryHolder =
            DataSourceFactoryHolder(manifestDataSourceFactory, dataDataSourceFactory, variantDataSourceFactory)
        // This mutates the holder's fields instead of returning a new one, which is why the same
        // object is returned afterwards.
        DataSourceCacheUtil.configureCache(dataSourceFactoryHolder, source.config, cache, context)

        return dataSourceFactoryHolder
    }

    /**
     * Groups the request type, HTTP factory and listener into LicenseRequestData. The callers
     * above pass a LicenseRequestFactory and metrics callbacks bound to the source's emitter.
     */
    fun createMetricsDataSource(
        httpRequestType: HttpRequestType,
        customizableDataSourceFactory: HttpDataSource.Factory,
        metricCallback: LicenseRequestListener,
    ) = LicenseRequestData(httpRequestType, customizableDataSourceFactory, metricCallback)

}
