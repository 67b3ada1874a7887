/*
 * Single-method callback that receives a FieldEvent and reacts to it.
 */
package de.rendavia.mticket.view;

public interface FieldEventListener {

    void onFieldEvent(FieldEvent event);
}
