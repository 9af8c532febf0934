/*
 * Tests that NagraConnectConfig keeps its fields through the builder, a parcel round trip and
 * toString. A parcelable license callback is written along with the config, and it comes back as
 * the same class. The plain lambda message callback comes back as null. Reading a config of
 * another type through the NagraConnectConfig creator is expected to throw.
 */
package com.bitmovin.player.api.drm

import android.os.Parcel
import android.os.Parcelable
import com.bitmovin.player.core.scheme.DrmSchemes
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * License callback that returns the response unchanged and writes nothing to the parcel, so only
 * its class can be checked after a round trip.
 */
class ParcelableLicenseCallback : PrepareLicenseCallback, Parcelable {
    override fun prepareLicense(licenseResponse: ByteArray) = licenseResponse
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {}
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ParcelableLicenseCallback> {
            override fun createFromParcel(source: Parcel) = ParcelableLicenseCallback()
            override fun newArray(size: Int) = arrayOfNulls<ParcelableLicenseCallback>(size)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class NagraConnectConfigTest {
    /**
     * Writes any config into a fresh parcel, rewinds to position 0 and reads it back through the
     * NagraConnectConfig creator.
     */
    private fun read(config: DrmConfig) = NagraConnectConfig.CREATOR.createFromParcel(
        Parcel.obtain().apply { config.writeToParcel(this, 0); setDataPosition(0) },
    )

    @Test
    fun builtConfigSurvivesParcel() {
        val headers = mutableMapOf("a" to "1")
        val license = ParcelableLicenseCallback()
        val message = PrepareMessageCallback { it }
        val built = NagraConnectConfig.Builder().setHttpHeaders(headers).setPrepareLicenseCallback(license)
            .setPrepareMessageCallback(message).setShouldKeepDrmSessionsAlive(true).build("https://l", "v")
        assertEquals(NagraConnectConfig("https://l", "v", message, license, headers, true).toString(), built.toString())
        // The map changes after build, but the parcel is expected to hold only "a", so the built
        // config must not share this map.
        headers["b"] = "2"
        // Set after build, and expected to come back true from the parcel.
        built.isLicenseRenewable = true
        with(read(built)) {
            assertEquals(listOf("https://l", DrmSchemes.nagraConnectUuid, mapOf("a" to "1"), "v"), listOf(licenseUrl, uuid, httpHeaders, operatorVault))
            assertTrue(isLicenseRenewable && shouldKeepDrmSessionsAlive && prepareLicenseCallback is ParcelableLicenseCallback)
            // The lambda is not parcelable, so the read config is expected to have no message
            // callback.
            assertNull(prepareMessageCallback)
        }
    }

    /** Defaults: builder equals constructor, null headers stay null, toString as written; no vault fails. */
    @Test
    fun defaultsToStringAndMissingVault() {
        val text = "NagraConnectConfig(licenseUrl=u, httpHeaders=null, isLicenseRenewable=false, " +
            "shouldKeepDrmSessionsAlive=false, operatorVault='v', prepareMessageCallback=null, prepareLicenseCallback=null)"
        assertEquals(text, NagraConnectConfig.Builder().build("u", "v").toString())
        assertEquals(text, read(NagraConnectConfig("u", "v")).toString())
        // A WidevineConfig parcel read through the NagraConnectConfig creator is expected to fail.
        assertThrows(IllegalStateException::class.java) { read(WidevineConfig("u")) }
    }
}
