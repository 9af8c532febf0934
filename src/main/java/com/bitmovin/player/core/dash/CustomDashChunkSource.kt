/*
 * Builds DASH chunk sources whose data source can be picked per track media type. The factory
 * overrides createDashChunkSource to get a data source for each new chunk source. When the
 * configured factory is a CustomDataSourceFactory, it asks for an instance keyed by the track's
 * resolved media type; otherwise it falls back to createDataSource. It then attaches any transfer
 * listener and constructs CustomDashChunkSource, which hands every argument unchanged to
 * DefaultDashChunkSource.
 */
package com.bitmovin.player.core.dash

import androidx.media3.common.Format
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.dash.BaseUrlExclusionList
import androidx.media3.exoplayer.dash.DashChunkSource
import com.bitmovin.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.dash.PlayerEmsgHandler
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.source.chunk.BundledChunkExtractor
import androidx.media3.exoplayer.source.chunk.ChunkExtractor
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.LoaderErrorThrower
import com.bitmovin.player.core.media.MediaTypeMapper
import com.bitmovin.player.core.network.CustomDataSourceFactory

/**
 * Adds no behaviour of its own. Arguments are positional, so this parameter order must match the
 * DefaultDashChunkSource constructor exactly, or values of the same type (the Int or Long ones,
 * for example) would silently swap.
 */
internal class CustomDashChunkSource(
    chunkExtractorFactory: ChunkExtractor.Factory,
    manifestLoaderErrorThrower: LoaderErrorThrower,
    manifest: DashManifest,
    baseUrlExclusionList: BaseUrlExclusionList,
    periodIndex: Int,
    adaptationSetIndices: IntArray,
    trackSelection: ExoTrackSelection,
    trackType: Int,
    dataSource: DataSource,
    elapsedRealtimeOffsetMs: Long,
    maxSegmentsPerLoad: Int,
    enableEventMessageTrack: Boolean,
    closedCaptionFormats: List<Format>,
    playerTrackEmsgHandler: PlayerEmsgHandler.PlayerTrackEmsgHandler?,
    playerId: PlayerId,
    cmcdConfiguration: CmcdConfiguration?,
) : DefaultDashChunkSource(
    chunkExtractorFactory, manifestLoaderErrorThrower, manifest, baseUrlExclusionList,
    periodIndex, adaptationSetIndices, trackSelection, trackType, dataSource, elapsedRealtimeOffsetMs,
    maxSegmentsPerLoad, enableEventMessageTrack, closedCaptionFormats, playerTrackEmsgHandler, playerId,
    cmcdConfiguration,
) {

    /**
     * Defaults give the bundled chunk extractor and one segment per load. The superclass
     * constructor takes the extractor factory first and the data source factory second, the
     * reverse of this class's own parameter order.
     */
    class CustomDashChunkSourceFactory(
        dataSourceFactory: DataSource.Factory,
        chunkExtractorFactory: ChunkExtractor.Factory = BundledChunkExtractor.FACTORY,
        maxSegmentsPerLoad: Int = 1
    ) : DefaultDashChunkSource.Factory(chunkExtractorFactory, dataSourceFactory, maxSegmentsPerLoad) {

        /**
         * A data source is obtained on every call, and the same trackType drives both the
         * media-type lookup and the chunk source's track type. For a CustomDataSourceFactory the
         * result therefore depends on the track, while any other factory just creates a plain data
         * source.
         */
        override fun createDashChunkSource(
            manifestLoaderErrorThrower: LoaderErrorThrower,
            manifest: DashManifest,
            baseUrlExclusionList: BaseUrlExclusionList,
            periodIndex: Int,
            adaptationSetIndices: IntArray,
            trackSelection: ExoTrackSelection,
            trackType: Int,
            elapsedRealtimeOffsetMs: Long,
            enableEventMessageTrack: Boolean,
            closedCaptionFormats: List<Format>,
            playerTrackEmsgHandler: PlayerEmsgHandler.PlayerTrackEmsgHandler?,
            transferListener: TransferListener?,
            playerId: PlayerId,
            cmcdConfiguration: CmcdConfiguration?,
        ): DashChunkSource {
            // Custom factories hand out a data source specific to the media type of the track
            val dataSource = (dataSourceFactory as? CustomDataSourceFactory)
                ?.getInstance(MediaTypeMapper.resolveMediaType(trackType))
                ?: dataSourceFactory.createDataSource()

            // The listener is added before the chunk source exists, so transfers from its first
            // load are already reported. With a null listener, nothing is attached.
            transferListener?.let {
                dataSource.addTransferListener(it)
            }

            // maxSegmentsPerLoad and chunkExtractorFactory come from the factory's own fields, so
            // every chunk source it creates shares those settings.
            return CustomDashChunkSource(
                chunkExtractorFactory,
                manifestLoaderErrorThrower,
                manifest,
                baseUrlExclusionList,
                periodIndex,
                adaptationSetIndices,
                trackSelection,
                trackType,
                dataSource,
                elapsedRealtimeOffsetMs,
                maxSegmentsPerLoad,
                enableEventMessageTrack,
                closedCaptionFormats,
                playerTrackEmsgHandler,
                playerId,
                cmcdConfiguration,
            )
        }
    }
}
