/*
 * Shows a poster image in an ImageView and hides it in response to player events. The player
 * setter moves a fixed set of listener instances from the old player to the new one, then applies
 * the current source's poster settings. Source loads and playlist transitions reapply poster
 * settings. Playing, seeking, time shifting and ad starts hide the poster unless it is marked
 * persistent. Image loads run as coroutine jobs in a scope owned by this controller, and dispose
 * tears everything down.
 */
package com.bitmovin.player.ui.web.advertising

import android.view.View
import android.widget.ImageView
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.base.internal.Disposable
import com.bitmovin.player.base.internal.util.ScopeProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class PosterController(
    scopeProvider: ScopeProvider,
    private val posterImageView: ImageView,
    player: Player?
) : Disposable {
    /**
     * Owned by this controller and cancelled in dispose, so no poster load outlives it.
     */
    private val scope = scopeProvider.createMainScope()
    /**
     * Handlers are held in fields so the exact instances passed to on() can later be passed to
     * off(); these fields must be declared before init, because the setter called from init uses
     * them.
     */
    private val anyEventHandler: (Event) -> Unit = AnyEventListener()
    private val playingHandler: (PlayerEvent.Playing) -> Unit = PlayingListener()
    private val playlistHandler: (PlayerEvent.PlaylistTransition) -> Unit = PlaylistTransitionListener()
    private val loadHandler: (SourceEvent.Load) -> Unit = SourceLoadListener()

    /**
     * At most one poster load runs at a time; each new load or hide cancels the previous job.
     */
    private var posterJob: Job? = null
    private var posterPersistent = false

    /**
     * The field starts as null, so the first assignment from init finds no previous player to
     * detach from.
     */
    var player: Player? = null
        set(newPlayer) {
            // Detaches from the previous player first so a replaced player no longer drives this
            // view.
            field?.let {
                it.off(loadHandler)
                it.off(playingHandler)
                it.off(playlistHandler)
                it.off(anyEventHandler)
            }

            newPlayer?.let {
                it.on(SourceEvent.Load::class, loadHandler)
                it.on(PlayerEvent.PlaylistTransition::class, playlistHandler)
                it.on(PlayerEvent.Playing::class, playingHandler)
                // Seeked, TimeShifted and AdStarted all route to the same handler, which hides the
                // poster without the isAd check that Playing gets.
                it.on(PlayerEvent.Seeked::class, anyEventHandler)
                it.on(PlayerEvent.TimeShifted::class, anyEventHandler)
                it.on(PlayerEvent.AdStarted::class, anyEventHandler)

                it.source?.let { source ->
                    applyPosterConfig(source.config)
                }

                // Covers attaching to a player that is already playing, since its Playing event
                // has already fired.
                if (it.isPlaying) {
                    hidePosterIfNotAd(it)
                }
            }

            // Assigned last, so during the block above field still refers to the old player.
            field = newPlayer
        }

    init {
        this.player = player

        // Runs after the setter, so this visibility overrides any hiding the setter did on the
        // initial player.
        posterImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        posterImageView.visibility = View.VISIBLE
    }

    override fun dispose() {
        // Setting null goes through the setter, which removes all four listeners from the current
        // player.
        player = null
        posterJob?.cancel()
        scope.cancel()
    }

    fun setPoster(url: String?, persist: Boolean) {
        // The flag is updated even when url is null, so a later hide still respects it.
        posterPersistent = persist
        url?.let {
            loadPoster(it)
        }
    }

    private fun loadPoster(url: String) {
        posterJob?.cancel()
        posterJob = scope.launch {
            loadPosterImage(posterImageView, url)
        }
    }

    private fun applyPosterConfig(config: SourceConfig) {
        config.posterSource?.let {
            setPoster(it, config.isPosterPersistent)
        } ?: run { posterImageView.visibility = View.INVISIBLE }
    }

    private fun hidePoster() {
        // If the poster is set to persist, don't hide it.
        if (posterPersistent) {
            return
        }
        // Cancels any unfinished load before the view is hidden.
        posterJob?.cancel()
        posterImageView.visibility = View.INVISIBLE
    }

    private fun hidePosterIfNotAd(player: Player) {
        // Keep the poster while an ad is playing.
        if (player.isAd) {
            return
        }
        hidePoster()
    }

    private fun handleAnyEvent() {
        hidePoster()
    }

    private fun handlePlaying(player: Player) {
        hidePosterIfNotAd(player)
    }

    private fun handleSourceConfig(config: SourceConfig) {
        applyPosterConfig(config)
    }

    private inner class AnyEventListener : (Event) -> Unit {
        override fun invoke(event: Event) = handleAnyEvent()
    }

    private inner class PlayingListener : (PlayerEvent.Playing) -> Unit {
        override fun invoke(event: PlayerEvent.Playing) {
            // Reads the controller's current player rather than anything from the event; if the
            // player was cleared, nothing happens.
            player?.let(::handlePlaying)
        }
    }

    private inner class PlaylistTransitionListener : (PlayerEvent.PlaylistTransition) -> Unit {
        /**
         * Uses the config of the source being transitioned to, so the poster follows the new
         * playlist item.
         */
        override fun invoke(event: PlayerEvent.PlaylistTransition) = handleSourceConfig(event.to.config)
    }

    private inner class SourceLoadListener : (SourceEvent.Load) -> Unit {
        override fun invoke(event: SourceEvent.Load) {
            handleSourceConfig(event.source.config)
        }
    }
}
