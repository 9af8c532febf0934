package com.bitmovin.player.core.source

import androidx.media3.common.C
import androidx.media3.common.Timeline
import com.bitmovin.player.api.live.LiveConfig
import com.bitmovin.player.api.source.LoadingState
import com.bitmovin.player.base.internal.Disposable
import com.bitmovin.player.base.internal.util.ScopeProvider
import com.bitmovin.player.core.drm.HlsDrmDataTracker
import com.bitmovin.player.core.event.EventEmitter
import com.bitmovin.player.core.exoplayer.ExoPlayerWrapper
import com.bitmovin.player.core.store.PlayerStore
import com.bitmovin.player.core.store.SourceStore

/**
 * What serves one source while it is part of a player. It owns the source's
 * [HlsDrmDataTracker] and disposes it with itself.
 */
internal class SourceComponent(
    val sourceId: String,
    val liveConfig: LiveConfig,
    private val store: PlayerStore,
    private val sourceStore: SourceStore,
    private val exoPlayer: ExoPlayerWrapper,
    private val hlsDrmDataTracker: HlsDrmDataTracker,
) : Disposable {
    /**
     * Read from the store on each access. It is true only while the store's active source id
     * equals sourceId.
     */
    val isActive: Boolean
        get() = store.playbackState.activeSourceId.value == sourceId

    val loadingState: LoadingState
        get() = sourceStore.sourceState.loadingState.value

    /**
     * In seconds, from the source's window in the player's timeline: infinite for a live window,
     * -1 while the window or its duration is unknown.
     */
    val duration: Double
        get() {
            val timeline = exoPlayer.currentTimeline
            val window = Timeline.Window()
            // Windows are matched by media id, and the first match decides.
            for (windowIndex in 0 until timeline.windowCount) {
                timeline.getWindow(windowIndex, window)
                if (window.mediaItem.mediaId != sourceId) {
                    continue
                }
                return when {
                    // Checked before the duration, so a live window is infinite even when its
                    // duration is known.
                    window.isLive() -> Double.POSITIVE_INFINITY
                    // Otherwise milliseconds become seconds: a 90 500 ms window gives 90.5.
                    window.durationMs == C.TIME_UNSET -> -1.0
                    else -> window.durationMs / 1000.0
                }
            }
            // No window carries this id, for example before the source is in the timeline.
            return -1.0
        }

    /**
     * Only the tracker is released. The store and the engine wrapper are passed in and left
     * untouched.
     */
    override fun dispose() {
        hlsDrmDataTracker.dispose()
    }

    /**
     * Makes the components of the sources of one playback session.
     */
    class Factory(
        private val scopeProvider: ScopeProvider,
        private val store: PlayerStore,
        private val exoPlayer: ExoPlayerWrapper,
    ) {
        /**
         * Nothing is made until build is called on the returned builder.
         */
        fun create(sourceId: String, eventEmitter: EventEmitter, liveConfig: LiveConfig): Builder =
            Builder(sourceId, eventEmitter, liveConfig)

        /**
         * An inner class, so it reaches the factory's scope provider, store and engine wrapper.
         */
        inner class Builder(
            private val sourceId: String,
            private val eventEmitter: EventEmitter,
            private val liveConfig: LiveConfig,
        ) {
            /**
             * Each call makes a new component, which starts tracking the source's HLS DRM data
             * right away.
             */
            fun build(): SourceComponent {
                // The store is looked up by source id, so the component and its tracker share the
                // same source store.
                val sourceStore = store.getSourceStore(sourceId)
                // The tracker reports through the source's emitter that was passed to create.
                val hlsDrmDataTracker = HlsDrmDataTracker(
                    sourceId,
                    scopeProvider,
                    sourceStore,
                    eventEmitter,
                    exoPlayer,
                )
                return SourceComponent(sourceId, liveConfig, store, sourceStore, exoPlayer, hlsDrmDataTracker)
            }
        }
    }
}
