/*
 * Reads the page's theme and accent from localStorage in two chained steps. Mode 0 receives the
 * theme string, saves it, and posts the dark or light choice to the UI. It then asks the same
 * WebView for the accent id, using a mode 1 callback. Mode 1 looks that id up in its map and
 * applies the parsed color to the UI.
 */
package app.web

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.webkit.ValueCallback
import android.webkit.WebView
import com.github.manager.MainActivity
import styling.ColorRunnable

class ThemeValueCallback private constructor(
    private val mode: Int,
    private val activity: MainActivity,
    private val target: Any?
) : ValueCallback<String?> {

    constructor(activity: MainActivity, webView: WebView) : this(0, activity, webView)
    constructor(map: Map<String, String>, activity: MainActivity) : this(1, activity, map)

    override fun onReceiveValue(str: String?) {
        when (mode) {
            0 -> {
                // evaluateJavascript returns a JSON-encoded string, so '"dark"' is trimmed to
                // dark, and null falls back to system.
                val theme = str?.trim('"') ?: "system"
                activity.getSharedPreferences("gm_prefs", Context.MODE_PRIVATE).edit().putString("theme_mode", theme).apply()
                val isSystemDark = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                // 'dark' forces dark and 'light' forces light; any other value follows the system
                // night mode.
                val isDark = theme == "dark" || (theme != "light" && isSystemDark)
                activity.runOnUiThread(ViewActionRunnable(activity, isDark, 1))
                val accentMap = mapOf("purple" to "", "blue" to "", "green" to "", "orange" to "", "rose" to "", "cyan" to "")
                (target as? WebView)?.evaluateJavascript(
                    "(function(){ return localStorage.getItem('github_manager_accent') || 'purple'; })()",
                    ThemeValueCallback(accentMap, activity)
                )
            }
            else -> {
                val id = str?.trim('"') ?: "purple"
                @Suppress("UNCHECKED_CAST")
                val map = target as Map<String, String>
                // An id missing from the map gives an empty hex, which parseColor rejects, so no
                // color is applied.
                val hex = map[id] ?: ""
                try {
                    val primaryColor = Color.parseColor(hex)
                    val inactiveColor = if (activity.isDarkTheme) 0xFF9292A8.toInt() else 0xFF64748B.toInt()
                    // The checked state is listed first because the empty state set matches
                    // everything and the first match wins.
                    val checkedColor = ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(primaryColor, inactiveColor)
                    )
                    activity.runOnUiThread(ColorRunnable(activity, primaryColor, checkedColor, 2))
                } catch (e: Exception) {}
            }
        }
    }
}
