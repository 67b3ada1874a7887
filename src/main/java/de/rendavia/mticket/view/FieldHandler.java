package de.rendavia.mticket.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.SummaryResult;
import de.rendavia.mticket.model.manifest.SemesterInferfaces;
import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.price.LayoutFieldIdentification;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.modelutils.FieldRoleMapper;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.viewtypes.ViewType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class that maps layout field views by request block and field name and passes values, errors,
 * corrections and lifecycle events on to them.
 */
public abstract class FieldHandler {
    public static final String BLOCK_PERSONALIZATION = "personalization";
    public static final String BLOCK_EXTERNAL_ENTITLEMENT = "external_entitlement";
    public static final String BLOCK_CUSTOMER = "customer";
    public static final String BLOCK_CUSTOMER_PHOTO = "customer_photo";
    public static final String BLOCK_FIELDS = "fields";
    public static final String BLOCK_SUBPRODUCTS = "subproducts";

    /**
     * Field names that are also looked up in the subproducts when a field of that name is not found
     * in this handler.
     */
    private static final ArrayList<String> FIELDS_TO_SEARCH_IN_SUBPRODUCTS = new ArrayList<>();

    private static final String TAG = "FieldHandler";
    
    private static final Map<String, List<String>> DENY_PERSONALIZATION_SWITCH;
    private static final Map<String, List<String>> DENY_VALIDATION_DATE;

    static {
        FIELDS_TO_SEARCH_IN_SUBPRODUCTS.add("location");
        FIELDS_TO_SEARCH_IN_SUBPRODUCTS.add("via");
        FIELDS_TO_SEARCH_IN_SUBPRODUCTS.add("destination");
        FIELDS_TO_SEARCH_IN_SUBPRODUCTS.add("quantity");

        {
            DENY_PERSONALIZATION_SWITCH = new HashMap<>();
            final ArrayList<String> field = new ArrayList<>();
            field.add("personalization_switch");
            DENY_PERSONALIZATION_SWITCH.put(FieldHandler.BLOCK_FIELDS, field);
        }
        {
            DENY_VALIDATION_DATE = new HashMap<>();
            final ArrayList<String> field = new ArrayList<>();
            field.add("validation_date");
            DENY_VALIDATION_DATE.put(FieldHandler.BLOCK_FIELDS, field);
        }
    }

    protected final Context mContext;
    protected final List<LayoutBlockView> mLayoutBlocks;
    protected final List<LayoutFieldView> mLayoutFields;
    private final Map<String, Map<String, LayoutFieldView>> mFields = new LinkedHashMap<>();
    private ArrayList<UnhandledError> mUnhandledValidationErrors = new ArrayList<>();
    private ArrayList<FieldEventListener> mEventListeners = new ArrayList<>();
    private boolean mIsSubFieldHandler;
    private boolean mIsResumed = false;

    /**
     * @param context      The context used e.g. for showing error dialogs.
     * @param blocks       A list of layout field views divided into blocks, or null.
     * @param layoutFields The field views to use when no blocks are given.
     */
    FieldHandler(Context context, List<LayoutBlockView> blocks, List<LayoutFieldView> layoutFields) {
        this.mContext = context;
        if (blocks != null) {
            this.mLayoutBlocks = blocks;
            this.mLayoutFields = new ArrayList<>();

            for (final LayoutBlockView block : blocks) {
                // Each field is also recorded in mLayoutFields, so that list keeps layout order
                // while mFields holds only fields whose model has a request block.
                for (final LayoutFieldView field : block.getFieldViews()) {
                    mLayoutFields.add(field);
                    // For each field, a map is created nested in blocks.
                    mapFieldView(field);
                    // This handler becomes the container of the field's view type.
                    field.getViewType().setContainerFieldHandler(this);
                }
            }
        } else {
            this.mLayoutBlocks = new ArrayList<>();
            // In this branch mLayoutBlocks stays empty, so hasLocalErrors checks no field and
            // getBlockView throws for any index.
            this.mLayoutFields = layoutFields;

            for (final LayoutFieldView view : layoutFields) {
                // For each field, a map is created nested in blocks.
                mapFieldView(view);
                view.getViewType().setContainerFieldHandler(this);
            }
        }
    }

