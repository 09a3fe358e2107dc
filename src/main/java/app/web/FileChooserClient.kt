/*
 * Shows the file chooser for a page's file input. When the input accepts any type and camera
 * permission is missing, it requests the permission first. Meanwhile the params and callback wait
 * in MainActivity's pending fields until the result arrives.
 */
package app.web

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.github.manager.MainActivity

class FileChooserClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        // An earlier request that is still open gets null, so that page is not left waiting for an
        // answer.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback
        // A blank accept type means the input accepts any type.
        val acceptsAnyType = (fileChooserParams.acceptTypes?.toList() ?: emptyList()).any { it.isBlank() || it.isEmpty() }
        val hasCamPerm = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (acceptsAnyType && !hasCamPerm) {
            activity.pendingFileChooserParams = fileChooserParams
            activity.pendingFilePathCallback = activity.filePathCallback
            activity.filePathCallback = null
            activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            // Returning true tells the WebView that the callback will be answered later.
            return true
        }
        return activity.startFileChooser(fileChooserParams, filePathCallback)
    }
}
