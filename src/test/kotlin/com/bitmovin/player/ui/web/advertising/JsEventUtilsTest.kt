/*
 * Tests JsEventUtils helpers for passing events and values into web code: the JavaScript handler
 * name for an event, string quoting, URL encoding and checking, and the lists of event types. The
 * two Error events are told apart by a Player or Source prefix in their handler names.
 */
package com.bitmovin.player.ui.web.advertising

import com.bitmovin.player.api.deficiency.PlayerErrorCode
import com.bitmovin.player.api.deficiency.SourceErrorCode
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.stub.StandInSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsEventUtilsTest {
    @Test
    fun handlerNames() {
        assertEquals(
            listOf("onPlayerError", "onSourceError", "onSourceLoad", "onSourceLoaded", "onPlaying"),
            listOf(
                PlayerEvent.Error(PlayerErrorCode.General, "x"),
                SourceEvent.Error(SourceErrorCode.General, "x"),
                SourceEvent.Load(StandInSource(SourceConfig("a", SourceType.Hls))),
                SourceEvent.Loaded(),
                PlayerEvent.Playing(),
            ).map(JsEventUtils::getEventHandlerName),
        )
    }

    @Test
    fun quotingAndEncoding() {
        // Wraps in single quotes and escapes both the quote and the backslash: a'b\ becomes
        // 'a\'b\\'.
        assertEquals("'a\\'b\\\\'", JsEventUtils.toJsString("a'b\\"))
        // Dots and slashes are percent-encoded too: . becomes %2E and / becomes %2F.
        assertEquals("a%2Eb%2Fc", JsEventUtils.encodeUrl("a.b/c"))
        // An absolute https URL passes, while a bare file name doesn't.
        assertTrue(JsEventUtils.checkUrl("https://127.0.0.1/p.png"))
        assertFalse(JsEventUtils.checkUrl("p.png"))
    }

    @Test
    fun eventTypeLists() {
        val types = JsEventUtils.getEventTypes()
        val fullscreen = JsEventUtils.getFullscreenEventTypes()
        // 60 distinct event types and 5 fullscreen ones, with no type in both lists.
        assertEquals(60, types.toSet().size)
        assertEquals(5, fullscreen.toSet().size)
        assertTrue(PlayerEvent.FullscreenEnter::class in fullscreen && types.none { it in fullscreen })
    }
}
