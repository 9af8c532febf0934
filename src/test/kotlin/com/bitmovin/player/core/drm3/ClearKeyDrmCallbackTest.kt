/*
 * Checks that ClearKeyDrmCallback answers a ClearKey key request with a JSON license built from
 * its ClearKeyConfig entries, and that it refuses provisioning requests.
 */
package com.bitmovin.player.core.drm3

import androidx.media3.common.C
import androidx.media3.exoplayer.drm.ExoMediaDrm
import com.bitmovin.player.api.drm.ClearKeyConfig
import com.bitmovin.player.api.drm.ClearKeyConfigEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClearKeyDrmCallbackTest {
    private val key = "00112233445566778899aabbccddeeff"
    /**
     * Two entries share one key. The first has its own kid; the second has none and, as the
     * expected license shows, takes its kid from the request.
     */
    private val callback = ClearKeyDrmCallback(
        ClearKeyConfig(listOf(ClearKeyConfigEntry(key, "ffeeddccbbaa99887766554433221100"), ClearKeyConfigEntry(key))),
    )

    private fun answer(body: String) =
        String(callback.executeKeyRequest(C.CLEARKEY_UUID, ExoMediaDrm.KeyRequest(body.toByteArray(), "")))

    /**
     * Expected response for a request carrying kid. The first key keeps its configured kid, while
     * the second key's kid is the one from the request, so only that part varies between the
     * tests.
     */
    private fun license(kid: String) = """{"type":"temporary","keys":[{"kty":"oct","k":"ABEiM0RVZneImaq7zN3u_w",""" +
        """"kid":"_-7dzLuqmYh3ZlVEMyIRAA"},{"kty":"oct","k":"ABEiM0RVZneImaq7zN3u_w","kid":"$kid"}]}"""

    @Test
    fun answersKeyRequestFromConfigEntries() {
        assertEquals(license("a2lk"), answer("""{"kids":["a2lk"]}"""))
    }

    @Test
    fun requestWithoutKidsAndProvisioning() {
        assertEquals(license(""), answer("{}"))
        // Provisioning is not supported for ClearKey and must throw rather than return a response.
        assertThrows(UnsupportedOperationException::class.java) {
            callback.executeProvisionRequest(C.CLEARKEY_UUID, ExoMediaDrm.ProvisionRequest(ByteArray(0), ""))
        }
    }
}
