/*
 * Resolves attributes against a context's theme. resolveColor and resolveThemeRes return the
 * resolved data or resource id, or 0 when the theme lacks the attribute. wrapTheme layers a theme
 * resource over a context, and the read methods then take their colours from that theme.
 */
package com.galtevik.dering.keren.terlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the theme's attributes.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, a reference is followed to its final value before data is read.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/**
	 * 0 when the theme sets no resource for attr.
	 */
	static int resolveThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context wrapTheme(Context context, int themeRes) {
		return (new ContextThemeWrapper(context, themeRes));
	}

	static int readColor(Context themed) {
		return (readAttrColor(themed, 0, android.R.attr.textColorPrimary));
	}

	static int readInactiveColor(Context themed, int activeColor) {
		return (readAttrColor(themed, activeColor, android.R.attr.textColorSecondary));
	}

	/**
	 * Recycled in finally, so the TypedArray goes back even when getColor throws.
	 */
	private static int readAttrColor(Context themed, int fallback, int attr) {
		TypedArray values = themed.obtainStyledAttributes(new int[] { attr });
		try {
			// fallback is used when the theme has no value; readColor falls back to 0 and
			// readInactiveColor to the active colour.
			return (values.getColor(0, fallback));
		} finally {
			values.recycle();
		}
	}
}
