/*
 * Rule that forbids every change to the field's value.
 */
package de.rendavia.mticket.model.content;

/**
 * Always reports not changeable, so the field shows its fixed value disabled.
 */
public class ChangeableIfNever extends ChangeableIf {

	@Override
	public boolean isChangeable() {
		return false;
	}

}
