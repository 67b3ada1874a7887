package de.rendavia.mticket.view.ticket;

import android.content.Context;

import de.rendavia.mticket.model.ticket.TicketHeaderContentCountDown;

/**
 * The Class CountDownView.
 */
public class CountDownView extends CountView {

	private long mTimestampEnd;

	/**
	 * -1 until the first update.
	 */
	private long mCounterValue = -1;

	/**
	 * Instantiates a new count down view.
	 *
	 * @param context      the context
	 * @param content      the content
	 * @param timeStampEnd the end timestamp in milliseconds
	 */
	public CountDownView(Context context, TicketHeaderContentCountDown content, long timeStampEnd) {
		super(context, content);

		mTimestampEnd = timeStampEnd;
	}

	public CountDownView(Context context, TicketHeaderContentCountDown content, long timestampEnd, IBorderStrategy borderStrategy) {
		super(context, content, borderStrategy);

		mTimestampEnd = timestampEnd;
	}

	@Override
	protected long getRawCounterValue() {
		return mCounterValue;
	}

	@Override
	protected void updateCounterValue() {
		// This goes negative once the end timestamp has passed. didCounterFinish then stops the
		// update loop.
		mCounterValue = mTimestampEnd - System.currentTimeMillis();
	}

	@Override
	protected String getCounterValue() {
		return fillSchema(getCurrentSchema(), mCounterValue);
	}

	@Override
	protected boolean didCounterFinish() {
		return mTimestampEnd <= System.currentTimeMillis();
	}

}
