package com.bitmovin.player.api.offline

import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import java.io.File

/**
 * A source played from content stored in [cacheDirectory].
 *
 * @property resourceIdentifierCallback Gives the cache keys of the source's resources; null uses
 * each resource's URL.
 */
class OfflineSourceConfig(
    url: String,
    type: SourceType,
    val cacheDirectory: File,
    val resourceIdentifierCallback: ResourceIdentifierCallback? = null,
) : SourceConfig(url, type)
