/*
 * Hosts the bundled WebView page and the native chrome around it. onCreate wires the views, the
 * JavaScript bridge, the WebView clients and listeners, and the saved theme and accent. It then
 * posts the splash timers on the main-looper handler and loads index.html. Page events come back
 * through the bridge and clients into the mutable fields here: readiness, theme, accent, current
 * nav item, and pending chooser and download state. Downloads either go through a token-aware
 * coroutine that ends in DownloadManager or, for blob URLs, through injected JavaScript that
 * returns base64 to the bridge; the companion writes those bytes and animates theme colours.
 */
package com.github.manager

import android.Manifest
import android.animation.ValueAnimator
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import app.web.ActivityCallback
import app.web.AppWebViewClient
import app.web.BackPressCallback
import app.web.ColorAnimationListener
import app.web.DelayedAction
import app.web.DispatchRunnable
import app.web.DownloadStartListener
import app.web.FileChooserClient
import app.web.JsBridge
import app.web.RedirectLoader
import app.web.ThemeValueCallback
import app.web.UiTask
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.launch
import java.io.File

/**
 * The ActivityCallback instances are cast to generic ActivityResultCallback types, which cannot be
 * checked at run time; the suppression covers those casts.
 */
@Suppress("UNCHECKED_CAST")
class MainActivity : AppCompatActivity() {
    /**
     * Views are looked up in onCreate right after setContentView; reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    lateinit var bottomNav: BottomNavigationView
    lateinit var bottomNavContainer: View
    lateinit var navDivider: View
    lateinit var statusBarSpacer: View
    lateinit var navBarSpacer: View
    lateinit var splashOverlay: View

    /**
     * Bottom-bar item matching the page's current route; it starts at home, so selecting the item
     * already shown emits no route change, and a finished page load updates it from the URL hash.
     */
    var currentNavItemId = R.id.nav_home

    /**
     * Main-looper handler on which onCreate posts the splash blink, minimum-time and timeout
     * actions.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Once-only latch for onReady; after it flips, the splash logo stops changing visibility.
     */
    @JvmField var blinkStopped = false
    /**
     * Set by a first back press on the root page; a second press while it holds finishes the
     * activity, and it lapses within about two seconds.
     */
    var backPressPending = false
    // set by DelayedAction 2 once the splash's minimum time is over
    var splashTimeOver = false
    // set by the page's AndroidBridge.notifyReady()
    var isWebReady = false

    var isDarkTheme = false
    /**
     * ARGB accent; applyState re-sends it as a hex string, and ColorRunnable overwrites it when an
     * accent is applied.
     */
    var activeColor = 0xFF8B5CF6.toInt()

    /**
     * Callback of the chooser now open; its result delivers the picked URIs, the camera URI, or
     * null on cancel.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Parked while a CAMERA permission request is outstanding; once it is answered the chooser
     * opens, without a camera option if denied.
     */
    var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null
    var pendingFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * MediaStore row the camera writes into; an OK result with no data and no clip items yields
     * this URI.
     */
    var cameraImageUri: Uri? = null
    /**
     * Arguments of a saveBlobFile call that is waiting on the storage permission.
     */
    var pendingUrl = ""
    var pendingFileName = ""
    var pendingMimeType = ""

