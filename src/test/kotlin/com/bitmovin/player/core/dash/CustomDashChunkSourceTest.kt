/*
 * Tests that chunks from CustomDashChunkSourceFactory are read through a data source picked by
 * track type. Each load parses a two-segment static manifest that points at a local server, asks
 * the chunk source for its first chunk and loads it. The base factory's callback records the
 * request type it receives in seen, and the transfer listener records "start". The wrapping
 * factory maps video, audio and text to their own request types, while the plain factory keeps
 * Unknown.
 */
package com.bitmovin.player.core.dash

import android.net.Uri
import androidx.media3.common.*
import androidx.media3.datasource.*
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.dash.BaseUrlExclusionList
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import androidx.media3.exoplayer.source.chunk.ChunkHolder
import androidx.media3.exoplayer.trackselection.FixedTrackSelection
import androidx.media3.exoplayer.upstream.LoaderErrorThrower.Placeholder
import com.bitmovin.player.*
import com.bitmovin.player.api.network.HttpRequestType.*
import com.bitmovin.player.core.network.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class CustomDashChunkSourceTest {
    // Every request gets 8 zero bytes back, so each load has a body to read.
    private val server = LocalHttpServer { Reply(200, ByteArray(8)) }
    private val seen = mutableListOf<Any>()
    // Base factory whose callback appends its first argument, the request type, to seen and
    // ignores the rest.
    private val plain = LicenseRequestData(Unknown, DefaultHttpDataSource.Factory()) { t, _, _, _, _ -> seen += t }
    // Wraps plain; the tests expect it to pass a request type that matches the track down to
    // plain's callback.
    private val custom = TransferTrackingDataSourceFactory(RuntimeEnvironment.getApplication(), null, plain)

    @After
    fun close() = server.close()

    private fun load(factory: DataSource.Factory, trackType: Int) {
        val manifest = DashManifestParser().parse(
            Uri.parse(server.url("/")),
            ("<MPD type='static' mediaPresentationDuration='PT4S'><Period><AdaptationSet mimeType='video/mp4'><SegmentTemplate " +
                "initialization='i' media='m' duration='2'/><Representation id='r' bandwidth='1'/></AdaptationSet></Period></MPD>")
                .byteInputStream(),
        )
        val listener = object : TransferListener {
            override fun onTransferInitializing(s: DataSource, d: DataSpec, n: Boolean) = Unit
            // Records "start" to show that the listener was handed to the chunk's data source.
            override fun onTransferStart(s: DataSource, d: DataSpec, n: Boolean) = Unit.also { seen += "start" }
            override fun onBytesTransferred(s: DataSource, d: DataSpec, n: Boolean, b: Int) = Unit
            override fun onTransferEnd(s: DataSource, d: DataSpec, n: Boolean) = Unit
        }
        // The single representation's format becomes a one-track group, and the selection below
        // fixes it to track 0.
        val group = TrackGroup(manifest.getPeriod(0).adaptationSets[0].representations[0].format)
        val holder = ChunkHolder()
        CustomDashChunkSource.CustomDashChunkSourceFactory(factory).createDashChunkSource(
            Placeholder(), manifest, BaseUrlExclusionList(), 0, intArrayOf(0),
            FixedTrackSelection(group, 0), trackType, 0, false, listOf(), null, listener, PlayerId.UNSET, null,
        ).getNextChunk(LoadingInfo.Builder().build(), 0, listOf(), holder)
        // Parsing the zero bytes may fail; only the request and the recorded types matter, so
        // errors are ignored.
        runCatching { holder.chunk!!.load() }
    }

    @Test
    fun videoChunksReadThroughVideoDataSourceWithListener() {
        load(custom, C.TRACK_TYPE_VIDEO)
        // Only the initialization segment is fetched, resolving template "i" against the server
        // root.
        assertEquals(listOf("/i"), server.requests.map { it.path })
        // The transfer starts before the callback records MediaVideo.
        assertEquals(listOf("start", MediaVideo), seen)
    }

    @Test
    fun audioAndTextTracksAndPlainFactory() {
        load(custom, C.TRACK_TYPE_AUDIO)
        load(custom, C.TRACK_TYPE_TEXT)
        load(plain, C.TRACK_TYPE_VIDEO)
        // With "start" filtered out, one type remains per load: audio, text, then Unknown from
        // plain used directly.
        assertEquals(listOf(MediaAudio, MediaSubtitles, Unknown), seen.filter { it != "start" })
    }
}
