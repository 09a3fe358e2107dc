/*
 * Shows a long toast that appends the throwable's message to a fixed save-failed label; a null
 * message prints as "null".
 */
package shared

import android.widget.Toast
import com.github.manager.MainActivity

// mode 4: saving a blob failed
class ErrorRunnable(private val mode: Int, private val activity: MainActivity, private val error: Throwable) : Runnable {
    override fun run() {
        Toast.makeText(activity, "保存失败：${error.message}", Toast.LENGTH_LONG).show()
    }
}
