package de.rendavia.mticket.view.dateslider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.model.CalendarPeriod;
import de.rendavia.mticket.model.datefilter.CalendarPeriodDatefilter;
import de.rendavia.mticket.model.datefilter.DatefilterList;
import de.rendavia.mticket.model.datefilter.OuterRangeDatefilter;
import de.rendavia.mticket.model.datefilter.TickeosRelativeRangeDatefilter;
import de.rendavia.mticket.model.datefilter.WeekdayDatefilter;
import de.rendavia.mticket.model.manifest.CalendarPeriodBeginComparator;
import de.rendavia.mticket.model.manifest.CalendarPeriodReverseEndComparator;
import de.rendavia.mticket.model.manifest.Semester;
import de.rendavia.mticket.model.manifest.SemesterBeginComparator;
import de.rendavia.mticket.view.dateslider.interval.Interval;
import de.rendavia.mticket.view.dateslider.interval.IntervalDay;
import de.rendavia.mticket.view.dateslider.interval.IntervalMonth;
import de.rendavia.mticket.view.dateslider.interval.IntervalNow;
import de.rendavia.mticket.view.dateslider.interval.IntervalPayment;
import de.rendavia.mticket.view.dateslider.interval.IntervalSemester;
import de.rendavia.mticket.view.dateslider.interval.IntervalTime;
import de.rendavia.mticket.view.dateslider.interval.IntervalTimeQuarter;
import de.rendavia.mticket.view.dateslider.interval.IntervalWeek;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A {@link ValidationDateSlider} allows to construct a Dialog for selecting validity time of
 * ticket. The flow is <br/>
 * 1. user calls {@link #createDialog(Context)}<br/>
 * 2. app calls {@link #getChoices()} with given
 * <ul>
 * <li>0 -> app shows error</li>
 * <li>1 -> app shows a normal prefilled</li>
 * <li>2 -> app shows dateslider dialog</li>
 * </ul>
 * 3. app shows dialog<br/>
 * 4. user selects a date and time. <br/>
 * 5. app calls {@link #notifyDateSet(Calendar)}. This calls the listener. <br/>
 * 6. app finishes selection process <br/>
 */
@SuppressWarnings({"SameParameterValue", "SimpleDateFormat"})
public class ValidationDateSlider {

    public static final String INTERVAL = "interval";
    public static final String MINIMUM_DATE = "minimum_date";
    public static final String MAXIMUM_DATE = "maximum_date";
    public static final String CALENDRICAL_PERIOD_DUE_DATE = "calendrical_period_due_date";
    public static final String DEFAULT_TIME = "default_time";
    public static final String SEMESTERTICKET = "semesterticket";
    public static final String SEMESTER_TYPE = "semester_type";
    public static final String SEMESTERTICKET_IN_SEMESTER = "semesterticket_in_semester";
    public static final String SEMESTERTICKET_IN_BREAK = "semesterticket_in_break";
    /**
     * The interval name for a interval that is valid now.
     */
    public static final String INTERVAL_SOFORT = "Sofort";
    /**
     * The interval name for a interval that is valid for an selectable point in time.
     */
    public static final String INTERVAL_ZEITPUNKT = "Zeitpunkt";
    /**
     * The interval name for a interval that is valid for an selectable point in time which is
     * aligned to 15 minutes.
     */
    public static final String INTERVAL_ZEITPUNKT_VIERTEL = "Zeitpunkt Viertel";
    /**
     * The interval name for a interval that is valid for an selectable day of the month.
     */
    public static final String INTERVAL_TAG = "Tag";
    /**
     * The interval name for a interval that is valid for an selectable week of the year.
     */
    public static final String INTERVAL_WOCHE = "Woche";
    /**
     * The interval name for a interval that is valid for an selectable month of the year.
     */
    public static final String INTERVAL_MONAT = "Monat";
    /**
     * The interval name for a interval that is valid for an selectable semester.
     */
    public static final String INTERVAL_SEMESTER = "semester";
    private static final String TAG = "ValidationDateSlider";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS",
            Locale.ENGLISH);
    /**
     * Name of the key in validation for the number of days in the future to calculate the upper
     * validity limit.
     */
    public static final String DAYS_IN_FUTURE = "days_in_future";
    /**
     * Name of the key in validation for the number of days in the past to calculate the lower
     * validity limit.
     */
    public static final String DAYS_IN_PAST = "days_in_past";
    public static final String WEEKDAY_BLACKLIST = "weekday_blacklist";
    public static final String DATE_MIN = "date_min";
    public static final String DATE_MAX = "date_max";
    /**
     * If false, the time is not changeable, regardless of interval.
     */
    private boolean mChangeable = true;
    /**
     * Interface definition for a callback to be invoked when a date and time is set.
     */
    private OnDateSetListener mOnDateSetListener;
    public static final int CHOICES_INVALID = 0;
    public static final int CHOICES_ONE = 1;
    public static final int CHOICES_MANY = 2;

    /**
     * The interval for the validity as described in the servicepack of the service.
     */
    private String mInterval;
    /**
     * The Interval implementation for the interval {@link #mInterval}.
     */
    private Interval mIntervalImpl;
    private Calendar mLowerValidityLimit = null;
    private Calendar mUpperValidityLimit = null;
    private List<Integer> mWeekdayBlackList = new ArrayList<Integer>(7);
    private int mDaysInPast = 0;
    private int mDaysInFuture = 0;
    private Date mDateMin = null;
    private Date mDateMax = null;
    private Calendar mChosenTime;
    /**
     * Semesterticket as defined in ticket type.
     */
    private boolean mSemesterTicket;
    /**
     * Calendrical period with due dates for tariff of already bought product.
     */
    private Integer mCalendricalPeriodDueDate;
    /**
     * Semesterticket valid in semester or in semester break.
     */
    private boolean mSemesterTicketInSemester;
    private boolean mSemesterTicketInBreak;
    private int mSemesterType;
    private List<Semester> mSemesterList;
    private List<CalendarPeriod> mBlackList = new ArrayList<CalendarPeriod>();
    private SemesterProvider mSemesterProvider = null;
    private DatefilterList mDatefilters = new DatefilterList();
    private OuterRangeDatefilter mMinMaxFilter = new OuterRangeDatefilter();
    private TickeosRelativeRangeDatefilter mRelativeRangeFilter = new TickeosRelativeRangeDatefilter();
    private CalendarPeriodDatefilter mPeriodFilter = new CalendarPeriodDatefilter();
    private WeekdayDatefilter mWeekdayFilter = new WeekdayDatefilter();
    /**
     * The current time in ms.
     */
    private long mNow;
    /**
     * Provider to provide a title for the dialog.
     */
    private TitleProvider mTitleProvider;

    public ValidationDateSlider(final JsonObject validation) {
        this(System.currentTimeMillis(), validation);
    }

    private ValidationDateSlider(final long now) {
        mDatefilters.add(mMinMaxFilter);
        mDatefilters.add(mRelativeRangeFilter);
        mDatefilters.add(mPeriodFilter);
        mDatefilters.add(mWeekdayFilter);
        mSemesterTicket = false;
        mSemesterType = 0;
        mSemesterList = java.util.Collections.emptyList();
        mNow = now;
    }

    public ValidationDateSlider(final long now, final JsonObject validation) {
        this(now);
        parseValidationData(validation);
        init();
    }

    /**
     * Creates a new ValidationDateSlider with optionally changeable Time. Attention: This does not
     * works with newPaymentValiditySlider.
     *
     * @param validation Validation JsonObject from product data.
     * @param changeable If false, then the time is not changeable, regardless of interval.
     * @return Not initilized ValiditionDateSlider.
     */
    public static ValidationDateSlider newUninitedSlider(final JsonObject validation, final boolean changeable) {
        // The flag applies only to the returned instance. Other instances stay changeable by
        // default.
        final ValidationDateSlider ret = newUninitedSlider(ServiceUtils.getCurrentTimestamp(), validation);
        ret.mChangeable = changeable;
        return ret;
    }

    /**
     * Creates a new ValidationDateSlider with the given timestamp for the sold ticket.
     * Attention: This does not works with newPaymentValiditySlider.
     *
     * @param now        Timestamp of ticket time of the product.
     * @param validation Validation JsonObject from product data.
     * @return Not initilized ValiditionDateSlider.
     */
    public static ValidationDateSlider newUninitedSlider(final long now, final JsonObject validation) {
        // Leaves init() uncalled, so the caller can set a SemesterProvider, min/max dates or an
        // initial time before calling init().
        ValidationDateSlider ret = new ValidationDateSlider(now);
        ret.parseValidationData(validation);
        return ret;
    }

    /**
     * Creates a new ValidationDateSlider for paymentValidity .
     *
     * @return New ValidationDateSlider for paymentValidity.
     */
    public static ValidationDateSlider newPaymentValiditySlider() {
        return newPaymentValiditySlider(System.currentTimeMillis());
    }

    /**
     * Creates a new ValidationDateSlider for paymentValidity for the given sell time of ticket.
     *
     * @param ts given products timestamp in milliseconds.
     * @return the created slider.
     */
    public static ValidationDateSlider newPaymentValiditySlider(final long ts) {
        final ValidationDateSlider ret = new ValidationDateSlider(ts);
        // No validation data is parsed here. Limits rely on the defaults of zero days in the past
        // and future, ending at the end of the current day.
        ret.mIntervalImpl = new IntervalPayment(ret);
        return ret;
    }

    public boolean isChangeable() {
        // Both conditions are required: the global flag must be set and the interval type must
        // allow changes.
        if (mChangeable) {
            return mIntervalImpl.isChangeable();
        }
        return false;
    }

    public Dialog createDialog(final Context ctxt) {
        final Dialog ret = new Dialog(ctxt) {
            @Override
            public void onCreate(final Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Restores the selection after recreation before the view is built, so the view
                // starts at the saved time.
                if (savedInstanceState != null) {

                    final Calendar time = (Calendar) savedInstanceState.getSerializable("time");
                    if (time != null) {
                        mIntervalImpl.setInitialTime(time);
                    }
                }
                final Context ctxt = getContext();
                setContentView(mIntervalImpl.getView(ctxt));
                updateTitle();
            }

            @Override
            public Bundle onSaveInstanceState() {
                Bundle ret = super.onSaveInstanceState();
                if (ret == null) {
                    ret = new Bundle();
                }
                // Always stores the selected time, so onCreate can restore it after recreation.
                ret.putSerializable("time", getSelectedTime());
                return ret;
            }

            @Override
            protected void onStart() {
                super.onStart();
                // Records the selection at dialog start as a copy, so resetToChosenTime can return
                // to it after later changes to the selected calendar.
                mChosenTime = Calendar.getInstance();
                mChosenTime.setTimeInMillis(getSelectedTime().getTimeInMillis());
            }
        };
        mIntervalImpl.setDialog(ret);
        return ret;
    }

    public String formatDateTime(final Context context, final Date time) {
        return mIntervalImpl.formatDateTime(context, time);
    }

    public static String calendarToString(final Calendar cal) {
        if (cal == null) {
            return "null";
        }
        return DATE_FORMAT.format(cal.getTime());
    }

    /**
     * CalendarPeriods which are excluded from the selectable range.
     *
     * @return List of blacklisted {@link CalendarPeriod}s, empty if there are none.
     */
    public List<CalendarPeriod> getBlacklist() {
        return mBlackList;
    }

    /**
     * How many choices the user has for selecting a date.
     *
     * @return {@link #CHOICES_INVALID} if no time can be selected, {@link #CHOICES_ONE} if the
     * time is not changeable, else {@link #CHOICES_MANY}.
     */
    public int getChoices() {
        // Order matters: an unselectable time is reported as invalid even when the slider is not
        // changeable.
        if (!mIntervalImpl.canSelectTime()) {
            return CHOICES_INVALID;
        }
        if (!isChangeable()) {
            return CHOICES_ONE;
        }
        return CHOICES_MANY;
    }

    public DatefilterList getDatefilters() {
        return mDatefilters;
    }

    public int getDaysInFuture() {
        return mDaysInFuture;
    }

    public int getDaysInPast() {
        return mDaysInPast;
    }

    /**
     * Initial time from the ValidationDateSlider with respect to construction parameters.
     *
     * @return Calendar object with the initial possible time for the slider.
     */
    public Calendar getInitialTime() {
        if (mIntervalImpl.canSelectTime()) {
            final Calendar tmp = Calendar.getInstance();
            // Copies the time before aligning it, so the interval's own initial time is not
            // changed.
            tmp.setTimeInMillis(mIntervalImpl.getInitialTime().getTimeInMillis());
            mIntervalImpl.alignTime(tmp);
            return tmp;
        }
        return null;
    }

    public String getInterval() {
        return mInterval;
    }

    public Calendar getLowerValidityLimit() {
        // A null limit means it is stale, after construction or a min/max date change. It is
        // rebuilt from the current mNow and filters.
        if (mLowerValidityLimit == null) {
            updateLowerValidityLimit(mDaysInPast, mDateMin);
        }
        return mLowerValidityLimit;
    }

    public Date getMaxDate() {
        return mDateMax;
    }

    public Date getMinDate() {
        return mDateMin;
    }

    public long getNow() {
        return mNow;
    }

    /**
     * Semesterlist, if the service use the semester.
     *
     * @return semesters if the use this interval, else empty list
     */
    public List<Semester> getSemesterList() {
        return mSemesterList;
    }

    public TitleProvider getTitleProvider() {
        return mTitleProvider;
    }

    public Calendar getUpperValidityLimit() {
        if (mUpperValidityLimit == null) {
            updateUpperValidityLimit(mDaysInFuture, mDateMax);
        }
        return mUpperValidityLimit;
    }

    /**
     * We need to init mBlacklist, mSemesterList before {@link Interval#initLimits()} is called.
     */
    public void init() {
        // The semester list and blacklist must be ready before checkBlacklisted and initLimits
        // run. This needs a SemesterProvider to be set beforehand, otherwise
        // loadSemesterTypeFromDB throws.
        if (mSemesterTicket) {
            loadSemesterTypeFromDB(mSemesterType);
            fillBlackListWithSemesters(mBlackList);
        }
        mRelativeRangeFilter.setNow(mNow);
        mIntervalImpl.setInitialTime(mNow);
        // When the blacklist leaves no selectable time, the initial time is cleared instead of
        // initialising limits. The interval implementation then decides whether anything is
        // selectable.
        final boolean complete = checkBlacklisted();
        if (complete) {
            mIntervalImpl.setInitialTime(null);
        } else {
            mIntervalImpl.initLimits();
        }
    }


    /** Calculating breaks between semesters => fill blacklist */
    private void calculateSemesterBreaks(List<Semester> semesterList, Calendar periodBegin, Calendar periodEnd, Collection<CalendarPeriod> blacklist) {
        Calendar cal = (Calendar) periodBegin.clone();

        // Advances one day at a time from periodBegin while still inside a semester. The first day
        // outside all semesters, or periodEnd, becomes the candidate start of a break.
        while(isInSemester(semesterList, cal) && cal.before(periodEnd)) {
            cal.add(Calendar.DATE, 1);
        }

        final Calendar breakStartCalendar = (Calendar)cal.clone();
        // Only a break found after periodBegin is aligned to the start of its day. A break that
        // already starts at periodBegin keeps the exact limit time.
        if (breakStartCalendar.after(periodBegin)) {
            mIntervalImpl.alignDayStartTime(breakStartCalendar);
        }

        // no break found
        if (breakStartCalendar.after(periodEnd)) {
            return;
        }

        // Advances over break days until a semester starts again or periodEnd is reached.
        while(!isInSemester(semesterList, cal) && cal.before(periodEnd)) {
            cal.add(Calendar.DATE, 1);
        }

        final Calendar breakEndCalendar = (Calendar)cal.clone();
        if (breakEndCalendar.before(periodEnd)) {
            breakEndCalendar.add(Calendar.DATE, -1);
            mIntervalImpl.alignDayEndTime(breakEndCalendar);
        }

        // Daily stepping can overshoot periodEnd, so the break end is clamped to it.
        if (breakEndCalendar.after(periodEnd)) {
            breakEndCalendar.setTime(periodEnd.getTime());
        }

        blacklist.add(new CalendarPeriod(breakStartCalendar, breakEndCalendar));

        // Recurses from the day the next semester begins to find further breaks. Recursion depth
        // grows with the number of breaks inside the validity range.
        if (cal.before(periodEnd)) {
            calculateSemesterBreaks(semesterList, cal, periodEnd, blacklist);
        }
    }


    /** Check if a date is inside a semester, i.e. if any semester in the list contains the given date. */
    private static boolean isInSemester(final List<Semester> semesterList, Calendar calendar) {
        for (Semester semester : semesterList) {
            if (semester.getCalendarPeriod().contains(calendar)) {
                return true;
            }
        }
        return false;
    }

    /** Blacklists the semester breaks or the semesters, depending on where the ticket is valid. */
    private void fillBlackListWithSemesters(List<CalendarPeriod> blackList) {
        // Equal flags, both true or both false, add no semester entries to the blacklist, so the
        // whole range stays open apart from other filters.
        if (mSemesterTicketInSemester != mSemesterTicketInBreak) {
            // calculating blacklisting
            if (mSemesterTicketInSemester) {
                // Valid during semesters, so the gaps between semesters inside the validity range
                // are blacklisted.
                calculateSemesterBreaks(mSemesterList, getLowerValidityLimit(), getUpperValidityLimit(), blackList);
            }
            if (mSemesterTicketInBreak) {
                // Valid only during breaks, so every semester period is blacklisted whole, even
                // those outside the validity range.
                for (final Semester sem : mSemesterList) {
                    blackList.add(sem.getCalendarPeriod());
                }
            }
        }
    }


    /** Checks whether the blacklist covers the whole range between the lower and the upper validity
     * limit, so that no time can be selected. */
    private boolean checkBlacklisted() {
        // Both limits are computed lazily here. This call can trigger the relative range and
        // weekday adjustments if they have not run yet.
        long minValid = getLowerValidityLimit().getTimeInMillis();
        long maxValid = getUpperValidityLimit().getTimeInMillis();
        // test if from the beginning to the end all is blacklisted
        ArrayList<CalendarPeriod> tmp = new ArrayList<CalendarPeriod>(mBlackList);
        // Forward sweep: periods are visited by begin time. Whenever one contains the current
        // lower bound, the bound jumps to that period's end. Reaching the upper limit means the
        // start of the range is covered by a chain of blacklisted periods.
        Collections.sort(tmp, new CalendarPeriodBeginComparator());
        for(CalendarPeriod period : tmp) {
            if(period.contains(minValid)) {
                minValid = period.getPeriodEnd().getTimeInMillis();
                if(minValid >= maxValid) {
                    return true;
                }
            }
        }
        // sort in reverse and test from the end to the beginning now
        tmp = new ArrayList<CalendarPeriod>(mBlackList);
        // Backward sweep from the upper limit, ordered by descending end, pulling the upper bound
        // back to each containing period's begin. This catches coverage that the forward sweep
        // cannot chain from the start. Returns true only when the two bounds meet or cross.
        Collections.sort(tmp, new CalendarPeriodReverseEndComparator());
        for(CalendarPeriod period : tmp) {
            if(period.contains(maxValid)) {
                maxValid = period.getPeriodBegin().getTimeInMillis();
                if(maxValid <= minValid) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSemesterTicket(){
        return mSemesterTicket;
    }

    /**
     * @return true if the holder of semesterticket is on semestertime e.g. october to february.
     */
    public boolean isSemesterTicketInSemester() {
        return mSemesterTicketInSemester;
    }

    /**
     * @return true if the holder of semesterticket is on semester break time e.g. february to march.
     */
    public boolean isSemesterTicketInBreak(){
        return mSemesterTicketInBreak;
    }

    public boolean isInSemester(Calendar calendar) {
        return isInSemester(mSemesterList, calendar);
    }

    public boolean isWeekdayBlacklisted(final int weekday){
        // Takes a Calendar DAY_OF_WEEK value from 1 to 7 and converts it to the 0-based blacklist
        // form.
        return mWeekdayBlackList.contains(weekday - 1);
    }

    public void notifyDateSet(final Calendar newTime) {
        if (mOnDateSetListener != null) {
            mOnDateSetListener.onDateSet(this, newTime);
        }
    }

    /**
     * Sets the time back to the time chosen when the dialog was started.
     */
    public void resetToChosenTime() {
        setTime(mChosenTime);
    }

    /**
     * Set the time to the Intervals.
     *
     * @param time Initialtime to set.
     */
    public void setInitialTime(final Calendar time) {
        mIntervalImpl.setInitialTime(time);
    }

    /**
     * Sets a date as a "upper date".
     * No date later than this one will be selectable by the validation date slider.
     * Invalidates upperValidityLimit to recalculate it later.
     *
     * @param dateTime a Date with time information used to calculate a calendar for the upper validity date.
     */
    public void setMaxDate(final Date dateTime) {
        mDateMax = dateTime;
        invalidateUpperValidityLimit();
    }

    /**
     * Sets a date as a "lower date".
     * No date before this one will be selectable by the validation date slider.
     * Invalidates lowerValidityLimit to recalculate it later.
     *
     * @param dateTime a Date with time information used to calculate a calendar for the lower validity date.
     */
    public void setMinDate(final Date dateTime) {
        mDateMin = dateTime;
        invalidateLowerValidityLimit();
    }


    public void setOnDateSetListener(final OnDateSetListener onDateSetListener) {
        mOnDateSetListener = onDateSetListener;
    }

    public void setSemesterProvider(final SemesterProvider provider) {
        mSemesterProvider = provider;
    }

    public boolean changeSemesterType(int type) {
        // Reloads only for semester tickets whose type actually changes. The blacklist built in
        // init() is not rebuilt here.
        if(mSemesterTicket && mSemesterType != type) {
            loadSemesterTypeFromDB(type);
            mSemesterType = type;
            mIntervalImpl.onSemesterTypeChanged();
            return true;
        }
        return false;
    }

    /**
     * Sets the time on the underline intervall.
     *
     * @param calendar Time to set.
     */
    public void setTime(final Calendar calendar) {
        mIntervalImpl.setSelectedTime(calendar);
    }

    public void setTitleProvider(final TitleProvider titleProvider) {
        mTitleProvider = titleProvider;
    }

    public void updateTitle() {
        // the dialog resides inside the Interval instances so we need to delegate it there
        if (mIntervalImpl != null) {
            final Calendar relevantTime = mIntervalImpl.getSelectedTime();
            final String title = mIntervalImpl.getTitle(relevantTime);
            mIntervalImpl.getDialog().setTitle(title);
        }
    }

    /**
     * Compares the given calendar cal with the validity limits.
     *
     * @param cal is the reference with which the ValidationDateSlider check to be after or before
     *            the valid limits.
     * @return see {@link Calendar#after(Object)} and {@link Calendar#before(Object)} and the
     * behavior.<br> 1  means cal is after upper limit <br> 0 means cal is in the in the valid
     * choose range <br> -1 means cal is before lower limit<br>
     */
    public int cmpValidtity(final Calendar cal) {
        if (cal == null) {
            // Null is rejected explicitly because Calendar.after and before would otherwise
            // quietly return false and report 0.
            throw new NullPointerException("cal == null");
        }
        // Both limits count as inside the range, because only strictly after or strictly before is
        // reported.
        if (cal.after(getUpperValidityLimit())) {
            return 1;
        } else if (cal.before(getLowerValidityLimit())) {
            return -1;
        } else {
            return 0;
        }
    }

    private void loadSemesterTypeFromDB(int type) {
        if (mSemesterProvider == null) {
            throw new IllegalStateException("Semester provider not set");
        }
        setSemesterList(mSemesterProvider.loadSemesters(type));
    }

    private Calendar getSelectedTime() {
        return mIntervalImpl.getSelectedTime();
    }

    private void invalidateLowerValidityLimit() {
        mLowerValidityLimit = null;
    }

    private void invalidateUpperValidityLimit() {
        mUpperValidityLimit = null;
    }

    private Interval createIntervalImpl(final String id) {
        if (INTERVAL_SOFORT.equals(id)) {
            return new IntervalNow(this);
        } else if (INTERVAL_ZEITPUNKT.equals(id)) {
            return new IntervalTime(this);
        } else if (INTERVAL_ZEITPUNKT_VIERTEL.equals(id)) {
            return new IntervalTimeQuarter(this);
        } else if (INTERVAL_TAG.equals(id)) {
            return new IntervalDay(this);
        } else if (INTERVAL_WOCHE.equals(id)) {
            return new IntervalWeek(this);
        } else if (INTERVAL_MONAT.equals(id)) {
            return new IntervalMonth(this);
        } else if (INTERVAL_SEMESTER.equals(id)) {
            return new IntervalSemester(this);
        } else {
            // An unknown or misspelled interval name falls back to day selection instead of
            // failing.
            LogCat.w(TAG, "createIntervalImpl unknown interval=" + id + ". Using fallback day");
            return new IntervalDay(this);
        }
    }

    private static Date convertStringToDate(final String format, final String s) {
        try {
            final SimpleDateFormat simpleFormat = new SimpleDateFormat(format, Locale.ENGLISH);
            return simpleFormat.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A string that does not parse gives null. Callers then leave the matching filter bound
        // unset.
        return null;
    }

    /**
     * Reads data from JSONObject and sets them to class field variables.
     *
     * @param validationData Validation JSONObject which contains data that need to be parsed.
     */
    private void parseValidationData(final JsonObject validationData) {
        // With null data the interval stays unset, so any later call that delegates to the
        // interval fails.
        if(validationData == null) {
            return;
        }

        // The interval key is required: if it is absent, get() returns null and this line throws.
        mInterval = validationData.get(INTERVAL).getAsString();
        mIntervalImpl = createIntervalImpl(mInterval);

        // get defaultTime from validationArray and pass it to the Interval
        if (!GsonUtils.isNull(validationData.get(DEFAULT_TIME))) {
            final int defaultTime;
            final JsonElement currentTime = validationData.get(DEFAULT_TIME);
            // A non-numeric default time is treated as 0 instead of failing.
            if (currentTime.isJsonPrimitive() && currentTime.getAsJsonPrimitive().isNumber()) {
                defaultTime = validationData.get(DEFAULT_TIME).getAsInt();
            } else {
                defaultTime = 0;
            }
            mIntervalImpl.setDefaultTime(defaultTime);
        }

        // Blacklist
        if (!GsonUtils.isNull(validationData.get(WEEKDAY_BLACKLIST))) {
            final JsonArray weekdayBlacklist = validationData.get(WEEKDAY_BLACKLIST).getAsJsonArray();
            final List<Integer> weekdayBlackList = new ArrayList<Integer>();
            for (final JsonElement weekday : weekdayBlacklist) {
                weekdayBlackList.add(weekday.getAsInt());
            }
            // Replaces the default empty list. Entries are expected to be 0-based weekdays, 0 for
            // Sunday up to 6.
            mWeekdayBlackList = weekdayBlackList;
        }

        // Min and Max Date
        if (!GsonUtils.isNull(validationData.get(DATE_MIN))) {
            final String date = validationData.get(DATE_MIN).getAsString();
            // Date strings are read in the device's default time zone using this fixed pattern.
            mDateMin = convertStringToDate("yyyy-MM-dd HH:mm:ss", date);
            if (mDateMin != null) {
                mMinMaxFilter.setStart(mDateMin.getTime());
            }
        }
        if (!GsonUtils.isNull(validationData.get(DATE_MAX))) {
            final String date = validationData.get(DATE_MAX).getAsString();
            mDateMax = convertStringToDate("yyyy-MM-dd HH:mm:ss", date);
            if (mDateMax != null) {
                mMinMaxFilter.setEnd(mDateMax.getTime());
            }
        }

        if (!GsonUtils.isNull(validationData.get(CALENDRICAL_PERIOD_DUE_DATE))) {
            mCalendricalPeriodDueDate = validationData.get(CALENDRICAL_PERIOD_DUE_DATE).getAsInt();
        }

        if (!GsonUtils.isNull(validationData.get(DAYS_IN_PAST))) {
            mDaysInPast = validationData.get(DAYS_IN_PAST).getAsInt();
            mRelativeRangeFilter.setDaysInPast(mDaysInPast);
            // Invalidation makes the next getter rebuild the limit with the new day count.
            invalidateLowerValidityLimit();
        }
        if (!GsonUtils.isNull(validationData.get(DAYS_IN_FUTURE))) {
            mDaysInFuture = validationData.get(DAYS_IN_FUTURE).getAsInt();
            mRelativeRangeFilter.setDaysInFuture(mDaysInFuture);
            invalidateUpperValidityLimit();
        }

        // semesterticket
        if(validationData.has(SEMESTERTICKET)) {
            mSemesterTicket = validationData.get(SEMESTERTICKET).getAsBoolean();
        }else{
            mSemesterTicket = false;
        }

        if (mSemesterTicket) {
            if (validationData.has(SEMESTERTICKET_IN_SEMESTER)) {
                mSemesterTicketInSemester = validationData.get(SEMESTERTICKET_IN_SEMESTER).getAsBoolean();
            } else {
                mSemesterTicketInSemester = false;
            }

            if (validationData.has(SEMESTERTICKET_IN_BREAK)) {
                mSemesterTicketInBreak = validationData.get(SEMESTERTICKET_IN_BREAK).getAsBoolean();
            } else {
                mSemesterTicketInBreak = false;
            }

            if (validationData.has(SEMESTER_TYPE)) {
                mSemesterType = validationData.get(SEMESTER_TYPE).getAsInt();
            }
        }
    }

    private void setSemesterList(final List<Semester> semesterList) {
        // Sorts the provider's list in place by semester begin, so the list must be mutable.
        Collections.sort(semesterList, new SemesterBeginComparator());
        mSemesterList = semesterList;
    }

    private void updateLowerValidityLimit(final int daysInPast,
            final Date minimumDate) {
        // Mirror of the upper limit: 40 days in past subtracts 1 month and then 9 days from mNow.
        // Because month lengths vary, the result can differ from a plain 40-day subtraction by a
        // day or more.
        final Calendar lowerLimit = Calendar.getInstance();
        lowerLimit.setTimeInMillis(mNow);

        // compute the lower limit via subtracting one month for each 31 days
        // and the remaining days from the current date
        final int daysMultiple = daysInPast / 31;
        final int subsequentDays = daysInPast % 31;
        lowerLimit.add(Calendar.MONTH, -daysMultiple);
        lowerLimit.add(Calendar.DATE, -subsequentDays);

        // align time
        if (daysInPast == 0) {
            // align the time with respect to the interval if dateInterval
            // given as 0 days.
            mIntervalImpl.alignTime(lowerLimit);
        } else {
            // otherwise align it to the start of the day
            mIntervalImpl.alignDayStartTime(lowerLimit);
        }

        // use the maximum date of minimumDate and lowerLimit
        if (minimumDate != null) {
            final long minimumMillis = minimumDate.getTime();
            final long lowerMillis = Math.max(lowerLimit.getTimeInMillis(), minimumMillis);
            lowerLimit.setTimeInMillis(lowerMillis);
        }

        // Runs last so the weekday blacklist has the final word. A lower limit on a blacklisted
        // weekday moves forward day by day until it reaches an allowed weekday.
        checkValidityLimitAgainstWeekdayBlackList(lowerLimit, 1);

        mLowerValidityLimit = lowerLimit;
    }

    /**
     * Moves the given {@link Calendar} by swipeDirection days until its weekday is not in the
     * weekdayBlackList, at most 8 times. */
    private void checkValidityLimitAgainstWeekdayBlackList(final Calendar date, final int swipeDirection) {
        if (mWeekdayBlackList != null) {
            int count = 0;
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 compares against
            // 0-based blacklist entries where 0 is Sunday. The same offset is used in
            // isWeekdayBlacklisted.
            while (mWeekdayBlackList.contains(date.get(Calendar.DAY_OF_WEEK) - 1)) {
                date.add(Calendar.DATE, swipeDirection);
                count++;
                // If every weekday is blacklisted the loop would never end. It stops after 8
                // moves, leaving the limit on a blacklisted day.
                if (count > 7) {
                    // abort to prevent infinite loop
                    break;
                }
            }
        }
    }

    private void updateUpperValidityLimit(final int daysInFuture,
            final Date maximumDate) {
        // The upper limit starts at mNow and moves forward by whole months per 31 days plus the
        // remainder in days. Example: 40 days in future gives 1 month and 9 days, so 31 Jan
        // becomes 28 Feb (month add clamps to the last day) and then 9 Mar in a non-leap year.
        final Calendar upperLimit = Calendar.getInstance();
        upperLimit.setTimeInMillis(mNow);

        // compute the upper limit via adding one month for each 31 days
        // and the remaining days to the current date
        final int daysMultiple = daysInFuture / 31;
        final int subsequentDays = daysInFuture % 31;
        upperLimit.add(Calendar.MONTH, daysMultiple);
        upperLimit.add(Calendar.DATE, subsequentDays);

        mIntervalImpl.alignDayEndTime(upperLimit);

        // use the minimum date of maximumDate and upperLimit
        if (maximumDate != null) {
            final long maximumMillis = maximumDate.getTime();
            final long upperMillis = Math.min(upperLimit.getTimeInMillis(), maximumMillis);
            upperLimit.setTimeInMillis(upperMillis);
        }

        // we check against -1, because we need to decrease the date
        checkValidityLimitAgainstWeekdayBlackList(upperLimit, -1);

        mUpperValidityLimit = upperLimit;
    }

    // Interfaces

    /**
     * The callback used to indicate that a date has been selected.
     */
    public interface OnDateSetListener {
        /**
         * Called when a date has been selected from a dialog.
         *
         * @param slider has the selected time
         * @param time           the selected time
         */
        void onDateSet(ValidationDateSlider slider, Calendar time);
    }

    public interface TitleProvider {

        String getTitle();
    }
}
