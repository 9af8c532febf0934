/*
 * Resolves network-path references, meaning URIs that start with "//", by opening them over https
 * first and, on an IOException, over http. All other URIs, and every other HttpDataSource call, go
 * straight to the wrapped source.
 */
package com.bitmovin.player.core.network

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import com.bitmovin.player.api.deficiency.SourceWarningCode
import com.bitmovin.player.core.warning.SourceWarningListener
import java.io.IOException

internal class NetworkPathHttpDataSource(
    private val httpDataSource: HttpDataSource,
    private val warningCallback: SourceWarningListener,
) : HttpDataSource by httpDataSource {

    override fun open(dataSpec: DataSpec): Long {
        val uri = dataSpec.uri.toString()
        if (!uri.startsWith("//")) {
            return httpDataSource.open(dataSpec)
        }
        // Network-path references carry no scheme: try https first, then http.
        return try {
            httpDataSource.open(dataSpec.withScheme("https"))
        } catch (exception: IOException) {
            warningCallback.onWarning(
                SourceWarningCode.General,
                "Network-path reference URI could not be reached over https, " +
                    "falling back to http.",
            )
            httpDataSource.open(dataSpec.withScheme("http"))
        }
    }
}
