/*
 * A form field in which the user picks one or more locations, either in the built-in
 * LocationFragment or in an external picker activity, and which can fill itself with the nearest
 * location found from the device position. onCreateView and onResume call
 * maybeEnableLocationRequest, which checks the preference, backend feature, geo_url key and
 * permission before requestLocation reads the last known fix and asks the LocationManager for one
 * live fix. Each fix goes to handleMyLocationUpdate, which sends a geo lookup whose results are
 * sorted by distance, may become the value and are handed to any open picker. mLocations holds the
 * value, mLocatingState drives the progress bar, and stopLocationRequest resets the listener,
 * lookup and state before each new request, on timeout and on destroy.
 */
package de.rendavia.mticket.view.viewtypes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.TICKeosMobileShopLocationImpl;
import de.rendavia.mticket.TickeosLibraryBaseProduct;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.PermissionRequiredDialog;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LocationManagerUtils;
import de.rendavia.mticket.common.LocationUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.debug.invocation.InvocationGson;
import de.rendavia.mticket.fragment.location.LocationFragment;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.peer.invocation.InvocationEvent;
import de.rendavia.mticket.peer.invocation.ProductInvocationEvent;
import de.rendavia.mticket.request.location.GeoLocationRequest;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rendavia.mticket.view.validator.Validator;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.rendavia.ticketkauf.service.RequestResult;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewTypeLocation extends ViewType implements LocationListener {

    private static final String TAG = "ViewTypeLocation";

    /**
     * State keys pass through getStateTag, which scopes them to this class, before they are used
     * in the Bundle.
     */
    private static final String KEY_REQUESTED_PERMISSION = "REQ_PERMISSION";
    /**
     * Tail of the fragment tag built by getFragmentTag, used to find an open LocationFragment so
     * live results can be pushed into it.
     */
    private static final String TAIL_LOCATION = "LOCATION";
    /**
     * Keys in the model content; the presence of geo_url gates all automatic locating, and
     * autocomplete_url gates pushing geo results to the picker.
     */
    private static final String GEO_URL = "geo_url";
    private static final String AUTOCOMPLETE_URL = "autocomplete_url";
    private static final String KEY_LOCATIONS = "LOCATIONS";

    /**
     * Request codes that tell the built-in fragment's result apart from the external picker
     * activity's result in onActivityResult.
     */
    private static final int REQUEST_LOCATION = 10;
    private static final int REQUEST_LOCATION_PICKER = 11;

    /**
     * LOCATE_LOCATING shows the progress bar and, with mGeoResults, keeps
     * maybeEnableLocationRequest from starting a second request.
     */
    private static final int LOCATE_NONE = 0;
    private static final int LOCATE_LOCATING = 1;

    /**
     * Maximum location fetch request duration in milliseconds.
     */
    private static final int LOCATION_TIMEOUT_MS = 30000;

    /**
     * Current field value; null means no value. For the "via" field the whole list is sent,
     * otherwise only the first element.
     */
    private List<BaseLocation> mLocations;
    /**
     * Stays null until a lookup returns a non-empty list; once set, maybeEnableLocationRequest no
     * longer starts new requests.
     */
    private List<BaseLocation> mGeoResults = null;

    /**
     * Becomes true after the first non-silent permission prompt and is passed as the silent flag,
     * so the user is prompted at most once; it survives via saveInstanceState.
     */
    private boolean mRequestedPermission = false;
    private View mProgressbar;
    private int mLocatingState = LOCATE_NONE;
    private Location mMyLocation = null;
    /**
     * The in-flight geo lookup; it is cancelled before being replaced and in stopLocationRequest,
     * so at most one runs.
     */
    private AsyncTask<?, ?, ?> mLocationRequestTask;
    /**
     * Posted by requestLocation as a fallback that ends locating after LOCATION_TIMEOUT_MS if no
     * fix arrives.
     */
    private final Runnable mLocationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopLocationRequest();
        }
    };

    public ViewTypeLocation(LayoutFieldView fieldView) {
        super(fieldView);
        // Replaces the required-field message with a location-specific one, then adds the count
        // check as an extra validator.
        changeValidatorMessage();
        getValidators().add(new LocationCountValidator(this));
    }

    /**
     * Checks the number of selected locations against the optional "min" and "max" entries in the
     * model content; a null list counts as 0, and entries that are absent or not primitives are
     * skipped. Example: min 1 with no selection gives 0 < 1, so validation fails with the min
     * message showing "0".
     */
    private class LocationCountValidator extends Validator {

        public LocationCountValidator(ViewType type) {
            super(type, null);
        }

        @Override
        public boolean onValidate(ViewType view, boolean isValidateValue) {
            final int locationCount = mLocations == null ? 0 : mLocations.size();
            final JsonElement minE = ViewTypeLocation.this.getModel().getContent().get("min");
            if (minE instanceof JsonPrimitive && locationCount < minE.getAsInt()) {
                setErrorMessage(ViewTypeLocation.this.getContext().getString(R.string.tickeos_validator_locationcount_min, String.valueOf(locationCount)));
                return false;
            }

            final JsonElement maxE = ViewTypeLocation.this.getModel().getContent().get("max");
            if (maxE instanceof JsonPrimitive && locationCount > maxE.getAsInt()) {
                setErrorMessage(ViewTypeLocation.this.getContext().getString(R.string.tickeos_validator_locationcount_max, String.valueOf(locationCount)));
                return false;
            }
            return true;
        }
    }

    private void changeValidatorMessage() {
        // Only changes the message when a RequiredValidator is registered; the index is negative
        // otherwise.
        int index = getValidators().getValidatorIndexByClass(RequiredValidator.class);
        if (index >= 0) {
            getValidators().get(index).setErrorMessage(getContext().getString(R.string.validator_location));
        }
    }

    /**
     * Returns true only when fine location is granted. When it is not and silent is false, it
     * records the prompt and either shows this field's own explanation dialog, when the system
     * says a rationale is due, or hands the request to the fragment. In silent mode it only
     * returns false.
     */
    private boolean checkLocationPermission(boolean silent) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!silent) {
                mRequestedPermission = true;
                // at first request, do a rationale request
                // if "never ask again" is set or second request was done do a calling notifyFieldPermissionRequired
                if (getFragment().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showLocationPermissionDialog(false);
                } else
                    getFragment().notifyFieldPermissionRequired(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            return false;
        }
        return true;
    }

    /**
     * Creates and returns a {@link android.location.Criteria} object for location requests.
     */
    public static Criteria createLocationCriteria() {
        // Low horizontal accuracy lets coarse providers such as network match, so a fix is
        // possible without GPS; the same criteria select providers and request the single update.
        Criteria criteria = new Criteria();
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
        return criteria;
    }

    /**
     * Joins complete names with newlines, for example [A, B] gives "A\nB"; a null or empty list
     * gives null display text.
     */
    private String formatLocations(List<BaseLocation> locations) {
        if (locations != null && locations.size() > 0) {
            StringBuilder ret = new StringBuilder();
            int i = 0;
            for (BaseLocation location : locations) {
                if (i > 0) {
                    ret.append("\n");
                }
                ret.append(location.getCompleteName());
                i += 1;
            }
            return ret.toString();
        }
        return null;
    }

    private String getAutoCompleteUrl() {
        // Yields an empty string when the key is absent; callers check hasContentKey first where
        // that matters.
        return (hasContentKey(AUTOCOMPLETE_URL)) ?
                UriHelper.formatUrl(getModel().getContent().get(AUTOCOMPLETE_URL).getAsString()) : "";
    }

    /**
     * Returns null when the block has no fragment, the fragment has no manager, or no fragment
     * uses the tag; the cast is unchecked, so the caller must ask for the type stored under that
     * tag.
     */
    private <T extends Fragment> T getFragmentByTail(String tail) {
        BaseFragment baseFragment = getFieldView().getBlock().getFragment();
        if (baseFragment == null) {
            return null;
        }
        EosFragmentManager fm = baseFragment.getEosFragmentManager();
        if (fm == null) {
            return null;
        }
        //noinspection unchecked
        return (T) fm.getFragment(getFragmentTag(tail));
    }

    private String getFragmentTag(String tail) {
        // Example: product P, request block "b", field "from" and tail LOCATION give
        // "field:P/b/from/LOCATION", unique per field.
        StringBuilder sb = new StringBuilder();
        sb.append("field:");
        sb.append(getProductIdentifier()).append("/");
        sb.append(getModel().getRequestBlock()).append("/");
        sb.append(getModel().getName()).append("/");
        sb.append(tail);
        return sb.toString();
    }

    private String getGeoUrl() {
        return (hasContentKey(GEO_URL)) ? UriHelper.formatUrl(getModel().getContent().get(GEO_URL).getAsString()) : "";
    }

    private String getStateTag(String tail) {
        return getStateTag(ViewTypeLocation.class, tail);
    }

    /**
     * isCurrent is true when the fix is the newest one expected. A provisional last known fix
     * still fills geo results, but it neither ends locating nor auto-sets the value. Locating is
     * marked before the lookup so the progress bar shows during the HTTP call, and any early exit
     * resets it.
     */
    private void handleMyLocationUpdate(final Location myLocation, final boolean isCurrent) {
        setMyLocation(myLocation);
        setLocatingState(LOCATE_LOCATING);
        if (!getModel().getContent().has(GEO_URL)) {
            LogCat.e(TAG, "handleMyLocationUpdate: " + GEO_URL + " == null");
            setLocatingState(LOCATE_NONE);
            return;
        }

        final GeoLocationRequest geoLocation;
        try {
            geoLocation = GeoLocationRequest.create(getContext(), getGeoUrl(), myLocation);
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "handleMyLocationUpdate", e);
            setLocatingState(LOCATE_NONE);
            return;
        }

        de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<List<BaseLocation>> myLocationCallback = new de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<List<BaseLocation>>() {

            @Override
            public void onAuthRequired() {
                // empty
            }

            @Override
            public void onRequestResult(RequestResult<List<BaseLocation>> result) {
                // Only a current fix ends locating, so a provisional lookup that finishes first
                // keeps the bar visible while the live fix is pending.
                if (isCurrent) {
                    setLocatingState(LOCATE_NONE);
                }
                // A missing response, non-200 status or empty list leaves mGeoResults unchanged,
                // so a later maybeEnableLocationRequest may try again.
                if (result.getResponse() == null || result.getResponse().getHttpResponseStatus().getStatusCode() != 200) {
                    return;
                }
                List<BaseLocation> locations = result.getData();
                if (locations == null || locations.isEmpty()) {
                    return;
                }
                // Sorted nearest first, so index 0 below is the closest location to the fix.
                locations = LocationUtils.getSortedPointsByDistanceTo(locations, myLocation);

                // only if it is the newly fetched value and user has not already entered something
                if (isCurrent && !hasValue()) {
                    setValueLocations(Collections.singletonList(locations.get(0)));
                    // Builds the correction note: two leading spaces, the first replaced by a
                    // place icon through the ImageSpan over [0, 1), with the whole text aligned to
                    // the opposite side.
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    sb.append("  ").append(getContext().getString(R.string.tickeos_location_auto_set));
                    sb.setSpan(new ImageSpan(getContext(), R.drawable.tickeos_ic_action_place), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setCorrectionMessage(sb);
                }
                setGeoResults(locations);
            }
        };

        // Cancels any earlier lookup so only the newest fix's request stays tracked.
        if (mLocationRequestTask != null) {
            mLocationRequestTask.cancel(true);
            mLocationRequestTask = null;
        }
        de.rendavia.ticketkauf.service.HttpRequestTask<List<BaseLocation>> task = new de.rendavia.ticketkauf.service.HttpRequestTask<>(myLocationCallback);
        mLocationRequestTask = task;
        task.execute(geoLocation);
    }

    private boolean hasContentKey(String key) {
        return getModel().getContent().has(key);
    }

    /**
     * Three gates: the user preference (default true), the backend's geolocation feature and a
     * configured geo_url; failing any one stops locating. requestPermission is passed as the
     * silent flag to checkLocationPermission, and a denied permission also stops locating.
     */
    private void maybeEnableLocationRequest(boolean requestPermission) {

        if (SharedPrefs.readBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true)
                && BackendManager.getActiveBackend().hasFeatureGeolocationStation()
                && hasContentKey(GEO_URL)) {
            // if location is not yet fetching and we have no results yet
            if (mLocatingState == LOCATE_NONE && mGeoResults == null) {
                if (checkLocationPermission(requestPermission)) {
                    // On API 23 and newer, a preference that was never stored calls for the
                    // consent dialog first. Example: nothing stored and requestPermission false
                    // shows the dialog; with requestPermission true the preference is stored as
                    // true and locating starts directly.
                    boolean showDialog = (Build.VERSION.SDK_INT >= 23 && !SharedPrefs.contains(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION));
                    if (showDialog && requestPermission) {
                        SharedPrefs.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
                        showDialog = false;
                    }
                    if (showDialog) {
                        showLocationPermissionDialog(true);
                    } else {
                        requestLocation();
                    }
                } else {
                    stopLocationRequest();
                }
            }
        } else {
            stopLocationRequest();
        }
    }

    private void requestLocation() {
        // Clears any earlier listener, lookup and state before starting again.
        stopLocationRequest();
        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        boolean canFine = (pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED);
        boolean canCoarse = (pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED);
        boolean requestedUpdate = false;

        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        // Last known fix tried from GPS (fine only), then network (fine or coarse), then passive
        // (fine only); the first non-null one wins.
        Location lastLocation = null;
        if (canFine) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (lastLocation == null && (canFine || canCoarse)) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (lastLocation == null && canFine) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

        final Criteria criteria = ViewTypeLocation.createLocationCriteria();
        List<String> bestProvider = locationManager.getProviders(criteria, true);
        // A live single update is requested only when an enabled provider matches the criteria;
        // the null looper delivers it on the calling thread's looper, and an
        // IllegalArgumentException is logged and leaves requestedUpdate false.
        if (LocationManagerUtils.hasEnabledProvider(locationManager, bestProvider)) {
            try {
                locationManager.requestSingleUpdate(criteria, this, null);
                setLocatingState(LOCATE_LOCATING);
                requestedUpdate = true;
            } catch (IllegalArgumentException e) {
                LogCat.stackTrace(TAG, "requestLocation", e);
            }
        }

        if (lastLocation != null) {
            // When a live fix is coming, the last known fix is handled as provisional (isCurrent
            // false); with no live request it is the final one.
            handleMyLocationUpdate(lastLocation, !requestedUpdate);
        } // else onLocationChanged() will handle this

        // Fallback: stop location fetch request after a while.
        getFieldView().postDelayed(mLocationTimeoutRunnable, LOCATION_TIMEOUT_MS);
    }

    /**
     * Stores the results and, only when autocomplete is configured and the picker is open, gives
     * it a copy and clears its loading flag.
     */
    private void setGeoResults(final List<BaseLocation> geoResults) {
        mGeoResults = geoResults;
        if (hasContentKey(AUTOCOMPLETE_URL)) {
            final LocationFragment fragment = getFragmentByTail(TAIL_LOCATION);
            if (fragment != null) {
                fragment.setLocalCandidates(new ArrayList<>(geoResults));
                fragment.setLoadingLocalCandidates(false);
            }
        }
    }

    /**
     * Mirrors the device position into the open picker, if any, so it can show distances.
     */
    private void setMyLocation(final Location myLocation) {
        mMyLocation = myLocation;
        final LocationFragment fragment = getFragmentByTail(TAIL_LOCATION);
        if (fragment != null) {
            fragment.setMyLocation(myLocation);
        }
    }

    /**
     * Opens the built-in picker seeded with a copy of the current selection, the last selected
     * name, a selection limit from "max" for the "via" field, the locating state, the position and
     * any geo results. The target fragment and REQUEST_LOCATION route its result back to
     * onActivityResult.
     */
    private void showLocationFragment() {
        String lastVia = null;
        if (mLocations != null && mLocations.size() > 0) {
            lastVia = mLocations.get(mLocations.size() - 1).getCompleteName();
        }
        final ArrayList<BaseLocation> initialValues = (mLocations != null) ? new ArrayList<>(mLocations) : null;
        final LocationFragment fragment = new LocationFragment(
                getAutoCompleteUrl(),
                lastVia, initialValues,
                getModel().getLabel()
        );
        if ("via".equals(getModel().getName())) {
            final JsonElement maxE = getModel().getContent().get("max");
            if (maxE instanceof JsonPrimitive) {
                fragment.setMaxSelection(maxE.getAsInt());
            }
        }
        fragment.setLoadingLocalCandidates(mLocatingState == LOCATE_LOCATING);
        fragment.setMyLocation(mMyLocation);
        fragment.setTargetFragment(getFieldView().getBlock().getFragment(), REQUEST_LOCATION);
        if (mGeoResults != null) {
            fragment.setLocalCandidates(new ArrayList<>(mGeoResults));
        }
        startFragment(fragment, "LocationFragment");
    }

    /**
     * hasPermission false makes this a rationale before the system request: positive hands over to
     * notifyFieldPermissionRequired, and the neutral button, added only in this mode, opens app
     * settings. hasPermission true makes it a consent dialog whose positive button re-enters
     * maybeEnableLocationRequest(true). Every button except negative stores the preference as
     * true; negative stores false, which turns off automatic locating.
     */
    private void showLocationPermissionDialog(final boolean hasPermission) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final boolean checked = which != DialogInterface.BUTTON_NEGATIVE;
                SharedPrefs.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, checked);

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (!hasPermission) {
                            getFragment().notifyFieldPermissionRequired(Manifest.permission.ACCESS_FINE_LOCATION);
                        } else {
                            maybeEnableLocationRequest(true);
                        }
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        Intent intent = PermissionRequiredDialog.createAppSettingsIntent(getContext());
                        startActivityForResult(intent, 0);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext()
        ).setTitle(R.string.tickeos_title_permission_required_findlocationstation)
                .setMessage(R.string.tickeos_msg_permission_required_findlocationstation)
                .setNegativeButton(R.string.dialog_cancel,
                        listener)
                .setPositiveButton(R.string.dialog_set, listener);
        if (!hasPermission)
            builder.setNeutralButton(R.string.dialog_settings, listener);
        builder.show();
    }

    /**
     * Starts the configured location picker activity. See {@link TICKeosMobileShopLocationImpl}.
     */
    private boolean startLocationActivity(Intent settingIntent) {
        Intent intent = new Intent(settingIntent);
        intent.putExtra("de.rendavia.mticket.TickeosLibrary.BACKEND", BackendManager.getActiveBackend().getKey());
        if (mLocations != null && mLocations.size() > 0) {
            intent.putExtra("de.rendavia.mticket.TickeosLibrary.LOCATION", new TICKeosMobileShopLocationImpl(mLocations.get(0)));
        }
        try {
            startActivityForResult(intent, REQUEST_LOCATION_PICKER);
            return true;
        } catch (ActivityNotFoundException e) {
            LogCat.stackTrace(TAG, e);
            return false;
        }
    }

    /**
     * Listener removal is attempted only while a location permission is held. The lookup is then
     * cancelled and the state reset, which hides the progress bar.
     */
    private void stopLocationRequest() {
        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        boolean canFine = (pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED);
        boolean canCoarse = (pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED);
        if (canFine || canCoarse) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(this);
        }

        if (mLocationRequestTask != null) {
            mLocationRequestTask.cancel(true);
            mLocationRequestTask = null;
        }
        setLocatingState(LOCATE_NONE);
    }

    @Override
    public void forceSetValueJson(JsonElement value) {
        forceSetValueLocations(getLocationsFromJson(value));
    }

    /**
     * Unlike setValueLocations, this does not refresh the progress bar.
     */
    public void forceSetValueLocations(List<BaseLocation> value) {
        forceSetValue(formatLocations(value));
        mLocations = value;
    }

    public List<BaseLocation> getLocations() {
        return mLocations;
    }

    /**
     * Tries a single object first and wraps it in a one-element list; when Gson throws a parse
     * exception, such as for an array, it retries as a list. A null single result or two parse
     * failures give null.
     */
    @Nullable
    public List<BaseLocation> getLocationsFromJson(JsonElement baseElement) {
        try {
            BaseLocation single = GsonUtils.getGson().fromJson(baseElement, BaseLocation.class);
            return single != null ? Collections.singletonList(single) : null;
        } catch (JsonParseException e) {
            try {
                return GsonUtils.getGson().fromJson(baseElement, BaseLocation.TYPE_LOCATION_LIST);
            } catch (JsonParseException e2) {
                LogCat.stackTrace(TAG, e2);
                return null;
            }
        }
    }

    @Override
    public boolean isEmpty(boolean isValidateValue) {
        // Empty also when the base value is set but no locations are held.
        return super.isEmpty(isValidateValue) || getLocations() == null || getLocations().size() <= 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK or intermediate result carries a list, which replaces the value whole.
        if (requestCode == REQUEST_LOCATION) {
            // RESULT_INTERMEDIATE is accepted besides RESULT_OK from the built-in picker.
            if (resultCode == Activity.RESULT_OK || resultCode == LocationFragment.RESULT_INTERMEDIATE) {
                setValueLocations(data.<BaseLocation>getParcelableArrayListExtra(LocationFragment.RESULT_LOCATION));
            }
        } else if (requestCode == REQUEST_LOCATION_PICKER) {
            Throwable error = null;
            TICKeosMobileShopLocationImpl externalLocation = null;
            try {
                if (resultCode == Activity.RESULT_OK) {
                    externalLocation = data.getParcelableExtra("de.rendavia.mticket.TickeosLibrary.LOCATION");
                    if (externalLocation != null) {
                        setValueLocations(Collections.singletonList(TickeosLibraryBaseProduct.convertMobileShopLocationToBaseLocation(externalLocation)));
                    } else {
                        setValueLocations(null);
                    }
                }
            } catch(Throwable ex) {
                error = ex;
                throw ex;
            } finally {
                final boolean result = resultCode == Activity.RESULT_OK;
                final JsonObject body = new JsonObject();
                body.add("productData", InvocationGson.getGson().toJsonTree(externalLocation));
                final ProductInvocationEvent event = new ProductInvocationEvent(InvocationEvent.KIND_CALLBACK, "locationPicker", body, new JsonPrimitive(result), error);
                TickeosLibraryInternal.insertInvocation(getContext(), event);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected ViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField field) {
        // The progress bar reference is taken before setLocatingState so the bar matches the
        // current state, and only then may automatic locating begin.
        final ViewHolder holder = new DialogViewHolder((ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_default, getFieldView(), false));
        holder.setLabelText(field.getLabel());
        mProgressbar = holder.getRootView().findViewById(R.id.tickeos_progressbar);
        setLocatingState(mLocatingState);
        maybeEnableLocationRequest(mRequestedPermission);
        return holder;
    }

    @Override
    public void onDestroy() {
        // Stops first so the LocationManager drops this listener and no lookup outlives the field.
        stopLocationRequest();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A live fix is always current, so it may auto-set the value and ends locating when its
        // lookup returns.
        setMyLocation(location);
        handleMyLocationUpdate(location, true);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onResume() {
        super.onResume();
        maybeEnableLocationRequest(mRequestedPermission);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onViewClick(ViewHolder holder) {
        boolean startedLocationActivity = false;
        if (BackendManager.getActiveBackend().hasFeatureCustomLocationPicker()) {
            final Intent settingIntent = TickeosLibraryInternal.getSetting("de.rendavia.mticket.TickeosLibrary.LOCATIONPICKER." + BackendManager.getActiveBackend().getKey());
            if (settingIntent != null) {
                startedLocationActivity = startLocationActivity(settingIntent);
            }
        }
        if (! startedLocationActivity)
            showLocationFragment();
    }

    @Override
    public void putJsonValue(JsonObject jsonObject, boolean ignoreLocalErrors, boolean forFavourite) {
        if (mLocations != null && mLocations.size() > 0) {
            // field "via" is sent as a JSON array
            if (getJsonFieldName().equals("via")) {
                addJsonElementToRequestBlock(jsonObject, GsonUtils.getGson().toJsonTree(mLocations));
            } else {
                addJsonElementToRequestBlock(jsonObject, GsonUtils.getGson().toJsonTree(mLocations.get(0)));
            }
        }
    }

    @Override
    public void restoreInstanceState(final Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        mRequestedPermission = savedInstanceState.getBoolean(getStateTag(KEY_REQUESTED_PERMISSION));
        final ArrayList<BaseLocation> locations = savedInstanceState.getParcelableArrayList(getStateTag(KEY_LOCATIONS));
        if (locations != null) {
            mLocations = locations;
        }
    }

    @Override
    public void saveInstanceState(final Bundle outState) {
        super.saveInstanceState(outState);
        outState.putBoolean(getStateTag(KEY_REQUESTED_PERMISSION), mRequestedPermission);
        if (mLocations != null) {
            outState.putParcelableArrayList(getStateTag(KEY_LOCATIONS), new ArrayList<>(mLocations));
        }
    }

    /**
     * The bar shows only while locating and the field is still empty, so an auto-fill or user
     * choice hides it; before onCreateView there is no bar and only the state is stored.
     */
    public void setLocatingState(final int locatingState) {
        mLocatingState = locatingState;
        if (mProgressbar != null) {
            mProgressbar.setVisibility((mLocatingState == LOCATE_LOCATING && !hasValue()) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setValue(String value) {
        if (value != null && !value.equals("{}")) {
            try {
                mLocations = getLocationsFromJson(new JsonParser().parse(value));
            } catch (JsonParseException e) {
                LogCat.stackTrace(TAG, e);
                mLocations = null;
            }
            super.setValue(formatLocations(mLocations));
        }
        setLocatingState(mLocatingState);
    }

    /**
     * The list is stored before the display text, and the bar is refreshed because hasValue may
     * have changed.
     */
    public void setValueLocations(List<BaseLocation> locations) {
        mLocations = locations;
        forceSetValue(formatLocations(locations));
        setLocatingState(mLocatingState);
    }

}
