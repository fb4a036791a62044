/*
 * Lists saved colour profiles and lets the user save the current colours as a new named profile,
 * apply one, or delete one or all. Each profile is a string value in the default shared
 * preferences, under a key that contains CPX. onCreate loads every such value into items, the list
 * the adapter shows in sorted order. Saving and deleting change preferences first, then update
 * items and re-sort the adapter. Applying writes the profile back into preferences and finishes
 * with RESULT_OK.
 */
package com.allarix.lightgridpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

public class ProfileActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{

	public static final int INTENT_PROFILE_MANAGER_ID_START = 2;

	/**
	 * Any preference key containing this text anywhere is treated as a stored profile.
	 */
	private static final String PREFIX_PROFILE = "CPX";
	/**
	 * Default names are this prefix plus a number; maxProfileIndex tracks the highest number seen
	 * so the next default continues from it.
	 */
	private static final String PREFIX_PROFILE_NAME = "Profile #";

	private static final int APPLY_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int DELETE_ALL_ID = Menu.FIRST + 2;
	private static final int CANCEL_CONTEXT_ID = Menu.FIRST + 3;

	private static final String PREFIX_COLOR = "SHARED_PREFS_COLOR_";
	private static final String SUFFIX_BACK = "BACK";
	public static final String SHARED_PREFS_FORCE_BACKGROUND = "SHARED_PREFS_FORCE_BACKGROUND";

	public static final String SHARED_PREFS_USE_BACKGROUND = "SHARED_PREFS_USE_BACKGROUND";

	IconicAdapter adapter = null;
	private SharedPreferences mPrefs = null;
	Button saveButton;
	Button deleteAllButton;

	/**
	 * The same list the adapter wraps. It is kept in comparator order after every change, so list
	 * positions index it directly.
	 */
	ArrayList<ColorProfile> items;

	int maxProfileIndex = 0;

	private EditText mNameEdit;

	/**
	 * Row of the last context-menu selection, read later by deleteSingleConfirm once the user
	 * confirms.
	 */
	private int clickPosition = -1;

