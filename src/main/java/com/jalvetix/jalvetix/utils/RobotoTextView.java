package com.jalvetix.jalvetix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text in the app's Roboto typeface: Roboto Light, or Roboto Medium when its style is bold.
 */
public class RobotoTextView extends TextView {

	public RobotoTextView(Context context) {
		super(context);
		RobotoFonts.apply(this);
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		RobotoFonts.apply(this);
	}
}
