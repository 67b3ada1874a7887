/*
 * Single-method callback that receives the new required state as a boolean.
 */
package de.rendavia.mticket.sharedprefs;

public interface DynamicContentRequiredListener {
    void onDynamicContentRequiredChanged(boolean isRequired);
}
