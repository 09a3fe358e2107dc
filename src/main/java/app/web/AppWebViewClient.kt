/*
 * Handles navigation and page events for MainActivity's WebView. Local file pages load in place,
 * web links open in an external viewer, and other schemes are dropped. When a page finishes, its
 * hash route picks a bottom-nav item, and the stored theme is read from localStorage into
 * ThemeValueCallback. Main-frame load errors post DelayedAction code 7 to the UI thread.
 */
package app.web

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.github.manager.MainActivity
import com.github.manager.R

class AppWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning false lets the WebView load the URL itself, while true means this client has
        // dealt with it.
        request ?: return false
        val url = request.url?.toString() ?: return false
        return when {
            url.startsWith("file://") -> false
            url.startsWith("https://") || url.startsWith("http://") -> {
                try {
                    // Any failure to start a viewer, such as no app handling the link, is
                    // swallowed, and true is still returned so the WebView never loads the page.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Throwable) {
                }
                true
            }
            else -> true
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d("WebView", "$url")
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        val failUrl = request?.url?.toString() ?: ""
        val errorDesc = error?.description?.toString() ?: ""
        Log.e("WebView", "$failUrl$errorDesc")
        // Only main-frame failures trigger the action; failed subresources are only logged.
        if (request?.isForMainFrame == true) {
            Log.e("WebView", "\u4e3b\u9875\u9762\u52a0\u8f7d\u5931\u8d25\uff0c\u89e6\u53d1\u542f\u52a8\u753b\u9762\u515c\u5e95\u5173\u95ed")
            activity.runOnUiThread(DelayedAction(activity, 7))
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        url ?: return
        val routePath = routePathOf(url) ?: return
        val currentPath = if (routePath.startsWith("/")) routePath else "/$routePath"
        // The first matching entry wins. For example, '#repos/42' becomes '/repos/42' and would
        // match a key '/repos' by prefix. The key '/' matches only exactly, since otherwise it
        // would catch every route. With no match, nav_home is selected.
        val iconId = RouteIcons.ROUTE_ICONS.entries
            .firstOrNull { currentPath == it.key || (it.key != "/" && currentPath.startsWith(it.key)) }
            ?.value ?: R.id.nav_home
        if (iconId != activity.currentNavItemId) {
            activity.currentNavItemId = iconId
            // Setting selectedItemId notifies the selection listener, so the listener is detached
            // while the highlight is synced and reattached after. This keeps a URL-driven change
            // from being handled like a user tap.
            activity.bottomNav.setOnItemSelectedListener(null)
            activity.bottomNav.selectedItemId = iconId
            activity.bottomNav.setOnItemSelectedListener(ActivityCallback(activity, 0))
        }
        view?.evaluateJavascript(
            "(function(){ return localStorage.getItem('github_manager_theme') || 'dark'; })()",
            ThemeValueCallback(activity, view)
        )
    }

    // Route part of the page URL, or null when there is none.
    private fun routePathOf(url: String): String? =
        url.substringAfter('#', "").takeIf { it.isNotEmpty() }
}
