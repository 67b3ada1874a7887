package de.rendavia.mticket.view.viewtypes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.gson.ValidatorDeserializer;
import de.rendavia.mticket.gson.VisibleIfDeserializer;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.content.ChangeableIf;
import de.rendavia.mticket.model.content.ChangeableIfAlways;
import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.price.DateCorrection;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.FieldEvent;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.UnhandledError;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rendavia.mticket.view.validator.ValidatorList;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.rendavia.mticket.view.viewtypes.content.VisibleIf;
import de.rendavia.mticket.view.viewtypes.content.VisibleIfAlways;
import de.tickeos.mobile.android.R;

import java.util.List;
import java.util.Map;

/**
 * Base for one form field: owns the current value, validators, visibility and changeable rules,
 * and writes its value into the request JSON.
 */
public abstract class ViewType implements View.OnClickListener {

    private static final String TAG = "ViewType";

    protected static final String VALUE = "value";

    private static final String DEFAULT = "default";

    private static final String REQUIRED = "required";

    private static final String SAVE_TO_FAVOURITES = "save_to_favourites";

    public static final int REQUEST_FIRST_SUB = 10;

    protected static final int ID_VALUE = 1;

    protected static final int ID_ERROR = 2;

    private final LayoutFieldView mFieldView;
    private final View mView;
    private final ViewHolder mViewHolder;
    private String mCurrentValue;
    private VisibleIf mVisibleIf;
    public ChangeableIf mChangeableIf;
    // Visibility set locally, independent of the configured visibility
    private boolean mVisibleLocal = true;
    private FieldHandler mContainerFieldHandler;
    private String mCurrentError;
    private ValidatorList mValidators;
    private boolean mResumed;
    protected boolean mEnabled = true;
    private String mValidateValue;

    /**
     * Default ViewType constructor to create a new ViewType from his LayoutFieldView.<br />
     * Sets visibility and changeable status.
     *
     * @param fieldView The LayoutFieldView to create a ViewType for.
     */
    public ViewType(LayoutFieldView fieldView) {
        // Starts enabled; the constructor then re-enables or disables according to the
        // "changeableif" rule.
        this(fieldView, true);
    }

    /**
     * Order matters: validators are parsed before onCreateView so subclasses can use them, and
     * visibility and changeable rules are parsed only after the view exists, because
     * updateViewVisibility and setViewEnabled act on mView. Subclass overrides run here before
     * subclass fields are initialised.
     */
    public ViewType(LayoutFieldView fieldView, boolean enabled) {
        // Runs before mFieldView is set; this is harmless only because getView() is still null, so
        // updateView is skipped.
        setViewEnabled(enabled);
        this.mFieldView = fieldView;

        // Parse Validators
        mValidators = parseValidators();

        final Context context = fieldView.getContext();
        mViewHolder = onCreateView(LayoutInflater.from(context), getModel());

        if (mViewHolder != null) {
            this.mView = mViewHolder.getRootView();
        } else {
            this.mView = null;
        }

        setDescription();

        // create VisibleIf
        mVisibleIf = parseVisibleIf(this, getFieldView().getModel().getContent().get("visibleif"));

        // create ChangeableIf
        mChangeableIf = parseChangeableIf(getFieldView().getModel().getContent().get("changeableif"));

        updateViewVisibility();
        // Overrides the enabled flag passed in: a field that is not changeable is always disabled
        // after construction.
        setViewEnabled(isChangable());

        if (mView != null) {
            mView.setOnClickListener(this);
        }
        if (mViewHolder != null) {
            // Focus is configured only when a view exists, so the field is skipped in focus search
            // when hidden or not changeable.
            fieldView.setFocusable(isFocusable());
            fieldView.setFocusableInTouchMode(isFocusable());
        }
    }

    /**
     * Returns the named array inside block, creating and attaching an empty one when absent. The
     * cast fails if the key holds a non-array element.
     */
    public static JsonArray getRequestBlockArray(final JsonObject block, final String arrayName) {
        JsonArray array = (JsonArray) block.get(arrayName);
        if (array == null) {
            array = new JsonArray();
            block.add(arrayName, array);
        }
        return array;
    }

