/*
 * Visibility rule that always reports the field as visible.
 */
package de.rendavia.mticket.view.viewtypes.content;

import de.rendavia.mticket.view.viewtypes.ViewType;

public class VisibleIfAlways extends VisibleIf {

	public VisibleIfAlways(ViewType viewType) {
		super(viewType);
	}

	@Override
	public boolean isVisible() {
		return true;
	}
	
}
