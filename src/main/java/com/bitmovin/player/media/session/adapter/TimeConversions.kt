package com.bitmovin.player.media.session.adapter

/**
 * Seconds to microseconds, rounded to the nearest one.
 */
internal fun Double.toMicros(): Long = Math.round(this * 1_000_000)

/**
 * Seconds to milliseconds, rounded to the nearest one.
 */
internal fun Double.toMillis(): Long = Math.round(this * 1_000)

/**
 * Milliseconds to seconds.
 */
internal fun Long.toSeconds(): Double = this / 1_000.0
