/*
 * Converts Bitmovin player and source values into the positions, window bounds and metadata that
 * the session player needs. The public functions delegate to private helpers. For live streams,
 * positions count from the start of the time shift window rather than back from the live edge.
 */
package com.bitmovin.player.media.session.adapter

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.source.Source
import kotlin.math.absoluteValue

private fun Player.getAbsoluteTime() = currentTime + playbackTimeOffsetToAbsoluteTime

private fun Player.getAbsoluteTimeShift() = timeShift.absoluteValue

/**
 * The live edge is the absolute current time plus the size of the current time shift. Subtracting
 * the window size, which is the magnitude of maxTimeShift, gives the window start.
 */
private fun Player.getAbsoluteLiveEdge() = getAbsoluteTime() + getAbsoluteTimeShift()

/**
 * Live detection rests only on the duration being positive infinity.
 */
private fun Source.isInfiniteDuration() = duration == Double.POSITIVE_INFINITY

private fun Player.getTimeShiftWindowAbs() = maxTimeShift.absoluteValue

private fun Player.getLiveWindowStartAbs() = getAbsoluteLiveEdge() - getTimeShiftWindowAbs()

private fun Source.buildMediaMetadata(): MediaMetadata {
    return MediaMetadata.Builder()
        .setTitle(config.title)
        .setDescription(config.description)
        .setMediaType(MediaMetadata.MEDIA_TYPE_VIDEO)
        .setArtworkUri(config.posterSource?.let { Uri.parse(it) })
        .build()
}

private fun Player.getPositionMs(): Long {
    return when {
        // Example: with a 120 s window and a time shift of -90 s, the position is 120 - 90 = 30 s
        // from the window start.
        isLive -> (getTimeShiftWindowAbs() - getAbsoluteTimeShift()).toMillis()
        else -> currentTime.toMillis()
    }
}

// Negative times are reported as unset
private fun Double.toSafeTimeUs(): Long {
    return when {
        this < 0 -> C.TIME_UNSET
        else -> toMicros()
    }
}

fun Player.getCurrentPositionMs(): Long {
    return getPositionMs()
}

fun Player.getTimeShiftWindow(): Double {
    return getTimeShiftWindowAbs()
}

fun Player.getLiveWindowStart(): Double {
    return getLiveWindowStartAbs()
}

fun Source.getMediaMetadata(): MediaMetadata {
    return buildMediaMetadata()
}

fun Double.toPlayerTimeUs(): Long {
    return toSafeTimeUs()
}

fun Source.isLiveSource(): Boolean {
    return isInfiniteDuration()
}
