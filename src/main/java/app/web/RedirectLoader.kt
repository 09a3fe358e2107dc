/*
 * Resolves a download URL's redirects on the IO dispatcher, then starts the download back in the
 * caller's context. If resolution fails, the original URL is used with an empty token.
 */
package app.web

import com.github.manager.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RedirectLoader {
    suspend fun load(activity: MainActivity, url: String, fileName: String, token: String) {
        val resolved = withContext(Dispatchers.IO) {
            RedirectResolver.resolve(url, token)
        }
        if (resolved == null) {
            MainActivity.startDownload(activity, url, fileName, "")
        } else {
            MainActivity.startDownload(activity, resolved.first, fileName, resolved.second)
        }
    }
}
