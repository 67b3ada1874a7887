/*
 * Describes an event raised by a field. It carries an optional source view type, an action string,
 * an int scope and an optional Bundle of extras, and it is the argument that FieldEventListener
 * receives. Every part can be changed after construction, and the scope stays SCOPE_GLOBAL until
 * setScope changes it.
 */
package de.rendavia.mticket.view;

import android.os.Bundle;

import de.rendavia.mticket.view.viewtypes.ViewType;

public class FieldEvent {

    /**
     * Scopes are plain ints, and setScope also accepts other values, which toString prints as the
     * number, so 5 prints as "5".
     */
    public static final int SCOPE_GLOBAL = 0;
    public static final int SCOPE_SUBPRODUCT = 1;

    private ViewType mSource;
    private String mAction;
    private int mScope = SCOPE_GLOBAL;
    private Bundle mExtras;

    public FieldEvent() {
    }

    public FieldEvent(final String action) {
        mAction = action;
    }

    public FieldEvent(final ViewType source) {
        mSource = source;
    }

    public FieldEvent(final ViewType source, final String action) {
        mSource = source;
        mAction = action;
    }

    private String scopeToString(final int scope) {
        switch (scope) {
            case SCOPE_GLOBAL:
                return "GLOBAL";

            case SCOPE_SUBPRODUCT:
                return "SUBPRODUCT";

            default:
                return Integer.toString(scope);
        }
    }

    public String getAction() {
        return mAction;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public int getScope() {
        return mScope;
    }

    public ViewType getSource() {
        return mSource;
    }

    /**
     * Creates the Bundle on the first call and stores it. Later calls and getExtras then return
     * that same instance for adding values.
     */
    public Bundle initExtras() {
        Bundle result = mExtras;

        if (result == null) {
            result = new Bundle();
            mExtras = result;
        }

        return result;
    }

    public void setAction(final String action) {
        mAction = action;
    }

    public void setExtras(final Bundle extras) {
        mExtras = extras;
    }

    public void setScope(final int scope) {
        mScope = scope;
    }

    @Override
    public String toString() {
        // Shows the scope, the action and only whether extras exist. The source and the contents
        // of the extras are left out.
        return "FieldEvent{"
                + "scp=" + scopeToString(mScope)
                + ", act='" + mAction + '\''
                + ", " + (mExtras != null ? "(has extras)" : "")
                + '}';
    }
}
