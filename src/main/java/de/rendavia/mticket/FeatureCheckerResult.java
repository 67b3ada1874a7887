/*
 * Holds one feature check's status code and the string resource that explains it. The message id
 * is either given explicitly or chosen lazily from the status on first request.
 */
package de.rendavia.mticket;

import de.tickeos.mobile.android.R;

public class FeatureCheckerResult {

	private final int mStatus;
	/**
	 * A null value means the default message is derived from the status on first access.
	 */
	private Integer mMessageId;

	public FeatureCheckerResult(int status) {
		mStatus = status;
	}

	/**
	 * AVAILABLE, AVAIL_FEATURE_NOT_AVAILABLE and any unlisted status all fall through to the
	 * generic feature message.
	 */
	private int getDefaultMessage() {
		switch (mStatus) {
			case FeatureChecker.AVAIL_OLD_APP:
				return R.string.tickeos_payment_not_available_old_app;
			case FeatureChecker.AVAIL_OLD_ANDROID:
				return R.string.tickeos_payment_not_available_old_android;
			case FeatureChecker.AVAIL_APP_INSTALL_REQUIRED:
				return R.string.eos_ms_tickeos_payment_not_available_app_install;
		}
		return R.string.tickeos_payment_not_available_feature;
	}

	/**
	 * The default is computed once and then kept for later calls.
	 */
	public int getMessageId() {
		if (mMessageId == null) {
			mMessageId = getDefaultMessage();
		}
		return mMessageId;
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * Passing a null messageId gives the same lazy default as the single-argument constructor.
	 */
	public FeatureCheckerResult(int status, Integer messageId) {
		mStatus = status;
		mMessageId = messageId;
	}
}
