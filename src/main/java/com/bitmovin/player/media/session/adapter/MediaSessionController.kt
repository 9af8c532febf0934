/*
 * Pairs a player with an optional media session and a way to release them.
 */
package com.bitmovin.player.media.session.adapter

import androidx.media3.session.MediaSession
import com.bitmovin.player.api.Player

internal interface MediaSessionController {
    val player: Player
    val mediaSession: MediaSession?
    val isReleased: Boolean

    fun release()
}
