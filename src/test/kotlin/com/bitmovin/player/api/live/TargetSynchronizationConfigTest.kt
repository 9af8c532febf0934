/*
 * Checks that TargetSynchronizationConfig survives a parcel round trip by equality, including a
 * config that relies on the default seek threshold.
 */
package com.bitmovin.player.api.live

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TargetSynchronizationConfigTest {
    @Test
    fun parcelRoundTripKeepsThresholdAndRate() {
        for (config in listOf(TargetSynchronizationConfig(2.5, 1.2f), TargetSynchronizationConfig(playbackRate = 0.95f))) {
            val parcel = Parcel.obtain()
            config.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            assertEquals(config, TargetSynchronizationConfig.CREATOR.createFromParcel(parcel))
        }
        // Leaving out the seek threshold gives positive infinity, compared with zero tolerance.
        assertEquals(Double.POSITIVE_INFINITY, TargetSynchronizationConfig(playbackRate = 1f).seekThreshold, 0.0)
    }
}
