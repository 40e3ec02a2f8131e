package com.jalvetix.jalvetix.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The typefaces of the Roboto* widgets: assets/Roboto-Light.ttf, or assets/Roboto-Medium.ttf for
 * a view whose style is bold. Each font file is read once and then shared, since
 * createFromAsset reads the file on every call.
 */
final class RobotoFonts {

	private static final String LIGHT = "Roboto-Light.ttf";
	private static final String MEDIUM = "Roboto-Medium.ttf";

	private static Typeface light;
	private static Typeface medium;

	private RobotoFonts() {
	}

	/** Sets the Roboto typeface that matches the view's style; nothing in the layout editor. */
	static void apply(TextView view) {
		if (view.isInEditMode()) {
			return;
		}
		Typeface current = view.getTypeface();
		boolean bold = current != null && current.isBold();
		view.setTypeface(get(view.getContext(), bold));
	}

	private static synchronized Typeface get(Context context, boolean bold) {
		if (bold) {
			if (medium == null) {
				medium = Typeface.createFromAsset(context.getAssets(), MEDIUM);
			}
			return medium;
		}
		if (light == null) {
			light = Typeface.createFromAsset(context.getAssets(), LIGHT);
		}
		return light;
	}
}
