/*
 * Rule that allows every change and keeps no state.
 */
package de.rendavia.mticket.model.content;

/**
 * Always reports changeable. Also the default when a field has no "changeableif".
 */
public class ChangeableIfAlways extends ChangeableIf {

	@Override
	public boolean isChangeable() {
		return true;
	}

}
