/*
 * For blob: URLs, the download goes straight to saveBlobFile. For other URLs, a token is read from
 * the page's localStorage and passed to TokenCallback together with the URL and a guessed file
 * name.
 */
package app.web

import android.webkit.DownloadListener
import android.webkit.URLUtil
import com.github.manager.MainActivity

class DownloadStartListener(private val activity: MainActivity) : DownloadListener {

    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        if (url!!.startsWith("blob:")) {
            activity.saveBlobFile(url, fileName, mimeType!!)
            return
        }
        // The script returns '' when the key is missing or when localStorage throws.
        activity.webView.evaluateJavascript(
            "(function(){ try { return localStorage.getItem('github_manager_token') || '' } catch(e){ return '' } })()",
            TokenCallback(activity, url, fileName)
        )
    }
}
