/*
 * Runs MainActivity through its launch lifecycle under Robolectric and checks its state from the
 * outside, through the web view, splash overlay and bottom navigation. Native graphics mode lets
 * the window draw into a real bitmap, which is saved as a PNG.
 */
package com.github.manager

import android.graphics.Bitmap
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

// Starts the app as Android would (create, start, resume) and prints what its screen shows.
// Run: mvn -B test -Dtest=StartExample
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The shadow gives the URL last passed to loadUrl, not rendered page content.
        println("loaded: " + shadowOf(activity.webView).lastLoadedUrl)
        println("splash shows: " + (activity.splashOverlay.visibility == View.VISIBLE))
        val menu = activity.bottomNav.menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Only the item whose id matches selectedItemId is marked.
            println("nav item: " + item.title + (if (item.itemId == activity.bottomNav.selectedItemId) " (selected)" else ""))
        }
        val root = activity.window.decorView
        // A zero decor-view width or height after setup makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        val png = File("target/screen.png")
        // PNG is lossless, so quality 100 has no effect; the path is relative to the working
        // directory.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: " + png.absolutePath)
    }
}
