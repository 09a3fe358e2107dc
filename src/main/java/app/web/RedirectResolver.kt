/*
 * Walks a redirect chain one GET at a time with automatic following turned off, so each Location
 * can be checked before the next request.
 */
package app.web

import java.net.HttpURLConnection

object RedirectResolver {
    // Follows up to five redirects by hand so the token is dropped once the target leaves the GitHub API.
    suspend fun resolve(url: String, token: String): Pair<String, String>? {
        var currentUrl = url
        var currentToken = token
        return try {
            for (i in 0 until 5) {
                val conn = java.net.URL(currentUrl).openConnection() as HttpURLConnection
                if (currentToken.isNotBlank()) {
                    conn.setRequestProperty("Authorization", "Bearer $currentToken")
                }
                conn.setRequestProperty("User-Agent", "GitHub Manager Android")
                conn.instanceFollowRedirects = false
                conn.requestMethod = "GET"
                conn.connectTimeout = 20000
                conn.readTimeout = 20000

                conn.connect()
                val code = conn.responseCode
                val location = conn.getHeaderField("Location")
                conn.disconnect()

                // Any code from 301 to 308 with a Location header counts as a hop. A relative
                // Location such as '/x' is resolved against the current URL. Once the token is
                // cleared, it stays empty for the rest of the chain.
                if (code in 301..308 && location != null && location.isNotBlank()) {
                    val next = java.net.URL(java.net.URL(currentUrl), location).toString()
                    if (!next.startsWith("https://api.github.com")) {
                        currentToken = ""
                    }
                    currentUrl = next
                } else {
                    // A non-redirect response ends the walk: 200 returns the URL and token to use,
                    // and any other code returns null.
                    return if (code == 200) Pair(currentUrl, currentToken) else null
                }
            }
            // After five hops, the last URL is returned without checking its status.
            Pair(currentUrl, currentToken)
        } catch (e: Throwable) {
            // A malformed URL or a network failure also yields null.
            null
        }
    }
}
