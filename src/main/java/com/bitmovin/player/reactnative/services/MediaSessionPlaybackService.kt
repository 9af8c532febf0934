package com.bitmovin.player.reactnative.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.bitmovin.player.api.Player
import com.bitmovin.player.media.session.adapter.MediaSessionHolder

/**
 * Keeps a media session for the player that its binder holds.
 */
class MediaSessionPlaybackService : Service() {
    inner class ServiceBinder : Binder() {
        var player: Player? = null
            set(value) {
                // Setting the same player again keeps its current session instead of making a new
                // one.
                if (field === value) {
                    return
                }
                // The session of the previous player is released before one is made for the new
                // player.
                mediaSessionHolder?.release()
                // A null player leaves the service without a session.
                mediaSessionHolder = value?.let { MediaSessionHolder(this@MediaSessionPlaybackService, mainLooper, it) }
                field = value
            }
    }

    private val binder = ServiceBinder()

    internal var mediaSessionHolder: MediaSessionHolder? = null
        private set

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // Goes through the setter, so the current session is released before the service is
        // destroyed.
        binder.player = null
        super.onDestroy()
    }
}
