/*
 * Exposes one BandwidthMeter and one TransferListener as a single object through Kotlin
 * delegation, and both may be the same instance.
 */
package com.bitmovin.player.core.network

import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.upstream.BandwidthMeter

class DelegatingBandwidthMeter(
    private val bandwidthMeter: BandwidthMeter,
    private val transferListener: TransferListener,
) : BandwidthMeter by bandwidthMeter,
    TransferListener by transferListener
