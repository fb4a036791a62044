/*
 * Lets the user save, list, apply and delete named profiles of the app's settings, and seeds seven
 * built-in profiles on first use. The live settings sit in the default shared preferences. Each
 * profile is a key containing "CPX" in this activity's own preferences, whose value is a
 * '|'-separated summary that starts with the name, plus a preferences file of the same name that
 * holds the full settings. onCreate migrates older color-only entries first, then refresh rebuilds
 * the shared items list, which IconicAdapter draws as gradient rows. Saving copies the live
 * settings into a new file; applying copies a file back into the live settings and closes the
 * activity with RESULT_OK.
 */
package com.allarix.lightgridpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

/**
 * List screen that is its own click listener for the save button and for taps on rows, so both
 * handlers read the same items list and preference handles.
 */
public class ProfileActivity2 extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	// context menu stuff
	private final static int APPLY_ID = Menu.FIRST;
	/**
	 * Context menu ids and options menu ids share one sequence, so each id is unique across both
	 * switches below.
	 */
	private final static int APPLY_COLOR_ID = Menu.FIRST + 1;
	private final static int DELETE_ID = Menu.FIRST + 2;
	private final static int DELETE_ALL_ID = Menu.FIRST + 3;
	private final static int RESTORE_FACTORY_ID = Menu.FIRST + 4;
	private final static int CANCEL_CONTEXT_ID = Menu.FIRST + 5;
	
	/**
	 * Request code passed to finishActivity when a profile is applied, so a child started with
	 * this code is closed as well.
	 */
	public static final int INTENT_PROFILE_MANAGER_2_ID_START = 3;

	/**
	 * Backing list handed to IconicAdapter; the adapter's sort and getView both work on this same
	 * list, so list positions index it directly.
	 */
	ArrayList<ColorProfile2> items;
	/**
	 * Snapshot of the live settings, named "Current" and shown in the header gradient; create()
	 * renames it and uses it as the template for new summaries.
	 */
	ColorProfile2 mainProfile;
	Button saveButton;
	Button deleteAllButton;
	IconicAdapter adapter = null;
	/**
	 * Default preferences hold the settings the app runs with; the activity preferences hold only
	 * profile summaries and the seeding flag.
	 */
	private SharedPreferences mPrefs = null;
	private SharedPreferences mActivityPrefs = null;
	private static final String PREFIX_PROFILE = "CPX";
	private static final String PREFIX_PROFILE_NAME = "Profile #";
	private static final String PREFIX_COLOR = "SHARED_PREFS_COLOR_";

	private static final String SUFFIX_BACK = "BACK";

	public static final String SHARED_PREFS_USE_BACKGROUND = "SHARED_PREFS_USE_BACKGROUND";
	public static final String SHARED_PREFS_FORCE_BACKGROUND = "SHARED_PREFS_FORCE_BACKGROUND";

	private EditText mNameEdit;
	/**
	 * Key of the flag that records that the built-in profiles have been seeded; it contains no
	 * "CPX", so profile scans skip it.
	 */
	String loaded = "alreadyLoadedDefaults";
	/**
	 * Highest N found in names of the form "Profile #N"; the save dialog suggests the next one.
	 */
	int maxProfileIndex = 0;
	/**
	 * Each row is {prefs key, summary string}; row i must stay in step with case i of
	 * applyFromPreset, which writes that profile's full settings.
	 */
	String[][] titles = new String[][] {

	new String[] { "CPX1289062949343", "Rainy Day|#ff002126|#ff008498|-#00FF00|-#FF0000|-#FFFF00|true|true" },
			new String[] { "CPX1289063295485", "Stars|#ff000016|#fffefb00|#ffffffff|-#FF0000|-#FFFF00|true|true" },
			new String[] { "CPX1289063846711", "City Lights|#000000|#ff9dbdff|#fffe9999|#fffffee3|-#FFFF00|true|true" },
			new String[] { "CPX1289064244487", "Fluffy Clouds|#ff4095fe|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true" },
			new String[] { "CPX1289062758595", "Snow Grid|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true" },
			new String[] { "CPX1289065494998", "Stripey KSO|#ffffffff|#ff7e0080|#fffefb00|#ff0000ff|#ff00ff00|true|true" },
			new String[] { "CPX1289065329468", "Lava Wave|#ffb60000|#fffefb00|-#fffefb00|-#ff0000ff|-#ff00ff00|true|true" } };

	/**
	 * Row chosen from the context menu, kept until a delete confirmation runs; -1 when none.
	 */
	private int clickPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes_list);

		// get access to prefs ...
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mActivityPrefs = getPreferences(Context.MODE_PRIVATE);

		// get references to UI ...
		saveButton = (Button) findViewById(R.id.profiles_save_button);
		saveButton.setOnClickListener(this);

		items = new ArrayList<ColorProfile2>();
		// Built from the live settings before migration and seeding, so it reflects what the app
		// is using now.
		mainProfile = new ColorProfile2(mPrefs);
		mainProfile.name = "Current";
		// Migration must run before refresh() so converted profiles are already in the activity
		// preferences when the list is built.
		consumeOldColorProfiles();

		GradientView gv = (GradientView) findViewById(R.id.gradient_image);
		gv.setColors(mainProfile);

		adapter = new IconicAdapter(this);
		setListAdapter(adapter);

		ListView lv = getListView();
		lv.setOnItemClickListener(this);
		// Long-press on a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(lv);

		refresh();
	}

	private void refresh() {
		// Cleared first so repeated refreshes, such as from "Restore defaults", do not duplicate
		// rows.
		items.clear();

		// Seeds defaults only when the flag is unset, so their keys exist before the scan below
		// reads the activity preferences.
		addDefaultProfiles();

		Map<String, ?> prefMap = mActivityPrefs.getAll();
		for (String key : prefMap.keySet()) {
			// Matches "CPX" anywhere in the key, so any key containing it counts as a profile.
			if (key.indexOf(PREFIX_PROFILE) != -1) {
				Object pref = prefMap.get(key);
				String profileString = pref.toString();
				ColorProfile2 newProf = new ColorProfile2(key, profileString);
				items.add(newProf);

				// find next highest profile number
				if ((newProf.name.indexOf(PREFIX_PROFILE_NAME) != -1)) {
					String nameNum = newProf.name.substring(PREFIX_PROFILE_NAME.length());
					try {
						int nameNumInt = Integer.parseInt(nameNum);
						if (nameNumInt > maxProfileIndex)
							maxProfileIndex = nameNumInt;
					} catch (Exception e) {
						Log.i("TAG", "WHOOPS!");
						e.printStackTrace();
					}
				}
			}
		}
		// Sorting through the adapter reorders items itself, which keeps getView and onItemClick
		// positions in agreement.
		adapter.sort(ColorProfile2.sColorProfileComparator);
		adapter.notifyDataSetChanged();
	}

	/*
	 * Each default profile is stored twice: its summary string in the activity prefs, which shows up in the list, and its full settings in a
	 * prefs file named after the same key.
	 */
	private void addDefaultProfiles() {
		// Once the flag is true nothing is written, so deleted defaults stay gone until "Restore
		// defaults" clears the flag.
		if (mActivityPrefs.getBoolean(loaded, false)) {
			Log.i("TAG", "<addDefaultProfiles()> Already loaded, leaving.");
		} else {
			SharedPreferences.Editor actEd = mActivityPrefs.edit();
			// The flag is committed before the loop; an exception inside the loop is caught and
			// the summaries already put are still committed at the end.
			actEd.putBoolean(loaded, true);
			actEd.commit();

			try {
				for (int i = 0; i < titles.length; i++) {
					String prefFileName = titles[i][0];
					String prefValue = titles[i][1];
					// Existing keys are skipped, so restoring defaults brings back only missing
					// built-ins and never overwrites a profile's current file.
					if (mActivityPrefs.contains(prefFileName)) {
						Log.i("TAG", "skipping " + prefFileName);
					} else {
						Log.i("TAG", "adding " + prefFileName);
						actEd.putString(prefFileName, prefValue);

						final SharedPreferences sp = getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
						// Passes the row index so the matching switch case fills that profile's
						// file.
						applyFromPreset(sp, i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			actEd.commit();
		}
	}

	/**
	 * Writes the full settings of built-in profile index into sp and commits; an index outside 0
	 * to 6 matches no case, so only an empty commit happens. Every case writes keys named
	 * "SHARED_PREFS_COLOR_..." and the two background flags, which is what the colors-only apply
	 * in setProfileAndExit keeps.
	 */
	private void applyFromPreset(SharedPreferences sp, int index) {
		SharedPreferences.Editor sped = sp.edit();
		switch (index) {
		case 0:
			sped.putInt("SHARED_PREFS_RIPPLE_SIZE", 50);
			sped.putBoolean("SHARED_PREFS_FORCE_BACKGROUND", true);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff002126");
			sped.putBoolean("SHARED_PREFS_SLIDE_SHAPES", true);
			sped.putString("SHARED_PREFS_SHAPE_TYPE", "5");
			sped.putInt("SHARED_PREFS_SLIDE_TIME", 30);
			sped.putInt("SHARED_PREFS_FPC_BASE", 10);
			sped.putString("SHARED_PREFS_COLOR_4", "-#FFFF00");
			sped.putString("SHARED_PREFS_COLOR_3", "-#FF0000");
			sped.putString("SHARED_PREFS_COLOR_2", "-#00FF00");
			sped.putString("SHARED_PREFS_COLOR_1", "#ff008498");
			sped.putInt("SHARED_PREFS_FPC_RANGE", 90);
			sped.putBoolean("SHARED_PREFS_ANTI_ALIAS", false);
			sped.putString("SHARED_PREFS_RIPPLE_TYPE", "0");
			sped.putInt("SHARED_PREFS_SHIFT_AMOUNT", 2);
			sped.putInt("SHARED_PREFS_SQUARE_WIDTH", 8);
			sped.putInt("SHARED_PREFS_OUTLINE_FREQUENCY", 0);
			sped.putBoolean("SHARED_PREFS_USE_BACKGROUND", true);
			sped.putInt("SHARED_PREFS_SLIDE_FREQUENCY", 20);
			sped.putInt("SHARED_PREFS_SQUARE_SPACE", 0);
			break;
		case 1:
			sped.putInt("SHARED_PREFS_RIPPLE_SIZE", 50);
			sped.putBoolean("SHARED_PREFS_FORCE_BACKGROUND", true);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff000016");
			sped.putBoolean("SHARED_PREFS_SLIDE_SHAPES", true);
			sped.putString("SHARED_PREFS_SHAPE_TYPE", "4");
			sped.putInt("SHARED_PREFS_SLIDE_TIME", 30);
			sped.putInt("SHARED_PREFS_FPC_BASE", 10);
			sped.putString("SHARED_PREFS_COLOR_4", "-#FFFF00");
			sped.putString("SHARED_PREFS_COLOR_3", "-#FF0000");
			sped.putString("SHARED_PREFS_COLOR_2", "#ffffffff");
			sped.putString("SHARED_PREFS_COLOR_1", "#fffefb00");
			sped.putInt("SHARED_PREFS_FPC_RANGE", 90);
			sped.putBoolean("SHARED_PREFS_ANTI_ALIAS", true);
			sped.putString("SHARED_PREFS_RIPPLE_TYPE", "0");
			sped.putInt("SHARED_PREFS_SHIFT_AMOUNT", 2);
			sped.putInt("SHARED_PREFS_SQUARE_WIDTH", 8);
			sped.putInt("SHARED_PREFS_OUTLINE_FREQUENCY", 50);
			sped.putBoolean("SHARED_PREFS_USE_BACKGROUND", true);
			sped.putInt("SHARED_PREFS_SLIDE_FREQUENCY", 20);
			sped.putInt("SHARED_PREFS_SQUARE_SPACE", 66);
			break;

		case 2:
			sped.putInt("SHARED_PREFS_RIPPLE_SIZE", 50);
			sped.putBoolean("SHARED_PREFS_FORCE_BACKGROUND", true);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#000000");
			sped.putBoolean("SHARED_PREFS_SLIDE_SHAPES", false);
			sped.putString("SHARED_PREFS_SHAPE_TYPE", "3");
			sped.putInt("SHARED_PREFS_SLIDE_TIME", 30);
			sped.putInt("SHARED_PREFS_FPC_BASE", 10);
			sped.putString("SHARED_PREFS_COLOR_4", "-#FFFF00");
			sped.putString("SHARED_PREFS_COLOR_3", "#fffffee3");
			sped.putString("SHARED_PREFS_COLOR_2", "#fffe9999");
			sped.putString("SHARED_PREFS_COLOR_1", "#ff9dbdff");
			sped.putInt("SHARED_PREFS_FPC_RANGE", 90);
			sped.putBoolean("SHARED_PREFS_ANTI_ALIAS", true);
			sped.putString("SHARED_PREFS_RIPPLE_TYPE", "0");
			sped.putInt("SHARED_PREFS_SHIFT_AMOUNT", 2);
			sped.putInt("SHARED_PREFS_SQUARE_WIDTH", 88);
			sped.putInt("SHARED_PREFS_OUTLINE_FREQUENCY", 0);
			sped.putBoolean("SHARED_PREFS_USE_BACKGROUND", true);
			sped.putInt("SHARED_PREFS_SLIDE_FREQUENCY", 20);
			sped.putInt("SHARED_PREFS_SQUARE_SPACE", 5);
			break;

		case 3:
			sped.putInt("SHARED_PREFS_RIPPLE_SIZE", 50);
			sped.putBoolean("SHARED_PREFS_FORCE_BACKGROUND", true);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff4095fe");
			sped.putBoolean("SHARED_PREFS_SLIDE_SHAPES", true);
			sped.putString("SHARED_PREFS_SHAPE_TYPE", "4");
			sped.putInt("SHARED_PREFS_SLIDE_TIME", 30);
			sped.putInt("SHARED_PREFS_FPC_BASE", 10);
			sped.putString("SHARED_PREFS_COLOR_4", "-#FFFF00");
			sped.putString("SHARED_PREFS_COLOR_3", "-#FF0000");
			sped.putString("SHARED_PREFS_COLOR_2", "-#00FF00");
			sped.putString("SHARED_PREFS_COLOR_1", "#ffffffff");
			sped.putInt("SHARED_PREFS_FPC_RANGE", 90);
			sped.putBoolean("SHARED_PREFS_ANTI_ALIAS", true);
			sped.putString("SHARED_PREFS_RIPPLE_TYPE", "0");
			sped.putInt("SHARED_PREFS_SHIFT_AMOUNT", 2);
			sped.putInt("SHARED_PREFS_SQUARE_WIDTH", 60);
			sped.putInt("SHARED_PREFS_OUTLINE_FREQUENCY", 0);
			sped.putBoolean("SHARED_PREFS_USE_BACKGROUND", true);
			sped.putInt("SHARED_PREFS_SLIDE_FREQUENCY", 20);
			sped.putInt("SHARED_PREFS_SQUARE_SPACE", 5);
			break;
		case 4:
			sped.putInt("SHARED_PREFS_RIPPLE_SIZE", 50);
			sped.putBoolean("SHARED_PREFS_FORCE_BACKGROUND", true);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff000d26");
			sped.putBoolean("SHARED_PREFS_SLIDE_SHAPES", false);
			sped.putString("SHARED_PREFS_SHAPE_TYPE", "2");
			sped.putInt("SHARED_PREFS_SLIDE_TIME", 30);
			sped.putInt("SHARED_PREFS_FPC_BASE", 10);
			sped.putString("SHARED_PREFS_COLOR_4", "-#FFFF00");
			sped.putString("SHARED_PREFS_COLOR_3", "-#FF0000");
			sped.putString("SHARED_PREFS_COLOR_2", "-#00FF00");
			sped.putString("SHARED_PREFS_COLOR_1", "#ffffffff");
			sped.putInt("SHARED_PREFS_FPC_RANGE", 90);
			sped.putBoolean("SHARED_PREFS_ANTI_ALIAS", true);
			sped.putString("SHARED_PREFS_RIPPLE_TYPE", "0");
			sped.putInt("SHARED_PREFS_SHIFT_AMOUNT", 2);
			sped.putInt("SHARED_PREFS_SQUARE_WIDTH", 70);
			sped.putInt("SHARED_PREFS_OUTLINE_FREQUENCY", 71);
			sped.putBoolean("SHARED_PREFS_USE_BACKGROUND", true);
			sped.putInt("SHARED_PREFS_SLIDE_FREQUENCY", 20);
			sped.putInt("SHARED_PREFS_SQUARE_SPACE", 5);
			break;
		case 5:
			// Cases 5 and 6 write the same keys as the others, only in a different order; order
			// within one commit has no effect.
			sped.putBoolean("SHARED_PREFS_FORCE_BACKGROUND", true);
			sped.putInt("SHARED_PREFS_RIPPLE_SIZE", 1);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ffffffff");
			sped.putString("SHARED_PREFS_SHAPE_TYPE", "5");
			sped.putBoolean("SHARED_PREFS_SLIDE_SHAPES", false);
			sped.putInt("SHARED_PREFS_SLIDE_TIME", 30);
			sped.putInt("SHARED_PREFS_FPC_BASE", 140);

			sped.putString("SHARED_PREFS_COLOR_4", "-#ff00ff00");
			sped.putString("SHARED_PREFS_COLOR_3", "-#ff0000ff");
			sped.putString("SHARED_PREFS_COLOR_2", "-#fffefb00");
			sped.putString("SHARED_PREFS_COLOR_1", "#ff7e0080");
			sped.putInt("SHARED_PREFS_FPC_RANGE", 90);
			sped.putBoolean("SHARED_PREFS_ANTI_ALIAS", true);
			sped.putString("SHARED_PREFS_RIPPLE_TYPE", "2");
			sped.putInt("SHARED_PREFS_SHIFT_AMOUNT", 2);
			sped.putInt("SHARED_PREFS_SQUARE_WIDTH", 25);
			sped.putBoolean("SHARED_PREFS_USE_BACKGROUND", true);
			sped.putInt("SHARED_PREFS_OUTLINE_FREQUENCY", 0);
			sped.putInt("SHARED_PREFS_SQUARE_SPACE", 2);
			sped.putInt("SHARED_PREFS_SLIDE_FREQUENCY", 20);
			break;
		case 6:
			sped.putBoolean("SHARED_PREFS_FORCE_BACKGROUND", true);
			sped.putInt("SHARED_PREFS_RIPPLE_SIZE", 41);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ffb60000");
			sped.putString("SHARED_PREFS_SHAPE_TYPE", "2");
			sped.putBoolean("SHARED_PREFS_SLIDE_SHAPES", false);
			sped.putInt("SHARED_PREFS_SLIDE_TIME", 30);
			sped.putInt("SHARED_PREFS_FPC_BASE", 140);
			sped.putString("SHARED_PREFS_COLOR_4", "-#ff00ff00");
			sped.putString("SHARED_PREFS_COLOR_3", "-#ff0000ff");
			sped.putString("SHARED_PREFS_COLOR_2", "-#fffefb00");
			sped.putString("SHARED_PREFS_COLOR_1", "#fffefb00");
			sped.putInt("SHARED_PREFS_FPC_RANGE", 90);
			sped.putBoolean("SHARED_PREFS_ANTI_ALIAS", true);
			sped.putString("SHARED_PREFS_RIPPLE_TYPE", "2");
			sped.putInt("SHARED_PREFS_SHIFT_AMOUNT", 2);
			sped.putInt("SHARED_PREFS_SQUARE_WIDTH", 32);
			sped.putBoolean("SHARED_PREFS_USE_BACKGROUND", true);
			sped.putInt("SHARED_PREFS_OUTLINE_FREQUENCY", 0);
			sped.putInt("SHARED_PREFS_SQUARE_SPACE", 2);
			sped.putInt("SHARED_PREFS_SLIDE_FREQUENCY", 20);
			break;
		}
		sped.commit();
	}

	/**
	 * Moves every "CPX" entry found in the default preferences into the current layout: its value
	 * is parsed as a ColorProfile, the key is removed from the default preferences, the parsed
	 * colors are written to a file named after the key, and a summary with " (colors)" appended to
	 * the name is stored under the same key in the activity preferences. With no such entries,
	 * both commits are empty and no toast is shown.
	 */
	private void consumeOldColorProfiles() {

		boolean found = false;
		final Editor ed = mPrefs.edit();
		final Editor actEd = mActivityPrefs.edit();
		ColorProfile oldCp;
		try {
			Map<String, ?> prefMap = mPrefs.getAll();
			for (String key : prefMap.keySet()) {
				if (key.indexOf(PREFIX_PROFILE) != -1) {
					found = true;
					Object pref = prefMap.get(key);
					oldCp = new ColorProfile(pref.toString());
					final SharedPreferences sp = getSharedPreferences(key, Context.MODE_PRIVATE);
					ed.remove(key);
					oldCp.applyToPreferences(sp);
					// The suffix is added after applyToPreferences, so only the summary that
					// appears in the list carries it.
					oldCp.name += " (colors)";

					String newPrefValue = oldCp.getPrefString();
					actEd.putString(key, newPrefValue);
				}
			}
		} catch (Exception e) {
			// On failure the toast is suppressed, but the edits queued before the exception are
			// still committed below.
			found = false;
			e.printStackTrace();
		}
		ed.commit();
		actEd.commit();
		if (found)
			Toast.makeText(this, "Converted color-only profiles.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the text before the first '|', e.g. "Stars|#fffefb00|..." gives "Stars"; returns
	 * null when there is no '|'. This is why create() rejects names that contain '|'.
	 */
	private String getProfileName(String preferenceString) {
		int separatorIndex = preferenceString.indexOf("|");
		if (separatorIndex != -1) {
			return preferenceString.substring(0, separatorIndex);
		} else
			return null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("Profile Actions");
		// DELETE_ALL_ID and RESTORE_FACTORY_ID are left out here and appear in the options menu
		// instead; Cancel reaches the default branch of onContextItemSelected.
		menu.add(0, APPLY_ID, 0, "Use this profile");
		menu.add(0, APPLY_COLOR_ID, 1, "Use colors only");
		menu.add(0, DELETE_ID, 2, "Delete profile");
		menu.add(0, CANCEL_CONTEXT_ID, 3, "Cancel");
	}

	/**
	 * Called from the dialog's Keep button; it reads mNameEdit, so it works only after onClick has
	 * built that field.
	 */
	private void create() {
		final String profileName = mNameEdit.getText().toString();
		if (profileName.length() == 0) {
			Toast.makeText(this, "Name must not be blank.", Toast.LENGTH_SHORT).show();
		} else if (profileName.indexOf("|") != -1) {
			Toast.makeText(this, "Names may not contain |.", Toast.LENGTH_SHORT).show();
		} else {
			int numItems = items.size();
			for (int i = 0; i < numItems; i++) {
				ColorProfile2 p = items.get(i);
				// Names are compared exactly, so "Stars" and "stars" count as different.
				if (profileName.equals(p.name)) {
					Toast.makeText(this, "That name is already used.", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// make new prefs holder in parent activity
			final long currentTime = System.currentTimeMillis();
			// The time in milliseconds is both the activity-preference key and the name of the new
			// settings file, so two saves in the same millisecond would share a key.
			final String prefName = PREFIX_PROFILE + currentTime;
			// Renames the shared mainProfile, so later summaries and comparisons see the new name
			// instead of "Current".
			mainProfile.name = profileName;
			String prefValue = mainProfile.getPrefString();
			ColorProfile2 cp = new ColorProfile2(prefName, prefValue);
			items.add(cp);
			adapter.sort(ColorProfile2.sColorProfileComparator);
			adapter.notifyDataSetChanged();

			final Editor ed = mActivityPrefs.edit();
			ed.putString(prefName, prefValue);
			ed.commit();

			// make new prefs holder in profile prefs activity to copy in values
			try {
				final SharedPreferences sp = getSharedPreferences(prefName, Context.MODE_PRIVATE);
				Log.e("TAG", "creating file: " + prefName);
				final Editor sped = sp.edit();
				Map<String, ?> prefMap = mPrefs.getAll();
				for (String key : prefMap.keySet()) {
					// Copies every live setting except "CPX" keys, so any profile entries still in
					// the default preferences are not copied into the profile.
					if (key.indexOf(PREFIX_PROFILE) == -1) {
						Object pref = prefMap.get(key);
						if (pref instanceof Integer) {
							sped.putInt(key, (Integer) pref);
						} else if (pref instanceof String) {
							sped.putString(key, (String) pref);
						} else if (pref instanceof Boolean) {
							sped.putBoolean(key, (Boolean) pref);
						} else {
							// Only Integer, String and Boolean values are copied; other types,
							// such as Float or Long, are logged and left out of the profile.
							Log.e("TAG", "couldn't copy " + key + ": " + pref.toString() + " (" + pref.getClass().toString() + ")");
						}
					}
				}
				sped.commit();
			} catch (Exception e) {
				Toast.makeText(this, "Whoops. ", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

	public void onClick(View v) {

		if (v == saveButton) {
			// The counter is incremented even if the dialog is cancelled, so suggested numbers can
			// skip; with a maximum of 3 the suggestion is "Profile #4".
			String newName = PREFIX_PROFILE_NAME + (++maxProfileIndex);
			mNameEdit = new EditText(this);
			// mNameEdit is a field so create() can read the text after the Keep button is pressed.
			mNameEdit.setText(newName);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Name this profile");
			builder.setView(mNameEdit);
			builder.setCancelable(true);

			builder.setPositiveButton("Keep", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					create();
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			final AlertDialog alert = builder.create();
			// Selects the suggested name so typing replaces it.
			mNameEdit.selectAll();
			mNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// Asks for the soft keyboard as soon as the name field gains focus inside
						// the dialog.
						alert.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			alert.show();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ColorProfile2 prof = items.get(position);
		// A plain tap applies the whole profile, the same as "Use this profile".
		setProfileAndExit(prof, false);
	}

	/**
	 * Adapter over the shared items list; each row shows only a GradientView colored from the
	 * profile.
	 */
	class IconicAdapter extends ArrayAdapter {
		Activity context;

		IconicAdapter(Activity context) {
			super(context, R.layout.list_item, items);

			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused.
			View row = getLayoutInflater().inflate(R.layout.list_item, parent, false);
			ColorProfile2 p = items.get(position);

			GradientView icon = (GradientView) row.findViewById(R.id.resume_row_image);
			icon.setColors(p);

			return (row);
		}
	}

	/**
	 * Copies the profile's file at p.prefName into the live settings; with colorsOnly, only keys
	 * containing "SHARED_PREFS_COLOR_" or one of the two background flags pass, so
	 * "SHARED_PREFS_COLOR_BACK" is applied and "SHARED_PREFS_SQUARE_WIDTH" is not. Live keys that
	 * are missing from the file keep their values.
	 */
	public void setProfileAndExit(ColorProfile2 p, boolean colorsOnly) {
		try {
			Editor medit = mPrefs.edit();
			final SharedPreferences sp = getSharedPreferences(p.prefName, Context.MODE_PRIVATE);
			Map<String, ?> prefMap = sp.getAll();
			for (String key : prefMap.keySet()) {
				if (!colorsOnly || (key.indexOf(PREFIX_COLOR) != -1 || key.indexOf(SHARED_PREFS_USE_BACKGROUND) != -1 || key.indexOf(SHARED_PREFS_FORCE_BACKGROUND) != -1)) {
					Object pref = prefMap.get(key);
					if (pref instanceof Integer) {
						medit.putInt(key, (Integer) pref);
					} else if (pref instanceof String) {
						medit.putString(key, (String) pref);
					} else if (pref instanceof Boolean) {
						medit.putBoolean(key, (Boolean) pref);
					} else {
						// As in create(), only Integer, String and Boolean values are carried
						// over.
						Log.e("TAG", "** couldn't copy " + key + ": " + pref.toString() + " (" + pref.getClass().toString() + ")");
					}
				}
			}
			medit.commit();
		} catch (Exception e) {
			Toast.makeText(this, "Whoops. ", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		// RESULT_OK is set even when the copy failed and only the toast was shown.
		setResult(RESULT_OK);
		finishActivity(INTENT_PROFILE_MANAGER_2_ID_START);
		finish();
	}

	/**
	 * Relies on clickPosition set by onContextItemSelected; the profile is found by comparing
	 * names parsed from the summaries, and only the first match is removed.
	 */
	public void deleteSingleConfirm() {
		ColorProfile2 prof = items.get(clickPosition);
		Editor ed = mActivityPrefs.edit();
		try {
			String profileName;
			Map<String, ?> prefMap = mActivityPrefs.getAll();
			for (String key : prefMap.keySet()) {
				if (key.indexOf(PREFIX_PROFILE) != -1) {
					Object pref = prefMap.get(key);
					profileName = getProfileName(pref.toString());
					if (prof.name.equals(profileName)) {
						ed.remove(key);
						SharedPreferences sp = getSharedPreferences(key, Context.MODE_PRIVATE);
						// The profile's settings file is emptied with clear(), not deleted.
						sp.edit().clear().commit();
						break;
					}
				}
			}
		} catch (Exception e) {}
		ed.commit();
		items.remove(prof);
		adapter.sort(ColorProfile2.sColorProfileComparator);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes every "CPX" summary, the built-in ones included, and empties each settings file. The
	 * seeding flag stays true, so the defaults do not return until "Restore defaults" is used.
	 */
	public void deleteAllConfirm() {
		Editor ed = mActivityPrefs.edit();
		Map<String, ?> prefMap = mActivityPrefs.getAll();
		for (String key : prefMap.keySet()) {
			if (key.indexOf(PREFIX_PROFILE) != -1) {
				ed.remove(key);
				try {
					SharedPreferences sp = getSharedPreferences(key, Context.MODE_PRIVATE);
					sp.edit().clear().commit();
				} catch (Exception e) {}
			}
		}
		ed.commit();
		// The list is already empty, so the sort that follows changes nothing; the notify call
		// redraws the empty list.
		items.clear();

		adapter.sort(ColorProfile2.sColorProfileComparator);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Reset first, then set from the menu info; the value must persist after this returns,
		// because the delete dialog reads it only when Yes is pressed.
		clickPosition = -1;
		boolean mResult = false;
		// info about the current ListView position
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		int id = item.getItemId();

		// get position
		clickPosition = info.position;
		// The adapter position indexes items directly, since the adapter draws that list in order.
		ColorProfile2 prof = items.get(clickPosition);

		switch (id) {

		case DELETE_ID:
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Delete '" + prof.name + "'")
					.setMessage("Are you sure you want to delete this profile?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteSingleConfirm();
						}
					}).setNegativeButton("No", null).show();
			// Deletion waits for the confirmation dialog; pressing No leaves everything unchanged.
			return true;

		case APPLY_ID:
			setProfileAndExit(prof, false);
			return true;

		case APPLY_COLOR_ID:
			setProfileAndExit(prof, true);
			return true;
		default:
			// Cancel and any unknown id fall through to the framework's handling.
			mResult = super.onContextItemSelected(item);
		}
		return (mResult);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.add(0, DELETE_ALL_ID, 3, "Delete all profiles");
		item.setIcon(android.R.drawable.ic_menu_delete);

		item = menu.add(0, RESTORE_FACTORY_ID, 4, "Restore defaults");
		item.setIcon(android.R.drawable.ic_menu_add);

		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DELETE_ALL_ID:
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Delete All Profiles")
					.setMessage("Are you sure you want to delete all profiles forever?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteAllConfirm();
						}
					}).setNegativeButton("No", null).show();
			return true;
		// Clears the seeding flag and rebuilds the list, so addDefaultProfiles writes back only
		// built-ins whose keys are missing; saved profiles are left as they are.
		case RESTORE_FACTORY_ID:
			Log.i("TAG", "refreshing...");
			Editor actEd = mActivityPrefs.edit();
			actEd.putBoolean(loaded, false);
			actEd.commit();
			refresh();
			return true;
		}
		// Ids not handled here report false so the framework can process them.
		return false;
	}

}
