package com.bitmovin.player.core.drm

import androidx.media3.common.DrmInitData
import androidx.media3.common.DrmInitData.SchemeData
import java.util.UUID

/**
 * Scheme data with the nil UUID matches every uuid, so it is always included as well.
 */
internal object DrmInitDataUtil {
    /**
     * Returns every scheme data of [drmInitData] that matches [uuid], in index order.
     */
    fun getSchemeData(drmInitData: DrmInitData, uuid: UUID): List<SchemeData> =
        (0 until drmInitData.schemeDataCount)
            .map { drmInitData.get(it) }
            .filter { it.matches(uuid) }
}
