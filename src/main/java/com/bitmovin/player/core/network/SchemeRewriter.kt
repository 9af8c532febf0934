package com.bitmovin.player.core.network

import android.net.Uri
import com.bitmovin.media3.datasource.DataSpec

internal fun DataSpec.withScheme(scheme: String): DataSpec = buildUpon()
    .setUri(Uri.parse("$scheme:$uri"))
    .build()
