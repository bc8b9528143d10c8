package com.ValviRio.SaifNabil;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The app's layout settings, read from its default SharedPreferences.
 */
final class LayoutSettings {
	static final String KEY_ADAPTIVE_COLUMNS = "adaptive_columns";
	static final String KEY_REFERENCE_WIDTH = "reference_width";

	private LayoutSettings() {
	}

	/**
	 * Whether grids choose their number of columns from their width.
	 */
	static boolean isAdaptiveColumns(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADAPTIVE_COLUMNS,
				context.getResources().getBoolean(R.bool.default_adaptive_columns));
	}

	/**
	 * The width, in pixels, at which a grid shows its base number of columns.
	 */
	static int getReferenceWidth(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_REFERENCE_WIDTH,
				context.getResources().getInteger(R.integer.default_reference_width));
	}
}
