/*
 * Exercises DrmProvider, which gets a FrameworkMediaDrm from a factory, applies the DRM config's
 * properties to it and reports problems through a DeficiencyService. The drm helper collects every
 * Warning and Error code from that service into codes. Each test can then check both the returned
 * ExoMediaDrm and the deficiencies raised along the way, in the order they were raised.
 */
package com.bitmovin.player.core.drm3

import androidx.media3.exoplayer.drm.DummyExoMediaDrm
import com.bitmovin.media3.exoplayer.drm.FrameworkMediaDrm
import com.bitmovin.player.api.deficiency.SourceErrorCode.DrmConfigurationFailed
import com.bitmovin.player.api.deficiency.SourceWarningCode.*
import com.bitmovin.player.api.drm.*
import com.bitmovin.player.api.event.SourceEvent.*
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.bitmovin.player.core.event.EventEmitter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DrmProviderTest {
    /**
     * Warning and error codes in emission order, shared by all drm calls within one test.
     */
    private val codes = mutableListOf<Any>()
    private val wv = WidevineConfig("u", "L3")
    private val nagra = NagraConnectConfig("u", "vault")

    /**
     * make defaults to the real factory; tests replace it to make creation or property setting
     * fail.
     */
    private fun drm(config: DrmConfig, make: (UUID) -> Result<FrameworkMediaDrm> = DefaultFrameworkMediaDrmFactory()::createFrameworkMediaDrm) =
        DrmProvider(
            DeficiencyService(EventEmitter().apply { on(Warning::class) { codes += it.code }; on(Error::class) { codes += it.code } }),
            config,
            object : FrameworkMediaDrmFactory {
                override fun createFrameworkMediaDrm(uuid: UUID) = make(uuid)
            },
        ).acquireExoMediaDrm(config.uuid)

    @Test
    fun configuresDrm() {
        // The Widevine security level and the Nagra op vault are set as DRM properties and can be
        // read back, with no deficiency raised.
        assertEquals("L3", drm(wv).getPropertyString("securityLevel"))
        assertArrayEquals("vault".toByteArray(), drm(nagra).getPropertyByteArray("nagraOpVault"))
        assertTrue(codes.isEmpty())
    }

    @Test
    fun reportsFailures() {
        // A FrameworkMediaDrm whose property setters always throw, so every configuration step
        // fails.
        val refusing = { uuid: UUID ->
            Result.success<FrameworkMediaDrm>(object : FrameworkMediaDrm(uuid) {
                override fun setPropertyString(n: String, v: String) = error(n)
                override fun setPropertyByteArray(n: String, v: ByteArray) = error(n)
            })
        }
        // Without a security level no property is set, so the throwing setters add no code.
        drm(WidevineConfig("u"), refusing)
        // A failed security level is only a warning, and the real media DRM is still returned.
        assertFalse(drm(wv, refusing) is DummyExoMediaDrm)
        // Nagra's failing vault property raises the DrmConfigurationFailed error.
        drm(nagra, refusing)
        // When the factory itself fails, a DummyExoMediaDrm is returned and a General warning is
        // raised.
        assertTrue(drm(wv) { Result.failure(Exception()) } is DummyExoMediaDrm)
        assertEquals(listOf(DrmSecurityLevelEnforcementFailed, DrmConfigurationFailed, General), codes)
    }
}
