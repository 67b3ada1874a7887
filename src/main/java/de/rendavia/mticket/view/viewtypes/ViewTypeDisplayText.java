/*
 * Shows a read-only field with a label and a text value taken from the model's content JSON, which
 * can be rendered as HTML, plus an optional icon that opens a dialog with more HTML text.
 * onCreateView inflates the layout and runs postprocessLayout, which fills label, text and
 * additional info and then calls optimizeLayout. setLabel, setDisplayText and setValue record in
 * exisitsLabel and existsValue whether content was found, and optimizeLayout reads these flags to
 * choose what to show. Clicks and JSON output go to an optional ViewTypeBehavior; without one,
 * both do nothing.
 */
package de.rendavia.mticket.view.viewtypes;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.behavior.ViewTypeBehavior;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

public class ViewTypeDisplayText extends ViewType implements IViewTypeWithBehavior
{
	private static final String TAG = "ViewTypeDisplayText";

	/**
	 * Keys read from the field's content JSON: the value text, the flag that marks it as HTML, and
	 * the HTML text for the additional-info dialog.
	 */
	private static final String								TEXT					= "text";
	private static final String								HTML					= "html";
	private static final String								ADDITIONAL_INFO			= "additional_info";

	/**
	 * Optional strategy set through setBehavior; while it is null, clicks and putJsonValue have no
	 * effect.
	 */
	private ViewTypeBehavior mBehavior;

	/**
	 * Set to true by setLabel, setDisplayText and setValue, and never set back to false in this
	 * class, so once true they stay true.
	 */
	protected boolean exisitsLabel;
	protected boolean existsValue;

	public ViewTypeDisplayText(LayoutFieldView fieldView)
	{
		super(fieldView, true);
	}

	@Nullable
	@Override
	public ViewTypeBehavior getBehavior()
	{
		LogCat.v(TAG, "getBehavior mBehavior=" + mBehavior);
		return mBehavior;
	}

	/**
	 * Returns the text element as it is, which need not be a string, or an empty string primitive
	 * when the key is missing or holds JSON null.
	 */
	@Override
	protected JsonElement getDefaultValueFromContent()
	{
		if (getModel().getContent().has(TEXT))
		{
			JsonElement element = getModel().getContent().get(TEXT);
			if (!GsonUtils.isNull(element))
			{
				return element;
			}
		}
		return new JsonPrimitive("");
	}

	/**
	 * A missing or JSON-null html entry means plain text.
	 */
	protected boolean isHTML()
	{
		if (getModel().getContent().has(HTML))
		{
			JsonElement isHTML = getModel().getContent().get(HTML);
			if (!GsonUtils.isNull(isHTML))
			{
				return isHTML.getAsBoolean();
			}
		}
		return false;
	}

