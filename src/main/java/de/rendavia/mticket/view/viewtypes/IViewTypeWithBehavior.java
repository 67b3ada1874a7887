/*
 * Lets a view type hold a behavior, which may be null until set.
 */
package de.rendavia.mticket.view.viewtypes;

import androidx.annotation.Nullable;

import de.rendavia.mticket.view.behavior.ViewTypeBehavior;

public interface IViewTypeWithBehavior {
    void setBehavior(ViewTypeBehavior behavior);

    @Nullable ViewTypeBehavior getBehavior();
}
