/*
 * Abstract ViewGroup base whose constructor hands the superclass a null Context.
 */
package app.view;

import android.view.ViewGroup;

public abstract class BaseViewGroup extends ViewGroup {

    protected BaseViewGroup() {
        super(null);
    }
}
