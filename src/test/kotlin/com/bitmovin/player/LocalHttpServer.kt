package com.bitmovin.player

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A request as the local server received it. */
class RecordedRequest(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray)

/** A response of the local server. */
class Reply(val status: Int = 200, val body: ByteArray = ByteArray(0))

/**
 * An HTTP server on 127.0.0.1 with a free port that answers each request from [handler] and keeps
 * every request it got.
 */
class LocalHttpServer(private val handler: (RecordedRequest) -> Reply) : AutoCloseable {
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Port 0 lets the system pick a free port; url() reads the one it got.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = RecordedRequest(
                exchange.requestMethod,
                exchange.requestURI.toString(),
                exchange.requestHeaders.mapValues { it.value.joinToString(",") }.mapKeys { it.key.lowercase() },
                exchange.requestBody.readBytes(),
            )
            requests.add(request)
            val reply = handler(request)
            // -1 announces no body; a length of 0 would mean a chunked body.
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        }
        start()
    }

    /** The URL of [path] (which starts with a slash) on this server. */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Zero delay: exchanges still running are not waited for.
     */
    override fun close() = server.stop(0)
}
