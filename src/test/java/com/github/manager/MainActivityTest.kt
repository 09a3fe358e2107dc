/*
 * Robolectric tests of MainActivity's wiring: splash timing, route and bottom-bar sync, link
 * handling, theme and accent persistence, back presses and system-bar spacers. The top-level
 * helpers are shared with the other test classes. start runs the full setup through resume, and
 * idle advances the main looper's fake clock so delayed posts fall due.
 */
package com.github.manager

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.web.JsBridge
import app.web.ThemeValueCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
/**
 * Returns the object registered as AndroidBridge, so tests can call bridge methods as the page
 * would.
 */
fun MainActivity.bridge() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as JsBridge
fun MainActivity.lastJs(): String? = shadowOf(webView).lastEvaluatedJavascript
// answers the page script evaluated last, as the page would (JSON-encoded)
fun MainActivity.answer(value: String?) = shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(value)
/**
 * Same preferences file that MainActivity reads in onCreate, so values written here are seen by
 * the next start().
 */
fun prefs(): android.content.SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("gm_prefs", Context.MODE_PRIVATE)
/**
 * isForMainFrame decides whether an error counts for the splash; the other fields are fixed.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Simulates a finished load whose hash carries the given route.
     */
    private fun finishPage(a: MainActivity, route: String) = a.webView.webViewClient.onPageFinished(a.webView, "file:///android_asset/index.html#$route")

    @Test
    fun startLoadsPageAndSplashCloses() {
        val a = start()
        val web = shadowOf(a.webView)
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        assertTrue(a.webView.settings.javaScriptEnabled && a.webView.settings.domStorageEnabled)
        assertTrue(web.webViewClient is app.web.AppWebViewClient && web.webChromeClient is app.web.FileChooserClient)
        assertTrue(web.downloadListener is app.web.DownloadStartListener)
        val logo = a.findViewById<View>(R.id.splash_logo)
        // notifyReady alone does not close the splash.
        a.bridge().notifyReady()
        idle(300) // setup() took 315 ms of the looper's clock already
        // At about 615 ms on the looper clock, the 480 ms blink has hidden the logo, but the 800
        // ms minimum has not passed.
        assertEquals(View.INVISIBLE, logo.visibility)
        assertEquals(View.VISIBLE, a.splashOverlay.visibility) // minimum time not over yet
        // By about 1315 ms, both the 800 ms minimum and the 250 ms fade are over.
        idle(700)
        assertEquals(View.GONE, a.splashOverlay.visibility)
        val blink = logo.visibility
        // The blink stays frozen after the splash closes.
        idle(2000)
        assertEquals(blink, logo.visibility)
    }

    @Test
    fun splashClosesOnTimeoutOrMainFrameError() {
        val a = start()
        // 8300 ms is past the 8000 ms timeout, so the splash closes without any ready signal.
        idle(8300)
        assertEquals(View.GONE, a.splashOverlay.visibility)
        val b = start()
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // Errors from subframes are ignored.
        b.webView.webViewClient.onReceivedError(b.webView, request("file:///x", mainFrame = false), error)
        idle(300)
        assertEquals(View.VISIBLE, b.splashOverlay.visibility)
        // A main-frame error closes the splash, and the 250 ms fade ends within the 300 ms wait.
        b.webView.webViewClient.onReceivedError(b.webView, request("file:///x"), error)
        idle(300)
        assertEquals(View.GONE, b.splashOverlay.visibility)
    }

    @Test
    fun tappingAnItemSetsTheRoute() {
        val a = start()
        // Selecting another item sets the page's hash route.
        a.bottomNav.selectedItemId = R.id.nav_repos
        assertEquals("(function(){ window.location.hash = '/repos'; })()", a.lastJs())
    }

    @Test
    fun tappingTheShownItemDoesNothing() {
        val a = start()
        val before = a.lastJs()
        // nav_home is already currentNavItemId, so no script runs.
        a.bottomNav.selectedItemId = R.id.nav_home
        assertEquals(before, a.lastJs())
    }

    @Test
    fun pageRouteSelectsItemWithoutNavigating() {
        val a = start()
        // Finishing a load on /search selects its item and also asks the page for its theme.
        finishPage(a, "/search")
        assertEquals(R.id.nav_search, a.bottomNav.selectedItemId)
        assertEquals(R.id.nav_search, a.currentNavItemId)
        assertTrue(a.lastJs()!!.contains("github_manager_theme"))
        // Only the first path segment picks the item.
        finishPage(a, "/repos/octo/demo")
        assertEquals(R.id.nav_repos, a.bottomNav.selectedItemId)
        finishPage(a, "/unknown")
        // Unknown routes fall back to home; the last script is still the theme query, so the
        // selection pushed no route.
        assertEquals(R.id.nav_home, a.bottomNav.selectedItemId)
        assertTrue(a.lastJs()!!.contains("github_manager_theme"))
    }

    @Test
    fun linksOpenOutsideOrStay() {
        val a = start()
        val client = a.webView.webViewClient
        // External https links open in an ACTION_VIEW activity and are consumed.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://example.org/x")))
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/x", opened.dataString)
        // The bundled page stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("file:///android_asset/index.html")))
        // Other schemes such as mailto are consumed without opening anything.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("mailto:me@example.org")))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun pageThemeIsSavedAndApplied() {
        val a = start()
        finishPage(a, "/")
        // The page's answer is saved and applied; 400 ms covers the 300 ms colour animation.
        a.answer("\"light\"")
        idle(400)
        assertEquals("light", prefs().getString("theme_mode", null))
        assertFalse(a.isDarkTheme)
        val light = shadowOf(a.webView).backgroundColor
        assertTrue(WindowInsetsControllerCompat(a.window, a.window.decorView).isAppearanceLightStatusBars)
        // A theme change from the bridge flips the colours and the status-bar icon contrast.
        a.bridge().notifyTheme(true)
        idle(400)
        assertTrue(a.isDarkTheme)
        assertTrue(light != shadowOf(a.webView).backgroundColor)
        assertFalse(WindowInsetsControllerCompat(a.window, a.window.decorView).isAppearanceLightStatusBars)
        // commit() writes synchronously, so the next start() reads "dark".
        prefs().edit().putString("theme_mode", "dark").commit()
        assertTrue(start().isDarkTheme)
    }

    @Test
    fun systemThemeFollowsNightMode() {
        // The night qualifier makes "system" resolve to dark.
        RuntimeEnvironment.setQualifiers("+night")
        val a = start()
        finishPage(a, "/")
        a.answer("\"system\"")
        assertTrue(a.isDarkTheme)
        finishPage(a, "/")
        // An explicit "light" overrides night mode.
        a.answer("\"light\"")
        assertFalse(a.isDarkTheme)
    }

    @Test
    fun accentTintsCheckedItemAndIsKept() {
        val a = start()
        // A valid accent is saved, stored in activeColor and used as the checked-item tint; the
        // next start() replays it.
        a.bridge().notifyAccent("#FF0000")
        assertEquals("#FF0000", prefs().getString("accent_hex", null))
        assertEquals(Color.RED, a.activeColor)
        assertEquals(Color.RED, a.bottomNav.itemIconTintList!!.getColorForState(intArrayOf(android.R.attr.state_checked), 0))
        assertEquals(Color.RED, start().activeColor)
        // A colour that cannot be parsed changes nothing.
        a.bridge().notifyAccent("not a colour")
        assertEquals(Color.RED, a.activeColor)
        // This constructor resolves a named colour through the given map.
        ThemeValueCallback(mapOf("blue" to "#0000FF"), a).onReceiveValue("\"blue\"")
        assertEquals(Color.BLUE, a.activeColor)
    }

    @Test
    fun backGoesBackThenAsksBeforeClosing() {
        val a = start()
        a.onBackPressedDispatcher.onBackPressed()
        // When the page answers "1", back calls window.history.back().
        a.answer("\"1\"")
        assertEquals("window.history.back()", a.lastJs())
        a.onBackPressedDispatcher.onBackPressed()
        // With "0" the first press only warns.
        a.answer("\"0\"")
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        // After 2100 ms the warning has lapsed, so the next press warns again instead of closing.
        idle(2100)
        a.onBackPressedDispatcher.onBackPressed()
        a.answer("\"0\"")
        assertFalse(a.isFinishing)
        // A second press within the window finishes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        a.answer("\"0\"")
        assertTrue(a.isFinishing)
    }

    @Test
    fun spacersTakeSystemBarHeights() {
        val a = start()
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build()
        // Dispatching from the decor view reaches both spacers, and each takes its bar's thickness
        // as its height.
        ViewCompat.dispatchApplyWindowInsets(a.window.decorView, insets)
        assertEquals(24, a.statusBarSpacer.layoutParams.height)
        assertEquals(48, a.navBarSpacer.layoutParams.height)
    }
}