    /**
     * Add error to the field that is specified by the validation error object.
     *
     * @param error The validation error that will be added to an existing field. Errors that no field
     *              handles are collected as unhandled errors.
     */
    public void addError(ValidationError error) {
        // A field is only found if the error's product matches this handler's product, or, failing
        // that, if a subproduct handler resolves it.
        final LayoutFieldView field = findField(error);
        if (field != null) {
            // The view type may hand back part of the error it cannot show, and that part is
            // queued with the unhandled errors for the next dialog.
            final UnhandledError unhandledError = field.getViewType().setError(error);
            if (unhandledError != null) {
                addUnhandledValidationError(unhandledError);
            }
        } else {
            LogCat.w(TAG, "setErrors: unhandeled error: " + error);
            // Nothing is shown yet; the dialog appears only when showUnhandledValidationErrors
            // runs, as setErrors does after all errors are added.
            addUnhandledValidationError(new UnhandledError(error));
        }
    }

    public void addEventListener(FieldEventListener listener) {
        mEventListeners.add(listener);
    }

    protected void addUnhandledValidationError(final UnhandledError err) {
        mUnhandledValidationErrors.add(err);
    }

    public SummaryResult buildSummaryResult(final boolean onlyFavourites) {
        final LinkedHashMap<String, String> summaryStrings = new LinkedHashMap<>();

        for (final LayoutFieldView field : mLayoutFields) {
            // Skipped fields add no summary entry; the map keeps the order in which the fields add
            // entries.
            if (field.isSkipped()) {
                continue;
            }

            field.getViewType().fillSummary(summaryStrings, onlyFavourites);
        }

        return new SummaryResult("", summaryStrings);
    }

    public void dumpBlocks(String name) {
        String productIdentifier = "none";
        if (hasProduct()) {
            final ProductIdentifier pi = getProductIdentifier();
            productIdentifier = String.valueOf(pi.getSerializedJsonString());
        }
        dumpBlocks(mFields, name, "id=" + productIdentifier);
    }
    
    /**
     * This overload has an empty body, so dumpBlocks only builds the product text and logs
     * nothing.
     */
    public static void dumpBlocks(Map<String, Map<String, LayoutFieldView>> blocks, String id, String productInfo) {
    }

