/*
 * A settings screen built from the settings XML resource. Two entries launch the reset screen and
 * the profile-manager screen for a result, and an OK result from either closes this screen too; a
 * note entry is shown disabled. While the screen is in the foreground, it listens for preference
 * changes and sets each colour preference's summary to its stored value.
 */
package com.allarix.lightgridpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Set;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener
{
	SharedPreferences mPrefs;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the three
	 * values are distinct within this class.
	 */
	public static final int INTENT_RESET_DEFAULTS_ID_START = 2;
	public static final int INTENT_PROFILE_MANAGER_ID_START = 1;
	public static final int INTENT_PROFILE_MANAGER_2_ID_START = 3;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.settings);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// This is used to go to the reset defaults activity
		final Intent resetDefaultsIntent = new Intent(this, ResetActivity.class);

		// This is used to go to the profile manager activity
		final Intent profile2Intent = new Intent(this, ProfileActivity2.class);

		// Lets set up the reset preference
		Preference pref = getPreferenceScreen().findPreference("SHARED_PREFS_RESET_DEFAULTS");

		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					startActivityForResult(resetDefaultsIntent, INTENT_RESET_DEFAULTS_ID_START);
					// Returning false leaves the click unconsumed, so default preference click
					// handling still runs.
					return false;
				}
			});
		}

		// Lets set up the profile preference
		pref = getPreferenceScreen().findPreference("SHARED_PREFS_MANAGE_PROFILES_2");

		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					startActivityForResult(profile2Intent, INTENT_PROFILE_MANAGER_2_ID_START);
					return false;
				}
			});
		}
		
		// Disable the note about rippling.
		pref = getPreferenceScreen().findPreference("SHARED_PREFS_RIPPLE_NOTE");
		if(pref != null)
		{
			pref.setEnabled(false);
		}
	}

	// Re-adds each non-group preference so the group redraws its contents
	private void refreshPreferenceGroup(String prefScreenKey)
	{
		Preference rawPref = getPreferenceScreen().findPreference(prefScreenKey);
		
		if(rawPref != null && rawPref instanceof PreferenceGroup)
		{
			PreferenceGroup pg = (PreferenceGroup)rawPref;
			int prefCount = pg.getPreferenceCount();
			
			for(int i=0;i<prefCount;++i)
			{
				Preference pref = pg.getPreference(i);

				if(pref != null)
				{
					// Nested groups are skipped. Only direct leaf children are removed and added
					// back, so each is attached again and picks up its current stored value.
					if (! (pref instanceof PreferenceGroup))
					{
						pg.removePreference(pref);
						pg.addPreference(pref);
					}
				}
			}
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After a profile is applied elsewhere, both colour groups are re-added so they show the
		// newly stored colours.
		if (requestCode == INTENT_PROFILE_MANAGER_ID_START && resultCode == RESULT_OK)
		{
			refreshPreferenceGroup("SHARED_PREFS_SCREEN_COLORS");
			refreshPreferenceGroup("SHARED_PREFS_CATEGORY_BACKGROUND_COLOR_OPTIONS");
		}
		else if(requestCode == INTENT_RESET_DEFAULTS_ID_START && resultCode == RESULT_OK)
		{
			// Defaults were reset, so finish!
			finish();
		}
		else if(requestCode == INTENT_PROFILE_MANAGER_2_ID_START && resultCode == RESULT_OK)
		{
			// Profile manager returned OK, so finish!
			finish();
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		updateSummaries();
	}

	protected void updateSummaries()
	{
		// Walks stored keys rather than screen entries, so a colour preference with nothing stored
		// keeps its existing summary.
		Set<String> prefKeys = mPrefs.getAll().keySet();

		for (String key : prefKeys)
		{
			Preference pref = getPreferenceScreen().findPreference(key);

			if (pref != null)
			{
				if (pref instanceof ColorPreference)
				{
					Log.e("TAG", "key: " + key);

					pref.setSummary(mPrefs.getString(key, ""));
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with the registration in onResume, so summaries follow changes only while the
		// screen is visible.
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		// Refreshes once on resume to catch changes made while the listener was unregistered.
		updateSummaries();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
