/*
 * Shows the time elapsed since a ticket's start or, when warn time is enabled, a fixed blinking
 * warn duration. CountView's update loop calls updateCounterValue and renders the value through
 * the selected schema. Because didCounterFinish returns false, the loop stops only when its
 * handler is removed.
 */
package de.rendavia.mticket.view.ticket;

import android.content.Context;
import android.view.Gravity;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountUp;

/**
 * The Class CountUpView.
 */
public class CountUpView extends CountView {

	private long mCounterValue = -1;

	private long mTimestampStart;
	/**
	 * Warn time in milliseconds, or -1 when unused; e.g. warn time 30 gives 30000.
	 */
	private long mUseTime = -1;

	/**
	 * Instantiates a new count up view.
	 *
	 * @param context An activity context
	 * @param content The TicketHeaderContentCountUp
	 */
	public CountUpView(Context context, TicketHeaderContentCountUp content, BaseTicketTemplate template, BaseTicketMeta meta) {
		super(context, content);

		if (content.isUseWarnTime()) {
			mUseTime = template.getContent().getHeader().getWarnTime()
					* 1000L;
			setBlinking(true);
		}

		int warnTime = template.getContent().getHeader().getWarnTime();
		// The start time comes from the ticket state for the given warn time.
		mTimestampStart = meta.getTicketState(getContext(), warnTime)
				.getBegin().getTime();
	}

	public CountUpView(Context context, TicketHeaderContentCountUp content, int warnTime, long timeStampStart, IBorderStrategy borderStrategy) {
		super(context, content, borderStrategy);

		if (content.isUseWarnTime()) {
			mUseTime = warnTime * 1000L;
			setBlinking(true);
		}

		mTimestampStart = timeStampStart;
	}

	@Override
	protected long getRawCounterValue() {
		return mCounterValue;
	}

	@Override
	protected void updateCounterValue() {
		if (mUseTime > -1) {
			// With warn time set, the shown value never changes.
			mCounterValue = mUseTime;
		} else {
			mCounterValue = System.currentTimeMillis() - mTimestampStart;
		}
	}

	@Override
	protected String getCounterValue() {
		return fillSchema(getCurrentSchema(), mCounterValue);
	}

	@Override
	protected boolean didCounterFinish() {
		return false;
	}

	public void onAfterStyle() {
		if (mUseTime > -1) {
			// the fixed warn time is shown, so center it
			setGravity(Gravity.CENTER);
		}
	}
}
