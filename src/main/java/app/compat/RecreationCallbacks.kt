/*
 * Lifecycle-callbacks base adding a writable recreatingActivity slot; subclasses implement every
 * callback.
 */
package app.compat

import android.app.Application

abstract class RecreationCallbacks : Application.ActivityLifecycleCallbacks {
    @JvmField var recreatingActivity: Any? = null
}