	@Override
	protected ViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField componentInfo)
	{
		// attachToRoot is false, so the layout is only handed to the holder here and is not added
		// to the field view.
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_display, getFieldView(),
				false);
		DialogViewHolder viewHolder = new DialogViewHolder(layout);
		postprocessLayout(viewHolder, componentInfo);
		return viewHolder;
	}

	@Override
	protected void onViewClick(ViewHolder viewHolder)
	{
		ViewTypeBehavior behavior = getBehavior();
		LogCat.v(TAG, "onViewClick behavior=" + behavior);
		if (behavior != null)
		{
			behavior.onClick(this);
		}
	}

	/**
	 * Four cases: label only shows the label and hides the value; value only hides the label and
	 * left-aligns the value; both, or neither, show both parts with the value right-aligned.
	 */
	protected void optimizeLayout(ViewHolder viewHolder)
	{
		// show only the label and/or value that have content
		if (!exisitsLabel || existsValue)
		{
			if (existsValue && !exisitsLabel)
			{
				viewHolder.setLabelVisibility(View.GONE);
				viewHolder.setValueVisibility(View.VISIBLE);
				viewHolder.getValueView().setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			}
			else
			{
				viewHolder.setLabelVisibility(View.VISIBLE);
				viewHolder.setValueVisibility(View.VISIBLE);
				viewHolder.getValueView().setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			}
		}
		else
		{
			viewHolder.setLabelVisibility(View.VISIBLE);
			viewHolder.setValueVisibility(View.GONE);
		}
	}

	/**
	 * optimizeLayout must run last, because it reads the flags that setLabel and setDisplayText
	 * have just set.
	 */
	protected void postprocessLayout(DialogViewHolder viewHolder, BaseLayoutField componentInfo)
	{
		setLabel(viewHolder, componentInfo);
		setDisplayText(viewHolder, componentInfo);
		setAdditionalInfo(viewHolder, componentInfo);
		optimizeLayout(viewHolder);
	}

	@Override
	public void putJsonValue(JsonObject values, boolean ignoreLocalErrors, boolean forFavourite)
	{
		// All JSON output is delegated; without a behavior nothing is written into values.
		ViewTypeBehavior behavior = getBehavior();
		LogCat.v(TAG, "putJsonValue behavior=" + behavior + " json= " + values + " ignoreLocalErrors= " + ignoreLocalErrors + " saveFavourites=" + forFavourite);
		if (behavior != null)
		{
			behavior.putJsonValue(this, values, ignoreLocalErrors, forFavourite);
		}
	}

	/**
	 * The info icon is made visible only when the key is present and not JSON null; otherwise its
	 * visibility is left as the layout defines it.
	 */
	protected void setAdditionalInfo(ViewHolder viewHolder, BaseLayoutField componentInfo)
	{
		if (componentInfo.getContent().has(ADDITIONAL_INFO))
		{
			final JsonElement jsontext = componentInfo.getContent().get(ADDITIONAL_INFO);
			if (!GsonUtils.isNull(jsontext))
			{
				viewHolder.setAdditionalInfoVisibility(View.VISIBLE);
				viewHolder.getAdditionalInfoView().setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Tracking.getTracker().trackButtonEvent(getContext().getString(R.string.tickeos_tracking_product_button_additional_info));
						AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
						LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						// The dialog reuses the field layout: its label view holds the HTML text,
						// and its divider is hidden further down.
						View dialogLayout = inflater.inflate(R.layout.tickeos_layoutfield_display, null);

						dialog.setView(dialogLayout);
						dialog.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						AlertDialog alertDialog = dialog.create();
						alertDialog.show();
						// The lookups run after show(), once the dialog holds the inflated layout.
						TextView textView = (TextView) alertDialog.findViewById(R.id.tickeos_layout_field_label);
						textView.setText(Html.fromHtml(jsontext.getAsString()));
						View divider = alertDialog.findViewById(R.id.tickeos_layout_field_divider);
						divider.setVisibility(View.GONE);
					}
				});

			}
		}
	}

	@Override
	public void setBehavior(@Nullable ViewTypeBehavior behavior)
	{
		LogCat.w(TAG, "setBehavior behavior=" + behavior);
		mBehavior = behavior;
	}

	/**
	 * When the text is missing or JSON null, the value view is left untouched and existsValue
	 * stays false.
	 */
	protected void setDisplayText(ViewHolder viewHolder, BaseLayoutField componentInfo)
	{
		if (componentInfo.getContent().has(TEXT))
		{
			JsonElement jsontext = componentInfo.getContent().get(TEXT);
			if (!GsonUtils.isNull(jsontext))
			{
				if (isHTML())
				{
					viewHolder.setValueText(Html.fromHtml(jsontext.getAsString()));
				}
				else
				{
					viewHolder.setValueText(jsontext.getAsString());
				}
				existsValue = true;
			}
		}
	}

	protected void setLabel(ViewHolder viewHolder, BaseLayoutField componentInfo)
	{
		// isGraphic makes a label of spaces only count as absent, so exisitsLabel stays false for
		// it.
		if (componentInfo.getLabel() != null && TextUtils.isGraphic(componentInfo.getLabel()))
		{
			viewHolder.setLabelText(componentInfo.getLabel());
			exisitsLabel = true;
		}
	}

	@Override
	public void forceSetValue(String value)
	{
		// Do nothing
	}

	@Override
	public boolean isFocusable()
	{
		return false;
	}

	@Override
	public void setValue(String value)
	{
		// The flag is set first so that the optimizeLayout call inside updateView shows the value
		// part.
		existsValue = true;
		updateView(getViewHolder(), value, ID_VALUE);
	}

	@Override
	protected void updateView(ViewHolder viewHolder, String msg, int tag)
	{
		// ID_VALUE: valid value, ID_ERROR: error message
		if (tag == ID_VALUE)
		{
			// The same html flag as for the initial text decides whether the new value is parsed
			// as HTML.
			if (isHTML())
			{
				viewHolder.setValueText(Html.fromHtml(msg));
			}
			else
			{
				viewHolder.setValueText(msg);
			}
			// A valid value resets the text color to the theme's primary color and clears and
			// hides any earlier error message.
			viewHolder.setValueTextColor(EosViewUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
			viewHolder.setErrorText(null);
			viewHolder.setErrorVisibility(View.GONE);
			optimizeLayout(viewHolder);
		}
		else if (tag == ID_ERROR)
		{
			// An error only fills the error line; the value text and the layout stay as they are.
			// Tags other than ID_VALUE and ID_ERROR are ignored.
			viewHolder.setErrorTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_error));
			viewHolder.setErrorText(msg);
			viewHolder.setErrorVisibility(View.VISIBLE);
		}
	}
}
