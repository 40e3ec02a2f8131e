package com.jalvetix.jalvetix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button in the app's Roboto typeface: Roboto Light, or Roboto Medium when its style is bold.
 */
public class RobotoRadioButton extends RadioButton {

	public RobotoRadioButton(Context context) {
		super(context);
		RobotoFonts.apply(this);
	}

	public RobotoRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		RobotoFonts.apply(this);
	}
}
