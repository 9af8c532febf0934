/*
 * Binds MediaSessionPlaybackService for one player id and gives that player to the service through
 * its binder. setupMediaSessionPlayback records the id and starts binding with BIND_AUTO_CREATE.
 * When the connection arrives, the player is looked up in the player module and assigned to the
 * binder. destroy runs for the same id or on disconnect; it clears the binder's player and
 * unbinds.
 */
package com.bitmovin.player.reactnative

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.bitmovin.player.api.Player
import com.bitmovin.player.reactnative.extensions.playerModule
import com.bitmovin.player.reactnative.services.MediaSessionPlaybackService
import com.bitmovin.player.reactnative.services.MediaSessionPlaybackService.ServiceBinder
import com.facebook.react.bridge.ReactApplicationContext

class MediaSessionPlaybackManager(val context: ReactApplicationContext) {
  private var playerId: String? = null

  private var serviceBinder: ServiceBinder? = null

  private var serviceConnection: ServiceConnection? = null

  val player: Player?
    get() = serviceBinder?.player

  fun setupMediaSessionPlayback(playerId: String) {
    this.playerId = playerId
    Intent(context, MediaSessionPlaybackService::class.java).apply {
      action = Intent.ACTION_MEDIA_BUTTON
    }.also { intent ->
      context.bindService(
          intent,
          MediaSessionPlaybackServiceConnection().also { serviceConnection = it },
          Context.BIND_AUTO_CREATE,
      )
    }
  }

  fun destroy(nativeId: String) {
    // A call with any other id is ignored, so destroying a different player leaves this binding in
    // place.
    if (nativeId != playerId) {
      return
    }

    serviceBinder?.player = null
    serviceBinder = null
    // serviceConnection is cleared after unbinding, so a second destroy call skips unbindService.
    serviceConnection?.let { context.unbindService(it) }
    serviceConnection = null
  }

  /**
   * Throws when no id has been recorded or the player module has no player with that id. Because
   * this runs inside onServiceConnected, the failure surfaces there.
   */
  private fun getPlayer(nativeId: String? = playerId, playerModule: PlayerModule? = context.playerModule): Player {
    return nativeId?.let { playerModule?.getPlayerOrNull(it) }
        ?: throw IllegalArgumentException("Invalid PlayerId $nativeId")
  }

  inner class MediaSessionPlaybackServiceConnection : ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
      val binder = service as ServiceBinder
      serviceBinder = binder
      binder.player = getPlayer()
    }

    override fun onServiceDisconnected(name: ComponentName) {
      // A disconnect reuses destroy with the stored id, which drops the binder reference and
      // unbinds.
      playerId?.also { destroy(it) }
    }
  }
}
