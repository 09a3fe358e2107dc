/*
 * Applies each ValueAnimator frame to a target chosen by mode. Modes 0–4 paint an Int colour on
 * MainActivity views, and any other mode sets a Float corner radius. The host is typed
 * KeyEvent.Callback, which both Activity and View implement. The host and value type must match
 * the mode, or the casts throw.
 */
package app.web

import android.animation.ValueAnimator
import android.view.KeyEvent
import com.github.manager.MainActivity
import com.google.android.material.internal.ClippableRoundedCornerLayout

class ColorAnimationListener(private val host: KeyEvent.Callback, private val mode: Int) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (mode) {
            0 -> {
                (host as MainActivity).webView.setBackgroundColor(animator.animatedValue as Int)
            }
            1 -> {
                (host as MainActivity).statusBarSpacer.setBackgroundColor(animator.animatedValue as Int)
            }
            2 -> {
                // Mode 2 gives the bottom bar container and the nav-bar spacer the same value for
                // each frame, so they stay matched.
                val color = animator.animatedValue as Int
                (host as MainActivity).bottomNavContainer.setBackgroundColor(color)
                host.navBarSpacer.setBackgroundColor(color)
            }
            3 -> {
                (host as MainActivity).navDivider.setBackgroundColor(animator.animatedValue as Int)
            }
            4 -> {
                (host as MainActivity).bottomNav.setBackgroundColor(animator.animatedValue as Int)
            }
            else -> {
                (host as ClippableRoundedCornerLayout).updateCornerRadius(animator.animatedValue as Float)
            }
        }
    }
}
