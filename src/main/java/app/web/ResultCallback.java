/*
 * Hands each string result to MainActivity's UI thread, wrapped in a UiTask with action code 0.
 */
package app.web;

import android.webkit.ValueCallback;

import com.github.manager.MainActivity;

public final class ResultCallback implements ValueCallback<String> {

    public final MainActivity activity;

    public ResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String result) {
        activity.runOnUiThread(new UiTask(result, activity, 0));
    }
}