    /**
     * Launchers must be registered before the activity reaches STARTED, so they are created as
     * field initializers, which run during construction.
     */
    val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityCallback(this, 3) as ActivityResultCallback<ActivityResult>)
    val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityCallback(this, 4) as ActivityResultCallback<Boolean>)
    private val storagePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityCallback(this, 5) as ActivityResultCallback<Boolean>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.web_view)
        bottomNav = findViewById(R.id.bottom_nav)
        bottomNavContainer = findViewById(R.id.bottom_nav_container)
        navDivider = findViewById(R.id.nav_divider)
        statusBarSpacer = findViewById(R.id.status_bar_spacer)
        navBarSpacer = findViewById(R.id.nav_bar_spacer)
        splashOverlay = findViewById(R.id.splash_overlay)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Interfaces added with addJavascriptInterface only appear on pages loaded afterwards, so
        // this must come before the loadUrl at the end of onCreate.
        webView.addJavascriptInterface(JsBridge(this), "AndroidBridge")
        webView.webViewClient = AppWebViewClient(this)
        webView.webChromeClient = FileChooserClient(this)
        webView.setDownloadListener(DownloadStartListener(this))

        // Item selection, status-bar insets and nav-bar insets each go to an ActivityCallback told
        // apart by its second argument.
        bottomNav.setOnItemSelectedListener(ActivityCallback(this, 0))
        ViewCompat.setOnApplyWindowInsetsListener(statusBarSpacer, ActivityCallback(this, 1))
        ViewCompat.setOnApplyWindowInsetsListener(navBarSpacer, ActivityCallback(this, 2))
        // Passing this activity as owner ties the back callback to its lifecycle.
        onBackPressedDispatcher.addCallback(this, onBackPressed = BackPressCallback(this))

        // Saved theme and accent are replayed before the page loads: a null theme_mode is still
        // handed to ThemeValueCallback, while a missing accent_hex skips the accent step.
        val prefs = getSharedPreferences("gm_prefs", Context.MODE_PRIVATE)
        ThemeValueCallback(this, webView).onReceiveValue(prefs.getString("theme_mode", null))
        prefs.getString("accent_hex", null)?.let { UiTask(it, this, 2).run() }

        // Splash timers on the main looper: the blink starts at 480 ms, the minimum display time
        // ends at 800 ms, and at 8000 ms a timeout closes the splash even if the page never
        // reports ready.
        handler.postDelayed(DispatchRunnable(0, this, findViewById(R.id.splash_logo)), 480L)
        handler.postDelayed(DelayedAction(this, 2), 800L)
        handler.postDelayed(DelayedAction(this, 3), 8000L)
        webView.loadUrl("file:///android_asset/index.html")
    }

    // Stops the splash once, whichever of its callers comes first.
    fun onReady() {
        // A later caller returns here, so the 250 ms fade is never restarted.
        if (blinkStopped) return
        blinkStopped = true
        // animate() only fades alpha and leaves the overlay in place; DelayedAction(this, 0) runs
        // when the fade ends.
        splashOverlay.animate().alpha(0f).setDuration(250L).withEndAction(DelayedAction(this, 0))
    }

    /**
     * If params.createIntent() throws, runCatching swaps in a generic picker for any type and
     * openable documents, with multiple selection allowed.
     */
    fun pickerIntent(params: WebChromeClient.FileChooserParams): Intent =
        runCatching { params.createIntent() }.getOrNull()
            ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }

    /**
     * Keeps the WebView's callback for the result and wraps the picker in a chooser; only when
     * CAMERA is already granted is a capture intent offered first. Returning true tells WebView
     * that the callback will be answered.
     */
    fun startFileChooser(params: WebChromeClient.FileChooserParams, callback: ValueCallback<Array<Uri>>): Boolean {
        filePathCallback = callback
        val chooser = Intent.createChooser(pickerIntent(params), "选择文件")
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // An empty ContentValues insert gives the camera an output URI before it runs; the
            // chooser result can fall back to it.
            cameraImageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
        }
        fileChooserLauncher.launch(chooser)
        return true
    }

    /**
     * lifecycleScope cancels the coroutine if the activity is destroyed; FilesTest shows this path
     * ending in a DownloadManager request.
     */
    fun saveFileWithToken(url: String, fileName: String, token: String) {
        lifecycleScope.launch { RedirectLoader.load(this@MainActivity, url, fileName, token) }
    }

    fun saveBlobFile(url: String, fileName: String, mimeType: String) {
        // Below Android 10, writing to shared storage needs WRITE_EXTERNAL_STORAGE; without it the
        // arguments are parked, only the permission request is made, and nothing is fetched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingUrl = url
            pendingFileName = fileName
            pendingMimeType = mimeType
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        // Each value lands inside a single-quoted JavaScript literal, so backslashes are doubled
        // first and quotes escaped second: a'b becomes a\'b. In the reverse order it would become
        // a\\', which ends the literal early.
        val safeUrl = url.replace("\\", "\\\\").replace("'", "\\'")
        val safeFileName = fileName.replace("\\", "\\\\").replace("'", "\\'")
        val safeMime = mimeType.replace("\\", "\\\\").replace("'", "\\'")
        // The page fetches the blob URL itself; readAsDataURL yields a data URL whose part after
        // the first comma is the base64 payload. A failed fetch reports back with an empty MIME
        // type and empty data, which saveBlobData treats as empty content.
        val js = """
                (function(){
                    fetch('$safeUrl')
                        .then(function(r){return r.blob();})
                        .then(function(blob){
                            var reader=new FileReader();
                            reader.onloadend=function(){
                                var b64=(reader.result||'').toString().split(',')[1]||'';
                                window.AndroidBridge&&window.AndroidBridge.saveBlobData('$safeFileName','$safeMime',b64);
                            };
                            reader.readAsDataURL(blob);
                        })
                        .catch(function(e){
                            console.warn('[AndroidDownload] blob fetch failed:',e.message);
                            window.AndroidBridge&&window.AndroidBridge.saveBlobData('$safeFileName','','');
                        });
                })()
            """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    companion object {
        // webView, status-bar spacer, bottom-bar container and nav-bar spacer, divider, bottom bar
        private val LIGHT = intArrayOf(0xFFF6F8FA.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(), 0xFFD0D7DE.toInt(), 0xFFFFFFFF.toInt())
        private val DARK = intArrayOf(0xFF0D1117.toInt(), 0xFF161B22.toInt(), 0xFF161B22.toInt(), 0xFF30363D.toInt(), 0xFF161B22.toInt())

        /**
         * Animates five colour slots from the current palette to the target one over 300 ms,
         * giving each listener its slot index, then sets bar icon contrast and re-sends the
         * accent. Example: going dark, slot 0 runs from 0xFFF6F8FA to 0xFF0D1117; calling with the
         * current theme animates each colour to itself.
         */
        @JvmStatic
        fun applyState(activity: MainActivity, isDark: Boolean) {
            // from must be read before isDarkTheme is overwritten two lines down, or both palettes
            // would be the same.
            val from = if (activity.isDarkTheme) DARK else LIGHT
            val to = if (isDark) DARK else LIGHT
            activity.isDarkTheme = isDark
            for (i in to.indices) {
                ValueAnimator.ofArgb(from[i], to[i]).apply {
                    duration = 300L
                    addUpdateListener(ColorAnimationListener(activity, i))
                    start()
                }
            }
            // Light-appearance bars draw dark icons, so they are requested only for the light
            // theme.
            WindowInsetsControllerCompat(activity.window, activity.window.decorView).apply {
                isAppearanceLightStatusBars = !isDark
                isAppearanceLightNavigationBars = !isDark
            }
            // Masking drops the alpha before formatting, so 0xFF8B5CF6 becomes "#8B5CF6", the same
            // form as the saved accent_hex that onCreate replays.
            UiTask("#%06X".format(activity.activeColor and 0xFFFFFF), activity, 2).run()
        }

        /**
         * Inserts a Downloads row with the given name and type, then writes the bytes into it; a
         * null row or stream throws NullPointerException through the !! operators.
         */
        @JvmStatic
        fun saveToMediaStore(activity: MainActivity, bytes: ByteArray, fileName: String, mimeType: String) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
            activity.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        }

        /**
         * Writes straight into the public Downloads folder, creating it if needed and overwriting
         * any file of the same name; returns the written path.
         */
        @JvmStatic
        fun saveToDownloads(activity: MainActivity, bytes: ByteArray, fileName: String): String {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            val file = File(dir, fileName)
            file.writeBytes(bytes)
            return file.path
        }

        /**
         * Queues a DownloadManager request into the public Downloads folder with a completion
         * notification, then toasts the file name; the transfer itself runs in the system service.
         */
        @JvmStatic
        fun startDownload(activity: MainActivity, url: String, fileName: String, token: String) {
            val request = DownloadManager.Request(Uri.parse(url))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .addRequestHeader("User-Agent", "GitHub Manager Android")
            // A blank token sends no Authorization header at all, rather than an empty Bearer
            // value.
            if (token.isNotBlank()) request.addRequestHeader("Authorization", "Bearer $token")
            (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(activity, "开始下载：$fileName", Toast.LENGTH_SHORT).show()
        }
    }
}
