package com.bitmovin.player.core.network

import android.net.Uri
import androidx.media3.datasource.DataSpec

internal fun DataSpec.withScheme(scheme: String): DataSpec = buildUpon()
    .setUri(Uri.parse("$scheme:$uri"))
    .build()
