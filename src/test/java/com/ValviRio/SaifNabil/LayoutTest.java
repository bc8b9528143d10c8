package com.ValviRio.SaifNabil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A base-3 grid in a window, laid out at the width. */
	private RecyclerView grid(int width) {
		RecyclerView view = new RecyclerView(activity);
		view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
		activity.setContentView(view, new ViewGroup.LayoutParams(width, 300));
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	private static int columns(RecyclerView view) {
		return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
	}

	private int columns(int width) {
		return columns(grid(width));
	}

	@Test
	public void gridTakesItsColumnsFromItsWidthOnceLaidOut() {
		RecyclerView view = grid(1700);
		assertEquals(4, columns(view));

		view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
		assertEquals(4, columns(view));
	}

	@Test
	public void spanSearchStopsWhenColumnsGrowApartAndAtEightMore() {
		assertEquals(3, columns(1200));
		assertEquals(11, columns(4800));
	}

	@Test
	public void gridFollowsTheColumnSettings() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("reference_width", 850).commit();
		assertEquals(6, columns(1700));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("adaptive_columns", false).commit();
		assertEquals(3, columns(1700));
	}

	@Test
	public void checkboxPreferenceShowsALongTitleOverSeveralLines() {
		// A preference list themes its preferences with the app theme's preferenceTheme.
		TypedValue preferenceTheme = new TypedValue();
		assertTrue(activity.getTheme().resolveAttribute(android.support.v7.preference.R.attr.preferenceTheme, preferenceTheme, true));
		Context context = new ContextThemeWrapper(activity, preferenceTheme.resourceId);
		PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A long title that a narrow preference list shows over several lines");
		screen.addPreference(preference);
		PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));

		PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
		adapter.onBindViewHolder(holder, 0);
		TextView title = (TextView) holder.findViewById(android.R.id.title);
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
		assertEquals(android.support.v7.preference.R.layout.preference_material, preference.getLayoutResource());
	}
}
