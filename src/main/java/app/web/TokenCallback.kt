/*
 * Strips the quotes from the JSON-encoded script result, e.g. "\"abc\"" gives abc and null gives
 * an empty token. Then it starts the download with that token.
 */
package app.web

import android.webkit.ValueCallback
import com.github.manager.MainActivity

class TokenCallback(private val activity: MainActivity, private val url: String, private val fileName: String) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        val token = value?.trim()?.trim('"') ?: ""
        activity.saveFileWithToken(url, fileName, token)
    }
}
