/*
 * Wraps an HttpDataSource and passes every call straight through, except open. Before opening, it
 * sets the User-Agent on the wrapped source and rewrites the DataSpec through the config's
 * preprocess callback. If the callback throws, a General source warning is raised and the request
 * goes out unchanged.
 */
package com.bitmovin.player.core.network

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import com.bitmovin.player.api.deficiency.SourceWarningCode
import com.bitmovin.player.api.network.HttpRequest
import com.bitmovin.player.api.network.HttpRequestType
import com.bitmovin.player.api.network.NetworkConfig
import com.bitmovin.player.core.warning.SourceWarningListener

/**
 * Sends each request with [userAgent], after the [NetworkConfig]'s callback had the chance to
 * change its URL and headers.
 */
internal class NetworkConfigHttpDataSource(
    private val userAgent: String,
    private val httpRequestType: HttpRequestType,
    private val httpDataSource: HttpDataSource,
    private val networkConfig: NetworkConfig?,
    private val warningCallback: SourceWarningListener,
) : HttpDataSource by httpDataSource {

    override fun open(dataSpec: DataSpec): Long {
        // This is set on the wrapped source before open, so the request it opens carries it.
        httpDataSource.setRequestProperty("User-Agent", userAgent)
        return httpDataSource.open(preprocess(dataSpec))
    }

    private fun preprocess(dataSpec: DataSpec): DataSpec {
        // With no config or no callback, the DataSpec is used as it is.
        val callback = networkConfig?.preprocessHttpRequestCallback ?: return dataSpec
        val request = try {
            callback.preprocessHttpRequest(
                httpRequestType,
                HttpRequest(dataSpec.uri.toString(), dataSpec.httpRequestHeaders),
            )
        } catch (exception: Exception) {
            // Any exception from the callback becomes a warning instead of a failed load.
            warningCallback.onWarning(
                SourceWarningCode.General,
                "Preprocessing the $httpRequestType request failed, it is sent unchanged: $exception",
            )
            return dataSpec
        }
        // buildUpon keeps the spec's other fields, such as position and length; only the URI and
        // headers are replaced.
        return dataSpec.buildUpon()
            .setUri(Uri.parse(request.url))
            .setHttpRequestHeaders(request.headers)
            .build()
    }
}
