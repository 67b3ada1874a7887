/*
 * Provides a ticket-form field where the user enters zone codes in a dialog holding a
 * ZoneCompoundView. The zone settings (how many inputs, how many are required, content type and
 * length limits) are read from a JSON content object. They come from the model at construction and
 * again from a product's content in onRefreshZoneFieldCount, which rebuilds the dialog inputs and
 * carries the old entry over. The compound view calls back to enable or disable the dialog's
 * positive button and to show or hide the whole field. A positive click stores the dialog text as
 * the value and may show a hint dialog once, and putJsonValue turns the comma-separated text into
 * a JSON array for the request.
 */
package de.rendavia.mticket.view.viewtypes;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.edittext.zone.ZoneCompoundView;
import de.rendavia.mticket.view.validator.Validator;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.rendavia.mticket.view.viewtypes.content.VisibleIf;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Collections;

public class ViewTypeZone extends ViewTypeCustomAlertDialog implements LayoutFieldView.OnRefreshZoneFieldCountListener, ZoneCompoundView.OnZoneFieldsModifiedListener {

	private static String TAG = "ViewTypeZone";
	/**
	 * Number of zone inputs offered; at zero the field reports itself invisible and setValue falls
	 * back to the default text.
	 */
	private int zone_number = 0;
	/**
	 * Minimum count of valid zone entries the validator demands; zero switches that check off.
	 */
	private int zone_number_required = 0;
	private String zone_content_type = "";
	private int zone_min_length = 0;
	private int zone_max_length = 100;
	/**
	 * Last product the inputs were rebuilt for, compared by product identifier so the same product
	 * does not rebuild them twice.
	 */
	private BaseProduct mProduct;
    /**
     * Created on the first short positive click and never cleared here, so the hint dialog appears
     * at most once per instance.
     */
    private AlertDialog mCustomDialog = null;
    private String customLabelText = null;
	private String mDialogMessage = "";

	/**
	 * Reads the model's zone settings before anything else, then registers the zone validator with
	 * its message from resources.
	 */
	public ViewTypeZone(LayoutFieldView fieldView) {
		super(fieldView);
		handleZoneContent(getModel().getContent());
		String message = getContext().getString(R.string.validator_zone);
		getValidators().add(new ZoneValidator(this, message));
	}

	@Override
	public VisibleIf getVisibleIfOnDemand() {
		return new VisibleIfZone(this);
	}

	/**
	 * Passes when the field is hidden, when no zones are required, or when enough inputs hold
	 * valid content; with two required and one valid entry it fails.
	 */
	private class ZoneValidator extends Validator {
		public ZoneValidator(ViewType viewType, String message) {
			super(viewType, message);
		}
		
		@Override
		public boolean onValidate(ViewType viewType, boolean isValidateValue) {
			return getFieldView().getVisibility() == View.GONE || 
					zone_number_required == 0 || 
					getClientDialogView().getValidZoneFieldContent().size() >=  zone_number_required;
		}
	};

	private class VisibleIfZone extends VisibleIf {
		public VisibleIfZone(ViewType viewType) {
			super(viewType);
		}

		@Override
		public boolean isVisible() {
			return zone_number > 0;
		}
	}

