/*
 * Stand-in for the age-gate settings server: serves the gate's settings as JSON over HTTP on
 * 127.0.0.1 at /age_gate, with the window type, limit age and cooling period it is started with and
 * current_timestamp (seconds) from its own clock. Any other path answers 404.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class AgeGateServerStub(port: Int, windowType: Int, limitAge: Int, coolingPeriod: Long) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/age_gate"

    init {
        server.createContext("/age_gate") { exchange ->
            val body = ("{\"current_timestamp\": ${System.currentTimeMillis() / 1000}, \"window_type\": $windowType, " +
                    "\"limit_age\": $limitAge, \"cooling_period\": $coolingPeriod}").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