    /**
     * Same as getRequestBlockArray but for a nested object, so repeated fields share one request
     * block object.
     */
    public static JsonObject getRequestBlockObject(final JsonObject block, final String objectName) {
        JsonObject object = (JsonObject) block.get(objectName);
        if (object == null) {
            object = new JsonObject();
            block.add(objectName, object);
        }
        return object;
    }

    private static ChangeableIf parseChangeableIf(JsonElement changeable) {
        if (!GsonUtils.isNull(changeable)) {
            return GsonUtils.getGson().fromJson(changeable, ChangeableIf.class);
        }
        // If no "changeableif"-parameter is set, we use the ChangeableIfAlways Class as default
        return new ChangeableIfAlways();
    }

    /**
     * The deserializer receives this view type so that conditions can be evaluated against it; the
     * Gson instance is built per call for that reason.
     */
    private static VisibleIf parseVisibleIf(ViewType viewType, JsonElement visible) {
        if (!GsonUtils.isNull(visible)) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(VisibleIf.class, new VisibleIfDeserializer(viewType))
                    .create();
            return gson.fromJson(visible, VisibleIf.class);
        } else {
            // If no "visibleif"-parameter is set, we use the VisibleIfAlways Class as default
            return new VisibleIfAlways(viewType);
        }
    }

    private void setDescription() {
        if (mViewHolder != null) {
            final String description = getDescription();
            // A blank or whitespace-only description hides the description row instead of showing
            // empty text.
            if (description != null && TextUtils.isGraphic(description)) {
                mViewHolder.setDescriptionText(description);
                mViewHolder.setDescriptionVisibility(View.VISIBLE);
            } else {
                mViewHolder.setDescriptionVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns null when every validator passes; otherwise returns an error keyed by request block
     * and field name.
     */
    private ValidationError validateInput(boolean isValidateValue) {
        if (!mValidators.validateInput(this, isValidateValue)) {
            String message = mValidators.getValidatorErrorMessage(this);
            return new ValidationError(getModel().getRequestBlock(), getModel().getName(), message);
        }

        return null;
    }

    /**
     * Adds the given json element under this field's json name to the field's request block.
     * If the request_block does not exist yet, it will be created.
     */
    public void addJsonElementToRequestBlock(JsonObject object, JsonElement jsonElement) {
        final String requestBlock = getModel().getRequestBlock();
        if (requestBlock == null) {
            // Without a request block the value is dropped with only a warning, so the field is
            // missing from the request.
            LogCat.w(TAG, "The field \"" + getJsonFieldName() + "\" has no request_block");
        } else {
            JsonObject requestBlockObject = getRequestBlockObject(object, requestBlock);
            requestBlockObject.add(getJsonFieldName(), jsonElement);
        }
    }

    /**
     * Add the given property of the field to the request body json, with the following structure:
     * <pre><code>
     *     {"request_block": { ViewType.getJsonFieldName(): property }}
     * </code></pre>
     * If the request_block does not exist yet, it will be created.
     */
    public void addPropertyToRequestBlock(JsonObject object, String property) {
        // A null property is written as JSON null rather than being omitted, so the key is still
        // present.
        addJsonElementToRequestBlock(object, property == null ? JsonNull.INSTANCE : new JsonPrimitive(property));
    }

    /**
     * Puts the value of this ViewType into the given request json.
     */
    public abstract void putJsonValue(JsonObject requestBlock, boolean ignoreLocalErrors, boolean forFavourite);

    /**
     * Adds the given boolean value as property to the request block.
     */
    public void addPropertyToRequestBlock(JsonObject object, boolean value) {
        addJsonElementToRequestBlock(object, new JsonPrimitive(value));
    }

    /**
     * Should the view add itself to the LayoutBlock?
     */
    public boolean shouldBeAddedToLayoutBlockView() {
        return true;
    }

    /**
     * Puts the current Summary to the in the <code>map</code> given. Uses the current ViewType label as key and
     * current field value as value.
     *
     * @param map map to add the current Summary to.
     * @param favourites show only favourited entries
     */
    public void fillSummary(Map<String, String> map, boolean favourites) {
        // Only fields with a value whose own view and field view are both VISIBLE appear in the
        // summary. With favourites set, only fields marked save_to_favourites are included.
        if (hasValue() && (getView() != null)) {
            if ((getView().getVisibility() == View.VISIBLE) && (getFieldView().getVisibility() == View.VISIBLE)) {
                if (!favourites || saveToFavoutries()) {
                    map.put(getSummaryKey(), getSummaryValue());
                }
            }
        }
    }

    public void focusNextView() {
        // Moves to the next focusable view and opens its dialog. When there is no next view, the
        // soft keyboard is toggled instead.
        View nextView = getView().focusSearch(View.FOCUS_DOWN);
        if (nextView != null) {
            nextView.requestFocus();
            if (nextView instanceof LayoutFieldView) {
                // if the next view is directly focusable, open dialogs
                ViewType viewType = ((LayoutFieldView) nextView).getViewType();
                viewType.onViewClick(viewType.getViewHolder());
            }
        } else {
            ((InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Forces the ViewType to use the new value, validation (including correction) is not performed.<br/>
     * Also updates the view of this ViewType.
     *
     * @param newValue to force upon the ViewType
     */
    public void forceSetValue(String newValue) {
        forceSetValue(newValue, true);
    }

    /**
     * Forces the ViewType to use the new value, validation (including correction) is not performed.
     *
     * @param newValue to force upon the ViewType
     * @param updateViews updates views if set to <code>true</code>
     */
    public void forceSetValue(String newValue, boolean updateViews) {
        // Error and correction are cleared even if the value is unchanged. onValueChanged fires
        // only on a real change; null and null count as equal.
        String oldValue = getValue();
        resetCorrectionMessage();
        resetError();
        mCurrentValue = newValue;
        if (updateViews) {
            updateView(mViewHolder, newValue, ID_VALUE);
        }
        if (!(newValue == null ? oldValue == null : newValue.equals(oldValue))) {
            getFieldView().onValueChanged();
        }
    }

    /**
     * Forcibly sets the value of this ViewType from JSON. The JsonElement can be different json types,
     * so any necessary conversion should be handled by the ViewType. Implementations of this method should
     * call <code>forceSetValue(String)</code>.
     *
     * @param jsonElement The value set from JSON.
     */
    public void forceSetValueJson(JsonElement jsonElement) {
        if (GsonUtils.isNull(jsonElement)) {
            forceSetValue(null);
        } else if (jsonElement.isJsonObject() || jsonElement.isJsonArray()) {
            // Objects and arrays are stored as their JSON text, and primitives as their string
            // form.
            forceSetValue(jsonElement.toString());
        } else {
            forceSetValue(jsonElement.getAsString());
        }
    }

    public FieldHandler getContainerFieldHandler() {
        return mContainerFieldHandler;
    }

    /**
     * Convenience method for Context usage.
     *
     * @return Context
     */
    public final Context getContext() {
        return getFieldView().getContext();
    }

    protected JsonElement getDefaultValueFromContent() {
        if (getModel().getContent().has(DEFAULT)) {
            // An explicit JSON null default yields Java null, while a missing default falls back
            // to getDefaultValue wrapped as JsonNull or a primitive.
            return getModel().getContent().get(DEFAULT).isJsonNull() ? null : getModel().getContent().get(DEFAULT);
        } else {
            final String defaultValue = getDefaultValue();
            return defaultValue == null ? JsonNull.INSTANCE : new JsonPrimitive(defaultValue);
        }
    }

    protected String getDefaultValue() {
        return null;
    }

    protected String getDescription() {
        return getFieldView().getModel().getDescription();
    }

    public CharSequence getDisplayText() {
        TextView valueView = getViewHolder().getValueView();
        if (valueView != null) {
            return valueView.getText();
        } else {
            return null;
        }
    }

    public String getError() {
        return mCurrentError;
    }

    /**
     * Convenience method for FieldView access.
     *
     * @return The LayoutFieldView this ViewType was created for.
     */
    public final LayoutFieldView getFieldView() {
        return mFieldView;
    }

    /**
     * Attempts to get the FieldHandler and returns it if available.
     *
     * @return Optionally-available FieldHandler.
     */
    public FieldHandler getSubFieldHandler() {
        return null;
    }

    /**
     * Gets the current Fragment from the FieldView.
     *
     * @return Current Fragment.
     */
    public BaseFragment getFragment() {
        return getFieldView().getFragment();
    }

    /**
     * Get the json field name for this view type
     *
     * @return The json field name
     */
    public String getJsonFieldName() {
        return getModel().getName();
    }

    /**
     * Gets the backing model for this ViewType.
     *
     * @return Backing model for this ViewType.
     */
    public final BaseLayoutField getModel() {
        return getFieldView().getModel();
    }

    /**
     * Returns the product identifier of the block this field belongs to.
     * @return ProductIdentifier
     */
    public ProductIdentifier getProductIdentifier() {
        return getFieldView().getBlock().getModel().getProductIdentifier();
    }

    /**
     * Returns the product identifier of the product that the user has chosen from this sub product.
     * It must always be <c>null</c> for non-sub products.
     *
     * @return Chosen product identifier for sub product. <c>null</c> for non-sub product.
     */
    public ProductIdentifier getChosenProductIdentifier() {
        return null;
    }

    /**
     * Extracts the pident (product identifier), blk (block/request block), field (fieldname),
     * and tag from the given params to produce a key string that is unique for the current ViewType
     * instance.
     * @param viewTypeClass The ViewType subclass for which the tag is provided.
     * @param tag The unique tag for that ViewType subclass.
     * @return The full tag key that can be used as key in session store.
     */
    public String getStateTag(Class<? extends ViewType> viewTypeClass, String tag) {
        // Example: "pkg.ViewTypeX/pident:P/blk:b/field:f/tag:t". All parts are needed so that
        // equal field names in different products or blocks do not collide.
        return  viewTypeClass.getName() + "/" + "pident:" + getProductIdentifier() + "/" + "blk:" + getModel().getRequestBlock() + "/" + "field:" + getModel().getName() + "/" + "tag:" + tag;
    }

    /**
     * Convenience method for Resources.
     *
     * @return Resources
     */
    public final Resources getResources() {
        return getContext().getResources();
    }

    protected String getSummaryKey() {
        return getModel().getLabel();
    }

    protected String getSummaryValue() {
        return mCurrentValue;
    }

    public ValidatorList getValidators() {
        return mValidators;
    }

    public String getValue() {
        return mCurrentValue;
    }

    /**
     * During validateValue the candidate value is validated instead of the stored one.
     */
    public String getValueToValidate(boolean isValidateValue) {
        if (isValidateValue) {
            return mValidateValue;
        } else {
            return getValue();
        }
    }

    public View getView() {
        return mView;
    }

    public ViewHolder getViewHolder() {
        return mViewHolder;
    }

    public VisibleIf getVisibleIfOnDemand() {
        return new VisibleIfAlways(this);
    }

    public void handleCorrection(Correction correction) {
        if (correction instanceof DateCorrection) {
            // Only date corrections replace the value; any correction with a message shows it.
            forceSetValue(((DateCorrection) correction).getCorrectedValue());
        }
        if (correction.hasMessage()) {
            setCorrectionMessage(correction.getMessage());
        }
    }

    public boolean hasError() {
        return mValidators.hasValidationError() || mCurrentError != null;
    }

    /**
     * Returns true on a local validation error. When drawError is set, an error on a hidden field
     * is appended to unhandledErrors instead of being drawn.
     */
    public boolean hasLocalErrors(final boolean drawError, final List<UnhandledError> unhandledErrors) {
        ValidationError error = validateInput(false);
        if (error != null) {
            if (drawError) {
                setLocalValidationError(error.getErrorMessage());
                UnhandledError unhandledError = setError(error);
                if (unhandledErrors != null && unhandledError != null) {
                    unhandledErrors.add(unhandledError);
                }
            }

            return true;
        } else {
            // A passing check also clears errors drawn earlier.
            resetError();
            return false;
        }
    }

    public boolean hasNextFocusableView() {
        return getView().focusSearch(View.FOCUS_DOWN) != null;
    }

    public boolean hasValue() {
        return mCurrentValue != null;
    }

    public void initValue() {
        // Fields that cannot be changed prefer the fixed "value" from content, and fall back to
        // the default only when it is null or missing.
        if (!isChangable()) {
            final JsonElement value = getModel().getContent().get(VALUE);
            if (!GsonUtils.isNull(value)) {
                forceSetValueJson(value);
                return;
            }
        }
        forceSetValueJson(getDefaultValueFromContent());
    }

    public boolean isChangable() {
        return (mChangeableIf == null) || mChangeableIf.isChangeable();
    }

    public boolean isEmpty(boolean isValidateValue) {
        String value = getValueToValidate(isValidateValue);
        // A value made only of whitespace counts as empty.
        return (value == null || value.trim().length() <= 0);
    }

    public boolean isFocusable() {
        return isVisible() && isChangable();
    }

    public boolean isRequired() {
        final JsonElement requiredObject = getModel().getContent().get(REQUIRED);
        // True only for the JSON literal true or the string "true" in any case, because toString
        // keeps quotes around strings and so "\"true\"" does not parse as true.
        return (requiredObject != null) && Boolean.valueOf(requiredObject.toString());
    }

    public boolean isResumed() {
        return mResumed;
    }

    /**
     * If the ViewType is set to visible as per its configuration (<c>visibleIf</c>, etc.)
     * and is visible because of any local state (<c>mVisibleLocal</c> variable).
     * You probably want to use this function, unless you really know what you are doing.
     * @return Visible state.
     */
    public final boolean isVisible() {
        return mVisibleLocal && isVisibleConfigured();
    }

    /**
     * If the ViewType is set to visible as per its configuration (<c>visibleIf</c>, etc.).
     * You probably <b>do not</b> want to use this function.
     * @return Configured visibility state.
     */
    public boolean isVisibleConfigured() {
        return (mVisibleIf == null) || mVisibleIf.isVisible();
    }

    public void notifyEvent(FieldEvent event) {
        if (mContainerFieldHandler != null) {
            mContainerFieldHandler.notifyEvent(event);
        }
    }

    @Override
    public void onClick(View v) {
        onViewClick(mViewHolder);
    }

    protected abstract void onViewClick(ViewHolder holder);

    public void onDestroy() {
    }

    public void onPause() {
        mResumed = false;
    }

    public void onResume() {
        mResumed = true;
    }

    public void startActivityForResult(Intent i, int requestCode) {
        // The field identifier is passed along so the fragment can route the result back to this
        // field.
        getFragment().startActivityForResult(i, new FieldIdentifier(getFieldView()), requestCode);
    }

    public void startFragment(Fragment i, String tag) {
        Bundle args = i.getArguments();
        // Field arguments are added only when absent, so a caller-supplied ARG_FIELD is kept.
        if (args == null) {
            args = new Bundle();
            i.setArguments(args);
        }
        if (!args.containsKey(BaseFragment.ARG_FIELD)) {
            args.putParcelable(BaseFragment.ARG_FIELD, new FieldIdentifier(getFieldView()));
        }

        getFragment().startFragment(i, tag);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    protected abstract ViewHolder onCreateView(final LayoutInflater layoutInflater, BaseLayoutField baseLayoutField);

    public void onViewCreated() {

    }

    public void restoreInstanceState(Bundle bundle) {
    }

    public void saveInstanceState(Bundle bundle) {
    }

    protected ValidatorList parseValidators() {
        ValidatorList validators = new ValidatorList();
        try {
            final JsonElement validatorsJson = getModel().getContent().get("validators");
            if (!GsonUtils.isNull(validatorsJson)) {
                // A malformed validators entry is logged and skipped, so the field continues with
                // whatever validators were added, plus the required check.
                validators.addAll(ValidatorDeserializer.createValidators(this, validatorsJson.getAsJsonArray()));
            }
        } catch(Exception e) {
            LogCat.stackTrace(TAG, "Exception while initialising Validators", e);
        }

        // The required flag adds a RequiredValidator only when the config does not already contain
        // one, so there is never a duplicate.
        if (isRequired() && validators.getValidatorByClass(RequiredValidator.class) == null) {
            validators.add(new RequiredValidator(this, getResources().getString(R.string.field_required)));
        }
        return validators;
    }

    protected void resetCorrectionMessage() {
        if (mViewHolder != null) {
            mViewHolder.setCorrectionText("");
            mViewHolder.setCorrectionVisibility(View.GONE);
        }
    }

    public void resetError() {
        mValidators.reset();
        mCurrentError = null;
        // Refreshes only colour and enabled state, because tag 0 leaves the value text alone. The
        // local variable hides the field of the same name.
        updateView(mViewHolder, null, 0);
        ViewHolder mViewHolder = getViewHolder();
        if (mViewHolder != null) {
            mViewHolder.setErrorText(null);
            mViewHolder.setErrorVisibility(View.GONE);
        }
    }

    public boolean saveToFavoutries() {
        final JsonElement saveToFavourites = getModel().getContent().get(SAVE_TO_FAVOURITES);
        // Parsed the same way as isRequired: only a JSON true or the string "true" in any case
        // counts.
        return (saveToFavourites != null) && Boolean.valueOf(saveToFavourites.toString());
    }

    public void setContainerFieldHandler(final FieldHandler containerFieldHandler) {
        mContainerFieldHandler = containerFieldHandler;
    }

    protected void setCorrectionMessage(CharSequence message) {
        if (mViewHolder != null) {
            mViewHolder.setCorrectionText(message);
            mViewHolder.setCorrectionVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the value without validation, view update or change notification.
     */
    public void setCurrentValue(String newValue) {
        mCurrentValue = newValue;
    }

    /**
     * Errors on hidden fields are not drawn; they are returned as unhandled so the caller can
     * report them elsewhere.
     */
    public UnhandledError setError(ValidationError error) {
        if (isVisible()) {
            mCurrentError = error.getErrorMessage();
            updateView(mViewHolder, error.getErrorMessage(), ID_ERROR);
        } else {
            return new UnhandledError(this, error);
        }
        return null;
    }

    /**
     * Sets the value upon the ViewType. Executes validators and loads (eventual) correction message.
     *
     * @param newValue to set upon the ViewType
     */
    public void setValue(String newValue) {
        setValue(newValue, true);
    }

    public void setValue(String newValue, boolean updateViews) {
        // On failure the value is kept unchanged and only the subclass error hook runs.
        ValidationError error = validateValue(newValue);
        if (error != null) {
            setLocalValidationError(error.getErrorMessage());
        } else {
            forceSetValue(newValue, updateViews);
        }
    }

    /**
     * Despite the name, true disables the view; false restores the changeable state.
     */
    public void setViewDisabledTemporary(boolean disable) {
        if (disable) {
            setViewEnabled(false);
        } else {
            setViewEnabled(isChangable());
        }
    }

    protected void setViewEnabled(boolean enabled) {
        mEnabled = enabled;
        if (getView() != null) {
            getView().setEnabled(enabled);
            updateView(mViewHolder, null, 0);
        }
    }

    public void setVisibleLocal(boolean visible) {
        mVisibleLocal = visible;
        updateViewVisibility();
    }

    public void setLocalValidationError(String errorMessage) {
        // Does nothing by default
    };

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "name=" + getJsonFieldName() +
                " request_block=" + getModel().getRequestBlock() +
                " value=" + getValue() +
                '}';
    }

    /**
     * The tag chooses what is drawn: ID_VALUE sets the text and clears the error, ID_ERROR shows
     * the error and tracks it, and any other tag only recolours the value. Requires a non-null
     * viewHolder.
     */
    protected void updateView(final ViewHolder viewHolder, final String title, final int tag) {
        int attr = android.R.attr.textColorPrimary;
        if (mEnabled) {
            viewHolder.getRootView().setEnabled(true);
        } else {
            viewHolder.getRootView().setEnabled(false);
            attr = R.attr.tickeos_text_color_disabled;
        }
        if (tag == ID_VALUE) {
            viewHolder.setValueText(title);
            viewHolder.setValueTextColor(EosViewUtils.getThemeColor(getContext(), attr));
            viewHolder.setErrorText(null);
            viewHolder.setErrorVisibility(View.GONE);
        } else if (tag == ID_ERROR) {
            Tracking.getTracker().trackErrorEvent(mFieldView.getModel().getName(), title);
            viewHolder.setErrorTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_error));
            viewHolder.setValueTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_error));
            viewHolder.setErrorText(title);
            viewHolder.setErrorVisibility(View.VISIBLE);
        } else {
            viewHolder.setValueTextColor(EosViewUtils.getThemeColor(getContext(), attr));
        }
    }

    protected void updateViewVisibility() {
        if (getView() != null) {
            if (isVisible()) {
                getView().setVisibility(View.VISIBLE);
            } else {
                getView().setVisibility(View.GONE);
            }
        }
    }

    public ValidationError validateValue(String newValue) {
        // The candidate is stored only for the duration of validation and is always cleared
        // afterwards, even if a validator throws.
        mValidateValue = newValue;
        try {
            return validateInput(true);
        } finally {
            mValidateValue = null;
        }
    }
}
