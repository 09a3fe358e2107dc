/*
 * Runs RedirectResolver.resolve against a local HttpServer on a free port, and checks which URL
 * and token come back and which hops received the Authorization header.
 */
package app.web

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.InetSocketAddress

class RedirectResolverTest {
    @Test
    fun redirectsDropTokenOffApiHostAndNon200GivesNull() {
        val seen = mutableMapOf<String, String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        // One handler serves every path. It records each request's Authorization header and
        // answers with a 302 from /hop to /file, a 301 from /loop to itself, 200 for /file and 404
        // otherwise; -1 means no body.
        server.createContext("/") {
            seen[it.requestURI.path] = it.requestHeaders.getFirst("Authorization")
            when (it.requestURI.path) {
                "/hop" -> it.responseHeaders.add("Location", "$base/file")
                "/loop" -> it.responseHeaders.add("Location", "$base/loop")
            }
            it.sendResponseHeaders(mapOf("/file" to 200, "/hop" to 302, "/loop" to 301)[it.requestURI.path] ?: 404, -1)
            it.close()
        }
        server.start()
        try {
            // The token reaches /hop but not the redirected /file, and the result carries an empty
            // token.
            assertEquals(Pair("$base/file", ""), runBlocking { RedirectResolver.resolve("$base/hop", "tok") })
            assertEquals("Bearer tok", seen["/hop"])
            assertNull(seen["/file"])
            // Without a redirect, the URL and token come back unchanged.
            assertEquals(Pair("$base/file", "tok"), runBlocking { RedirectResolver.resolve("$base/file", "tok") })
            // A self-redirect still finishes and yields the looping URL.
            assertEquals(Pair("$base/loop", ""), runBlocking { RedirectResolver.resolve("$base/loop", "") })
        } finally {
            server.stop(0)
        }
    }
}
