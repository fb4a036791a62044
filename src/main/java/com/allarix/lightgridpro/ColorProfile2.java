/*
 * Uses the same data and string format as ColorProfile, and adds prefName to remember the
 * preference key a profile string was read from. The two-argument constructor records the key and
 * parses the value. The SharedPreferences constructor and applyToPreferences copy the five colors
 * and two flags to and from the SHARED_PREFS_* entries, and getPrefString builds the
 * pipe-separated string again. Profiles sort by name.
 */
package com.allarix.lightgridpro;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;

public class ColorProfile2 {

	public static final String PREFIX_COLOR = "SHARED_PREFS_COLOR_";

	public static final String SUFFIX_BACK = "BACK";

	public String name;
	public String prefName;
	
	/**
	 * Slot 0 is the background color and slots 1 to 4 are the numbered colors.
	 */
	public String[] colors = new String[5];

    public boolean mUseBackground = true;
    public boolean mForceBackground = true;

    public static final Comparator<ColorProfile2> sColorProfileComparator = new Comparator<ColorProfile2>() {

    	private final Collator    collator   = Collator.getInstance();

    	@Override
    	public int compare(ColorProfile2 profile1, ColorProfile2 profile2) {
    		return collator.compare(profile1.name, profile2.name);
    	}
    };


	/**
	 * name and prefName stay null here.
	 */
	public ColorProfile2(SharedPreferences sp_current) {

		colors[0] = sp_current.getString(PREFIX_COLOR + SUFFIX_BACK, "#ff000000");

		for (int i = 1; i <= 4; i++) {
			colors[i] = sp_current.getString(PREFIX_COLOR + i, "#ff000000");
		}
		
		mUseBackground = sp_current.getBoolean("SHARED_PREFS_USE_BACKGROUND", true);
		mForceBackground = sp_current.getBoolean("SHARED_PREFS_FORCE_BACKGROUND", true);
	}

	public ColorProfile2(String key, String prefValue) {

		setString(key, prefValue);
		
	}

	/**
	 * prefName is set before parsing. Position 0 becomes name, 1 to 5 the colors, and 6 and 7 the
	 * flags, so "A|c0|c1|c2|c3|c4|false|true" clears mUseBackground. Positions missing from the
	 * value keep their current values.
	 */
	public void setString(String key, String prefValue) {
		prefName = key;
		TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter('|');

		sp.setString(prefValue);
		int index = 0;
		for (String cur : sp) {

			if (index == 0) {
				name = cur;
			}else if (index < 6) {

				colors[index - 1] = cur;
			}else if (index < 7) {
				mUseBackground = Boolean.parseBoolean(cur);
			}else if (index < 8) {
				mForceBackground = Boolean.parseBoolean(cur);
			}

			index ++;
		}
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Skipping null colors leaves the existing preference entry unchanged.
	 */
	private void put(SharedPreferences.Editor ed, String name, String s) {
		if (s != null) {
			ed.putString(name, s);
		}
	}

	public void applyToPreferences(SharedPreferences preferences) {
		SharedPreferences.Editor ed = preferences.edit();


		put(ed, PREFIX_COLOR + SUFFIX_BACK, colors[0]);

		for (int i = 1; i <= 4; i++) {
			put(ed, PREFIX_COLOR + i, colors[i]);

		}

		ed.putBoolean("SHARED_PREFS_USE_BACKGROUND", mUseBackground);
		ed.putBoolean("SHARED_PREFS_FORCE_BACKGROUND", mForceBackground);

		ed.commit();
	}
	
	
	/**
	 * prefName is not written into the string, and a null field is written as the text "null".
	 */
	public String getPrefString (){
		
		return name + "|" + colors[0] + "|" + colors[1] + "|" + colors[2] + "|" + colors[3] + "|" + 
				colors[4] + "|" + mUseBackground + "|" + mForceBackground;
	}
}
