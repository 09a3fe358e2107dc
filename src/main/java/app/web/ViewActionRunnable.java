/*
 * Runnable that, by action code, either passes the flag to MainActivity.applyState or passes the
 * target View and flag to ViewUtils.showKeyboard.
 */
package app.web;

import android.view.KeyEvent;
import android.view.View;

import com.github.manager.MainActivity;
import com.google.android.material.internal.ViewUtils;

public final class ViewActionRunnable implements Runnable {

    public final KeyEvent.Callback target;
    public final boolean flag;
    public final int action;

    public ViewActionRunnable(KeyEvent.Callback view, boolean stateFlag, int actionType) {
        action = actionType;
        target = view;
        flag = stateFlag;
    }

    @Override
    public final void run() {
        switch (action) {
            // Codes 0 and 1 do the same call; both need the target to be a MainActivity.
            case 0:
                MainActivity.applyState((MainActivity) target, flag);
                return;
            case 1:
                MainActivity.applyState((MainActivity) target, flag);
                return;
            // Any other code needs the target to be a View.
            default:
                ViewUtils.showKeyboard((View) target, flag);
                return;
        }
    }
}
