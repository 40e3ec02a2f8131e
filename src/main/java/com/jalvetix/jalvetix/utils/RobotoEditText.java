package com.jalvetix.jalvetix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field in the app's Roboto typeface: Roboto Light, or Roboto Medium when its style is bold.
 */
public class RobotoEditText extends EditText {

	public RobotoEditText(Context context) {
		super(context);
		RobotoFonts.apply(this);
	}

	public RobotoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		RobotoFonts.apply(this);
	}
}