	/**
	 * Blocks confirming a wrong entry; the null checks cover a dialog or button that does not
	 * exist yet.
	 */
	@Override
	public void onZoneFieldsFilledNotCorrectly() {
		if(getDialog() != null && getDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null) {
			getDialog().getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	@Override
	public void onZoneFieldsFilledCorrectly() {
		if(getDialog() != null && getDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null) {
			getDialog().getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		}
	}

	@Override
	public void onZoneFieldIMEActionNext() {
		//Event is called when you press the enter/ok button on the keyboard.
		//Next step - we call the positive button to dismiss the dialog and save the data.
		getDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * The compound view reports an empty zone quantity, so the whole form row is hidden.
	 */
	@Override
	public void onZoneFieldQuantityEmpty() {
		getFieldView().setVisibility(View.GONE);
	}

	@Override
	public void onZoneFieldQuantityNotEmpty() {
		getFieldView().setVisibility(View.VISIBLE);
	}

	@Override
	protected String getDefaultValue() {
		if(customLabelText != null){
			return customLabelText;
		} else{
			return getContext().getString(R.string.choice_default_value);
		}
	}

	@Override
	public String getDialogResult() {
		return getClientDialogView().getText();
	}

	/**
	 * Splits the dialog text on commas and trims each part, so "1, 2" becomes ["1","2"]; empty
	 * text adds nothing to the request block.
	 */
	@Override
	public void putJsonValue(JsonObject ticketJson, boolean ignoreLocalErrors, boolean forFavourite) {
			JsonArray zones = new JsonArray();
			String value = getClientDialogView().getText();
			if(value.length() > 0){
				String[] valueArray = value.split(",");
				for(int i = 0; i < valueArray.length; i++){
					zones.add(GsonUtils.getGson().toJsonTree(valueArray[i].trim()));
				}
				addJsonElementToRequestBlock(ticketJson, zones);
			}
	}

	@Override
	public ZoneCompoundView getClientDialogView() {
		return (ZoneCompoundView) super.getClientDialogView();
	}
	
	@Override
	public ZoneCompoundView createDialogView() {
		ZoneCompoundView zoneCompoundView = new ZoneCompoundView(getContext());
		zoneCompoundView.inflateZoneFields(null, zone_number_required, zone_number,
				zone_min_length, zone_max_length, zone_content_type);
		zoneCompoundView.setOnZoneFieldsModifiedListener(this);
		return zoneCompoundView;
	}

	/**
	 * Both branches run before the superclass handler, which is always called last.
	 */
	@Override
	public void onClick(DialogInterface dlg, int which) {
		LogCat.v(TAG, "onClick");
		switch (which) {
            case AlertDialog.BUTTON_NEGATIVE:
                ArrayList<String> selectedItemList = new ArrayList<String>();
                // All whitespace is stripped before splitting, so "1, 2" yields the list "1","2",
                // which is written back to the view with the flag set to true.
                String selecteItemsString = getDialogResult().replaceAll("\\s+", "");
                if(selecteItemsString.length() > 0){
                    Collections.addAll(selectedItemList, selecteItemsString.split(","));
                    getClientDialogView().setText(selectedItemList, true);
                }
                break;
			case AlertDialog.BUTTON_POSITIVE:
				if(getClientDialogView() != null){
				    String text = getClientDialogView().getText();
				    // Counted before setValue, because that call rewrites the view's text.
				    int currentZoneSize = getClientDialogView().getValidZoneFieldContent().size();
				    if (text.length() > 0) {
                        setValue(text);
                        // show the hint dialog once if fewer zones are filled than available
                        if (currentZoneSize < zone_number && mCustomDialog == null) {
                            setUpHintZoneDialog();
                            mCustomDialog.show();
                            // Records the hint as an error event under "global", with the
                            // formatted message built in setUpHintZoneDialog.
                            Tracking.getTracker().trackErrorEvent("global", mDialogMessage);
                        }
                    }
				}
				break;
		}
		super.onClick(dlg, which);
	}

	/**
	 * this method is called when switching product type so all field are not refreshed but only zone required field (if necessary)
	 * @param product the newly selected product
	 */
	@Override
	public void onRefreshZoneFieldCount(BaseProduct product) {
		resetError();
		if(product == null){
			return;
		}
		// The first call, with no stored product, always rebuilds; later calls rebuild only when
		// the product identifier changes.
		if (mProduct == null || !mProduct.getProductIdentifier().equals(product.getProductIdentifier())) {
			LogCat.v(TAG, "onRefreshZoneFieldCount refresh for product " + product.getTicketName()
									+ " identifier= " + product.getProductIdentifier());
			// Read before the inputs are removed, so the user's entry can be put back into the new
			// inputs.
			String oldValue = getClientDialogView().getText();
			handleZoneContent(product.getZoneLayoutFieldContent());
			// Clears the old inputs so that the newly inflated ones replace them rather than being
			// added after them.
			getClientDialogView().removeAllViews();
			getClientDialogView().inflateZoneFields(
					getDialog().getWindow(), zone_number_required,
					zone_number, zone_min_length, zone_max_length,
					zone_content_type);

			setLabel(findLabelText(product));
			// The old entry is restored only when the new product offers zones at all.
			if (oldValue != null && oldValue.length() > 0 && zone_number > 0) {
				LogCat.v(TAG, "setting old value: " + oldValue);
				getClientDialogView().setText(oldValue);
				setValue(getClientDialogView().getText());
			}
			mProduct = product;
		} else {
			LogCat.v(TAG, "onRefreshZoneFieldCount NO refresh required");
			Class<?> caller;
			try {
				// Logs the class and method found five frames up the current stack; if that class
				// cannot be loaded, the caller prints as null.
				caller = Class.forName(new Exception().getStackTrace()[5].getClassName());
			} catch (ClassNotFoundException e) {
				caller = null;
			}
			LogCat.v(TAG, "Called by " + caller
					+ "." + new Exception().getStackTrace()[5].getMethodName());
		}
	}

	/**
	 * Uses the product content's non-empty label, otherwise the label of the product's zone layout
	 * field; without a product it uses the model's label.
	 */
	private String findLabelText(BaseProduct product) {
		String ret;
		if (product != null) {
			JsonObject content = product.getZoneLayoutFieldContent();
			if (content.has(ZoneKey.LABEL.key)
					&& content.get(ZoneKey.LABEL.key).getAsString().length() > 0) {
				ret = content.get(ZoneKey.LABEL.key).getAsString();
			} else {
				ret = product.getZoneLayoutField().getLabel();
			}
		} else {
			ret = getModel().getLabel();
		}
		return ret;
	}

	@Override
	public void onViewClick(ViewHolder viewHolder) {
		super.onViewClick(viewHolder);
		// Notifying the view's listeners on open reruns the filled and empty callbacks, so the
		// button state and visibility match the current content.
		resetError();
		getClientDialogView().notifyListeners();
    }

	public void setUpHintZoneDialog() {
		String title = getContext().getResources().getString(R.string.field_zones_required_title);
		mDialogMessage = getContext().getResources().getString(R.string.field_zones_required);
		// The message is stored so that the tracking call in onClick sends the same text the user
		// sees, with zone_number filled in.
		mDialogMessage = String.format(mDialogMessage, String.valueOf(zone_number));

		mCustomDialog = CustomErrorDialog.build(getContext())
				.setTitle(title)
				.setMessage(mDialogMessage)
				.create();
	}

	private void handleZoneContent(JsonObject content) {
		if(content == null){
			return;
		}
		LogCat.v(TAG, "handleZoneContent content: " + content.toString());
		// Unlike the other settings, a missing number resets to zero.
		zone_number = content.has(ZoneKey.NUMBER.key)               ? content.get(ZoneKey.NUMBER.key).getAsInt()                 : 0;
		// the remaining values keep their previous value if not present
		if (content.has(ZoneKey.NUMBER_REQUIRED.key)) {
			zone_number_required = content.get(ZoneKey.NUMBER_REQUIRED.key).getAsInt();
		}
		if (content.has(ZoneKey.CONTENT_TYPE.key)) {
			zone_content_type = content.get(ZoneKey.CONTENT_TYPE.key).getAsString();
		}
		if (content.has(ZoneKey.MIN_LENGTH.key)) {
			zone_min_length = content.get(ZoneKey.MIN_LENGTH.key).getAsInt();
		}
		if (content.has(ZoneKey.MAX_LENGTH.key)) {
			zone_max_length = content.get(ZoneKey.MAX_LENGTH.key).getAsInt();
		}
		// Runs only after every setting is stored, so it sees the new values.
		updateViewVisibility();
	}

	/**
	 * Input that parses as a JSON array, such as ["A","B"], fills the inputs from its elements.
	 * Any other input, such as "12", which parses as a plain number, is written as plain text.
	 * Null or empty input, or zero zones, stores the default choice text instead.
	 */
	@Override
	public void setValue(String s) {
		boolean result = true;
		if(s != null && s.length() > 0 && zone_number > 0){
			JsonElement json = null;
			try{
				json = new JsonParser().parse(s);
				if(!json.isJsonArray()){
					result = false;
				}
			}catch(JsonSyntaxException e){
				result = false;
			}
			if(result){
				try{
					JsonArray a = json.getAsJsonArray();
					ArrayList<String> zoneCodes = new ArrayList<>();
					for(JsonElement e : a){
						zoneCodes.add(e.getAsString());
					}
					getClientDialogView().setText(zoneCodes, false);
					super.forceSetValue(getClientDialogView().getText());
				}catch(JsonSyntaxException e){
					// a valid json array was given, so no plain text fallback
				}
			}
			if(!result){
				getClientDialogView().setText(s);
				super.setValue(getClientDialogView().getText());
			}
		}else{
			super.setValue(getResources().getString(R.string.choice_default_value));
		}
	}

	/**
	 * Updates both the row label and the dialog title, so the dialog must already exist.
	 */
	public void setLabel(String s) {
		getViewHolder().setLabelText(s);
		getDialog().setTitle(s);
	}

	/**
	 * Member names read from a zone content object; LABEL is read only by findLabelText.
	 */
	public static enum ZoneKey {
		NUMBER("number"),
		NUMBER_REQUIRED("number_required"),
		LABEL("label"),
		CONTENT_TYPE("content_type"),
		MIN_LENGTH("min_length"),
		MAX_LENGTH("max_length");

		public String key;
		ZoneKey(String key) { this.key = key; }
	}
	
}
