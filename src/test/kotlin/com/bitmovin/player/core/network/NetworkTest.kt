/*
 * Tests the network layer against a LocalHttpServer that records each request and answers 404 for
 * paths starting with /x and 200 otherwise. The tests cover five areas: the HTTP fallback of
 * NetworkPathHttpDataSource; how LicenseRequestData and LicenseRequestFactory apply a
 * NetworkConfig and report each request; the choice of HTTP data source; DelegatingAllocator
 * forwarding; and the byte and time behaviour of two bandwidth meters.
 */
package com.bitmovin.player.core.network

import android.net.Uri
import androidx.media3.datasource.*
import androidx.media3.exoplayer.upstream.DefaultAllocator
import com.bitmovin.player.*
import com.bitmovin.player.api.deficiency.SourceWarningCode.General
import com.bitmovin.player.api.network.HttpRequestType.*
import com.bitmovin.player.api.network.NetworkConfig
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val server = LocalHttpServer { Reply(if (it.path.startsWith("/x")) 404 else 200, "ok".toByteArray()) }
    /**
     * Shared sink for warning codes and request reports, checked per test.
     */
    private val seen = mutableListOf<Any>()
    private fun url(p: String) = server.url(p)

    @After
    fun close() = server.close()

    /**
     * Failures are caught so a failing open doesn't end the test, and close runs whether or not
     * the read succeeded.
     */
    private fun DataSource.read(url: String) = runCatching { open(DataSpec(Uri.parse(url))); DataSourceUtil.readToEnd(this) }
        .also { close() }

    @Test
    fun networkPathFallsBackToHttpWithWarning() {
        val d = NetworkPathHttpDataSource(DefaultHttpDataSource.Factory().setReadTimeoutMs(300).createDataSource()) { c, _ -> seen += c }
        // Removing the http: prefix leaves a URL starting with //. The source still reaches the
        // server over HTTP and reports a General warning once.
        d.read(url("/p").removePrefix("http:"))
        // A full http URL needs no fallback, so no second warning is added.
        d.read(url("/q"))
        assertEquals(listOf("/p", "/q"), server.requests.map { it.path })
        assertEquals(listOf(General), seen)
    }

    @Test
    fun licenseRequestsApplyConfigAndReportTypes() {
        // The config appends each request's type as a query and adds header h, which shows where
        // config changes land.
        val config = NetworkConfig { t, r -> r.copy(url = r.url + "?$t", headers = mapOf("h" to "v")) }
        val f = LicenseRequestData(
            DrmLicenseWidevine,
            LicenseRequestFactory("ua", DrmLicenseWidevine, DefaultHttpDataSource.Factory(), config) { _, _ -> },
        ) { t, u, b, _, ok -> seen += "$t $u $b $ok" }
        f.createDataSource().read(url("/a"))
        // createDataSourceFor sets the request type for this source, here MediaAudio instead of
        // the factory's Widevine type.
        f.createDataSourceFor(MediaAudio).read(url("/x"))
        assertEquals(listOf("/a?DrmLicenseWidevine", "/x?MediaAudio"), server.requests.map { it.path })
        // The second request still carries the factory's user agent alongside the config's header.
        assertEquals(listOf("ua", "v"), server.requests[1].headers.let { listOf(it["user-agent"], it["h"]) })
        // The 200 reply "ok" is reported as 2 bytes and success, and the 404 as 0 bytes and
        // failure. Each URL is reported without the query the config added.
        assertEquals(listOf("DrmLicenseWidevine ${url("/a")} 2 true", "MediaAudio ${url("/x")} 0 false"), seen)
    }

    @Test
    fun httpFactoryIsAdapterOrDefault() {
        // The second argument chooses between a PlaybackErrorMapper and a plain
        // DefaultHttpDataSource.
        assertTrue(createDataSourceFactory(null, true).createDataSource() is PlaybackErrorMapper)
        assertTrue(createDataSourceFactory(null, false).createDataSource() is DefaultHttpDataSource)
    }

    @Test
    fun allocatorForwards() {
        // DelegatingAllocator forwards to whichever allocator is assigned, here one with 64-byte
        // blocks.
        val a = DelegatingAllocator().apply { allocator = DefaultAllocator(true, 64) }
        val block = a.allocate()
        // One allocation counts 64 bytes through the delegate; releasing it brings the total back
        // to 0.
        assertEquals(listOf(64, 64), listOf(a.individualAllocationLength, a.totalBytesAllocated))
        a.release(block)
        assertEquals(0, a.totalBytesAllocated)
    }

    @Test
    fun bandwidthMeterDefaultsAndExperimentalPercentileAndMinBytes() {
        val ctx = RuntimeEnvironment.getApplication()
        // Each meter sees two 600-byte transfers, lasting 3 s and then 1 s, and its estimate is
        // read before the first transfer and after each one.
        val estimates = listOf(createBandwidthMeter(ctx, -1, -1), createExperimentalBandwidthMeter(ctx, 1, 9, .9, 1000)).map { m ->
            listOf(m.bitrateEstimate) + listOf(3L, 1).map {
                val (b, d) = ByteArrayDataSource(ByteArray(1)) to DataSpec(Uri.EMPTY)
                m.onTransferInitializing(b, d, true)
                m.onTransferStart(b, d, true)
                m.onBytesTransferred(b, d, true, 600)
                // Advancing Robolectric's clock sets the transfer duration that onTransferEnd
                // measures.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(it))
                m.onTransferEnd(b, d, true)
                m.bitrateEstimate
            }
        }
        // The default meter starts at 1,000,000, reports 4800 bits / 3 s = 1600 after the first
        // transfer and keeps 1600 after the faster one. The experimental meter stays at 1 after
        // the first transfer, then reports 4800, which is 600 bytes * 8 over 1 s.
        assertEquals(listOf(listOf(1_000_000L, 1600, 1600), listOf(1L, 1, 4800)), estimates)
    }
}
