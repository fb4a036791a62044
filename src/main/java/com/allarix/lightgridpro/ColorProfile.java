/*
 * Holds a named color set, made of a background color, four numbered colors and two background
 * flags, and moves it between three forms. The forms are the separate SHARED_PREFS_* preference
 * entries, one pipe-separated string, and this object. The SharedPreferences constructor and
 * applyToPreferences read and write the entries, while setString and getPrefString parse and build
 * the string. The comparator orders profiles by name with the locale's Collator.
 */
package com.allarix.lightgridpro;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;

public class ColorProfile {

    public static final String PREFIX_COLOR = "SHARED_PREFS_COLOR_";

    public static final String SUFFIX_BACK = "BACK";

    public String name;
    /**
     * Index 0 is the background color, stored under the BACK key; indexes 1 to 4 map to keys
     * ending in 1 to 4.
     */
    public String[] colors = new String[5];

    public boolean mUseBackground = true;
    public boolean mForceBackground = true;

    public static final Comparator<ColorProfile> sColorProfileComparator = new Comparator<ColorProfile>() {

        private final Collator    collator   = Collator.getInstance();

        @Override
		public int compare(ColorProfile profile1, ColorProfile profile2) {
            return collator.compare(profile1.name, profile2.name);
        }
    };


    /**
     * Leaves name null, because only the string form carries a name.
     */
    public ColorProfile(SharedPreferences sp_current) {

        colors[0] = sp_current.getString(PREFIX_COLOR + SUFFIX_BACK, "#ff000000");

        for (int i = 1; i <= 4; i++) {
            colors[i] = sp_current.getString(PREFIX_COLOR + i, "#ff000000");
        }

        mUseBackground = sp_current.getBoolean("SHARED_PREFS_USE_BACKGROUND", true);
        mForceBackground = sp_current.getBoolean("SHARED_PREFS_FORCE_BACKGROUND", true);
    }

    public ColorProfile(String s) {

        setString(s);

    }

    /**
     * Fields are read by position: 0 is name, 1 to 5 are colors[0..4], 6 and 7 are the flags, and
     * any later fields are ignored. A shorter string leaves the remaining fields unchanged.
     * Boolean.parseBoolean is true only for "true" in any case, so a string ending "|true|false"
     * clears mForceBackground. The name must not contain '|'.
     */
    public void setString(String s) {
        TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter('|');

        sp.setString(s);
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
     * Null colors are skipped, so that key keeps its previously stored value.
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

        // commit writes synchronously before returning.
        ed.commit();
    }

    /**
     * Null fields become the text "null" through concatenation, and setString reads that back as
     * the literal string.
     */
    public String getPrefString() {

        return name + "|" + colors[0] + "|" + colors[1] + "|" + colors[2] + "|" + colors[3] + "|" + colors[4]
                + "|" + mUseBackground + "|" + mForceBackground;
    }
}
