/*
 * Shows a float as text in a TextView through a format string, and can count the value up from
 * zero with an animation. The animator drives the "number" property, so each frame calls
 * setNumber, which stores the value and reformats the text.
 */
package com.weldemex.kuozhi.view;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

public class CngoNumberView extends TextView {
	protected float number;
	/**
	 * The default "%1.0f" shows no decimals, so 12.6 is shown as "13".
	 */
	protected String showformat = "%1.0f";
	
	protected int duration= 2000;
	
	public CngoNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showNumberWithAnimation(float number){
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			// ObjectAnimator finds setNumber(float) by the property name "number", so renaming
			// that setter stops the animation from updating the text.
			final ObjectAnimator animator = ObjectAnimator.ofFloat(this, "number", 0, number);
			animator.setDuration(duration);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.start();
		}else{
			setNumber(number);
		}
		
	}


	public float getNumber() {
		return number;
	}


	public void setNumber(float number) {
		this.number = number;
		setText(String.format(showformat, number));
	}
	
	public void setShowFormat(String formatstr){
		showformat = formatstr;
	}
	
}
