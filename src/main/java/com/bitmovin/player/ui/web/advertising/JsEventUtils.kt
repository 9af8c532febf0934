/*
 * Lists the player and source event types that are bridged to a web page and turns values into
 * forms that can be embedded in JavaScript or URL text. The two lists are fixed at object
 * creation, and their getters hand out the same list instances on every call. getEventHandlerName
 * derives a handler name from an event's runtime class. encodeUrl, toJsString and checkUrl each
 * delegate to one private helper that does the actual encoding, quoting or validation.
 */
package com.bitmovin.player.ui.web.advertising

import android.net.Uri
import android.webkit.URLUtil
import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import kotlin.reflect.KClass

internal object JsEventUtils {
    /**
     * Kept apart from eventTypes so fullscreen and picture-in-picture events can be requested on
     * their own; none of these classes appear in the main list.
     */
    private val fullscreenEventTypes = listOf(
        PlayerEvent.FullscreenEnabled::class,
        PlayerEvent.FullscreenDisabled::class,
        PlayerEvent.PictureInPictureAvailabilityChanged::class,
        PlayerEvent.FullscreenEnter::class,
        PlayerEvent.FullscreenExit::class
    )
    /**
     * Declared as KClass<out Event> so both PlayerEvent and SourceEvent classes fit in one list;
     * the order carries no meaning in this code.
     */
    private val eventTypes =
        listOf<KClass<out Event>>(
            PlayerEvent.Play::class,
            PlayerEvent.Paused::class,
            PlayerEvent.StallStarted::class,
            PlayerEvent.StallEnded::class,
            PlayerEvent.PlaybackFinished::class,
            PlayerEvent.Seek::class,
            PlayerEvent.Seeked::class,
            PlayerEvent.TimeChanged::class,
            PlayerEvent.CastStart::class,
            PlayerEvent.CastTimeUpdated::class,
            PlayerEvent.CastAvailable::class,
            PlayerEvent.CastPaused::class,
            PlayerEvent.CastPlaying::class,
            PlayerEvent.CastPlaybackFinished::class,
            PlayerEvent.Error::class,
            SourceEvent.Error::class,
            PlayerEvent.CueEnter::class,
            PlayerEvent.CueExit::class,
            SourceEvent.Load::class,
            SourceEvent.Loaded::class,
            SourceEvent.Unloaded::class,
            PlayerEvent.TimeShifted::class,
            PlayerEvent.TimeShift::class,
            PlayerEvent.DvrWindowExceeded::class,
            PlayerEvent.Muted::class,
            PlayerEvent.Unmuted::class,
            SourceEvent.SubtitleAdded::class,
            SourceEvent.SubtitleTrackAdded::class,
            SourceEvent.SubtitleTrackChanged::class,
            SourceEvent.SubtitleChanged::class,
            SourceEvent.SubtitleRemoved::class,
            SourceEvent.SubtitleTrackRemoved::class,
            PlayerEvent.AdStarted::class,
            SourceEvent.AudioAdded::class,
            SourceEvent.AudioTrackAdded::class,
            PlayerEvent.AdBreakStarted::class,
            PlayerEvent.AdBreakFinished::class,
            PlayerEvent.AdSkipped::class,
            PlayerEvent.AdError::class,
            PlayerEvent.AdFinished::class,
            PlayerEvent.AdClicked::class,
            PlayerEvent.AdScheduled::class,
            SourceEvent.VideoDownloadQualityChanged::class,
            PlayerEvent.VideoPlaybackQualityChanged::class,
            SourceEvent.VideoQualityChanged::class,
            SourceEvent.VideoQualityAdded::class,
            SourceEvent.VideoQualityRemoved::class,
            SourceEvent.AudioQualityChanged::class,
            SourceEvent.AudioDownloadQualityChanged::class,
            PlayerEvent.AudioPlaybackQualityChanged::class,
            SourceEvent.AudioTrackChanged::class,
            SourceEvent.AudioChanged::class,
            SourceEvent.AudioRemoved::class,
            SourceEvent.AudioTrackRemoved::class,
            PlayerEvent.VrStereoChanged::class,
            PlayerEvent.VrViewingDirectionChanged::class,
            PlayerEvent.VrViewingDirectionChange::class,
            PlayerEvent.Ready::class,
            PlayerEvent.Playing::class,
            PlayerEvent.PlaylistTransition::class
        )

    fun getEventTypes(): List<KClass<out Event>> {
        return eventTypes
    }

    fun getFullscreenEventTypes(): List<KClass<out Event>> {
        return fullscreenEventTypes
    }

    fun encodeUrl(url: String): String {
        return encodeUri(url)
    }

    private fun encodeUri(url: String): String {
        // Uri.encode leaves unreserved characters such as the dot untouched, so dots are escaped
        // afterwards; for example "a.b/c" becomes "a.b%2Fc" and then "a%2Eb%2Fc".
        return Uri.encode(url).replace(".", "%2E")
    }

    fun getEventHandlerName(event: Event): String {
        return getEventName(event)
    }

    fun toJsString(value: String): String {
        return quoteJsString(value)
    }

    fun checkUrl(value: String): Boolean {
        return isValidUrl(value)
    }

    /**
     * Delegates to Android's URLUtil check, which looks at the URL's scheme prefix rather than
     * whether the address can be reached.
     */
    private fun isValidUrl(url: String): Boolean {
        return URLUtil.isValidUrl(url)
    }

    private fun getEventName(event: Event): String {
        // Matches on exact runtime class equality, so a subclass of one of these four events falls
        // through to the generic branch.
        return when {
            // PlayerEvent.Error and SourceEvent.Error share the simple name "Error", so without
            // these two branches both would map to "onError".
            event::class == PlayerEvent.Error::class -> "onPlayerError"
            event::class == SourceEvent.Error::class -> "onSourceError"
            // Source load events get a "Source" prefix instead of the plain "onLoad" or "onLoaded"
            // the generic rule would give.
            event::class == SourceEvent.Load::class -> "onSourceLoad"
            event::class == SourceEvent.Loaded::class -> "onSourceLoaded"
            else -> "on" + event::class.simpleName!!
        }
    }

    private fun quoteJsString(value: String): String {
        // Backslashes must be doubled before quotes are escaped, otherwise the backslash added in
        // front of each quote would itself be doubled; for example, it's becomes it\'s and a\b
        // becomes a\\b.
        val escapedValue = value.replace("\\", "\\\\").replace("'", "\\'")

        // Wraps the result in single quotes, which is why single quotes rather than double quotes
        // are escaped.
        return "'$escapedValue'"
    }
}
