/*
 * Drives the profile manager through its list, context menu, options menu and save dialog. It
 * checks that profiles persist between openings of the screen. setUp writes the settings defaults
 * first, so a saved profile captures known values. The contextItem and save helpers are shared
 * with the older profile screen's test.
 */
package com.allarix.lightgridpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile manager that the settings screen opens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivity2Test {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With readAgain true, every setting has its default before a profile is saved.
		PreferenceManager.setDefaultValues(context, R.xml.settings, true);
	}

	private ProfileActivity2 open() {
		// setup runs create, start and resume, so the list is loaded by the time this returns.
		return Robolectric.buildActivity(ProfileActivity2.class).setup().get();
	}

	private static List<String> names(ProfileActivity2 activity) {
		List<String> names = new ArrayList<String>();
		for (ColorProfile2 p : activity.items) {
			names.add(p.name);
		}
		return names;
	}

	static void contextItem(Activity activity, int id, int position) {
		// Only the position matters to the screens here; the target view is null and the id is 0.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		// RoboMenuItem carries no menu info of its own, so an anonymous subclass returns the info
		// built above.
		activity.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	/**
	 * Clicks the save button, which is reached through the list's root view. It then fills the
	 * name field of the dialog that opens, unless name is null, and confirms.
	 */
	static void save(Activity activity, String name) {
		((ListView) activity.findViewById(android.R.id.list)).getRootView()
				.findViewById(R.id.profiles_save_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the name field; a null name keeps the name the dialog
		// offers.
		EditText edit = (EditText) shadowOf(dialog).getView();
		if (name != null) {
			edit.setText(name);
		}
		SettingsActivityTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void builtInProfilesAreSeededOnceAndRestoredOnRequest() {
		ProfileActivity2 activity = open();
		assertEquals(7, activity.items.size());
		assertEquals("City Lights", activity.items.get(0).name);
		assertEquals(7, activity.getListAdapter().getCount());

		activity.deleteAllConfirm();
		// Reopening after everything is deleted shows an empty list, so the built-in set is seeded
		// only once.
		assertEquals(0, open().items.size());

		activity = open();
		// The fifth options entry puts the seven built-in profiles back.
		activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 4));
		assertEquals(7, activity.items.size());
	}

	@Test
	public void savedProfileAppliesAllSettingsOrColoursOnly() {
		prefs.edit().putString("SHARED_PREFS_SHAPE_TYPE", "3").putString("SHARED_PREFS_COLOR_1", "#ff123456").commit();
		ProfileActivity2 activity = open();
		// Saves under the offered default name, which is Profile #1 when no profile has that name
		// yet.
		save(activity, null);
		assertTrue(names(activity).contains("Profile #1"));

		// Applied from this same screen, straight after saving.
		int mine = names(activity).indexOf("Profile #1");
		prefs.edit().putString("SHARED_PREFS_SHAPE_TYPE", "0").putString("SHARED_PREFS_COLOR_1", "#ff000000").commit();
		// The first context entry applies every stored setting, then ends the screen with
		// RESULT_OK.
		contextItem(activity, android.view.Menu.FIRST, mine);
		assertEquals("3", prefs.getString("SHARED_PREFS_SHAPE_TYPE", null));
		assertEquals("#ff123456", prefs.getString("SHARED_PREFS_COLOR_1", null));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		activity = open();
		int stars = names(activity).indexOf("Stars");
		// The second entry applies colours only: colour 1 comes from Stars while the shape stays
		// 3.
		contextItem(activity, android.view.Menu.FIRST + 1, stars);
		assertEquals("#fffefb00", prefs.getString("SHARED_PREFS_COLOR_1", null));
		assertEquals("3", prefs.getString("SHARED_PREFS_SHAPE_TYPE", null));

		// A plain tap on Stars applies the whole profile, shape included, and ends the screen.
		activity = open();
		((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, names(activity).indexOf("Stars"), 0);
		assertEquals("4", prefs.getString("SHARED_PREFS_SHAPE_TYPE", null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void namesMustBeGivenUniqueAndFreeOfBars() {
		ProfileActivity2 activity = open();
		save(activity, "");
		assertEquals("Name must not be blank.", ShadowToast.getTextOfLatestToast());
		save(activity, "a|b");
		assertEquals("Names may not contain |.", ShadowToast.getTextOfLatestToast());
		save(activity, "Stars");
		assertEquals("That name is already used.", ShadowToast.getTextOfLatestToast());
		// None of the three rejected names was stored.
		assertEquals(7, open().items.size());
	}

	@Test
	public void deleteOneAfterConfirmingThenDeleteAll() {
		ProfileActivity2 activity = open();
		// The third entry deletes after a confirmation dialog, and the removal persists.
		contextItem(activity, android.view.Menu.FIRST + 2, names(activity).indexOf("Stars"));
		SettingsActivityTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(names(activity).contains("Stars"));
		assertEquals(6, open().items.size());

		// The fourth options entry asks to delete every profile.
		activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 3));
		SettingsActivityTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, activity.items.size());
		assertEquals(0, open().items.size());
	}

	@Test
	public void oldColourProfilesMoveIntoTheList() {
		// A profile in the old format under a CPX key is expected to move into the list with
		// (colors) appended, and its old key is removed.
		prefs.edit().putString("CPX42", "Old|#ff000000|#ff00ff00|-#00FF00|-#FF0000|-#FFFF00|false|true").commit();
		ProfileActivity2 activity = open();
		assertTrue(names(activity).contains("Old (colors)"));
		assertFalse(prefs.contains("CPX42"));
		contextItem(activity, android.view.Menu.FIRST, names(activity).indexOf("Old (colors)"));
		assertEquals("#ff00ff00", prefs.getString("SHARED_PREFS_COLOR_1", null));
		// Applying it also copies its use-background flag, which is false here.
		assertFalse(prefs.getBoolean("SHARED_PREFS_USE_BACKGROUND", true));
	}
}
