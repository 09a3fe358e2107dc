/*
 * A Runnable that does one UI step on MainActivity chosen by mode. Mode 0 handles a back press,
 * mode 1 shows the saved-file toast, and any other mode uses text as the bottom-navigation accent
 * colour.
 */
package app.web

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.Toast
import com.github.manager.MainActivity

class UiTask(private val text: String?, private val activity: MainActivity, private val mode: Int) : Runnable {

    constructor(activity: MainActivity, text: String) : this(text, activity, 1)

    override fun run() {
        when (mode) {
            0 -> {
                // Both "1" and its quoted form mean the page can go back in its own history.
                if (text?.trim('"') == "1") {
                    activity.webView.evaluateJavascript("window.history.back()", null)
                } else {
                    if (activity.backPressPending) {
                        // This is the second press while the flag is still set: all pending
                        // handler tasks are removed before finishing.
                        activity.handler.removeCallbacksAndMessages(null)
                        activity.finish()
                        return
                    }
                    activity.backPressPending = true
                    Toast.makeText(activity, "再按一次退出应用", Toast.LENGTH_SHORT).show()
                    // DelayedAction mode 1 clears the flag after 2000 ms, so a second press must
                    // come within two seconds to exit.
                    activity.handler.postDelayed(DelayedAction(activity, 1), 2000L)
                }
            }
            1 -> {
                // 文件下载成功通知
                Toast.makeText(activity, "✓ 已保存至「下载」文件夹：$text", Toast.LENGTH_SHORT).show()
            }
            else -> {
                // An unparsable string makes parseColor throw; runCatching turns that into null,
                // and the tint is left unchanged.
                val colorInt = runCatching { Color.parseColor(text) }.getOrNull()
                if (colorInt != null) {
                    val inactiveColor = if (activity.isDarkTheme) 0xFF9292A8.toInt() else 0xFF64748B.toInt()
                    // The checked state is listed first because the first matching state wins; the
                    // empty state array covers unchecked items.
                    val colorStateList = ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(colorInt, inactiveColor)
                    )
                    activity.bottomNav.itemIconTintList = colorStateList
                    activity.bottomNav.itemTextColor = colorStateList
                    activity.activeColor = colorInt
                    activity.bottomNav.itemActiveIndicatorColor = ColorStateList.valueOf(Color.TRANSPARENT)
                }
            }
        }
    }
}
