/*
 * Runnable that hands its captured URL, file name and token to MainActivity.saveFileWithToken.
 */
package app.web

import com.github.manager.MainActivity

class DownloadRunnable(private val activity: MainActivity, private val url: String, private val fileName: String, private val token: String) : Runnable {
    override fun run() {
        activity.saveFileWithToken(url, fileName, token)
    }
}
