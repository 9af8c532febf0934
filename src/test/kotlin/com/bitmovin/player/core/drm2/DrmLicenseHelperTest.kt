/*
 * Tests the DRM helpers of this package against a local server that answers each POST with "lic:"
 * followed by the request body. It covers key requests changed by the message and license
 * callbacks, the URL each config posts to, null headers filtered out with a warning, configs that
 * are rejected, and the offline license steps: download, renew, query and release.
 */
package com.bitmovin.player.core.drm2

import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.exoplayer.drm.ExoMediaDrm
import com.bitmovin.player.LocalHttpServer
import com.bitmovin.player.Reply
import com.bitmovin.player.api.deficiency.exception.UnsupportedDrmException
import com.bitmovin.player.api.drm.ClearKeyConfig
import com.bitmovin.player.api.drm.DrmConfig
import com.bitmovin.player.api.drm.NagraConnectConfig
import com.bitmovin.player.api.drm.PlayReadyConfig
import com.bitmovin.player.api.drm.PrepareLicenseCallback
import com.bitmovin.player.api.drm.PrepareMessageCallback
import com.bitmovin.player.api.drm.WidevineConfig
import com.bitmovin.player.core.warning.SourceWarningListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrmLicenseHelperTest {
    private val server = LocalHttpServer { Reply(200, "lic:".toByteArray() + it.body) }
    private val warnings = mutableListOf<String>()
    private val warn = SourceWarningListener { c, m -> warnings += "$c $m" }

    @After
    fun close() = server.close()

    /**
     * Builds a DRM callback for the config, runs a key request with body "req" and the given
     * default URL, and returns the response as text.
     */
    private fun post(config: DrmConfig, url: String = "") = String(
        createDrmCallback(config, "ua", null, null, null, warn)
            .executeKeyRequest(config.uuid, ExoMediaDrm.KeyRequest("req".toByteArray(), url)),
    )

    @Test
    fun postsPreparedKeyRequests() {
        val msg = PrepareMessageCallback { "m-".toByteArray() + it }
        val lic = PrepareLicenseCallback { it + "-l".toByteArray() }
        val url = server.url("/cfg")
        // "m-" is prefixed before sending and "-l" is appended to the reply, so "req" comes back
        // as "lic:m-req-l".
        for (config in listOf(WidevineConfig(url, null, msg, lic), PlayReadyConfig(url, msg, lic), NagraConnectConfig(url, "v", msg, lic))) {
            config.httpHeaders = mutableMapOf("x-a" to "1")
            assertEquals("lic:m-req-l", post(config, server.url("/req")))
        }
        // WidevineConfig and NagraConnectConfig post to the request's URL, PlayReadyConfig to its
        // configured URL.
        assertEquals(listOf("/req", "/cfg", "/req"), server.requests.map { it.path })
        assertEquals(listOf("1", "1", "1"), server.requests.map { it.headers["x-a"] })
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun nullHeadersAndUnsupportedConfigs() {
        val config = WidevineConfig(server.url("/l"))
        // The unchecked cast lets a null value and a null key into the headers.
        config.httpHeaders = mutableMapOf("x-b" to null, null to "2") as MutableMap<String, String>
        assertEquals("lic:req", post(config))
        // Both bad entries are dropped and reported together in one General warning.
        val warning = "General There are 2 DRM HTTP header with `null` key or value. Filtered header key values: [x-b, null]"
        assertEquals(listOf(warning), warnings)
        // ClearKeyConfig is expected to fail with IllegalStateException, an unknown DrmConfig with
        // UnsupportedDrmException.
        assertThrows(IllegalStateException::class.java) { post(ClearKeyConfig(emptyList())) }
        assertThrows(UnsupportedDrmException::class.java) { post(object : DrmConfig(null, C.UUID_NIL) {}) }
    }

    @Test
    fun offlineLicenseLifecycle() {
        val config = WidevineConfig(server.url("/l"))
        // Two formats whose DRM data differ only in the scheme UUID.
        val (playReady, widevine) = listOf(C.PLAYREADY_UUID, C.WIDEVINE_UUID)
            .map { Format.Builder().setDrmInitData(DrmInitData(DrmInitData.SchemeData(it, "video/mp4", byteArrayOf(7)))).build() }
        // With a WidevineConfig, a format that carries only PlayReady data is expected to yield no
        // license id.
        assertNull(downloadOfflineLicense(playReady, config, "ua", warn))
        val id = downloadOfflineLicense(widevine, config, "ua", warn)!!
        renewOfflineLicense(id, config, "ua", warn)
        assertEquals(Long.MAX_VALUE, getLicenseDurationRemaining(id, null, "ua").first)
        releaseOfflineLicense(id, config, "ua", warn)
        // Download, renew and release each make one request, and the duration query makes none.
        assertEquals(3, server.requests.size)
    }
}
