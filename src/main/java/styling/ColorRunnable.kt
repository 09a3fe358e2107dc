/*
 * Applies one ColorStateList to both icon and label tints, stores primaryColor as activeColor for
 * applyState to re-send, and makes the active indicator transparent so the tint alone marks the
 * checked item.
 */
package styling

import android.content.res.ColorStateList
import android.graphics.Color
import com.github.manager.MainActivity

// mode 2: tints the bottom bar's checked item with the accent
class ColorRunnable(private val activity: MainActivity, private val primaryColor: Int, private val checkedColor: ColorStateList, private val mode: Int) : Runnable {
    override fun run() {
        activity.bottomNav.itemIconTintList = checkedColor
        activity.bottomNav.itemTextColor = checkedColor
        activity.activeColor = primaryColor
        activity.bottomNav.itemActiveIndicatorColor = ColorStateList.valueOf(Color.TRANSPARENT)
    }
}
