/*
 * Robolectric tests of how ColumnGridLayoutManager picks its column count and how
 * CustomCheckboxPreference lays out its title. grid lays out a RecyclerView with a base of 3
 * columns in the activity at a given width and 300 pixels high, then idles the main looper so
 * layout runs before the span count is read. The count depends on that width and on the default
 * shared preferences "reference_width" and "adaptive_columns". The settings test hosts a
 * preference fragment in an AppCompatActivity.
 */
package com.ValviRio.SaifNabil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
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
		// Layout, and with it the column count, happens only once the main looper runs.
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

		// A new manager on a view already laid out takes 4 columns at once, without another layout
		// pass.
		view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
		assertEquals(4, columns(view));

		RecyclerView.LayoutManager again = view.getLayoutManager();
		view.setLayoutManager(null);
		// Detaching and reattaching the same manager keeps its 4 columns.
		view.setLayoutManager(again);
		assertEquals(4, columns(view));
	}

	@Test
	public void spanSearchStopsWhenColumnsGrowApartAndAtEightMore() {
		// At 1200 the base of 3 stays.
		assertEquals(3, columns(1200));
		// At 4800 the count stops at 11, the base of 3 plus eight.
		assertEquals(11, columns(4800));
	}

	@Test
	public void gridFollowsTheColumnSettings() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("reference_width", 850).commit();
		// With reference_width 850, a width of 1700 gives 6 columns where the default gave 4.
		assertEquals(6, columns(1700));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("adaptive_columns", false).commit();
		// Turning adaptive columns off leaves the base of 3.
		assertEquals(3, columns(1700));
	}

	/** Shows its preferences as the app's settings screen does, here one with a long title. */
	public static class Settings extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Preferences take the context that the fragment themes with preferenceTheme, as an XML's do.
			Context context = getPreferenceManager().getContext();
			// The screen needs the same themed context as its preferences.
			setPreferenceScreen(getPreferenceManager().createPreferenceScreen(context));
			CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
			preference.setTitle("A long title that a narrow preference list shows over several lines");
			getPreferenceScreen().addPreference(preference);
		}
	}

	@Test
	public void checkboxPreferenceShowsALongTitleOverSeveralLines() {
		// The activity takes the manifest's AppTheme.
		AppCompatActivity settingsActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Settings settings = new Settings();
		settingsActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
		shadowOf(Looper.getMainLooper()).idle();

		TextView title = (TextView) settings.getListView().getChildAt(0).findViewById(android.R.id.title);
		// A maximum of Integer.MAX_VALUE lines means the title wraps without a limit.
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
		// The preference uses the library's material preference layout.
		assertEquals(android.support.v7.preference.R.layout.preference_material,
				settings.getPreferenceScreen().getPreference(0).getLayoutResource());
	}
}
