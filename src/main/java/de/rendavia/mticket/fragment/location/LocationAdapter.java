/*
 * Backs a ListView of locations. When the selection list is non-empty, the rows are a selection
 * headline, the selection entries, a candidates headline, then the candidates; otherwise the rows
 * are only candidates. Candidate rows inside the direction range show their distance from the
 * current location and an arrow rotated by bearing minus device azimuth minus display rotation.
 * Distances are cached per candidate, and magnetic and accelerometer readings are combined into
 * that azimuth. checkEnableSensors registers or stops the sensors from the range, the location and
 * the enable flag, and sensor-driven refreshes are throttled and touch only the visible rows.
 */
package de.rendavia.mticket.fragment.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.SpanUtils;
import de.rendavia.mticket.helper.StringUtils;
import de.rendavia.mticket.model.location.BaseLocation;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class LocationAdapter extends BaseAdapter implements SensorEventListener {
    private static final String TAG = "LocationAdapter";

    /**
     * Sampling period handed to registerListener, in microseconds (100 ms).
     */
    private static final int SENSOR_UPDATE_INTERVAL_US = 100 * 1000;
    /**
     * Minimum time between arrow refreshes triggered by sensor events.
     */
    private static final long DIRECTION_UPDATE_INTERVAL_MS = 80;

    /**
     * Sensor lifecycle held in mSensorState.
     */
    private static final int SENSOR_NONE = 0;
    private static final int SENSOR_FAILED = 1;
    private static final int SENSOR_REGISTERED = 2;

    /**
     * Bits of mSensorDataFlags: the first two mark a fresh reading from each sensor since the last
     * orientation was computed; FLAG_INITED is set once an orientation exists and stays set until
     * stopSensors.
     */
    private static final int FLAG_ACCELEROMETER = 1;
    private static final int FLAG_MAGNETIC = 2;
    private static final int FLAG_INITED = 4;
    private static final int NEEDED_FLAGS = FLAG_ACCELEROMETER | FLAG_MAGNETIC;

    /**
     * Tag of candidate-style rows; updateDirections recognises rows to refresh by this type.
     */
    private static class Holder {
        public final BearingImageView imgBearing;
        public final TextView tvContent;
        public final TextView tvDistance;

        public Holder(View view) {
            tvContent = (TextView) view.findViewById(R.id.tickeos_tv_content);
            tvDistance = (TextView) view.findViewById(R.id.tickeos_tv_distance);
            imgBearing = (BearingImageView) view.findViewById(R.id.tickeos_img_direction);
        }
    }

    /**
     * Tag of headline rows, whose whole view is the TextView.
     */
    private class HeadlineHolder {
        public final TextView tvContent;

        public HeadlineHolder(View view) {
            tvContent = (TextView) view;
        }
    }

    private final Context mContext;
    private final ArrayList<BaseLocation> mCandidates;
    private final SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private final float[] mRotMatrix = new float[9];
    private final float[] mOrientation = new float[3];
    /**
     * Output of Location.distanceBetween: index 0 is the distance in metres, index 1 the initial
     * bearing in degrees.
     */
    private final float[] mTempDist = new float[2];
    private final int mResource;
    private final ForegroundColorSpan mDescrTextSpan;
    private final WindowManager mWindowManager;
    private int mSensorState = SENSOR_NONE;
    private int mSensorDataFlags = 0;
    private long mLastDirectionUpdate = 0;
    private Location mMyLocation = null;
    /**
     * Two floats per candidate index i: [2i] distance, [2i+1] bearing; -1 means not yet computed.
     */
    private float[] mDistances;
    /**
     * Candidate index range, end exclusive, that shows distance and direction; the defaults cover
     * every candidate.
     */
    private int mDirectionStart = 0;
    private int mDirectionEnd = Integer.MAX_VALUE;
    private ListView mListView = null;
    private boolean mEnableLocation = true;
    private List<BaseLocation> mSelection;
    private CharSequence mSelectionHeaderText;
    private CharSequence mCandidatesHeaderText;
    /**
     * Display rotation in radians, subtracted from the arrow angle.
     */
    private float mDispRotationAngle;

    public LocationAdapter(final Context context, final int resource, ArrayList<BaseLocation> candidates, ArrayList<BaseLocation> selection) {
        Objects.requireNonNull(candidates);
        Objects.requireNonNull(selection);

        mContext = context;
        mResource = resource;
        mCandidates = candidates;
        mSelection = selection;

        int descrTextColor = EosViewUtils.getThemeColor(context, R.attr.tickeos_text_color_description);
        mDescrTextSpan = new ForegroundColorSpan(descrTextColor);

        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        // Two slots per candidate, for distance and bearing.
        mDistances = new float[mCandidates.size() << 1];
        mSelectionHeaderText = context.getText(R.string.tickeos_headline_selection_via);
        mCandidatesHeaderText = context.getText(R.string.tickeos_headline_search_candidates);

        // Marks every slot as not computed, so the first updateDirection for a row calculates it.
        Arrays.fill(mDistances, -1);
    }

    /**
     * Maps a Surface rotation constant to radians; an unknown value is logged and treated as 0.
     */
    private static float dispRotationToAngle(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0f;
            case Surface.ROTATION_90:
                return ((float) Math.PI) * 0.5f;
            case Surface.ROTATION_180:
                return (float) Math.PI;
            case Surface.ROTATION_270:
                return ((float) Math.PI) * 3f / 2f;
            default:
                LogCat.w(TAG, "screenRotationToAngle: invalid rotation: " + rotation);
                return 0f;
        }
    }

    /**
     * Registers the compass, then the accelerometer; if the accelerometer is absent the compass is
     * unregistered again, so no half set stays active. After a failure, checkEnableSensors does
     * not call this again until stopSensors resets the state to SENSOR_NONE.
     */
    private void initSensors() {
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList;

        sensorList = sm.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensorList != null && sensorList.size() > 0) {
            sm.registerListener(this, sensorList.get(0), SENSOR_UPDATE_INTERVAL_US);
        } else {
            LogCat.e(TAG, "initSensor: could not find compass");
            mSensorState = SENSOR_FAILED;
            return;
        }

        sensorList = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensorList == null || sensorList.size() <= 0) {
            LogCat.e(TAG, "initSensor: could not find accelerometer");
            sm.unregisterListener(this);
            mSensorState = SENSOR_FAILED;
            return;
        }

        sm.registerListener(this, sensorList.get(0), SENSOR_UPDATE_INTERVAL_US);

        mSensorState = SENSOR_REGISTERED;
    }

    private void updateDirection(int listpos, Holder holder, boolean forceTextUpdate) {
        if (mSelection.size() > 0) {
            // Turns a list position into a candidate index: with 3 selection rows, position 5
            // becomes 5 - 5 = 0, the first candidate. Headlines and selection rows come out
            // negative and get neither distance nor arrow.
            listpos -= mSelection.size() + 2;
        }

        TextView tvDistance = holder.tvDistance;
        BearingImageView imgBearing = holder.imgBearing;
        boolean hasDist = false;

        if (listpos >= 0) {
            BaseLocation loc = mCandidates.get(listpos);
            Location myLoc = mMyLocation;

            if (listpos >= mDirectionStart && listpos < mDirectionEnd
                    && myLoc != null && loc.hasLocation()) {

                float dist;
                float bearing;

                tvDistance.setVisibility(View.VISIBLE);

                int rawPos = listpos << 1;

                // Cache miss: compute distance and bearing once and store them until the cache is
                // reset.
                if (mDistances[rawPos] < 0) {
                    float[] dists = mTempDist;

                    Location.distanceBetween(myLoc.getLatitude(), myLoc.getLongitude(), loc.getLatitude(), loc.getLongitude(), dists);

                    dist = dists[0];

                    if (dist < 0) {
                        dist = 0;
                    }

                    mDistances[rawPos] = dist;

                    bearing = dists[1];

                    mDistances[rawPos + 1] = bearing;

                    // A freshly computed distance must be written even when the caller asked for
                    // no text update.
                    forceTextUpdate = true;
                } else {
                    dist = mDistances[rawPos];
                    bearing = mDistances[rawPos + 1];
                }

                if (forceTextUpdate) {
                    tvDistance.setText(Math.round(dist) + "m");
                }

                // The arrow appears only after an orientation has been computed and when the
                // target lies beyond half the location accuracy, e.g. with 40 m accuracy only
                // beyond 20 m.
                if ((mSensorDataFlags & FLAG_INITED) != 0 && dist > mMyLocation.getAccuracy() / 2f) {
                    imgBearing.setVisibility(View.VISIBLE);

                    // The bearing is in degrees clockwise from north; subtracting the azimuth from
                    // getOrientation and the display rotation, both radians, makes it relative to
                    // the top of the screen.
                    float direction = (float) Math.toRadians(bearing);

                    imgBearing.setBearing(direction - mOrientation[0] - mDispRotationAngle);
                } else {
                    imgBearing.setVisibility(View.INVISIBLE);
                }

                hasDist = true;
            }
        }

        if (!hasDist) {
            tvDistance.setVisibility(View.GONE);
            imgBearing.setVisibility(View.GONE);
        }
    }

    /**
     * Without a ListView the whole list is redrawn through the base class, which skips this
     * adapter's cache reset, so cached distances survive.
     */
    private void updateDirections() {
        ListView listView = mListView;

        if (listView == null) {
            super.notifyDataSetChanged();
        } else {
            int listStart = listView.getFirstVisiblePosition();
            // Bounded by both the child count and the rows left from the first visible position.
            int listEnd = Math.min(listView.getChildCount(), getCount() - listStart);

            for (int i = 0; i < listEnd; i++) {
                View view = listView.getChildAt(i);
                Object tag;

                if (view != null && (tag = view.getTag()) instanceof Holder) {
                    int listPos = i + listStart;

                    // false keeps the distance text unless it was just computed; only the arrow is
                    // redrawn.
                    updateDirection(listPos, (Holder) tag, false);
                }
            }
        }
    }

    /**
     * Clamps the range to real candidate indices; sensors are kept only when that range is
     * non-empty, a location is known and location use is enabled. E.g. start 5 and end 3 stop
     * registered sensors.
     */
    public void checkEnableSensors() {
        int dirStart = Math.max(mDirectionStart, 0);
        int dirEnd = Math.min(mDirectionEnd, mCandidates.size());

        if (dirEnd <= dirStart || mMyLocation == null || !mEnableLocation) {
            if (mSensorState == SENSOR_REGISTERED) {
                stopSensors();
            }
        } else if (mSensorState == SENSOR_NONE) {
            initSensors();
        }
    }

    /**
     * With no selection there is no headline and 0 is returned, which is the first candidate row.
     */
    public int getCandidateHeaderPosition() {
        int pos;
        if (mSelection.size() > 0) {
            pos = 1 + mSelection.size();
        } else {
            pos = 0;
        }

        return pos;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        // The two headlines are counted only when the selection is non-empty.
        int count = mCandidates.size();

        if (mSelection.size() > 0) {
            count += 2 + mSelection.size();
        }

        return count;
    }

    @Override
    public Object getItem(int listpos) {
        // Walks the sections in row order; e.g. with 2 selection entries, 0 is the selection
        // headline, 1 to 2 the selection, 3 the candidates headline and 4 candidate 0.
        int selSize = mSelection.size();

        if (selSize > 0) {
            if (listpos == 0) {
                return mSelectionHeaderText;
            } else {
                listpos--;
            }

            if (listpos < selSize) {
                return mSelection.get(listpos);
            }

            listpos -= selSize;

            if (listpos == 0) {
                return mCandidatesHeaderText;
            } else {
                listpos--;
            }
        }

        return mCandidates.get(listpos);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 for location rows and 1 for headlines, matching the two types of
        // getViewTypeCount.
        return getItem(position) instanceof BaseLocation ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object obj = getItem(position);
        BaseLocation loc;
        Object tag;

        if (obj instanceof BaseLocation) {
            loc = (BaseLocation) obj;

            tag = convertView != null ? convertView.getTag() : null;

            Holder holder;

            // A recycled view is reused only when its tag fits the row kind; otherwise a fresh one
            // is inflated.
            if (!(tag instanceof Holder)) {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                convertView = inflater.inflate(mResource, parent, false);
                holder = new Holder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (Holder) tag;
            }

            TextView tvContent = holder.tvContent;
            SpannableStringBuilder builder = SpanUtils.clear(mSpanBuilder);

            builder.append(loc.getName());

            // The region goes on a second line in the description colour and small size, only when
            // it holds a visible character.
            if (StringUtils.isGraphic(loc.getRegion())) {
                builder.append("\n");

                int regionStart = builder.length();

                builder.append(loc.getRegion());

                builder.setSpan(mDescrTextSpan, regionStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(SpanUtils.SPAN_SMALL, regionStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            tvContent.setText(builder);

            // Selection rows pass here too and end up with a negative candidate index, which hides
            // distance and arrow.
            updateDirection(position, holder, true);
        } else if (obj instanceof CharSequence) {
            tag = convertView != null ? convertView.getTag() : null;

            HeadlineHolder holder;

            if (!(tag instanceof HeadlineHolder)) {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                convertView = inflater.inflate(R.layout.fragment_productlist_category, parent, false);
                holder = new HeadlineHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (HeadlineHolder) tag;
            }

            holder.tvContent.setText((CharSequence) obj);
        } else {
            // Items are only locations or headline text; anything else is rejected.
            throw new IllegalStateException();
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headline rows cannot be clicked.
        Object item = getItem(position);

        return item instanceof BaseLocation;
    }

    /**
     * Selection rows are positions 1 to count, e.g. 1 and 2 for two entries; position 0 is the
     * headline.
     */
    public boolean isSelection(int listpos) {
        int count = mSelection.size();

        return count > 0 && listpos > 0 && listpos < count + 1;
    }

    /**
     * Resets the distance cache because the candidates may have changed. E.g. 10 candidates need
     * 20 floats: a 100-float array is replaced, since it exceeds 32 and 80, while a 60-float array
     * is kept.
     */
    @Override
    public void notifyDataSetChanged() {
        float[] dists = mDistances;
        int distsLength = dists.length;
        int candsLength = mCandidates.size();
        int candsLength2 = candsLength << 1;

        // re-allocate if the array is too small or far larger than needed
        if (distsLength < candsLength2 || (distsLength > 32 && distsLength > candsLength * 8)) {
            dists = mDistances = new float[candsLength2];
        }

        // Only the slots for current candidates are reset; any extra tail is left as is.
        Arrays.fill(dists, 0, candsLength2, -1);

        super.notifyDataSetChanged();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    /**
     * Stores each reading and waits until both sensors have reported since the last computation.
     * It then clears those two bits, so a new orientation again needs one fresh value from each
     * sensor.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, mGravity, 0, 3);
                mSensorDataFlags |= FLAG_ACCELEROMETER;
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
                mSensorDataFlags |= FLAG_MAGNETIC;
                break;

            default:
                LogCat.e(TAG, "onSensorChanged: unknown sensor: " + event.sensor.getType());
                break;
        }

        if ((mSensorDataFlags & NEEDED_FLAGS) != NEEDED_FLAGS) {
            // not all sensor data already updated
            return;
        }

        // reset flags
        mSensorDataFlags &= ~NEEDED_FLAGS;

        float[] rotMatrix = mRotMatrix;

        // No orientation when the rotation matrix cannot be built from the readings; FLAG_INITED
        // then stays unchanged.
        if (!SensorManager.getRotationMatrix(rotMatrix, null, mGravity, mGeomagnetic)) {
            return;
        }

        updateScreenRotation();

        mSensorDataFlags |= FLAG_INITED;

        SensorManager.getOrientation(rotMatrix, mOrientation);

        long now = SystemClock.elapsedRealtime();

        // Refreshes the visible arrows at most once per interval, and only once a location is
        // known.
        if (now > mLastDirectionUpdate + DIRECTION_UPDATE_INTERVAL_MS &&
                mMyLocation != null) {
            updateDirections();
            mLastDirectionUpdate = now;
        }
    }

    /**
     * Candidate indices, end exclusive; sensors are re-evaluated at once for the new range.
     */
    public void setDirectionItemRange(int start, int end) {
        mDirectionStart = start;
        mDirectionEnd = end;
        checkEnableSensors();
    }

    /**
     * Sensors are not changed here; the flag is read at the next checkEnableSensors.
     */
    public void setEnableLocation(boolean flag) {
        mEnableLocation = flag;
    }

    public void setListView(ListView view) {
        mListView = view;
    }

    /**
     * Cached distances depend on the own position, so they are all reset. Math.min guards the case
     * where the candidates outgrew the array before notifyDataSetChanged reallocated it.
     */
    public void setMyLocation(Location location) {
        mMyLocation = location;
        Arrays.fill(mDistances, 0, Math.min(mCandidates.size() << 1, mDistances.length), -1f);
        checkEnableSensors();
        updateDirections();
    }

    public void setSelectionHeaderText(CharSequence text) {
        mSelectionHeaderText = text;
    }

    /**
     * Also clears FLAG_INITED, so arrows stay hidden until a new orientation has been computed.
     */
    public void stopSensors() {
        ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        mSensorState = SENSOR_NONE;
        mSensorDataFlags = 0;
    }

    public void updateScreenRotation() {
	final int rotation = mWindowManager.getDefaultDisplay().getRotation();

        mDispRotationAngle = dispRotationToAngle(rotation);
    }
}
