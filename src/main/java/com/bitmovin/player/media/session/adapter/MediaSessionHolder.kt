/*
 * Owns the media session that wraps the given player in a BitmovinSessionPlayer, which is created
 * on the application looper during construction. release frees the session and clears it, which is
 * what isReleased reports, and later calls do nothing.
 */
package com.bitmovin.player.media.session.adapter

import android.content.Context
import android.os.Looper
import androidx.media3.session.MediaSession
import com.bitmovin.player.api.Player

internal class MediaSessionHolder(
    context: Context,
    applicationLooper: Looper,
    override val player: Player,
) : MediaSessionController {
    override var mediaSession: MediaSession? =
        MediaSession.Builder(
            context,
            BitmovinSessionPlayer(player, applicationLooper),
        ).build()

    override val isReleased: Boolean get() = mediaSession == null

    override fun release() {
        mediaSession?.release()
        mediaSession = null
    }
}
