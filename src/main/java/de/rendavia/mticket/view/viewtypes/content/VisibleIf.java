/*
 * Abstract visibility rule bound to one ViewType; each subclass decides in isVisible whether that
 * view is shown.
 */
package de.rendavia.mticket.view.viewtypes.content;

import de.rendavia.mticket.view.viewtypes.ViewType;

public abstract class VisibleIf {

    /**
     * JSON member name, and below it the type key and its values, that name which rule applies.
     */
    public static final String KEY = "visibleif";

    public static final String TYPE = "type";
    public static final String TYPE_ALWAYS = "always";
    public static final String TYPE_NEVER = "never";
    public static final String TYPE_ON_DEMAND = "on_demand";
    public static final String TYPE_CONDITION = "condition";

    private final ViewType mViewType;

    public VisibleIf(ViewType viewType) {
        mViewType = viewType;
    }

    public ViewType getViewType() {
        return mViewType;
    }

    /**
     * 
     * @return true if the viewtype is visible, otherwise false
     */
    public abstract boolean isVisible();
}
