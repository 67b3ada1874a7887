/*
 * Lets the user pick one sub-product in a single-choice dialog and then shows that product's own
 * input fields beneath this field. The choices come from the product identifiers listed in the
 * model content. Every way of choosing goes through setValueChoice: a click, setValue, a
 * correction or auto-selection. setValueChoice tears down the previous sub fields and builds a
 * ProductFieldHandler for the new product's layout blocks. That sub handler follows this field's
 * pause, resume and destroy calls, adds to the summary and request JSON, and has its global events
 * forwarded to the containing handler. Semester-type and zone-count listeners are told about each
 * newly chosen product.
 */
package de.rendavia.mticket.view.viewtypes;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.manifest.SemesterInferfaces.SemesterTypeChangedListener;
import de.rendavia.mticket.model.manifest.SemesterInferfaces.SemesterTypeChangedProvider;
import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.price.SubProductCorrection;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.JsonProductIdentifierTickeos;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.view.FieldEvent;
import de.rendavia.mticket.view.FieldEventListener;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.rendavia.mticket.view.viewtypes.content.Choice;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class ViewTypeDialogChoiceSubProduct extends ViewTypeDialogSingleChoice implements IViewTypeSubProduct, SemesterTypeChangedProvider, FieldEventListener {
    private static final String TAG = "ViewTypeDialogChoiceSubProduct";

    /**
     * Content key of an array of objects in which every value is a serialized product identifier.
     */
    private static final String KEY_SUBPRODUCT_LIST = "subproduct_list";
    /**
     * Optional content key whose string is used as the default text while nothing is chosen.
     */
    private static final String EMPTY_LABEL = "empty_label";
    /**
     * Member of the value JSON that holds the chosen product identifier, read by setValue and
     * written by the auto-selection.
     */
    private static final String KEY_PRODUCT_IDENTIFIER = "identifier";

    /**
     * Handler for the chosen sub-product's fields; null while no sub-product is chosen.
     */
    private ProductFieldHandler mSubFieldHandler;
    private ViewGroup mSubProductInflationArea;
    private LayoutBlockManager mLayoutBlockManager;
    private List<BaseProduct> mSubProductList;
    private List<Choice> mChoices;
    /**
     * Last applied choice, so choosing the same entry again does not rebuild the sub fields.
     */
    private Choice mLastChoice;
    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners while it is being
     * notified.
     */
    private CopyOnWriteArraySet<SemesterTypeChangedListener> mSemsterChangedListener = new CopyOnWriteArraySet<>();
    private LayoutFieldView.OnRefreshZoneFieldCountListener mOnRefreshZoneFieldCountListener;
    /**
     * True between onResume and onPause, so a sub handler created or torn down in between still
     * gets matching resume and pause calls.
     */
    private boolean mResumed = false;

    public ViewTypeDialogChoiceSubProduct(LayoutFieldView layoutFieldView) {
        super(layoutFieldView);
    }

    /**
     * Pauses the sub handler only if it was resumed, then destroys it, empties and hides the
     * inflated area, clears the block manager and resets the required flag. It uses the area and
     * manager built in onCreateView, so it can only run after that. Passing true also clears the
     * chosen value.
     */
    private void clearSelection(boolean setProductNull) {
        if (mSubFieldHandler != null) {
            if (mResumed) {
                mSubFieldHandler.onPause();
            }
            mSubFieldHandler.onDestroy();
        }
        mSubProductInflationArea.removeAllViews();
        mSubProductInflationArea.setVisibility(View.GONE);
        if (mLayoutBlockManager != null) {
            mLayoutBlockManager.clear();
        }
        getFieldView().resetRequired();
        mSubFieldHandler = null;
        if (setProductNull == true) {
            // A null choice skips the rebuild branch in setValueChoice and only clears the
            // parent's selection.
            setValueChoice(null);
        }
    }

    /**
     * Each block object may hold several entries, and each value is parsed as a product
     * identifier. Identifiers the product lookup cannot resolve are skipped, so the list can be
     * shorter than the JSON.
     */
    private void createSubProductList() {
        JsonArray sublist = getFieldView().getModel().getContent().get(KEY_SUBPRODUCT_LIST).getAsJsonArray();
        if (sublist != null) {
            mSubProductList = new ArrayList<>();
            for (final JsonElement block : sublist) {
                for (Map.Entry<String, JsonElement> entry : block.getAsJsonObject().entrySet()) {

                    JsonObject jobj = entry.getValue().getAsJsonObject();
                    final ProductIdentifier productIdentifier = GsonUtils.getGson().fromJson(jobj, ProductIdentifier.class);
                    final BaseProduct product = ProductPeer.getProductByIdentifier(getContext(), productIdentifier);
                    if (product != null) {
                        mSubProductList.add(product);
                    }
                }
            }
        }
    }

    /**
     * Clears the old fields first but keeps the chosen value, then adds the product's blocks. It
     * builds a sub handler that passes value changes to this field's listener and sends its events
     * back to onFieldEvent. The area is shown only if at least one inflated child is visible.
     */
    private void inflateSubProductFields(final BaseProduct subProduct) {
        clearSelection(false);
        mLayoutBlockManager.addBlocks(subProduct.getLayoutBlocks());
        mSubFieldHandler = new ProductFieldHandler(
                getContext(),
                mLayoutBlockManager.getFields(),
                subProduct,
                getFieldView().getOnFieldValueChangedListener()
        );
        mSubFieldHandler.setIsSubFieldHandler(true);
        mSubFieldHandler.addEventListener(this);

        int visibility = mLayoutBlockManager.hasVisibleChild() ? View.VISIBLE : View.GONE;
        mSubProductInflationArea.setVisibility(visibility);

        // A handler created while the screen is already resumed would otherwise never get
        // onResume.
        if (mResumed) {
            mSubFieldHandler.onResume();
        }
    }

    @Override
    public boolean addSemesterTypeChangedListener(SemesterTypeChangedListener listener) {
        // Null is rejected, and a listener already present returns false.
        return listener != null && mSemsterChangedListener.add(listener);
    }

    /**
     * The choices are built once and cached. Each key is the product identifier's string form and
     * each label is its ticket name. Without a sub-product list, a fresh uncached empty list is
     * returned.
     */
    @Override
    protected List<Choice> createChoices() {
        if (this.mSubProductList == null) {
            createSubProductList();
        }
        if (this.mSubProductList == null) {
            return new ArrayList<>();
        }

        if (this.mChoices == null) {
            this.mChoices = new ArrayList<>();

            for (BaseProduct product : this.mSubProductList) {
                mChoices.add(new Choice(String.valueOf(product.getProductIdentifier()), product.getTicketName()));
            }
        }
        return this.mChoices;
    }

    /**
     * Sub field entries are added after this field's own, so on equal keys the sub field values
     * win.
     */
    @Override
    public void fillSummary(Map<String, String> summary, boolean onlyFavourites) {
        super.fillSummary(summary, onlyFavourites);
        if (mSubFieldHandler != null) {
            summary.putAll(mSubFieldHandler.buildSummaryResult(onlyFavourites).getValues());
        }
    }

    /**
     * With nothing chosen this returns a new JsonProductIdentifierTickeos instead of null;
     * otherwise the choice key is parsed back into an identifier.
     */
    @Override
    public ProductIdentifier getChosenProductIdentifier() {
        if (getSelectedChoice() == null || getSelectedChoice().getKey() == null) {
            return new JsonProductIdentifierTickeos();
        }
        final String prodIdentJson = getSelectedChoice().getKey();
        return GsonUtils.getGson().fromJson(prodIdentJson, ProductIdentifier.class);
    }


    /**
     * Order of preference: the content's empty_label text, then for required fields the shared
     * default string, then the parent default.
     */
    @Override
    protected String getDefaultValue() {
        if (getModel().getContent().has(EMPTY_LABEL)) {
            return getModel().getContent().get(EMPTY_LABEL).getAsString();
        } else if (getFieldView().isRequired()) {
            // required fields fall back to the choice default text resource
            return getContext().getResources().getString(R.string.choice_default_value);
        } else {
            return super.getDefaultValue();
        }
    }

    @Override
    public FieldHandler getSubFieldHandler() {
        return mSubFieldHandler;
    }

    /**
     * A sub-product correction selects the choice whose key equals the corrected value's string
     * form. A message is shown for any correction type.
     */
    @Override
    public void handleCorrection(Correction correction) {
        if (correction instanceof SubProductCorrection) {
            final Choice correctedChoice = getChoiceByKey(String.valueOf(((SubProductCorrection) correction).getCorrectedValue()));
            setValueChoice(correctedChoice);
        }
        if (correction.hasMessage()) {
            setCorrectionMessage(correction.getMessage());
        }
    }

    /**
     * Unless an empty value is allowed, the first choice is selected at once. With exactly one
     * choice the field is also disabled through super.setViewEnabled, which bypasses this class's
     * override, so the sub fields stay enabled.
     */
    @Override
    public void initValue() {
        if (!getFieldView().hasEmptyValue()) { // auto-select first value
            final List<Choice> choices = getChoices();
            if (!choices.isEmpty()) { // not empty
                setValueChoice(choices.get(0));
                if (getChoices().size() == 1) { // if only one choice, display it but disable the fields
                    super.setViewEnabled(false);
                }
            } else {
                LogCat.w(TAG, "initValue: Field has no choices");
            }
        } else {
            super.initValue();
        }
    }

    /**
     * List clicks arrive as the item index. The negative button clears both the choice and the sub
     * fields and reports null to the zone-count listener. Neutral does nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                // none
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                clearSelection(true);
                if (mOnRefreshZoneFieldCountListener != null) {
                    mOnRefreshZoneFieldCountListener.onRefreshZoneFieldCount(null);
                }
                dialog.dismiss();
                break;

            default: // possible choice click
                // For example, with three choices which = 2 picks the third. BUTTON_POSITIVE (-1)
                // also ends up here and is only logged. An item with an extra field opens a second
                // dialog instead of being applied at once.
                if (which >= 0 && which < getChoices().size()) { // within boundaries?
                    final Choice choiceClicked = getChoices().get(which);
                    if (choiceClicked != null && choiceClicked.hasField()) { // show field 2 for the choice:
                        showField2Dialog(choiceClicked);
                    } else {
                        setValueChoice(choiceClicked);
                    }
                } else {
                    LogCat.e(TAG, "onClick: invalid button: which=" + which);
                }
                break;
        }

    }

    /**
     * Adds the hidden sub-product area under the parent's view and binds a block manager to it.
     * Choices can only be applied after this, because clearSelection and inflateSubProductFields
     * rely on both.
     */
    @Override
    protected ViewHolder onCreateView(LayoutInflater layoutInflater, BaseLayoutField model) {
        ViewHolder viewHolder = super.onCreateView(layoutInflater, model);

        // add sub product inflation area:
        mSubProductInflationArea = (ViewGroup) layoutInflater.inflate(
                R.layout.tickeos_layoutfield_subproduct, viewHolder.getRootView(), false);
        mSubProductInflationArea.setVisibility(View.GONE);
        mLayoutBlockManager = new LayoutBlockManager(getFragment(), mSubProductInflationArea, true);
        viewHolder.getRootView().addView(mSubProductInflationArea);

        return viewHolder;
    }

    /**
     * Only destroys the sub handler; it neither pauses it nor removes views as clearSelection
     * does.
     */
    @Override
    public void onDestroy() {
        if (mSubFieldHandler != null) {
            mSubFieldHandler.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onFieldEvent(FieldEvent event) {
        // global scope: forward the event to the containing field handler
        if (event.getScope() == FieldEvent.SCOPE_GLOBAL && getContainerFieldHandler() != null) {
            getContainerFieldHandler().notifyEvent(event);
        }
    }

    /**
     * Pause runs child before parent and resume runs parent before child, so the sub handler is
     * active only while this field is.
     */
    @Override
    public void onPause() {
        mResumed = false;
        if (mSubFieldHandler != null) {
            mSubFieldHandler.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        if (mSubFieldHandler != null) {
            mSubFieldHandler.onResume();
        }
    }

    /**
     * Writes nothing while no sub-product is chosen. Otherwise the sub fields' values are gathered
     * in a new object and added to the request block.
     */
    @Override
    public void putJsonValue(JsonObject jsonMap, boolean ignoreLocalErrors, boolean forFavourite) {
        if (mSubFieldHandler != null) {
            JsonObject jobj = new JsonObject();
            mSubFieldHandler.putFieldValues(jobj, ignoreLocalErrors, forFavourite);
            addJsonElementToRequestBlock(jsonMap, jobj);
        }
    }

    @Override
    public boolean removeSemesterTypeChangedListener(SemesterTypeChangedListener listener) {
        return mSemsterChangedListener.remove(listener);
    }

    /**
     * Uses the sub handler directly, so a sub-product must already be chosen.
     */
    public void setOnFieldValueChangedListener(final LayoutFieldView.OnFieldValueChangedListener onFieldValueChangedListener) {
        mSubFieldHandler.setOnFieldValueChangedListener(onFieldValueChangedListener);
    }

    /**
     * Also reapplies the first choice as value JSON, such as {"identifier": {...}}, through
     * setValue. The listener hears about that product only if it differs from the last applied
     * choice.
     */
    public void setOnRefreshZoneFieldCountListener(final LayoutFieldView.OnRefreshZoneFieldCountListener listener) {
        mOnRefreshZoneFieldCountListener = listener;

        if (!getFieldView().hasEmptyValue() && !getChoices().isEmpty()) { // auto select first value
            JsonObject obj = new JsonObject();

            ProductIdentifier productIdentifier = GsonUtils.getGson()
                    .fromJson(getChoices().get(0).getKey(), ProductIdentifier.class);
            obj.add(KEY_PRODUCT_IDENTIFIER, GsonUtils.getGson().toJsonTree(productIdentifier));
            setValue(obj.toString());
        }
    }

    /**
     * The identifier is serialized again to find the matching choice key. The same object then
     * fills the sub fields. Malformed JSON, a missing identifier or an unknown key are logged and
     * leave the selection unchanged.
     */
    @Override
    public void setValue(String value) {
        final JsonObject jsonValue;
        try {
            JsonParser parser = new JsonParser();
            jsonValue = parser.parse(value).getAsJsonObject();
        } catch (JsonParseException e) {
            LogCat.stackTrace(TAG, "setValue", e);
            return;
        }
        final ProductIdentifier prodIdent = GsonUtils.getGson().fromJson(jsonValue.get(KEY_PRODUCT_IDENTIFIER), ProductIdentifier.class);
        if (prodIdent != null) {
            final String prodIdentJson = prodIdent.getSerializedJsonString();
            final Choice choice = getChoiceByKey(prodIdentJson);
            if (choice != null) {
                setValueChoice(choice);
                if (this.mSubFieldHandler != null) {
                    mSubFieldHandler.fillFields(jsonValue);
                }
            } else {
                LogCat.e(TAG, "setValue: choice not found: prodIdentJson=" + prodIdentJson);
            }
        } else {
            LogCat.e(TAG, "setValue: value == null!");
        }
    }

    /**
     * Only a non-null choice that differs from the last one rebuilds the sub fields, marks the
     * field required and notifies the listeners. For example, choosing A, then A, then B rebuilds
     * twice. The parent always records the choice, and mLastChoice follows what it then reports as
     * selected.
     */
    @Override
    public void setValueChoice(Choice choice) {
        if (choice != null && !choice.equals(mLastChoice)) {


            final ProductIdentifier prodIdent = GsonUtils.getGson().fromJson(choice.getKey(), ProductIdentifier.class);
            final BaseProduct product = ProductPeer.getProductByIdentifier(getContext(), prodIdent);
            inflateSubProductFields(product);

            // mark fieldview as required
            getFieldView().setRequired();

            for (SemesterTypeChangedListener listener : mSemsterChangedListener) {
                listener.onSemesterTypeChanged(product.getSemesterType());
            }
            if (mOnRefreshZoneFieldCountListener != null) {
                mOnRefreshZoneFieldCountListener.onRefreshZoneFieldCount(product);
            }
        }
        super.setValueChoice(choice);
        mLastChoice = getSelectedChoice();
    }

    /**
     * Enables or disables every inflated sub field together with this field's own view.
     */
    @Override
    public void setViewEnabled(boolean enable) {
        if (mLayoutBlockManager != null) {
            for (LayoutFieldView field : mLayoutBlockManager.getFields()) {
                field.getViewType().setViewEnabled(enable);
            }
        }

        // this one will disable "super": e.g. the view that launches this view type (Dialogs), so that it cannot be clicked
        super.setViewEnabled(enable);
    }
}
