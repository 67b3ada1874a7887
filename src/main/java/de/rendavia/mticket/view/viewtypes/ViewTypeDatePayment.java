/*
 * Date field whose slider comes from the payment validity factory. This view type supplies the
 * slider's titles and receives the chosen date, and the validator's date limits are applied before
 * the slider is returned.
 */
package de.rendavia.mticket.view.viewtypes;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;

/**
 * Date field of a payment method, e.g. the month and year a card is valid until. It uses the
 * payment validity slider, which needs no validation data.
 */
public class ViewTypeDatePayment extends ViewTypeDate {

    public ViewTypeDatePayment(final LayoutFieldView view) {
        super(view);
    }

    @Override
    protected ValidationDateSlider createSlider() {
        ValidationDateSlider slider = ValidationDateSlider.newPaymentValiditySlider();
        slider.setTitleProvider(this);
        setValidatorDateLimits(slider);
        slider.setOnDateSetListener(this);
        return slider;
    }
}
