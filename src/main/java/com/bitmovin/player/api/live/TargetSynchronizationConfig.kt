package com.bitmovin.player.api.live

import android.os.Parcel
import android.os.Parcelable

/**
 * Configuration for [LiveConfig.targetSynchronizationConfig].
 * @property playbackRate The playback speed can be decreased or increased to synchronize with the target
 * latency. The value must be greater than 0. Setting it to 1.0 disables this feature.
 * @property seekThreshold The threshold in seconds between the maximum latency and target
 * latency. Higher values cause fewer interruptions to the normal playback flow. If this threshold
 * is exceeded, the player will seek to match the target latency. Infinity (and
 * [Double.POSITIVE_INFINITY]) disables seeking. Zero (and [Double.NaN]) will cause seeks when the
 * maximum latency is exceeded, disregarding the [playbackRate].
 */
data class TargetSynchronizationConfig(
    var seekThreshold: Double = DEFAULT_SEEK_THRESHOLD,
    var playbackRate: Float
) : Parcelable {
    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Order must stay seekThreshold then playbackRate, matching createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeDouble(seekThreshold)
        out.writeFloat(playbackRate)
    }

    class Creator : Parcelable.Creator<TargetSynchronizationConfig> {
        /**
         * Named arguments make sure the double is read first, in the order writeToParcel wrote it.
         */
        override fun createFromParcel(parcel: Parcel) = TargetSynchronizationConfig(
            seekThreshold = parcel.readDouble(),
            playbackRate = parcel.readFloat()
        )

        override fun newArray(size: Int): Array<TargetSynchronizationConfig?> = arrayOfNulls(size)
    }

    companion object {
        // No seeking by default, only playback rate needs to be configured
        const val DEFAULT_SEEK_THRESHOLD = Double.POSITIVE_INFINITY

        /**
         * A ready to use playback rate for fallback.
         */
        const val DEFAULT_PLAYBACK_RATE_FALLBACK = 0.95f

        /**
         * A ready to use playback rate for catchup.
         */
        const val DEFAULT_PLAYBACK_RATE_CATCHUP = 1.2f

        /**
         * Android finds the creator through this static CREATOR field, which JvmField exposes.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TargetSynchronizationConfig> = Creator()
    }
}
