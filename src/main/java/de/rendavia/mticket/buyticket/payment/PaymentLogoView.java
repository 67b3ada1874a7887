/*
 * A compound view that inflates a logo layout into itself and lets callers set, tint and fade the
 * logo image.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.tickeos.mobile.android.R;

public class PaymentLogoView extends RelativeLayout {

	private ImageView imgChecked;
	private ImageView imgLogo;

	public PaymentLogoView(Context context) {
		super(context);
		setupView(context);
	}
	
	public PaymentLogoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}
	
	/**
	 * Reverses setPaymentLogoColor on the current drawable and restores full opacity.
	 */
	public void removePaymentLogoColor(){
		imgLogo.getDrawable().clearColorFilter();
		imgLogo.setImageAlpha(255);
	}
	public void setDefault(boolean bool) {
		if (imgChecked != null) {
			if (bool) {
				imgChecked.setVisibility(View.GONE);
			} else {
				imgChecked.setVisibility(View.GONE);
			}
		}
	}
	public void setPaymentLogo(Drawable drawable) {
		setVisibility(View.VISIBLE);
		imgLogo.setImageDrawable(drawable);
	}
	
	public void setPaymentLogo(int resId) {
		setVisibility(View.VISIBLE);
		imgLogo.setImageResource(resId);
	}	
	
	/**
	 * Tints the current drawable by multiplying it with color and sets the image alpha from 0 to
	 * 255. Call it after setPaymentLogo, since it changes whatever drawable is set at that moment.
	 */
	public void setPaymentLogoColor(int color, int alpha){
		imgLogo.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		imgLogo.setImageAlpha(alpha);
	}
		
	public void setupView(Context context) {
		LayoutInflater inflater;
		// Inflates with attachToRoot true, so the layout's views become children of this view
		// before the two images are looked up.
		if ((inflater = LayoutInflater.from(context)) != null) {
			inflater.inflate(R.layout.tickeos_payment_logo_view,
					this, true);
			imgChecked = (ImageView) findViewById(R.id.payment_logo_view_checked);
			imgLogo = (ImageView) findViewById(R.id.img_logo);
		}
	}
}
