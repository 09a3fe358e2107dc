/*
 * Runnable that stores an action code, a target and an argument, then in run() casts the target
 * and argument to the types that code expects and does one job: blinking a view, storing or
 * unregistering recreation callbacks, stopping an activity by reflection, delivering a Typeface,
 * or passing a value to a ValueReceiver. A wrong pairing of code and objects fails with a
 * ClassCastException when run() executes.
 */
package app.web;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import com.github.manager.MainActivity;

import java.lang.reflect.Method;

import app.compat.RecreateHelper;
import app.compat.RecreationCallbacks;
import app.font.FontLoadCallback;
import app.task.ValueReceiver;
import app.util.CallbackHolder;

public final class DispatchRunnable implements Runnable {

    public final int action;
    public final Object target;
    public final Object argument;

    public DispatchRunnable(int actionType, Object receiver, Object param) {
        action = actionType;
        target = receiver;
        argument = param;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                // Once blinkStopped is true, the view keeps whatever visibility it last had and no
                // further post is made.
                if (!activity.blinkStopped) {

                    View view = (View) argument;
                    // Flips between VISIBLE and INVISIBLE (layout space kept). It reposts
                    // itself every 480 ms until blinkStopped is set, so one full blink takes 960
                    // ms.
                    view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    activity.handler.postDelayed(this, 480L);
                }
                return;
            }
            // Code 1 only records the argument on the callbacks object; nothing else happens.
            case 1:
                ((RecreationCallbacks) target).recreatingActivity = argument;
                return;
            case 2:
                ((Application) target).unregisterActivityLifecycleCallbacks((RecreationCallbacks) argument);
                return;
            case 3:
                try {

                    Method method = RecreateHelper.performStopWithReason;
                    Object activity = argument;
                    Object recreator = target;
                    // The variant that also takes a reason string is used when it was found;
                    // otherwise the two-argument performStop is called.
                    if (method != null) {
                        method.invoke(recreator, activity, Boolean.FALSE, "AppCompat recreation");
                    } else {
                        RecreateHelper.performStop.invoke(recreator, activity, Boolean.FALSE);
                    }
                } catch (RuntimeException error) {
                    // Only a plain RuntimeException, not a subclass, whose message starts with
                    // "Unable to stop" is rethrown; any other runtime exception is dropped without
                    // logging.
                    if (error.getClass() == RuntimeException.class &&
                        error.getMessage() != null &&
                        error.getMessage().startsWith("Unable to stop")) {
                        throw error;
                    }
                } catch (Throwable throwable) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", throwable);
                }
                return;
            case 4:
                CallbackHolder requestWrapper = (CallbackHolder) target;
                FontLoadCallback fontCallback = (FontLoadCallback) requestWrapper.callback;
                // With no callback set, the Typeface is simply dropped.
                if (fontCallback != null) {
                    Typeface typeface = (Typeface) argument;
                    fontCallback.onFontRetrieved(typeface);
                }
                return;
            // Every code other than 0 to 4, negative ones included, takes this path.
            default:
                ((ValueReceiver) target).receive(argument);
                return;
        }
    }
}
