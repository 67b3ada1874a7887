/*
 * Lets a view type report whether it is in personalized mode.
 */
package de.rendavia.mticket.view.viewtypes;

public interface IViewTypePersonalizationSwitch {
    boolean isPersonalized();
}
