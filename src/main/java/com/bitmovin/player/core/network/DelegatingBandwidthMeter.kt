package com.bitmovin.player.core.network

import com.bitmovin.media3.datasource.TransferListener
import com.bitmovin.media3.exoplayer.upstream.BandwidthMeter

class DelegatingBandwidthMeter(
    private val bandwidthMeter: BandwidthMeter,
    private val transferListener: TransferListener,
) : BandwidthMeter by bandwidthMeter,
    TransferListener by transferListener
