// Stand-in for the engine's modified class, built on androidx.media3.
package com.bitmovin.media3.exoplayer.dash

import androidx.media3.common.Format
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.dash.BaseUrlExclusionList
import androidx.media3.exoplayer.dash.DashChunkSource
import androidx.media3.exoplayer.dash.PlayerEmsgHandler
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.source.chunk.ChunkExtractor
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.LoaderErrorThrower
import androidx.media3.extractor.text.SubtitleParser

/**
 * Upstream's chunk source, open for subclasses, with a [Factory] that subclasses can extend.
 */
open class DefaultDashChunkSource(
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
) : androidx.media3.exoplayer.dash.DefaultDashChunkSource(
    chunkExtractorFactory, manifestLoaderErrorThrower, manifest, baseUrlExclusionList,
    periodIndex, adaptationSetIndices, trackSelection, trackType, dataSource, elapsedRealtimeOffsetMs,
    maxSegmentsPerLoad, enableEventMessageTrack, closedCaptionFormats, playerTrackEmsgHandler, playerId,
    cmcdConfiguration,
) {

    /**
     * Builds a [DefaultDashChunkSource] per track, reading through a data source of
     * [dataSourceFactory]; the subtitle settings go to [chunkExtractorFactory], as upstream's do.
     */
    open class Factory(
        protected val chunkExtractorFactory: ChunkExtractor.Factory,
        protected val dataSourceFactory: DataSource.Factory,
        protected val maxSegmentsPerLoad: Int,
    ) : DashChunkSource.Factory {

        override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): Factory {
            chunkExtractorFactory.setSubtitleParserFactory(subtitleParserFactory)
            return this
        }

        override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean): Factory {
            chunkExtractorFactory.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
            return this
        }

        override fun getOutputTextFormat(sourceFormat: Format): Format =
            chunkExtractorFactory.getOutputTextFormat(sourceFormat)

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
            val dataSource = dataSourceFactory.createDataSource()
            transferListener?.let { dataSource.addTransferListener(it) }
            return DefaultDashChunkSource(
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
