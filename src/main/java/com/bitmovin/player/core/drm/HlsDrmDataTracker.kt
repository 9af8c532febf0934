/*
 * Emits a DrmDataParsed event for Widevine PSSH data found in an HLS media playlist, once for each
 * distinct scheme data entry seen. Each non-null value from the source's HLS session data flow
 * triggers a lookup of this source's manifest in the player's current timeline, and found
 * manifests are scanned segment by segment. seenSchemeData persists across updates, so data
 * already reported for an earlier playlist refresh is not reported again. Collection runs in a
 * scope from the ScopeProvider until dispose cancels it.
 */
package com.bitmovin.player.core.drm

import androidx.media3.common.DrmInitData.SchemeData
import androidx.media3.exoplayer.hls.HlsManifest
import com.bitmovin.player.api.drm.DrmData
import com.bitmovin.player.api.drm.WidevineConfig
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.base.internal.util.ScopeProvider
import com.bitmovin.player.core.event.EventEmitter
import com.bitmovin.player.core.exoplayer.ExoPlayerWrapper
import com.bitmovin.player.core.exoplayer.HlsManifestUtils
import com.bitmovin.player.core.store.SourceStore
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class HlsDrmDataTracker(
    private val sourceId: String,
    scopeProvider: ScopeProvider,
    store: SourceStore,
    private val eventEmitter: EventEmitter,
    private val exoPlayer: ExoPlayerWrapper
) : DrmDataTracker {

    private val seenSchemeData = ArrayList<SchemeData>()

    private val scope = scopeProvider.createMainScope()

    init {
        store.sourceState.hlsSessionObserver.sessionDataFlow
            .filterNotNull()
            .onEach {
                // If the timeline holds no manifest for this source yet, the update is skipped;
                // nothing is queued for a later update.
                val manifest = HlsManifestUtils.findManifest(exoPlayer.currentTimeline, sourceId)

                if (manifest != null) {
                    processManifest(manifest)
                }
            }.launchIn(scope)
    }

    override fun dispose() {
        scope.cancel()
    }

    /**
     * Finds all distinct PSSH schemes not seen before and emits an event with this data
     */
    private fun processManifest(manifest: HlsManifest) {
        val segments = manifest.mediaPlaylist.segments

        val psshSchemeData: MutableList<SchemeData> = mutableListOf()
        segments.forEach { hlsSegment ->
            val psshSchemes = hlsSegment.drmInitData?.let { drmInitData ->
                DrmInitDataUtil.getSchemeData(drmInitData, WidevineConfig.UUID)
            } ?: emptyList()

            psshSchemeData.addAll(
                psshSchemes
            )
        }

        // distinct drops repeats within this playlist and the filter drops entries reported
        // before, compared with equals. Example: a first playlist with segments A, A, B emits A
        // and B; a later one with A, B, C emits only C.
        psshSchemeData
            .distinct()
            .filter { !seenSchemeData.contains(it) }
            .forEach { schemeData ->
                seenSchemeData.add(schemeData)
                // Scheme data without a payload is still recorded as seen, but no event is emitted
                // for it.
                schemeData.data?.let { data ->
                    eventEmitter.emit(
                        SourceEvent.DrmDataParsed(
                            DrmData(data = data, type = DrmData.Type.PsshBox)
                        )
                    )
                }
            }
    }
}
