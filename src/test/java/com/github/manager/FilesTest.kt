/*
 * Robolectric tests of file picking and downloads through MainActivity: the WebView chooser with
 * and without the camera, token downloads ending in DownloadManager, blob saves into MediaStore
 * Downloads, and the toasts shown when a download finishes. Each test gets a local HttpServer that
 * answers /file with 200 and every other path with 404. The helpers drive the shadowed WebView and
 * read back started activities, evaluated scripts and queued requests.
 */
package com.github.manager

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.ContentUris
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import app.web.DownloadCompleteReceiver
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private class Params(private val accept: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept.ifBlank { "*/*" })
    }

    /**
     * Starts non-null, so a later null shows the callback really received null.
     */
    private var given: Array<Uri>? = arrayOf()
    private val callback = ValueCallback<Array<Uri>> { given = it }

    /**
     * Goes through the WebChromeClient the activity installed and returns the result of
     * onShowFileChooser.
     */
    private fun choose(a: MainActivity, accept: String = "image/*") =
        shadowOf(a.webView).webChromeClient.onShowFileChooser(a.webView, callback, Params(accept))

    /**
     * Consumes the oldest started-for-result intent and answers it, so each choose must be
     * answered before the next one.
     */
    private fun returnResult(a: MainActivity, code: Int, data: Intent?) =
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, code, data)

    @Test
    fun fileInputOpensChooserWithCameraAndGetsFiles() {
        val a = start()
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(choose(a))
        // peek leaves the intent queued for returnResult below.
        val chooser = shadowOf(a).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera row exists only because CAMERA was granted above.
        assertTrue(a.cameraImageUri != null)
        val one = Uri.parse("content://files/1")
        val two = Uri.parse("content://files/2")
        // A multi-select result arrives as ClipData, and both items come back in order.
        val data = Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } }
        returnResult(a, Activity.RESULT_OK, data)
        assertArrayEquals(arrayOf(one, two), given)
    }

    @Test
    fun chooserResultsAndCameraPermission() {
        val a = start()
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        val one = Uri.parse("content://files/1")
        choose(a)
        // A single pick arrives as the data URI.
        returnResult(a, Activity.RESULT_OK, Intent().setData(one))
        assertArrayEquals(arrayOf(one), given)
        choose(a)
        // An OK result with no data means the camera wrote the photo, so its pre-made URI is
        // returned; a null Intent behaves the same way.
        returnResult(a, Activity.RESULT_OK, Intent())
        assertArrayEquals(arrayOf(a.cameraImageUri), given)
        choose(a)
        returnResult(a, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(a.cameraImageUri), given)
        choose(a)
        // Cancelling delivers null to the page's callback.
        returnResult(a, Activity.RESULT_CANCELED, null)
        assertNull(given)

        shadowOf(a.application).denyPermissions(Manifest.permission.CAMERA)
        // With CAMERA denied, the chooser still reports the request as handled, but it first asks
        // for the permission.
        assertTrue(choose(a, accept = ""))
        val asked = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        @Suppress("DEPRECATION")
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
    }

    /**
     * JUnit builds a new instance for each test, so each test gets its own server on a free port,
     * which stopServer shuts down.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/file") { it.sendResponseHeaders(200, -1); it.close() }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    /**
     * The download resolves over real HTTP on a coroutine. This polls up to 200 times at 25 ms
     * (about five seconds), idling the main looper each round so posted work runs, then returns
     * the first queued request.
     */
    private fun enqueued(a: MainActivity): DownloadManager.Request {
        val manager = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (manager.requestCount > 0) break
            Thread.sleep(25)
        }
        return manager.getRequest(0)
    }

    @Test
    fun pageDownloadUsesTokenAndDownloadManager() {
        val a = start()
        // An http URL makes the activity run a script that reads the saved token from the page;
        // the file name comes from the Content-Disposition value.
        shadowOf(a.webView).downloadListener.onDownloadStart("$base/file", "", "attachment; filename=\"a.zip\"", "application/zip", 1)
        assertTrue(a.lastJs()!!.contains("github_manager_token"))
        // The page's reply is JSON, so the token arrives quoted.
        a.answer("\"tok\"")
        val request = shadowOf(enqueued(a))
        assertEquals("$base/file", request.uri.toString())
        // /file answers 200, so the token survives resolution and the file goes to Downloads.
        assertTrue(request.destination.path!!.endsWith("/Download/a.zip"))
        assertTrue(request.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer tok" })
    }

    @Test
    fun bridgeDownloadWithoutTokenSendsNoHeader() {
        val a = start()
        // No context serves /missing, so it gets a 404.
        a.bridge().downloadFile("$base/missing", "b.bin", "tok")
        val request = shadowOf(enqueued(a))
        assertEquals("$base/missing", request.uri.toString()) // non-200: first URL, token dropped
        assertTrue(request.requestHeaders.none { it.first == "Authorization" })
    }

    @Test
    fun blobDownloadIsSavedToDownloads() {
        val a = start()
        // A blob: URL goes to the injected fetch script instead of DownloadManager; the escaped
        // name and MIME type appear in its callback call.
        shadowOf(a.webView).downloadListener.onDownloadStart("blob:file:///x", "", "attachment; filename=\"a.txt\"", "text/plain", 5)
        assertTrue(a.lastJs()!!.contains("saveBlobData('a.txt','text/plain',b64)"))
        // Plays the page's part, sending base64 of "hello" as the script would.
        a.bridge().saveBlobData("a.txt", "text/plain", Base64.encodeToString("hello".toByteArray(), Base64.DEFAULT))
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // The saved row is found by display name; its MIME type and content must match what was
        // sent.
        val row = a.contentResolver.query(downloads, arrayOf("_id", "mime_type"), "_display_name=?", arrayOf("a.txt"), null)!!
        assertTrue(row.moveToFirst())
        assertEquals("text/plain", row.getString(1))
        assertEquals("hello", a.contentResolver.openInputStream(ContentUris.withAppendedId(downloads, row.getLong(0)))!!.reader().readText())
        assertEquals("✓ 已保存至「下载」文件夹：a.txt", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blobSaveFailures() {
        val a = start()
        // Empty data, which a failed fetch sends, is reported as empty content.
        a.bridge().saveBlobData("a.txt", "text/plain", "")
        assertEquals("保存失败：内容为空", ShadowToast.getTextOfLatestToast())
        // A single base64 character cannot decode to a byte, so decoding throws and the failure
        // toast carries the error message.
        a.bridge().saveBlobData("a.txt", "text/plain", "A")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存失败："))
    }

    @Test
    fun finishedDownloadShowsToast() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Enqueues on the shadowed system DownloadManager and marks the request successful, so the
        // broadcast below finds a finished download.
        val id = manager.enqueue(DownloadManager.Request(Uri.parse("$base/file")))
        shadowOf(shadowOf(manager).getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Broadcast delivery is posted to the main looper, so the looper must be idled before the
        // toast exists.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("✓ 文件已下载完成，保存至「下载」文件夹", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Context whose DownloadManager answers every query with one failed row carrying the given
     * reason, whatever the ID.
     */
    private fun failedWith(reason: Int): Context {
        val app = RuntimeEnvironment.getApplication()
        val manager = object : DownloadManager(app) {
            override fun query(query: Query) = MatrixCursor(arrayOf(COLUMN_STATUS, COLUMN_REASON)).apply { addRow(arrayOf(STATUS_FAILED, reason)) }
        }
        return object : ContextWrapper(app) {
            override fun getSystemService(name: String) = manager
        }
    }

    @Test
    fun finishedDownloadReasons() {
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 3L)
        // Reason 404 gets its own message; any other code, such as 1234, appears in a generic one.
        DownloadCompleteReceiver().onReceive(failedWith(404), done)
        assertEquals("❌ 资源不存在（404）", ShadowToast.getTextOfLatestToast())
        DownloadCompleteReceiver().onReceive(failedWith(1234), done)
        assertEquals("❌ 下载失败（错误码 1234）", ShadowToast.getTextOfLatestToast())
        // Reset so the count below covers only the next two broadcasts.
        ShadowToast.reset()
        // An intent without EXTRA_DOWNLOAD_ID shows no toast.
        DownloadCompleteReceiver().onReceive(failedWith(404), Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        DownloadCompleteReceiver().onReceive(RuntimeEnvironment.getApplication(), done) // unknown download
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