    public void fillByRole(final JsonObject jsonObject) {
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            final JsonElement jsonElement = entry.getValue();
            // Keys are turned into roles first, so a key that maps to no field role fills nothing;
            // the boolean result is ignored here.
            final String role = FieldRoleMapper.nameToRole(entry.getKey());
            // JSON null values are ignored, so they never clear a field that has the role.
            if ( !jsonElement.isJsonNull()) {
                fillValueByRole(jsonElement, role);
            }
        }
    }

    /**
     * Fills the fields with the given values. The object maps block names to objects that map field
     * names to values.
     * @param customer The values to fill in, grouped by block.
     */
    public void fillFields(final JsonObject customer) {
        // Each entry holds the values of one block.
        for (Map.Entry<String, JsonElement> entry : customer.entrySet()) {
            final String blockName = entry.getKey();
            final JsonElement jsonElement = entry.getValue();
            final Map<String, LayoutFieldView> block = getFields().get(blockName);
            if (block == null) {
                LogCat.i(TAG, "fillFields: ignoring missing block: " + blockName);
                continue;
            }
            if ( !jsonElement.isJsonObject()) {
                LogCat.e(TAG, "fillFields: expected object: " + jsonElement);
                continue;
            }
            final JsonObject blockJsonObject = jsonElement.getAsJsonObject();

            // Contains the field values of this block.
            for (Map.Entry<String, JsonElement> customerFieldEntry : blockJsonObject.entrySet()) {
                // Field identifies the name of the field that has to be filled.
                final String fieldName = customerFieldEntry.getKey();
                final LayoutFieldView fieldView = block.get(fieldName);
                final JsonElement customerField = customerFieldEntry.getValue();
                // A null value is handled like a missing field, so it never clears a field and may
                // instead be passed on to the subproducts.
                if (fieldView == null || customerField.isJsonNull()) {
                    boolean found = false;
                    // Only location, via, destination and quantity are passed on to subproduct
                    // handlers; any other unmatched name is just logged.
                    if (FIELDS_TO_SEARCH_IN_SUBPRODUCTS.contains(customerFieldEntry.getKey())) {
                        final Map<String, LayoutFieldView> subproductFields = getSubproductFields();
                        for (final LayoutFieldView subproductField : subproductFields.values()) {
                            // The value goes to every subproduct that has a sub handler, not just
                            // the first one. found is set even when no subproduct has a handler,
                            // so no warning is logged then.
                            final FieldHandler subproductFieldHandler = subproductField.getViewType()
                                    .getSubFieldHandler();
                            if (subproductFieldHandler == null) {
                                continue;
                            }
                            // Wrap the single value into its block and pass it on to the subproduct.
                            final JsonObject fakeCustomer = new JsonObject();
                            final JsonObject fakeFields = new JsonObject();
                            fakeFields.add(customerFieldEntry.getKey(), customerFieldEntry.getValue());
                            // The value is wrapped under the same block name, so the subproduct
                            // handler fills it from its own block of that name.
                            fakeCustomer.add(blockName, fakeFields);
                            subproductFieldHandler.fillFields(fakeCustomer);
                        }
                        found = true;
                    }
                    if ( !found) {
                        LogCat.w(TAG, "fillFields: couldn't find \"" + customerFieldEntry.getKey() + "\"" + " in "
                                + "fields");
                    }
                    continue;
                }

                // There are two seperate cases to be handled at this point according to the deserialized json
                // structure. Object or simple primitive which has to be converted to String.
                if (customerField.isJsonPrimitive()) {
                    // Primitives are passed as their plain string, so a JSON string "A" becomes A
                    // without quotes, while objects and arrays are passed as JSON text.
                    fieldView.getViewType().setValue(customerField.getAsString());
                } else {
                    // Using toString here to get an unformatted json string.
                    final String value = customerField.toString();
                    fieldView.getViewType().setValue(value);
                }
            }
        }
    }

    public void fillFieldsInBlock(JsonObject fields, String blockName, boolean onlyVisible) {
        // An unknown block name gives an empty map, so no field is filled and nothing is logged.
        final Map<String, LayoutFieldView> block = getSubMap(blockName);
        // Contains the field values of the given block.
        for (Map.Entry<String, JsonElement> customerFieldEntry : fields.entrySet()) {
            final String name = customerFieldEntry.getKey();
            final JsonElement element = customerFieldEntry.getValue();
            if (element.isJsonNull()) {
                continue;
            }
            final LayoutFieldView field = block.get(name);
            if (field != null) {
                final ViewType viewType = field.getViewType();
                // With onlyVisible set, fields whose view type reports itself as not changeable
                // keep their value.
                if (onlyVisible && !viewType.isChangable()) {
                    continue;
                }
                // getAsString works on primitives; object or array values are not converted as
                // they are in fillFields.
                field.getViewType().setValue(element.getAsString());
            }
        }
    }

    /**
     * Every field with the role is filled, including fields nested in sub handlers, so one value
     * can set several fields.
     */
    private boolean fillValueByRole(final JsonElement jsonElement, final String role) {
        boolean found = false;
        for (LayoutFieldView field : mLayoutFields) {
            if (role.equals(field.getModel().getTicketRole())) {
                field.getViewType().setValue(jsonElement.getAsString());
                found = true;
            }
            final FieldHandler subFieldHandler = field.getViewType().getSubFieldHandler();
            if (subFieldHandler != null) {
                found |= subFieldHandler.fillValueByRole(jsonElement, role);
            }
        }
        return found;
    }

    /**
     * Finds the field for the given identification, either in this handler or, for another product,
     * in the subproducts.
     *
     * @param identifier The identification of the field.
     */
    public LayoutFieldView findField(final LayoutFieldIdentification identifier) {
        final ProductIdentifier productIdentifier = identifier.getProductIdentifier();
        if (hasProduct()) {
            // A product identifier that differs, including a null one, sends the search to the
            // subproducts instead of this handler.
            if (getProductIdentifier().equals(productIdentifier)) {
                return findMyField(identifier);
            } else {
                return findFieldInSubProducts(identifier);
            }
        } else {
            return findMyField(identifier);
        }
    }

    /**
     * The search goes depth first through sub handlers, so nested listeners follow the field that
     * owns them.
     */
    public List<SemesterInferfaces.SemesterTypeChangedListener> findLayoutFieldsWithSemesterTypeChangedListener() {
        final List<SemesterInferfaces.SemesterTypeChangedListener> result = new ArrayList<>();
        for (final LayoutFieldView view : mLayoutFields) {
            final ViewType viewType = view.getViewType();
            if (viewType instanceof SemesterInferfaces.SemesterTypeChangedListener) {
                result.add((SemesterInferfaces.SemesterTypeChangedListener) viewType);
            }
            final FieldHandler subFieldHandler = viewType.getSubFieldHandler();
            if (subFieldHandler != null) {
                result.addAll(subFieldHandler.findLayoutFieldsWithSemesterTypeChangedListener());
            }
        }
        return result;
    }

    public List<SemesterInferfaces.SemesterTypeChangedProvider> findLayoutsFieldsWithSemesterTypeChangedProvider() {
        final List<SemesterInferfaces.SemesterTypeChangedProvider> result = new ArrayList<>();
        for (final LayoutFieldView view : mLayoutFields) {
            final ViewType viewType = view.getViewType();
            if (viewType instanceof SemesterInferfaces.SemesterTypeChangedProvider) {
                result.add((SemesterInferfaces.SemesterTypeChangedProvider) viewType);
            }
            final FieldHandler subFieldHandler = viewType.getSubFieldHandler();
            if (subFieldHandler != null) {
                result.addAll(subFieldHandler.findLayoutsFieldsWithSemesterTypeChangedProvider());
            }
        }
        return result;
    }

    /**
     * Retrieve the mFields mapping. Returns the nested map which contains
     * the relationship between fields and the relevant identifier (request
     * block string). First map key identifies the request model block.
     */
    protected Map<String, Map<String, LayoutFieldView>> getFields() {
        return mFields;
    }

    /**
     * This method returns the first field containing an error in the current field handler context.
     * @return returns the first occurence of a field containing an error or null otherwise.
     */
    public LayoutFieldView getFirstErrorField() {
        // This checks the fields in layout order and does not search sub handlers.
        for (final LayoutFieldView layoutField : mLayoutFields) {
            if (layoutField.getViewType().hasError()) {
                return layoutField;
            }
        }
        return null;
    }

    public Map<String, LayoutFieldView> getFixedFields() {
        return getSubMap(BLOCK_FIELDS);
    }

    public LayoutBlockView getBlockView(int index) {
        return mLayoutBlocks.get(index);
    }
    
    /**
     * If the field's block is not in this handler, the result equals the number of blocks, an
     * index that getBlockView cannot use.
     */
    public int getLayoutBlockIndexByField(LayoutFieldView field) {
        int index = 0;
        for (LayoutBlockView block : mLayoutBlocks) {
            if (field.getBlock().equals(block)) {
                return index;
            }
            index++;
        }
        return index;
    }

    public Map<String, LayoutFieldView> getPersonalizationFields() {
        return getSubMap(BLOCK_PERSONALIZATION);
    }

    /**
     * Used to get the Product identifier. Required for generating field identifier.
     * Not supported by this base class; subclasses with a product override it.
     * @return The associated product identifier.
     */
    public ProductIdentifier getProductIdentifier() {
        // Callers such as findField and dumpBlocks check hasProduct first, so this base class
        // never reaches this line from them.
        throw new UnsupportedOperationException();
    }

    public boolean hasProduct() {
        return false;
    }

    protected Map<String, LayoutFieldView> getSubMap(String blockName) {
        final Map<String, LayoutFieldView> subFields = mFields.get(blockName);
        if (subFields != null) {
            return subFields;
        }
        // Missing blocks give a fresh empty map, so changes made to it are not stored in mFields.
        return new LinkedHashMap<>();
    }

    public Map<String, LayoutFieldView> getSubproductFields() {
        return getSubMap(BLOCK_SUBPRODUCTS);
    }

    /**
     * @param containerClass The specified class that is used for comparison.
     * @param <T>            Enforces the usage of only ViewType classes and their derived children.
     * @return Returns a list of ViewTypes that match the specified class, including those of sub field handlers.
     */
    @SuppressWarnings("unchecked")
    public <T extends ViewType> List<T> getViewTypesByClass(final Class<T> containerClass) {
        final List<T> viewTypes = new ArrayList<>();
        for (final LayoutFieldView field : mLayoutFields) {
            final ViewType viewType = field.getViewType();
            // isAssignableFrom also matches subclasses of the requested class.
            if (containerClass.isAssignableFrom(viewType.getClass())) {
                viewTypes.add((T) viewType);
            }
            final FieldHandler subFieldHandler = viewType.getSubFieldHandler();
            if (subFieldHandler != null) {
                viewTypes.addAll(subFieldHandler.getViewTypesByClass(containerClass));
            }
        }
        return viewTypes;
    }

    /**
     * Corrections with no matching field are only logged; the remaining ones are still applied.
     */
    public void handleCorrections(List<Correction> corrections) {
        for (Correction correction : corrections) {
            final LayoutFieldView fieldView = findField(correction);
            if (fieldView != null) {
                fieldView.getViewType().handleCorrection(correction);
            } else {
                LogCat.e(TAG, "handleCorrections: unhandled correction: " + correction);
            }
        }
    }

    public boolean hasLocalErrors(final boolean checkAll) {
        boolean error = false;
        // Only fields in blocks are checked, so a handler built without blocks never reports local
        // errors.
        for (final LayoutBlockView blockView : mLayoutBlocks) {
            for (final LayoutFieldView fieldView : blockView.getFieldViews()) {
                if (fieldView.isSkipped()) {
                    continue;
                }
                if (fieldView.getViewType().hasLocalErrors(checkAll, mUnhandledValidationErrors)) {
                    // Without checkAll the first error ends the loop, and unhandled errors queued
                    // by view types are not shown or cleared.
                    if ( !checkAll) {
                        return true;
                    }
                    error = true;
                }
            }
        }
        // The dialog is shown even when no field has an error, as long as unhandled errors were
        // queued.
        showUnhandledValidationErrors();

        return error;
    }

    protected void initLayoutFieldViews() {
        for (final LayoutFieldView layoutFieldView : mLayoutFields) {
            // Initialize all values before resuming.
            layoutFieldView.getViewType().initValue();

        }
        // This marks the handler resumed, so a later onResume call does nothing until onPause
        // resets the flag.
        onResume();
    }

    public boolean isSubFieldHandler() {
        return mIsSubFieldHandler;
    }

    public void notifyEvent(FieldEvent event) {
        for (FieldEventListener listener : mEventListeners) {
            listener.onFieldEvent(event);
        }
    }

    public void onActivityResult(final int request, final int result, final Intent data) {
        if (data != null) {
            // Only results whose Intent carries a field identification under ARG_FIELD are routed
            // to a field; others are dropped.
            final LayoutFieldIdentification identifier =
                    (LayoutFieldIdentification) data.getParcelableExtra(BaseFragment.ARG_FIELD);
            if (identifier != null) {
                onFieldActivityResult(identifier, request, result, data);
            }
        }
    }

    public void onDestroy() {
        for (final LayoutFieldView view : mLayoutFields) {
            view.getViewType().onDestroy();
        }
    }

    public void onFieldActivityResult(LayoutFieldIdentification identifier, int request, int result, Intent data) {
        final LayoutFieldView field = findField(identifier);
        if (field != null) {
            field.onActivityResult(request, result, data);
        } else {
            LogCat.e(TAG, "onActivityResult: field not found: " + identifier);
            dumpBlocks("onFieldActivityResult");
        }
    }

    public void onPause() {
        for (final LayoutFieldView view : mLayoutFields) {
            view.getViewType().onPause();
        }
        // The flag is cleared after every view type is paused, so the next onResume resumes all of
        // them again.
        mIsResumed = false;
    }

    public void onResume() {
        if(!mIsResumed) {
            for (final LayoutFieldView view : mLayoutFields) {
                view.getViewType().onResume();
            }
            mIsResumed = true;
        }
    }

    /**
     * Puts the values of the fields into the given object.
     *
     * @param object            The object the field values are put into.
     * @param ignoreLocalErrors  Whether fields with errors are included as well.
     * @param forFavourite Whether only fields that are saved to favourites are included.
     */
    public void putFieldValues(final JsonObject object, final boolean ignoreLocalErrors,
            final boolean forFavourite) {
        for (final LayoutFieldView fieldView : mLayoutFields) {
            final ViewType viewType = fieldView.getViewType();

            // Skipped fields, fields with errors (unless included) and, for favourites, fields not saved
            // to favourites are left out.
            if (fieldView.isSkipped()
                    || (!ignoreLocalErrors && viewType.hasError())
                    || (forFavourite && !viewType.saveToFavoutries())) {
                // The return value is discarded; the call only reads the error state again for the
                // left out field.
                viewType.hasError();
                continue;
            }
            viewType.putJsonValue(object, ignoreLocalErrors, forFavourite);
        }
    }

    public void removeEventListener(FieldEventListener listener) {
        mEventListeners.remove(listener);
    }

    public void restoreInstanceState(final Bundle bundle) {
        if (bundle != null) {
            for (final LayoutFieldView view : mLayoutFields) {
                view.getViewType().restoreInstanceState(bundle);
            }
        }
    }

    public void saveInstanceState(final Bundle bundle) {
        for (final LayoutFieldView view : mLayoutFields) {
            view.getViewType().saveInstanceState(bundle);
        }
    }

    public void setErrors(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            addError(error);
        }
        // All errors are added before the dialog, so unmatched errors are shown together in one
        // message.
        showUnhandledValidationErrors();
    }

    public void setIsSubFieldHandler(boolean isSubFieldHandler) {
        mIsSubFieldHandler = isSubFieldHandler;
    }

    public void setOnFieldValueChangedListener(LayoutFieldView.OnFieldValueChangedListener listener) {
        for (LayoutFieldView view : mLayoutFields) {
            view.addOnFieldValueChangedListener(listener);
        }
    }

    protected void showUnhandledValidationErrors() {
        // The list is cleared after showing, so each unhandled error is shown and tracked only
        // once.
        if (mUnhandledValidationErrors.size() > 0) {
            CustomErrorDialog.build(mContext)
                    .setMessage(UnhandledError.formatMessages(mUnhandledValidationErrors))
                    .show();
            Tracking.getTracker().trackErrorEvent("global",
                    UnhandledError.formatMessages(mUnhandledValidationErrors));
        }
        mUnhandledValidationErrors.clear();
    }

    private void mapFieldView(final LayoutFieldView fieldView) {
        // Fields without a model or request block cannot be looked up by block and name.
        if (fieldView.getModel() == null || fieldView.getModel().getRequestBlock() == null) {
            return;
        }
        final String blockName = fieldView.getModel().getRequestBlock();
        Map<String, LayoutFieldView> block = mFields.get(blockName);
        if (block == null) {
            block = new LinkedHashMap<>();
            mFields.put(blockName, block);
        }
        // A duplicate name is logged and then replaces the earlier field in the map, while both
        // stay in mLayoutFields.
        if (block.containsKey(fieldView.getModel().getName())) {
            LogCat.e(TAG, "mapFieldView() blockMap for block=" + blockName + " contains already a field with the " +
                    "name=" + fieldView.getModel().getName());
        }
        block.put(fieldView.getModel().getName(), fieldView);
    }

    /**
     * Used to identify found field within the own context of FieldHandler.
     *
     * @param identifier The matching identifier for the mapped field.
     */
    private LayoutFieldView findMyField(final LayoutFieldIdentification identifier) {
        // Only the field name is used within the block; the product identifier is checked by
        // findField.
        if (getFields().containsKey(identifier.getRequestBlock())) {
            final Map<String, LayoutFieldView> block = getFields().get(identifier.getRequestBlock());
            if (block != null) {
                return block.get(identifier.getFieldName());
            }
        }
        return null;
    }

    /**
     * Used to identify found field within the own subproduct context of FieldHandler.
     *
     * @param identifier The matching identifier for the mapped field.
     */
    private LayoutFieldView findFieldInSubProducts(final LayoutFieldIdentification identifier) {
        // The first subproduct whose handler resolves the identifier wins; the others are not
        // searched.
        for (final LayoutFieldView fieldView : getSubproductFields().values()) {
            final FieldHandler subFieldHandler = fieldView.getViewType().getSubFieldHandler();
            if (subFieldHandler != null) {
                // This calls findField, so each sub handler applies its own product check and can
                // search its own subproducts.
                final LayoutFieldView field = subFieldHandler.findField(identifier);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }
}
