package com.bitmovin.player.core.store

import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.hls.HlsManifest
import com.bitmovin.player.base.internal.Disposable
import com.bitmovin.player.core.exoplayer.ExoPlayerWrapper
import com.bitmovin.player.core.exoplayer.HlsManifestUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Watches the player's timeline for the HLS manifest of one source.
 */
internal class HlsSessionObserver(
    private val sourceId: String,
    private val exoPlayer: ExoPlayerWrapper,
) : Disposable {
    private val _sessionDataFlow = MutableStateFlow<HlsManifest?>(null)

    /**
     * The latest HLS manifest of the source: null until the timeline first brings one, then each
     * new manifest (for example a refreshed live playlist) in turn.
     */
    val sessionDataFlow: StateFlow<HlsManifest?> = _sessionDataFlow.asStateFlow()

    /**
     * Held in a field so that dispose removes the very instance that was added.
     */
    private val listener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            update(timeline)
        }
    }

    init {
        exoPlayer.addListener(listener)
        // The listener only hears later changes, so a manifest already in the current timeline is
        // read here.
        update(exoPlayer.currentTimeline)
    }

    private fun update(timeline: Timeline) {
        // A timeline without this source's manifest keeps the last one.
        val manifest = HlsManifestUtils.findManifest(timeline, sourceId) ?: return
        // Manifests compare by identity, so every new manifest instance is a new value.
        _sessionDataFlow.value = manifest
    }

    /**
     * Afterwards the flow keeps its last manifest and gets no new ones.
     */
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
