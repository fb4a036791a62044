/*
 * Checks saving, persistence, deletion and applying on the colour-only profile screen. It reuses
 * the list, menu and dialog helpers from ProfileActivity2Test, although the context menu entries
 * here do different things.
 */
package com.allarix.lightgridpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older colour-only profile screen, which keeps its profiles in the default preferences. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	@Test
	public void saveApplyAndDeleteColourProfiles() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("SHARED_PREFS_COLOR_1", "#ff123456").commit();
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		ProfileActivity2Test.save(activity, null);
		// Two saves with the default name give Profile #1 and Profile #2, and both store colour 1
		// as #ff123456.
		ProfileActivity2Test.save(activity, null);
		assertEquals(2, activity.items.size());
		assertEquals("Profile #2", activity.items.get(1).name);

		activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertEquals(2, activity.items.size());
		// On this screen the second context entry deletes, after a confirmation.
		ProfileActivity2Test.contextItem(activity, Menu.FIRST + 1, 0);
		SettingsActivityTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, activity.items.size());

		prefs.edit().putString("SHARED_PREFS_COLOR_1", "#ff000000").commit();
		// The first entry applies the remaining profile, restoring the colour that both saves
		// captured.
		ProfileActivity2Test.contextItem(activity, Menu.FIRST, 0);
		assertEquals("#ff123456", prefs.getString("SHARED_PREFS_COLOR_1", null));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		// The third entry, once confirmed, leaves no profile, either in the list or after
		// reopening.
		ProfileActivity2Test.contextItem(activity, Menu.FIRST + 2, 0);
		SettingsActivityTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, activity.items.size());
		assertEquals(0, Robolectric.buildActivity(ProfileActivity.class).setup().get().items.size());
	}
}
