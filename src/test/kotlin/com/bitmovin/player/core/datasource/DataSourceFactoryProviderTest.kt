/*
 * Tests the data source factories that DataSourceFactoryProvider builds for a source: the
 * downloads they report, the warnings they raise and how caching applies. The local server answers
 * each request with its own path, so a read returns that path and reports its byte count. The
 * source's DownloadFinished and Warning events are collected as text in seen, in the order they
 * are emitted.
 */
package com.bitmovin.player.core.datasource

import android.net.Uri
import androidx.media3.datasource.*
import com.bitmovin.player.*
import com.bitmovin.player.api.*
import com.bitmovin.player.api.deficiency.SourceWarningCode.General
import com.bitmovin.player.api.event.SourceEvent.*
import com.bitmovin.player.api.network.NetworkConfig
import com.bitmovin.player.api.offline.*
import com.bitmovin.player.api.source.*
import com.bitmovin.player.api.source.SourceType.*
import com.bitmovin.player.core.cache.OfflineCacheProvider
import com.bitmovin.player.core.network.createBandwidthMeter
import com.bitmovin.player.core.source.DefaultSource
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DataSourceFactoryProviderTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A read of "/m" returns "/m", so its download reports size 2.
     */
    private val server = LocalHttpServer { Reply(200, it.path.toByteArray()) }
    private val seen = mutableListOf<String>()
    private fun url(p: String) = server.url(p)

    @After
    fun close() = server.close()

    /**
     * Defaults to a DASH source at the server root; events of the built source are appended to
     * seen.
     */
    private fun holder(config: PlayerConfig = PlayerConfig(), source: SourceConfig = SourceConfig(url("/"), Dash)) =
        DataSourceFactoryProvider(ctx, config, createBandwidthMeter(ctx, null, -1)).createDataSourceFactory(
            DefaultSource(source).apply {
                eventEmitter.on(DownloadFinished::class) { seen += "${it.downloadType} ${it.size}" }
                eventEmitter.on(Warning::class) { seen += "${it.code}" }
            },
        )

    /**
     * Opens the data source, reads it to the end as text, then closes it.
     */
    private fun DataSource.Factory.read(url: String) = createDataSource().run {
        open(DataSpec(Uri.parse(url)))
        String(DataSourceUtil.readToEnd(this)).also { close() }
    }

    @Test
    fun dashFactoriesReadTaggedWithAppUserAgent() {
        val h = holder()
        assertEquals("/m/d", h.manifestDataSourceFactory.read(url("/m")) + h.dataDataSourceFactory.read(url("/d")))
        assertNull(h.variantDataSourceFactory)
        // Each 2-byte read reports one download: the manifest as ManifestDash, the plain data read
        // as Unknown.
        assertEquals(listOf("ManifestDash 2", "Unknown 2"), seen)
        assertTrue(server.requests[0].headers["user-agent"]!!.startsWith("PlayerCore/"))
    }

    @Test
    fun hlsVariantFactoryAndWarnings() {
        // The network callback always throws, yet both reads are expected to succeed, each with a
        // General warning ahead of its download event.
        val h = holder(PlayerConfig(networkConfig = NetworkConfig { _, _ -> error("x") }), SourceConfig(url("/"), Hls))
        // HLS gets a variant factory, and its reads are reported as ManifestHlsVariant, while the
        // manifest factory reports ManifestHlsMaster.
        assertEquals("/v/m", h.variantDataSourceFactory!!.read(url("/v")) + h.manifestDataSourceFactory.read(url("/m")))
        assertEquals(listOf("$General", "ManifestHlsVariant 2", "$General", "ManifestHlsMaster 2"), seen)
    }

    @Test
    fun playerCacheIsWrittenAndOfflineSourceOnlyReadsItsFolderCacheByCallbackKeys() {
        val dir = Files.createTempDirectory("c").toFile()
        val cache = OfflineCacheProvider.getInstance(dir, ctx)
        val h = holder(PlayerConfig(TweaksConfig(exoPlayerCache = cache)))
        // The second read of /a comes from the player cache, so the server sees /a only once.
        assertEquals("/a/a", h.dataDataSourceFactory.read(url("/a")) + h.dataDataSourceFactory.read(url("/a")))
        // Offline source over the same folder; its key callback drops the query, so /a?t finds the
        // cached /a.
        val offline = holder(source = OfflineSourceConfig(url("/"), Dash, dir) { "$it".substringBefore("?") })
        assertEquals("/a/b", offline.dataDataSourceFactory.read(url("/a?t")) + offline.manifestDataSourceFactory.read(url("/b")))
        // /a?t never reaches the server, while the manifest /b is fetched.
        assertEquals(listOf("/a", "/b"), server.requests.map { it.path })
        // The offline reads are expected to leave the cache keys unchanged.
        assertEquals(setOf(url("/a")), cache.keys)
    }
}
