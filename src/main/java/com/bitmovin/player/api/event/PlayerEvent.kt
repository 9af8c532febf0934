/*
 * Declares the player's events as a sealed hierarchy under Event, so a when over PlayerEvent can
 * cover every case. Listeners receive them per class through Player.on, next and off. Most events
 * carry no data. The data classes carry a time in seconds, an error, or the sources and playlist
 * indexes involved. Play has its own serializer.
 */
package com.bitmovin.player.api.event

import com.bitmovin.player.api.deficiency.PlayerErrorCode
import com.bitmovin.player.api.source.Source

/**
 * Events of the player. Times are in seconds.
 */
sealed class PlayerEvent : Event() {
    /**
     * The data-free events are plain classes rather than objects or data classes, so two instances
     * never compare equal, and listeners tell them apart only by class.
     */
    class Ready : PlayerEvent()

    /**
     * Playback was requested at [time].
     */
    @kotlinx.serialization.Serializable(with = com.bitmovin.player.core.serializers.PlayEventSerializer::class)
    data class Play(val time: Double) : PlayerEvent()

    class Playing : PlayerEvent()

    class Paused : PlayerEvent()

    class PlaybackFinished : PlayerEvent()

    class StallStarted : PlayerEvent()

    class StallEnded : PlayerEvent()

    class Seek : PlayerEvent()

    class Seeked : PlayerEvent()

    class TimeShift : PlayerEvent()

    class TimeShifted : PlayerEvent()

    /**
     * Carries no position; listeners read Player.currentTime for it.
     */
    class TimeChanged : PlayerEvent()

    /**
     * Playback fell behind the start of the live window.
     */
    class DvrWindowExceeded : PlayerEvent()

    class Muted : PlayerEvent()

    class Unmuted : PlayerEvent()

    class Destroy : PlayerEvent()

    /**
     * data is the details map when PlayerDeficiencyService.report gets one, otherwise its
     * throwable, and it may be null.
     */
    data class Error(val code: PlayerErrorCode, val message: String, val data: Any? = null) : PlayerEvent()

    /**
     * index is the source's position in the playlist, and SourceRemoved reports the same pair when
     * a source leaves.
     */
    data class SourceAdded(val source: Source, val index: Int) : PlayerEvent()

    data class SourceRemoved(val source: Source, val index: Int) : PlayerEvent()

    /**
     * The active source changed [from] one source [to] another.
     */
    data class PlaylistTransition(val from: Source, val to: Source) : PlayerEvent()

    class FullscreenEnabled : PlayerEvent()

    class FullscreenDisabled : PlayerEvent()

    class FullscreenEnter : PlayerEvent()

    class FullscreenExit : PlayerEvent()

    class PictureInPictureAvailabilityChanged : PlayerEvent()

    class CastStart : PlayerEvent()

    class CastTimeUpdated : PlayerEvent()

    class CastAvailable : PlayerEvent()

    class CastPaused : PlayerEvent()

    class CastPlaying : PlayerEvent()

    class CastPlaybackFinished : PlayerEvent()

    class CueEnter : PlayerEvent()

    class CueExit : PlayerEvent()

    class AdScheduled : PlayerEvent()

    class AdBreakStarted : PlayerEvent()

    class AdStarted : PlayerEvent()

    class AdClicked : PlayerEvent()

    class AdSkipped : PlayerEvent()

    class AdFinished : PlayerEvent()

    class AdBreakFinished : PlayerEvent()

    class AdError : PlayerEvent()

    class VideoPlaybackQualityChanged : PlayerEvent()

    class AudioPlaybackQualityChanged : PlayerEvent()

    class VrStereoChanged : PlayerEvent()

    class VrViewingDirectionChange : PlayerEvent()

    class VrViewingDirectionChanged : PlayerEvent()
}
