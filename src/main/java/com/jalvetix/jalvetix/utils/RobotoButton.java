package com.jalvetix.jalvetix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button in the app's Roboto typeface: Roboto Light, or Roboto Medium when its style is bold.
 */
public class RobotoButton extends Button {

	public RobotoButton(Context context) {
		super(context);
		RobotoFonts.apply(this);
	}

	public RobotoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		RobotoFonts.apply(this);
	}
}
