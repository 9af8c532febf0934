package com.bitmovin.player.base.internal.util

import android.os.Build

/**
 * Holds no state; each value comes from android.os.Build.
 */
internal object EnvironmentUtil {
    /**
     * The API level of the device, read on every access.
     */
    val buildSdkInt: Int
        get() = Build.VERSION.SDK_INT
}
