/*
 * Robolectric tests for the app.web helpers: ParcelBlockWriter's block layout and lookup,
 * DispatchRunnable's action codes, how reflective stop failures are handled, and the keyboard and
 * corner-radius runnables. Each test builds its own parcel, callbacks or activity, so no state
 * passes between tests.
 */
package app.web

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcel
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.compat.RecreationCallbacks
import app.font.FontLoadCallback
import app.parcel.ParcelBlockWriter
import app.task.ValueReceiver
import app.util.CallbackHolder
import com.github.manager.start
import com.google.android.material.internal.ClippableRoundedCornerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun blocksAreWrittenFoundAndNested() {
        val parcel = Parcel.obtain()
        val writer = ParcelBlockWriter(parcel)
        // Each startEntry writes an 8-byte header; its first int, the block's total size, is
        // filled in when the next startEntry arrives.
        writer.startEntry(1)
        parcel.writeInt(11)
        writer.startEntry(3)
        parcel.writeInt(33)
        parcel.writeInt(34)
        writer.startEntry(5) // back-patches block 3
        parcel.writeInt(55)
        parcel.setDataPosition(0)
        // Block 1 spans bytes 0 to 12: 8 header bytes plus the int 11.
        assertEquals(12, parcel.readInt()) // block 1: header and one int
        parcel.setDataPosition(12)
        // Block 3 starts at 12 and holds two ints, so 8 + 4 + 4 = 16, which puts block 5 at 28.
        assertEquals(16, parcel.readInt())

        parcel.setDataPosition(0)
        // A second writer over the same parcel, rewound to 0, acts as the reader.
        val reader = ParcelBlockWriter(parcel)
        val fresh = reader.createNested()
        // Before any seek, a nested instance covers the same range as its parent and is indented
        // two spaces.
        assertEquals(reader.end, fresh.end)
        assertEquals("  ", fresh.indent)
        // A successful seek leaves the data position at the payload, so the readInt after
        // createNested returns 33.
        assertTrue(reader.seekTo(3))
        val nested = reader.createNested()
        assertEquals(20, nested.start) // the block's payload
        assertEquals(28, nested.end) // the next block's header
        assertEquals(33, parcel.readInt())
        // Lookup stops at the first key above the target without consuming it, so the following
        // seekTo(5) still finds block 5.
        assertFalse(reader.seekTo(4)) // 5 sorts after 4
        assertTrue(reader.seekTo(5))
        assertFalse(reader.seekTo(7)) // past the last, unpatched block
        parcel.recycle()

        val numbered = Parcel.obtain()
        // Three header-only blocks: 2 and 10 are closed at 8 bytes each, and 11 stays open.
        ParcelBlockWriter(numbered).apply { startEntry(2); startEntry(10); startEntry(11) }
        numbered.setDataPosition(0)
        // Keys compare as numbers; as strings "10" sorts before "2", and the walk would stop at
        // block 2.
        assertTrue(ParcelBlockWriter(numbered).seekTo(10)) // 2 comes before 10
        numbered.recycle()
    }

    /**
     * Records only creations, so an empty list later shows the callbacks were no longer
     * registered.
     */
    private class Recorder : RecreationCallbacks() {
        val created = mutableListOf<Activity>()
        override fun onActivityCreated(activity: Activity, state: Bundle?) { created += activity }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    @Test
    fun dispatchActions() {
        val app = RuntimeEnvironment.getApplication()
        val callbacks = Recorder()
        // Code 1 stores its third argument in the callbacks' recreatingActivity.
        DispatchRunnable(1, callbacks, "activity").run()
        assertEquals("activity", callbacks.recreatingActivity)
        app.registerActivityLifecycleCallbacks(callbacks)
        // Code 2 unregisters the callbacks from the application, so the activity created next is
        // not recorded.
        DispatchRunnable(2, app, callbacks).run()
        Robolectric.buildActivity(Activity::class.java).create()
        assertTrue(callbacks.created.isEmpty())

        var font: Typeface? = null
        // Code 4 hands the typeface to the FontLoadCallback inside the holder; the next line shows
        // a null callback is passed over without throwing.
        DispatchRunnable(4, CallbackHolder(FontLoadCallback { font = it }), Typeface.DEFAULT_BOLD).run()
        assertSame(Typeface.DEFAULT_BOLD, font)
        DispatchRunnable(4, CallbackHolder(null), Typeface.DEFAULT).run()
        var value: Any? = null
        // Code 9 passes the value unchanged to a ValueReceiver.
        DispatchRunnable(9, ValueReceiver { value = it }, 42).run()
        assertEquals(42, value)
    }

    @Test
    fun stopFailuresAreDroppedOrLogged() {
        // The receiver is not an ActivityThread, so the reflective call fails with
        // IllegalArgumentException and is dropped without a log line.
        DispatchRunnable(3, "not an ActivityThread", Application()).run() // IllegalArgumentException: dropped
        assertTrue(ShadowLog.getLogsForTag("ActivityRecreator").isEmpty())
        // ActivityThread is hidden from the SDK, hence the reflection to reach the current
        // instance.
        val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
        // A fresh Binder names no activity, so the stop fails inside the invoked method and one
        // line goes to the ActivityRecreator tag.
        DispatchRunnable(3, thread, android.os.Binder()).run() // fails inside: logged
        assertEquals(1, ShadowLog.getLogsForTag("ActivityRecreator").size)
    }

    @Test
    fun keyboardAndCornerRadius() {
        val a = start()
        val field = EditText(a)
        // Added to the content view so the field is attached before the runnable acts on it.
        a.addContentView(field, android.view.ViewGroup.LayoutParams(100, 100))
        // Running it leaves the soft keyboard shown, as the shadow InputMethodManager reports.
        ViewActionRunnable(field, false, 2).run()
        assertTrue(shadowOf(a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible)

        val layout = ClippableRoundedCornerLayout(a)
        val animator = ValueAnimator.ofFloat(0f, 12f)
        // Given this layout and index 5, the listener copies the animated float into cornerRadius.
        animator.addUpdateListener(ColorAnimationListener(layout, 5))
        animator.start()
        // end() jumps to the final value at once, so the radius is 12 without advancing the clock.
        animator.end()
        assertEquals(12f, layout.cornerRadius)
    }
}
