package com.bitmovin.player.core.network

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import com.bitmovin.player.api.network.HttpRequestType
import java.io.IOException

/**
 * Tells [listener] of each request of [httpDataSource] once it is finished: when it is closed
 * after a successful open, or when opening it fails.
 */
internal class ListenerHttpDataSource(
    private val httpRequestType: HttpRequestType,
    private val httpDataSource: HttpDataSource,
    private val listener: LicenseRequestListener?,
) : HttpDataSource by httpDataSource {
    /**
     * Set only after a successful open. close reports only then, so a failed open is reported
     * once, by open itself.
     */
    private var openUrl: String? = null
    private var startNanos = 0L
    private var bytesRead = 0L

    override fun open(dataSpec: DataSpec): Long {
        startNanos = System.nanoTime()
        // Reset on each open, so a reused instance counts only the bytes of the current request.
        bytesRead = 0
        val length = try {
            httpDataSource.open(dataSpec)
        } catch (exception: IOException) {
            notifyFinished(dataSpec.uri.toString(), false)
            throw exception
        }
        openUrl = dataSpec.uri.toString()
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        httpDataSource.read(buffer, offset, length).also { if (it > 0) bytesRead += it }

    override fun close() {
        try {
            httpDataSource.close()
        } finally {
            // Reported even when the upstream close throws. openUrl is cleared first, so a second
            // close reports nothing.
            openUrl?.let {
                openUrl = null
                notifyFinished(it, true)
            }
        }
    }

    private fun notifyFinished(url: String, isSuccess: Boolean) {
        // Integer division drops the remainder: 2 600 000 ns gives 2 ms.
        val durationMs = (System.nanoTime() - startNanos) / 1_000_000
        listener?.onRequestFinished(httpRequestType, url, bytesRead, durationMs, isSuccess)
    }

    /**
     * Hears of every finished request: its type, its URL, the bytes read, how long it took from
     * opening to closing, and whether it could be opened.
     */
    fun interface LicenseRequestListener {
        fun onRequestFinished(type: HttpRequestType, url: String, bytes: Long, durationMs: Long, isSuccess: Boolean)
    }
}
