/*
 * Lookups run once, on first use of the object, and match parameter types exactly (primitive
 * boolean); any failure becomes null through runCatching, and a found method is made accessible
 * before use.
 */
package app.compat

import android.os.IBinder
import java.lang.reflect.Method

// ActivityThread's performStopActivity variants, null where this Android lacks them
object RecreateHelper {
    @JvmField val performStopWithReason: Method? = find(IBinder::class.java, Boolean::class.javaPrimitiveType, String::class.java)
    @JvmField val performStop: Method? = find(IBinder::class.java, Boolean::class.javaPrimitiveType)

    private fun find(vararg types: Class<*>?): Method? = runCatching {
        Class.forName("android.app.ActivityThread").getDeclaredMethod("performStopActivity", *types).apply { isAccessible = true }
    }.getOrNull()
}
