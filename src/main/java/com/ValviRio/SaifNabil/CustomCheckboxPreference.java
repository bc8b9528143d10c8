/*
 * A checkbox preference whose title may wrap over several lines. Its four constructors only pass
 * their arguments through to CheckBoxPreference, and each bind lets the title TextView show more
 * than one line.
 */
package com.ValviRio.SaifNabil;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
		super(context, attributeSet, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		TextView textView = (TextView) holder.findViewById(android.R.id.title);
		// The bound layout may have no view with the title id; in that case the title is left as
		// the superclass bound it.
		if (textView != null) {
			textView.setSingleLine(false);
		}
	}
}