	/**
	 * Built from the current colour preferences; shown in the header strip and serialized when a
	 * new profile is saved.
	 */
	ColorProfile mainProfile;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notes_list);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		saveButton = (Button) findViewById(R.id.profiles_save_button);
		saveButton.setOnClickListener(this);

		items = new ArrayList<ColorProfile>();

		mainProfile = new ColorProfile(mPrefs);
		mainProfile.name = "Current";

		Map<String, ?> prefMap = mPrefs.getAll();

		for (String key : prefMap.keySet())
		{
			if (key.indexOf(PREFIX_PROFILE) != -1)
			{

				Object pref = prefMap.get(key);
				final String profileString = pref.toString();

				ColorProfile newProf = new ColorProfile(profileString);
				items.add(newProf);

				// A name like 'Profile #7' raises maxProfileIndex to 7. A suffix that is not a
				// number, such as 'Profile #A', fails parseInt and is only logged.
				if (newProf.name.indexOf(PREFIX_PROFILE_NAME) != -1)
				{
					String nameNum = newProf.name.substring(PREFIX_PROFILE_NAME.length());

					try
					{
						int nameNumInt = Integer.parseInt(nameNum);

						if (nameNumInt > maxProfileIndex)
							maxProfileIndex = nameNumInt;
					} catch (Exception e)
					{
						Log.i("TAG", "WHOOPS!");
						e.printStackTrace();
					}
				}
			}
		}

		GradientView gv = (GradientView) findViewById(R.id.gradient_image);
		gv.setColors(mainProfile);

		adapter = new IconicAdapter(this);
		setListAdapter(adapter);

		ListView lv = getListView();
		lv.setOnItemClickListener(this);
		registerForContextMenu(lv);

		// Sorting the adapter sorts items in place, so row positions and items.get agree for
		// clicks and the context menu.
		adapter.sort(ColorProfile.sColorProfileComparator);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns the text before the first '|' of a stored profile string, which is its name, or null
	 * when there is no '|'. 'Warm|x' gives 'Warm'.
	 */
	private String getProfileName(String preferenceString)
	{
		int separatorIndex = preferenceString.indexOf("|");

		if (separatorIndex != -1)
		{
			return preferenceString.substring(0, separatorIndex);
		}

		return null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Profile Actions");
		menu.add(0, APPLY_ID, 0, "Use this profile");
		menu.add(0, DELETE_ID, 1, "Delete profile");
		menu.add(0, DELETE_ALL_ID, 2, "Delete all profiles");
		menu.add(0, CANCEL_CONTEXT_ID, 3, "Cancel");
	}

	/**
	 * Rejects a blank name, a name containing '|' (the name is the part of the stored string
	 * before the first '|'), and a name already in items. It then stores mainProfile under CPX
	 * plus the current time in milliseconds. The stored string is parsed again to make the new
	 * list entry.
	 */
	private void create()
	{
		String profileName = mNameEdit.getText().toString();

		if (profileName.length() == 0)
		{
			Toast.makeText(this, "Name must not be blank.", Toast.LENGTH_SHORT).show();
		} else
		{
			if (profileName.indexOf("|") == -1)
			{
				int numItems = items.size();

				for (int i = 0; i < numItems; ++i)
				{
					ColorProfile p = items.get(i);
					if (profileName.equals(p.name))
					{
						// already used the name somewhere!
						Toast.makeText(this, "That name is already used.", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				long currentTime = System.currentTimeMillis();
				String prefName = PREFIX_PROFILE + currentTime;
				// mainProfile's name is overwritten with the chosen name before it is serialized.
				mainProfile.name = profileName;
				String prefValue = mainProfile.getPrefString();

				SharedPreferences.Editor ed = mPrefs.edit();
				ed.putString(prefName, prefValue);
				ed.commit();

				items.add(new ColorProfile(prefValue));

				adapter.sort(ColorProfile.sColorProfileComparator);
				adapter.notifyDataSetChanged();
			} else
			{
				Toast.makeText(this, "Names may not contain |.", Toast.LENGTH_SHORT).show();
			}
		}

	}

	public void onClick(View v)
	{
		if (v == saveButton)
		{
			// Pre-increment: the counter advances even if the dialog is then cancelled.
			String newName = PREFIX_PROFILE_NAME + (++maxProfileIndex);

			mNameEdit = new EditText(this);
			mNameEdit.setText(newName);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Name this profile");
			builder.setView(mNameEdit);
			builder.setCancelable(true);
			builder.setPositiveButton("Keep", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					create();
				}

			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});

			final AlertDialog alert = builder.create();

			// Pre-selects the suggested name so typing replaces it. The focus listener forces the
			// soft keyboard open on the dialog's window.
			mNameEdit.selectAll();
			mNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{

				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{
						alert.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			alert.show();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ColorProfile prof = items.get(position);
		setProfileAndExit(prof);
	}

	/**
	 * Writes the profile's colours into shared preferences, then reports RESULT_OK before closing.
	 */
	public void setProfileAndExit(ColorProfile p)
	{
		p.applyToPreferences(mPrefs);
		setResult(RESULT_OK);
		finishActivity(INTENT_PROFILE_MANAGER_ID_START);
		finish();
	}

	class IconicAdapter extends ArrayAdapter
	{
		Activity context;

		IconicAdapter(Activity context)
		{
			super(context, R.layout.list_item, items);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a fresh row on every call and ignores convertView; each row's GradientView
			// shows that profile.
			View row = getLayoutInflater().inflate(R.layout.list_item, parent, false);

			ColorProfile p = items.get(position);

			GradientView icon = (GradientView) row.findViewById(R.id.resume_row_image);
			icon.setColors(p);

			return row;
		}
	}

	/**
	 * Finds the stored key whose value's name matches the selected profile, removes it, then drops
	 * the profile from items.
	 */
	public void deleteSingleConfirm()
	{
		ColorProfile prof = items.get(clickPosition);

		SharedPreferences.Editor ed = mPrefs.edit();

		Map<String, ?> prefMap = mPrefs.getAll();

		for (String key : prefMap.keySet())
		{
			if (key.indexOf(PREFIX_PROFILE) != -1)
			{
				String profileName = getProfileName(prefMap.get(key).toString());

				if (prof.name.equals(profileName))
				{
					ed.remove(key);
					// Stops at the first match, so at most one key is removed even if several
					// stored profiles share the name.
					break;
				}
			}
		}

		ed.commit();

		items.remove(prof);
		adapter.sort(ColorProfile.sColorProfileComparator);
		adapter.notifyDataSetChanged();

	}

	/**
	 * Removes every key containing CPX and empties items; sorting the empty adapter just refreshes
	 * the list.
	 */
	public void deleteAllConfirm()
	{
		SharedPreferences.Editor ed = mPrefs.edit();

		Map<String, ?> prefMap = mPrefs.getAll();

		for (String key : prefMap.keySet())
		{
			if (key.indexOf(PREFIX_PROFILE) != -1)
			{
				ed.remove(key);
			}

		}
		ed.commit();

		items.clear();
		adapter.sort(ColorProfile.sColorProfileComparator);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean retval = true;

		clickPosition = -1;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// The position comes from the long-pressed row. Because items stays sorted with the
		// adapter, it maps straight to the profile.
		clickPosition = info.position;

		final ColorProfile prof = items.get(clickPosition);

		switch (item.getItemId())
		{
		case APPLY_ID:
			setProfileAndExit(prof);
			break;

		case DELETE_ID:

			// Deletion waits for confirmation; deleteSingleConfirm reads the clickPosition saved
			// above.
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
					"Delete '" + prof.name + "'").setMessage(
					"Are you sure you want to delete this profile?").setPositiveButton("Yes",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							deleteSingleConfirm();
						}

					}).setNegativeButton("No", null).show();

			break;

		case DELETE_ALL_ID:
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
					"Delete All Profiles").setMessage(
					"Are you sure you want to delete all profiles forever?").setPositiveButton(
					"Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							deleteAllConfirm();
						}
					}).setNegativeButton("No", null).show();

			break;

		default:
			// Cancel and any other id not handled here go to the default handler.
			retval = super.onContextItemSelected(item);
			break;
		}

		return retval;
	}

}
