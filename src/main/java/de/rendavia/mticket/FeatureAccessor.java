/*
 * Contract for one feature's availability check, giving status and message as a
 * FeatureCheckerResult.
 */
package de.rendavia.mticket;

import android.content.Context;

public interface FeatureAccessor {
	FeatureCheckerResult isAvailable(Context context);
}
