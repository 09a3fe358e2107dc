/*
 * Adapts MainActivity to three callback interfaces, and the mode value picks the branch for insets
 * and activity results. A navigation tap becomes a hash change in the WebView, so the page's
 * router switches screens. Inset events resize the status-bar or navigation-bar spacer. Each
 * activity result finishes a flow that MainActivity left pending in its fields, then resets those
 * fields so each result is used once.
 */
package app.web

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.github.manager.MainActivity
import com.google.android.material.navigation.NavigationBarView

class ActivityCallback(private val activity: MainActivity, private val mode: Int) :
    NavigationBarView.OnItemSelectedListener, OnApplyWindowInsetsListener, ActivityResultCallback<Any?> {

    // OnItemSelectedListener
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // ROUTE_ICONS maps a route path to a menu item id. The reverse lookup takes the first path
        // that matches, and an id with no route falls back to "/".
        val path = RouteIcons.ROUTE_ICONS.entries.firstOrNull { it.value == item.itemId }?.key ?: "/"
        // Returning false for the item that is already current keeps the selection as it is and
        // sends nothing to the page.
        if (item.itemId == activity.currentNavItemId) return false
        // The path goes inside a single-quoted JavaScript string, so each ' becomes \', e.g. a'b
        // becomes a\'b.
        val safePath = path.replace("'", "\\'")
        activity.webView.evaluateJavascript(
            "(function(){ window.location.hash = '$safePath'; })()", null
        )
        return true
    }

    // OnApplyWindowInsetsListener
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        when (mode) {
            1 -> {
                val statusBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                val lp = activity.statusBarSpacer.layoutParams
                lp.height = statusBarHeight
                // Assigning layoutParams back makes the view lay out again at the new height;
                // changing the object alone does not.
                activity.statusBarSpacer.layoutParams = lp
            }
            else -> {
                val navBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val lp = activity.navBarSpacer.layoutParams
                lp.height = navBarHeight
                activity.navBarSpacer.layoutParams = lp
            }
        }
        return windowInsets
    }

    // ActivityResultCallback<Any?>
    override fun onActivityResult(result: Any?) {
        when (mode) {
            3 -> {
                val activityResult = result as ActivityResult
                // 用户点叉关闭或取消 → RESULT_CANCELED，直接返回 null
                @Suppress("DEPRECATION", "UNCHECKED_CAST")
                val uris: Array<android.net.Uri>? = if (activityResult.resultCode == android.app.Activity.RESULT_OK) {
                    val data = activityResult.data
                    // With no result Intent, cameraImageUri is used; if it is also null, uris
                    // stays null.
                    if (data == null) activity.cameraImageUri?.let { arrayOf(it) } else when {
                        // Multi-select results come in clipData: picking three files gives
                        // itemCount 3 and three URIs.
                        data.clipData != null -> Array(data.clipData!!.itemCount) { i ->
                            data.clipData!!.getItemAt(i).uri
                        }
                        data.data != null -> arrayOf(data.data!!)
                        // data 中没有 URI 时，用变量保存的 cameraImageUri
                        else -> activity.cameraImageUri?.let { arrayOf(it) }
                    }
                } else null

                // The callback also gets null on cancel, and is then dropped so it receives one
                // value.
                activity.filePathCallback?.onReceiveValue(uris)
                activity.filePathCallback = null
            }
            4 -> {
                // true=走 startFileChooser, false=直接打开文件选择器
                val cameraGranted = result as Boolean
                // Params and callback are copied to locals and cleared before anything is
                // launched, so a later result cannot reuse them.
                val params = activity.pendingFileChooserParams
                val cb = activity.pendingFilePathCallback
                activity.pendingFileChooserParams = null
                activity.pendingFilePathCallback = null
                if (params != null && cb != null) {
                    if (cameraGranted) {
                        activity.startFileChooser(params, cb)
                    } else {
                        // 直接 launch 选择器，createIntent 失败时退回 GET_CONTENT
                        activity.filePathCallback = cb
                        val intent = activity.pickerIntent(params)
                        // If launching throws, the callback gets null and the field is reset.
                        runCatching {
                            activity.fileChooserLauncher.launch(Intent.createChooser(intent, "选择文件"))
                        }.onFailure { cb.onReceiveValue(null); activity.filePathCallback = null }
                    }
                }
            }
            else -> {
                val granted = result as Boolean
                if (granted) {
                    // Permission granted: the blob save is retried with the saved URL, name and
                    // MIME type.
                    activity.saveBlobFile(activity.pendingUrl, activity.pendingFileName, activity.pendingMimeType)
                } else {
                    Toast.makeText(activity, "存储权限被拒绝，无法保存文件", Toast.LENGTH_LONG).show()
                }
                // The pending values are cleared whether or not permission was granted.
                activity.pendingUrl = ""
                activity.pendingFileName = ""
                activity.pendingMimeType = ""
            }
        }
    }
}
