package com.jalvetix.jalvetix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box in the app's Roboto typeface: Roboto Light, or Roboto Medium when its style is bold.
 */
public class RobotoCheckBox extends CheckBox {

	public RobotoCheckBox(Context context) {
		super(context);
		RobotoFonts.apply(this);
	}

	public RobotoCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		RobotoFonts.apply(this);
	}
}
