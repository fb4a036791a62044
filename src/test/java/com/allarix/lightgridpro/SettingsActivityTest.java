/*
 * Tests the settings screen through its preference list and dialogs. It covers default values, the
 * entries that start the reset, profile and donate activities, live colour summaries, the colour
 * picker and the sliders. find, click and open reach preferences, press clicks a dialog button and
 * lets the main looper run, and findView searches a dialog's views. RESULT_OK from the reset or
 * profile screen is expected to finish the settings screen.
 */
package com.allarix.lightgridpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen that the wallpaper picker opens, and the screens and dialogs it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// setup runs the activity up to resumed, so the preference list exists and the controller
		// can pause and resume it later.
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		activity = controller.get();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private Preference find(String key) {
		return activity.getPreferenceScreen().findPreference(key);
	}

	/**
	 * Rows are matched to the preference by identity, so only an entry shown on the screen can be
	 * clicked; a missing one fails the test.
	 */
	private void click(String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == find(key)) {
				list.performItemClick(null, i, 0);
				return;
			}
		}
		fail(key + " is not on the screen");
	}

	private AlertDialog open(String key) {
		DialogPreference pref = (DialogPreference) find(key);
		// performClick shows the preference's dialog, which is returned so its views and buttons
		// can be reached.
		pref.performClick(activity.getPreferenceScreen());
		return (AlertDialog) pref.getDialog();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs the work the click posted, such as dismiss and cancel
		// listeners, before the test checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A depth-first search for the first view of the given type, optionally with matching text. A
	 * text match casts to TextView, so when text is given the type must be a TextView kind.
	 */
	private static View findView(View v, Class<?> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findView(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void screenHoldsEveryPreferenceWithItsDefault() {
		assertEquals("1", ((ListPreference) find("SHARED_PREFS_SHAPE_TYPE")).getValue());
		// The stored value 1 shows as the entry Squares.
		assertEquals("Squares", ((ListPreference) find("SHARED_PREFS_SHAPE_TYPE")).getEntry());
		assertEquals("Random", ((ListPreference) find("SHARED_PREFS_RIPPLE_TYPE")).getEntry());
		assertEquals(40, ((SliderPreference) find("SHARED_PREFS_SQUARE_WIDTH")).getIntValue());
		assertEquals(60, prefs.getInt("SHARED_PREFS_FPS", 0));
		assertTrue(((CheckBoxPreference) find("SHARED_PREFS_FORCE_BACKGROUND")).isChecked());
		assertEquals("-#00FF00", prefs.getString("SHARED_PREFS_COLOR_2", null));
		// The ripple note is a disabled entry.
		assertFalse(find("SHARED_PREFS_RIPPLE_NOTE").isEnabled());
	}

	@Test
	public void resetOpensResetActivityWhoseYesRestoresDefaultsAndEndsSettings() {
		prefs.edit().putInt("SHARED_PREFS_SQUARE_WIDTH", 77).putString("SHARED_PREFS_SHAPE_TYPE", "4").commit();
		click("SHARED_PREFS_RESET_DEFAULTS");
		// Reset is started for a result, with the request code that the settings screen checks.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ResetActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(SettingsActivity.INTENT_RESET_DEFAULTS_ID_START, started.requestCode);

		ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, started.intent).setup().get();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(reset.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		// Yes cleared the preferences and rewrote the defaults, so 77 and 4 are back to 40 and 1.
		assertEquals(40, prefs.getInt("SHARED_PREFS_SQUARE_WIDTH", 0));
		assertEquals("1", prefs.getString("SHARED_PREFS_SHAPE_TYPE", null));

		// Handing RESULT_OK back to the settings screen finishes it.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resetNoOrCancelChangesNothing() {
		prefs.edit().putInt("SHARED_PREFS_SQUARE_WIDTH", 77).commit();
		ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(reset.isFinishing());
		// No sets no result, so the code stays RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reset).getResultCode());

		reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
		// Cancelling the dialog also finishes the activity and leaves 77 in place.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reset.isFinishing());
		assertEquals(77, prefs.getInt("SHARED_PREFS_SQUARE_WIDTH", 0));
	}

	@Test
	public void profilesEntryOpensTheProfileManagerAndItsOkEndsSettings() {
		click("SHARED_PREFS_MANAGE_PROFILES_2");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ProfileActivity2.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(SettingsActivity.INTENT_PROFILE_MANAGER_2_ID_START, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void donateEntryOpensDonateActivityWhoseButtonsOpenTheBrowserOrLeave() {
		ListView list = activity.getListView();
		// The donate entry is the last row, and it is started without a result.
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DonateActivity.class.getName(), intent.getComponent().getClassName());

		DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, intent).setup().get();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(donate).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Yes sends a VIEW intent with an https link and finishes; No finishes without starting
		// anything.
		assertEquals("https", view.getData().getScheme());
		assertTrue(donate.isFinishing());

		donate = Robolectric.buildActivity(DonateActivity.class, intent).setup().get();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(donate).getNextStartedActivity());
		assertTrue(donate.isFinishing());
	}

	@Test
	public void colourSummariesFollowChangesOnlyWhileTheScreenIsShown() {
		prefs.edit().putString("SHARED_PREFS_COLOR_1", "#ff112233").commit();
		assertEquals("#ff112233", find("SHARED_PREFS_COLOR_1").getSummary());

		// While paused, the screen is expected to ignore preference changes, so the summary stays
		// old until resume refreshes it.
		controller.pause();
		prefs.edit().putString("SHARED_PREFS_COLOR_1", "#ff445566").commit();
		assertEquals("#ff112233", find("SHARED_PREFS_COLOR_1").getSummary());
		controller.resume();
		assertEquals("#ff445566", find("SHARED_PREFS_COLOR_1").getSummary());
	}

	@Test
	public void colourDialogStoresBarsStandardColoursAndTheDisabledMarker() {
		AlertDialog dialog = open("SHARED_PREFS_COLOR_1");
		View content = dialog.getWindow().getDecorView();
		// For colour 1 the enable box is disabled.
		assertFalse(findView(content, CheckBox.class, null).isEnabled());
		SeekBar hue = (SeekBar) findView(content, SeekBar.class, null);
		hue.setProgress(85);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Hue 85/255 at full saturation and half lightness is green.
		assertEquals("#ff00ff00", prefs.getString("SHARED_PREFS_COLOR_1", null));

		dialog = open("SHARED_PREFS_COLOR_2");
		content = dialog.getWindow().getDecorView();
		CheckBox use = (CheckBox) findView(content, CheckBox.class, null);
		// Colour 2 is off by default, so its box starts unchecked.
		assertFalse(use.isChecked());
		findView(content, Button.class, "Standard Colors").performClick();
		AlertDialog standard = ShadowAlertDialog.getLatestAlertDialog();
		// Item 9 of the standard list stores #ffff0000, and because the box is unchecked the minus
		// marker is kept.
		shadowOf(standard).clickOnItem(9);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("-#ffff0000", prefs.getString("SHARED_PREFS_COLOR_2", null));

		dialog = open("SHARED_PREFS_COLOR_2");
		use = (CheckBox) findView(dialog.getWindow().getDecorView(), CheckBox.class, null);
		use.setChecked(true);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Checking the box drops the marker and stores the same colour as enabled.
		assertEquals("#ffff0000", prefs.getString("SHARED_PREFS_COLOR_2", null));

		// A cancelled dialog leaves the widget on the stored, disabled colour.
		prefs.edit().putString("SHARED_PREFS_COLOR_2", "-#00FF00").commit();
		dialog = open("SHARED_PREFS_COLOR_2");
		((SeekBar) findView(dialog.getWindow().getDecorView(), SeekBar.class, null)).setProgress(10);
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		View row = find("SHARED_PREFS_COLOR_2").getView(null, activity.getListView());
		View widget = row.findViewById(R.id.color_preference_widget);
		// The row shows a disabled colour as opaque black, and the moved hue bar does not reach
		// it.
		assertEquals(0xFF000000, ((ColorDrawable) widget.getBackground()).getColor());
	}

	@Test
	public void sliderDialogStoresOnOkOnlyAndShowsLabels() {
		SliderPreference size = (SliderPreference) find("SHARED_PREFS_RIPPLE_SIZE");
		// Labels follow the stored value; the default ripple size reads Medium.
		assertEquals("Medium", size.getCurrentLabel());
		AlertDialog dialog = open("SHARED_PREFS_SQUARE_WIDTH");
		SeekBar bar = (SeekBar) findView(dialog.getWindow().getDecorView(), SeekBar.class, null);
		// Progress is the value minus an offset of 4: 40 sits at 36, so 20 shows as 24 px.
		assertEquals(36, bar.getProgress());
		bar.setProgress(20);
		assertNotNull(findView(dialog.getWindow().getDecorView(), TextView.class, "24 px"));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Cancel stores nothing, either in the preferences or in the preference object.
		assertEquals(40, prefs.getInt("SHARED_PREFS_SQUARE_WIDTH", 0));
		assertEquals(40, ((SliderPreference) find("SHARED_PREFS_SQUARE_WIDTH")).getIntValue());

		dialog = open("SHARED_PREFS_RIPPLE_SIZE");
		bar = (SeekBar) findView(dialog.getWindow().getDecorView(), SeekBar.class, null);
		bar.setProgress(99);
		// This slider's offset is 1, so progress 99 shows and stores 100, labelled Large.
		assertNotNull(findView(dialog.getWindow().getDecorView(), TextView.class, "Large (100)"));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(100, prefs.getInt("SHARED_PREFS_RIPPLE_SIZE", 0));
		assertEquals("Large", size.getCurrentLabel());
	}
}
