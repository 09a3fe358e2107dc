/*
 * On a back press, asks the page whether history.state.idx is above 0 and passes the '1' or '0'
 * reply to ResultCallback.
 */
package app.web

import androidx.activity.OnBackPressedCallback
import com.github.manager.MainActivity

class BackPressCallback(private val activity: MainActivity) : (OnBackPressedCallback) -> Unit {
    override fun invoke(callback: OnBackPressedCallback) {
        activity.webView.evaluateJavascript(
            "(function(){ var s=window.history.state; return (s&&s.idx>0)?'1':'0'; })()",
            ResultCallback(activity)
        )
    }
}
