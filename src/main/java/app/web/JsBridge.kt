/*
 * Exposes methods that the page's JavaScript calls on MainActivity. These calls arrive off the UI
 * thread, so every view change is posted with runOnUiThread. Theme and accent notices are
 * forwarded as runnables, downloads go to DownloadRunnable, and blob data is decoded and written
 * to shared storage.
 */
package app.web

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import android.webkit.JavascriptInterface
import com.github.manager.MainActivity
import shared.ErrorRunnable

class JsBridge(private val activity: MainActivity) {
    @JavascriptInterface
    fun notifyReady() {
        activity.isWebReady = true
        activity.runOnUiThread(DelayedAction(activity, 6))
    }

    @JavascriptInterface
    fun notifyTheme(isDark: Boolean) {
        activity.runOnUiThread(ViewActionRunnable(activity, isDark, 0))
    }

    @JavascriptInterface
    fun notifyAccent(primaryHex: String) {
        // The accent is saved in gm_prefs before the UI is updated, so it persists across
        // restarts.
        activity.getSharedPreferences("gm_prefs", Context.MODE_PRIVATE).edit().putString("accent_hex", primaryHex).apply()
        activity.runOnUiThread(UiTask(primaryHex, activity, 2))
    }

    @JavascriptInterface
    fun downloadFile(url: String, fileName: String, token: String) {
        activity.runOnUiThread(DownloadRunnable(activity, url, fileName, token))
    }

    @JavascriptInterface
    fun saveBlobData(fileName: String, mimeType: String, base64Content: String) {
        // Empty content posts DelayedAction code 4, and nothing is written.
        if (base64Content.isEmpty()) {
            activity.runOnUiThread(DelayedAction(activity, 4))
            return
        }
        // Before Android Q, writing a file needs WRITE_EXTERNAL_STORAGE; without it, code 5 is
        // posted instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(DelayedAction(activity, 5))
            return
        }
        try {
            val bytes = Base64.decode(base64Content, Base64.DEFAULT)
            // From Q on, the file goes to MediaStore and the path shown is just the file name.
            // Older versions show the path that saveToDownloads returns.
            val displayPath = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                MainActivity.saveToMediaStore(activity, bytes, fileName, mimeType)
                fileName
            } else {
                MainActivity.saveToDownloads(activity, bytes, fileName)
            }
            activity.runOnUiThread(UiTask(activity, displayPath))
        } catch (e: Throwable) {
            activity.runOnUiThread(ErrorRunnable(4, activity, e))
        }
    }
}
