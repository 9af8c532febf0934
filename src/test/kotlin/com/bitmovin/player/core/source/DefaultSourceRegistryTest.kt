/*
 * Tests DefaultSourceRegistry, which holds the player's sources, fires SourceAdded and
 * SourceRemoved on the player emitter and keeps the store's playback source ids in step. CoreParts
 * builds a real ExoPlayer behind an ExoPlayerWrapper, a PlayerStore and a
 * PlaybackSessionComponent, and captures every listener the wrapper adds so subclasses can call
 * them directly. A registry must be initialized with a session before sources can be added or
 * removed; initialize takes the playlist's sources, and dispose unloads and removes them all.
 */
package com.bitmovin.player.core.source

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bitmovin.player.api.*
import com.bitmovin.player.api.deficiency.*
import com.bitmovin.player.api.event.*
import com.bitmovin.player.api.event.PlayerEvent.*
import com.bitmovin.player.api.live.*
import com.bitmovin.player.api.playlist.*
import com.bitmovin.player.api.source.*
import com.bitmovin.player.base.internal.util.DefaultScopeProvider
import com.bitmovin.player.core.event.*
import com.bitmovin.player.core.exoplayer.ExoPlayerWrapper
import com.bitmovin.player.core.session.PlaybackSessionComponent
import com.bitmovin.player.core.store.PlayerStore
import com.bitmovin.player.core.store.source.SourceLoadingStateChanged
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

internal open class CoreParts {
    val player = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()
    val listeners = mutableListOf<Player.Listener>()
    val wrapper = ExoPlayerWrapper(object : ExoPlayer by player {
        // Records each listener before passing it on to the real player.
        override fun addListener(listener: Player.Listener) = player.addListener(listener.also { listeners += it })
    })
    val store = PlayerStore(wrapper)
    val session = PlaybackSessionComponent(DefaultScopeProvider(), store, wrapper)
    val emitter = PlayerEventEmitter()
}

@RunWith(RobolectricTestRunner::class)
internal class DefaultSourceRegistryTest : CoreParts() {
    /**
     * Player-level events in emission order.
     */
    private val events = log(emitter)
    /**
     * Source ids the registry has written to the store's playback state.
     */
    private val ids get() = store.playbackState.sourceIds.value
    private val a = src()
    private val b = src()

    private fun src(url: String = "u") = DefaultSource(SourceConfig(url, SourceType.Hls))
    /**
     * Subscribes to every Event type on the emitter and returns the list that fills as events
     * arrive.
     */
    private fun log(e: EventEmitter) = mutableListOf<Event>().also { l -> e.on(Event::class) { l += it } }
    private fun registry(vararg c: SourceConfig) =
        DefaultSourceRegistry(emitter, store, PlaylistConfig(c.toList()), PlayerConfig(liveConfig = LiveConfig(7.0)))
    /**
     * Marks a source Loaded in the store, so that removing it emits Unloaded.
     */
    private fun load(s: InternalSource) = store.dispatch(SourceLoadingStateChanged(s.id, LoadingState.Loaded))

    @Test
    fun initializeAddsPlaylistSourcesAndDisposeRemovesThem() {
        val configs = listOf(a.config, src().config.apply { liveConfig = LiveConfig(2.0) })
        val r = registry(*configs.toTypedArray())
        r.initialize(session)
        val s = r.sources
        assertEquals(configs, s.map { it.config })
        assertEquals(listOf(SourceAdded(s[0], 0), SourceAdded(s[1], 1)), events)
        // Sources taken from the playlist config are not written to the store's ids.
        assertTrue(ids.isEmpty())
        // The first source takes the player's 7.0, while the second keeps its own 2.0.
        assertEquals(listOf(7.0, 2.0), s.map { it.liveConfig?.targetLatency })
        load(s[1])
        val sEvents = log(s[1].eventEmitter)
        events.clear()
        r.dispose()
        assertTrue(r.sources.isEmpty())
        // Both removals report index 0, because the earlier source is already gone when the later
        // one is removed.
        assertEquals(listOf(SourceRemoved(s[0], 0), SourceRemoved(s[1], 0)), events)
        // Only the loaded source receives Unloaded.
        assertTrue(sEvents.single() is SourceEvent.Unloaded)
    }

    /** Errors reach the player only from inactive sources still held. */
    @Test
    fun addAndRemoveSource() {
        val r = registry().apply { initialize(session) }
        val p = PlaybackSourceProvider(store, r)
        r.addSource(a, 0)
        r.addSource(b, 0)
        // Adding at index 0 twice puts b before a, in both the list and the store.
        assertEquals(listOf(b, a), r.sources)
        assertEquals(listOf(b.id, a.id), ids)
        assertEquals(listOf(SourceAdded(a, 0), SourceAdded(b, 0)), events)
        // a is the active source, even though b is at the head of the list.
        assertSame(a, p.requireActiveSource())
        assertEquals(listOf(b, a), p.getSources())
        assertNull(p.findSourceById("x"))
        load(a)
        val aEvents = log(a.eventEmitter)
        events.clear()
        val error = SourceEvent.Error(SourceErrorCode.General, "e")
        // a is active, so its error stays off the player emitter.
        a.eventEmitter.emit(error)
        // b is inactive and still held, so its error is forwarded; it is the single error in
        // events.
        b.eventEmitter.emit(error)
        r.removeSource(a)
        // Once a is removed, its errors no longer reach the player.
        a.eventEmitter.emit(error)
        assertEquals(listOf(b), r.sources)
        assertEquals(listOf(b.id), ids)
        assertTrue(aEvents[1] is SourceEvent.Unloaded)
        // a's Unloaded event is forwarded too, before SourceRemoved with a's former index 1.
        assertEquals(listOf(error, aEvents[1], SourceRemoved(a, 1)), events)
    }

    @Test
    fun misuseChangesNothing() {
        val r = registry()
        // Before initialize, both add and remove throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { r.addSource(a, 0) }
        assertThrows(IllegalStateException::class.java) { r.removeSource(a) }
        r.initialize(session)
        assertThrows(IllegalStateException::class.java) { r.initialize(session) }
        // A blank URL is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { r.addSource(src(" "), 0) }
        // None of the rejected calls leaves a source, an id or an event behind.
        assertTrue(r.sources.isEmpty() && ids.isEmpty() && events.isEmpty())
    }
}
