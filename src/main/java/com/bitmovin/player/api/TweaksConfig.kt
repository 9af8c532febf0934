package com.bitmovin.player.api

import androidx.media3.datasource.cache.Cache
import org.chromium.net.CronetEngine
import java.util.concurrent.Future

/**
 * Lower-level settings of a player.
 *
 * @property cronetEngine When set, HTTP requests go through this engine once it is available.
 * @property exoPlayerCache When set, online sources read content that is already in this cache
 * (nothing new is written to it).
 */
data class TweaksConfig(
    val cronetEngine: Future<CronetEngine>? = null,
    val exoPlayerCache: Cache? = null,
)
