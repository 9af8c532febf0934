/*
 * Builds bandwidth meters from either the stable DefaultBandwidthMeter or the experimental one and
 * wraps each in a DelegatingBandwidthMeter. Each built meter is passed in twice, once as the
 * BandwidthMeter and once as the TransferListener, so the transfers it is told about feed the same
 * estimate it reports. The builders are parameters with defaults, so a caller can pass in a
 * prepared builder.
 */
package com.bitmovin.player.core.network

import android.content.Context
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.experimental.CombinedParallelSampleBandwidthEstimator
import androidx.media3.exoplayer.upstream.experimental.ExperimentalBandwidthMeter
import androidx.media3.exoplayer.upstream.experimental.ExponentialWeightedAverageTimeToFirstByteEstimator
import androidx.media3.exoplayer.upstream.experimental.SlidingPercentileBandwidthStatistic

/**
 * Negative values for the sliding window weight or the initial bitrate fall back to defaults.
 */
fun createBandwidthMeter(
    context: Context,
    initialBitrate: Long?,
    slidingWindowMaxWeight: Int,
    builder: DefaultBandwidthMeter.Builder = DefaultBandwidthMeter.Builder(context),
): DelegatingBandwidthMeter {
    // A negative weight, or a null or negative bitrate, is replaced: a weight of -1 becomes 2000
    // and a null bitrate becomes 1_000_000. Network type changes don't reset the estimate.
    val bandwidthMeter = builder
        .setSlidingWindowMaxWeight(
            slidingWindowMaxWeight.takeIf { it >= 0 } ?: 2000,
        )
        .setInitialBitrateEstimate(initialBitrate?.takeIf { it >= 0 } ?: 1_000_000L)
        .setResetOnNetworkTypeChange(false)
        .build()

    return DelegatingBandwidthMeter(bandwidthMeter, bandwidthMeter)
}

fun createExperimentalBandwidthMeter(
    context: Context,
    initialBitrate: Long?,
    slidingWindowMaxWeight: Int,
    bandwidthPercentile: Double,
    bandwidthMinBytesTransferred: Long,
    bandwidthMeterBuilder: ExperimentalBandwidthMeter.Builder = ExperimentalBandwidthMeter.Builder(context),
    bandwidthEstimatorBuilder: CombinedParallelSampleBandwidthEstimator.Builder =
        CombinedParallelSampleBandwidthEstimator.Builder(),
): DelegatingBandwidthMeter {
    // Here the initial bitrate is set only when non-null and its sign is not checked, and the
    // window weight and percentile go straight into the statistic.
    val bandwidthMeter = bandwidthMeterBuilder
        .setTimeToFirstByteEstimator(ExponentialWeightedAverageTimeToFirstByteEstimator())
        .setBandwidthEstimator(
            bandwidthEstimatorBuilder
                .setBandwidthStatistic(SlidingPercentileBandwidthStatistic(slidingWindowMaxWeight, bandwidthPercentile))
                .setMinBytesTransferred(bandwidthMinBytesTransferred)
                .build(),
        )
        .apply { initialBitrate?.let { setInitialBitrateEstimate(it) } }
        .build()

    return DelegatingBandwidthMeter(bandwidthMeter, bandwidthMeter)
}
