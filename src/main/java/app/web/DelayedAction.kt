/*
 * A Runnable posted on MainActivity's handler that does one deferred step chosen by mode: hide the
 * splash overlay, clear the back-press flag, show a toast, or call onReady.
 */
package app.web

import android.view.View
import android.widget.Toast
import com.github.manager.MainActivity

class DelayedAction(private val activity: MainActivity, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                activity.splashOverlay.visibility = View.GONE
            }
            1 -> {
                activity.backPressPending = false
            }
            2 -> {
                // Mode 2 marks the splash time as over and calls onReady only if the page is
                // already ready. Mode 6 calls it only when both flags are set.
                activity.splashTimeOver = true
                if (activity.isWebReady) activity.onReady()
            }
            3 -> {
                activity.onReady()
            }
            4 -> {
                Toast.makeText(activity, "保存失败：内容为空", Toast.LENGTH_SHORT).show()
            }
            5 -> {
                Toast.makeText(activity, "请授予存储权限后重试", Toast.LENGTH_LONG).show()
            }
            6 -> {
                if (activity.splashTimeOver && activity.isWebReady) activity.onReady()
            }
            else -> {
                activity.onReady()
            }
        }
    }
}
