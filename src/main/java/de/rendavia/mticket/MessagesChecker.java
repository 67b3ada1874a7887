/*
 * Provides a lazily created singleton that loads messages of a component type from the database
 * and filters a message list against each message's display history. A session id, the current
 * time in milliseconds as text, is written by initNewSession to the private "PREFERENCE"
 * SharedPreferences and read back by getCurrentSessionId. filterMessagesByHistory uses that id
 * together with day, week and month windows built from the current time to drop messages that were
 * cancelled or already shown. Loading is asynchronous through MessageListDBTask and runs only
 * while TickeosLibraryInternal reports the messages as up to date; otherwise the callback is never
 * invoked.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.manifest.Message;
import de.rendavia.mticket.model.manifest.MessageHistory;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class MessagesChecker {

    public static final String TAG = "MessagesChecker";
    private static final String SESSION_ID = "SESSION_ID";
    private static MessagesChecker sInstance;

    private MessagesChecker() {
    }

    /**
     * @return true in case: <i>date &gt;= timeframe</i>
     */
    private boolean compareDateRange(Date date, Date timeframe) {
        return date.getTime() >= timeframe.getTime();
    }

    /**
     * The instance is created on the first call and reused for every later call.
     */
    public static MessagesChecker getInstance() {
        if (sInstance == null) {
            sInstance = new MessagesChecker();
        }
        return sInstance;
    }

    private void loadMessagesFromDB(MessageListLoadedCallback messageListLoadedCallback, Context context, String componentType) {
        // With a null context nothing is loaded and the callback is never called.
        if (context != null) {
            // The application context is passed, so the task refers to it rather than to the
            // caller's context.
            MessageListDBTask messageListDBTask = new MessageListDBTask(messageListLoadedCallback, context.getApplicationContext(), componentType);
            messageListDBTask.execute();
        }
    }

    public List<Message> filterMessagesByHistory(Context context, List<Message> messages) {
        final String currentSessionId = getCurrentSessionId(context);
        final long timestamp = ServiceUtils.getCurrentTimestamp();
        final Date dateNow = new Date(timestamp);
        // The windows use the calendar's default time zone and locale, which also decide the first
        // day of the week.
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(dateNow);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        // Daily time frame starting from today, 00:00 am
        final Date dailyFrame = new Date(cal.getTimeInMillis());
        // Weekly time frame starting from the first day of this week, 00:00 am
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        // For example, on a Wednesday in a locale whose week starts on Monday, this moves the date
        // back to that Monday at 00:00.
        final Date weeklyFrame = new Date(cal.getTimeInMillis());
        // Resetting to today before setting the day of month keeps the weekly move from carrying
        // over; for example, Wednesday 2 March would otherwise have moved to Monday 28 February
        // before the month was set.
        cal.setTime(dailyFrame);
        // Monthly time frame starting from this month, first day of month
        cal.set(Calendar.DAY_OF_MONTH, 1);
        final Date monthlyFrame = new Date(cal.getTimeInMillis());

        // Removes messages in place through the iterator, so the list passed in must support
        // removal and is changed for the caller.
        for (Iterator<Message> it = messages.iterator(); it.hasNext(); ) {
            final Message m = it.next();
            final MessageHistory h = m.getHistory();
            // A message without any history is always kept.
            if (h != null) {
                final Date lastShownDate = h.getLastShownDate();
                final Date lastCancelledDate = h.getLastCancelDate();
                // If the message was cancelled in this session ...
                if (currentSessionId.equals(h.getLastCancelSessionId())) {
                    it.remove();
                }
                // If the message should never be shown again ...
                else if (h.shouldNeverShowAgain()) {
                    it.remove();
                }
                // If was cancelled and the interval is once
                else if (h.getLastCancelSessionId() != null
                        && !h.getLastCancelSessionId().equals("")
                        && m.getInterval().equals("once")) {
                    it.remove();
                }
                // If the message was shown ...
                else if (lastShownDate != null) {
                    // ... in this day and is cancelled
                    if (compareDateRange(lastShownDate, dailyFrame)
                            && m.getInterval().equals("daily")
                            && lastCancelledDate != null) {
                        it.remove();
                    }
                    // ... in this week
                    else if (compareDateRange(lastShownDate, weeklyFrame)
                            && m.getInterval().equals("weekly")) {
                        it.remove();
                    }
                    // ... in this month
                    else if (compareDateRange(lastShownDate, monthlyFrame)
                            && m.getInterval().equals("monthly")) {
                        it.remove();
                    }
                }
            }
        }
        // Returns the same list instance that was passed in, after the removals; messages with any
        // other interval, or shown before their window, remain.
        return messages;
    }

    public String getCurrentSessionId(Context context) {
        // Returns "" when the context is null or no session has been started.
        return (null == context) ? "" : context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString(SESSION_ID, "");
    }

    public void getMessagesOfType(MessageListLoadedCallback componentListLoadedCallback, Context context, String componentType) {
        // When the messages are not up to date the call does nothing, and the callback is not
        // invoked.
        if (TickeosLibraryInternal.areMessagesUpToDate()) {
            loadMessagesFromDB(componentListLoadedCallback, context, componentType);
        }
    }

    public void initNewSession(@NonNull Context context) {
        // Each call replaces the previous id, so cancels recorded in earlier sessions no longer
        // match the session check in filterMessagesByHistory.
        String sessionId = Long.toString(System.currentTimeMillis());
        SharedPreferences.Editor editor = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit();
        // apply writes to disk asynchronously, but later reads from the same preferences see the
        // new id at once.
        editor.putString(SESSION_ID, sessionId).apply();
    }
}
