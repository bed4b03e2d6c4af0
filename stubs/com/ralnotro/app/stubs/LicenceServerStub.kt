/*
 * Stand-in for the licence server, which can't be had here: a tiny HTTP server on this machine
 * that refuses every key, as the real one does for a key it doesn't know. /activate answers
 * {"activated":false,"error":...}, /validate answers {"valid":false}. The runner and the tests
 * point LicenseManager at it through the system property "ralnotro.license.url".
 */
package com.ralnotro.app.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object LicenceServerStub {
    const val REFUSAL = "This licence key is not valid."

    private var server: HttpServer? = null

    /** Starts the server once, on a free port of 127.0.0.1, and points the app at it. */
    fun start() {
        val s = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            answer("/activate", """{"activated":false,"error":"$REFUSAL"}""")
            answer("/validate", """{"valid":false}""")
            start()
        }
        server = s
        System.setProperty("ralnotro.license.url", "http://127.0.0.1:${s.address.port}")
    }

    private fun HttpServer.answer(path: String, body: String) = createContext(path) { exchange ->
        exchange.requestBody.readBytes()
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
