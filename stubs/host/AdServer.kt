// Stand-in for the ad server, which these machines cannot reach: it answers
// `POST /{appId}/ids` with the ad-network list JSON kept for that app id, and 404 for an unknown id.
package host

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class AdServer(private val listsByAppId: Map<String, String>) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val parts = exchange.requestURI.path.trim('/').split('/')
            val list = if (exchange.requestMethod == "POST" && parts.size == 2 && parts[1] == "ids") {
                listsByAppId[parts[0]]
            } else {
                null
            }
            exchange.requestBody.readBytes()
            if (list == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val body = list.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
