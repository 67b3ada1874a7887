/*
 * An IBAN input that, after setting up its label and input type, strips all whitespace from the
 * typed text whenever the field loses focus.
 */
package de.rendavia.mticket.view.viewtypes;

import android.view.View;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;

public class ViewTypeIban extends ViewTypeText
{
	private static final String TAG = "ViewTypeIban";

	public ViewTypeIban(LayoutFieldView fieldView)
	{
		super(fieldView);
	}

	@Override
	protected void postprocessLayout(final DialogViewHolder viewHolder, BaseLayoutField componentInfo)
	{
		setLabel(viewHolder, componentInfo);
		setInputType(viewHolder, componentInfo);
		// strip whitespace from the entered IBAN when the field loses focus
		viewHolder.getValueView().setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (!hasFocus)
				{
					// For example, "AB12 3456" becomes "AB123456".
					String value = viewHolder.getValueView().getText().toString().replaceAll("\\s", "");
					// The view and the value are updated only when stripping changed the text
					// compared to the current value.
					if (!value.equals(getValue()))
					{
						viewHolder.setValueText(value);
						setValue(value, false);
					}
				}
			}
		});
	}
}
