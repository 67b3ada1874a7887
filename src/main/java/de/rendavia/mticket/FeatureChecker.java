/*
 * Decides whether a list of named features (browser tabs, PayPal Magnes, MobilePay, Google Pay
 * card) can be used on this device. isAvailable walks the list and stops at the first
 * non-available feature. It records that feature's message id, which getMessage later turns into
 * text. Results are cached per feature name until clearCache, so each feature is checked at most
 * once between clears.
 */
package de.rendavia.mticket;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import de.rendavia.mticket.customtabs.CustomtabsAccessor;
import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.magnes.MagnesAccessor;
import de.rendavia.mticket.mobilepay.MobilePayAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureChecker {
	private final Context mContext;

	/**
	 * Zero means no message. It is reset on every list check.
	 */
	private int mMessage;

	private static String TAG = "FeatureChecker";

	public final static String FEATURE_PAYPAL_MAGNES = "magnes";

	public final static String FEATURE_MOBILE_PAY = "MobilePay-App";
	public final static String FEATURE_GOOGLE_PAY_CARD = "google_pay_card";

	public final static String FEATURE_CUSTOMTABS = "browser";

	/**
	 * Caches results by feature name, including non-available ones, until clearCache.
	 */
	private final Map<String, FeatureCheckerResult> mCache = new HashMap<>();

	/**
	 * Status codes shared with FeatureCheckerResult, which maps each of them to a default message.
	 */
	public final static int AVAILABLE = 0;
	public final static int AVAIL_OLD_APP = 1;
	public final static int AVAIL_OLD_ANDROID = 2;
	public final static int AVAIL_FEATURE_NOT_AVAILABLE = 3;
	public final static int AVAIL_APP_INSTALL_REQUIRED = 4;

	public FeatureChecker(Context context) {
		mContext = context;
	}

	/**
	 * Each feature name is dispatched to its accessor, and a new result object is built per check.
	 */
	private FeatureCheckerResult doCheck(String feature) {
		if (FEATURE_CUSTOMTABS.equals(feature)) {
			return new CustomtabsAccessor().isAvailable(mContext);
		} else if (FEATURE_PAYPAL_MAGNES.equals(feature)) {
			return new FeatureCheckerResult(MagnesAccessor.isAvailable(mContext));
		} else if (FEATURE_MOBILE_PAY.equals(feature)) {
			return new MobilePayAccessor().isAvailable(mContext);
		} else if (FEATURE_GOOGLE_PAY_CARD.equals(feature)) {
			// first check match between device and GooglePay version
			if (GooglePayAccessor.isAvailable(mContext) == ConnectionResult.SUCCESS) {
				// check if GooglePay is available or not
				final GooglePayAccessor googlePay = GooglePayAccessor.getInstance(mContext);
				final boolean available = googlePay.isReadyToPay();
				if (available) {
					return new FeatureCheckerResult(AVAILABLE);
				} else {
					return new FeatureCheckerResult(AVAIL_FEATURE_NOT_AVAILABLE);
				}
			} else {
				// When the availability code is not SUCCESS, that returned code itself becomes the
				// result status.
				return new FeatureCheckerResult(GooglePayAccessor.isAvailable(mContext));
			}
		}
		// A feature name not recognized here reports AVAIL_OLD_APP.
		return new FeatureCheckerResult(AVAIL_OLD_APP);
	}

	public void clearCache() {
		mCache.clear();
	}

	public CharSequence getMessage() {
		// Returns null when the last check passed or no check has run yet.
		if (mMessage == 0) {
			return null;
		}
		return mContext.getText(mMessage);
	}

	/**
	 * A null or empty list counts as available. Otherwise, the first feature whose status is not
	 * AVAILABLE decides the returned status and the stored message.
	 */
	public int isAvailable(List<String> features) {
		mMessage = 0;
		if (features == null) {
			return AVAILABLE;
		}
		if (features.isEmpty()) {
			return AVAILABLE;
		}
		for (String f : features) {
			FeatureCheckerResult checkerResult = isAvailable(f);
			if (checkerResult.getStatus() != AVAILABLE) {
				mMessage = checkerResult.getMessageId();
				return checkerResult.getStatus();
			}
		}
		return AVAILABLE;
	}

	/**
	 * The first lookup for a name runs doCheck and stores the result, and later calls return the
	 * cached object.
	 */
	private FeatureCheckerResult isAvailable(String feature) {
		FeatureCheckerResult checkerResult = mCache.get(feature);
		if (checkerResult == null) {
			checkerResult = doCheck(feature);
			mCache.put(feature, checkerResult);
		}
		return checkerResult;
	}
}
