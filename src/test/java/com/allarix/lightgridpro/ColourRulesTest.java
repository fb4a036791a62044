/*
 * Checks the colour data that the screens and the wallpaper share. Profile strings are parsed and
 * rebuilt field for field, copied into preferences and read back. The test also covers the HSL
 * conversion in both directions and how the gradient preview turns a profile into bands.
 * Robolectric supplies the preferences and a canvas that records what is drawn.
 */
package com.allarix.lightgridpro;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Profile strings, the HSL conversion and the gradient preview that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ColourRulesTest {
	/**
	 * The fields are split on bars: the name, the background, colours 1 to 4 (a leading minus
	 * marks a colour as disabled), then the use-background and force-background flags.
	 */
	private static final String STRING = "Stars|#ff000016|#fffefb00|#ffffffff|-#FF0000|-#FFFF00|false|true";

	@Test
	public void profileStringsReadAndWriteBackTheSameFields() {
		ColorProfile old = new ColorProfile(STRING);
		assertEquals("Stars", old.name);
		// Index 2 holds the third field after the name, so colors starts with the background at
		// index 0.
		assertEquals("#ffffffff", old.colors[2]);
		assertFalse(old.mUseBackground);
		assertTrue(old.mForceBackground);
		assertEquals(STRING, old.getPrefString());

		ColorProfile2 profile = new ColorProfile2("CPX1", STRING);
		assertEquals("CPX1", profile.prefName);
		assertEquals(STRING, profile.getPrefString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Each field lands in its own preference key, and the disabled marker is kept as written.
		profile.applyToPreferences(prefs);
		assertEquals("#ff000016", prefs.getString("SHARED_PREFS_COLOR_BACK", null));
		assertEquals("-#FFFF00", prefs.getString("SHARED_PREFS_COLOR_4", null));
		// An instance initializer in an anonymous subclass sets the name; every other field must
		// come back from the preferences unchanged.
		assertEquals(STRING, new ColorProfile(prefs) {{ name = "Stars"; }}.getPrefString());
	}

	@Test
	public void hslConversionRoundTripsAndHandlesGreyAndBlack() {
		float[] hsl = new float[3];
		ColorUtil.colorToHsl(0xff00ff00, hsl);
		assertEquals(1 / 3f, hsl[0], 1e-6);
		assertEquals(1f, hsl[1], 1e-6);
		assertEquals(0.5f, hsl[2], 1e-6);
		assertEquals(0xff00ff00, ColorUtil.HSLtoColor(hsl));
		// Hue 1 is expected to give the same red as hue 0.
		assertEquals(0xffff0000, ColorUtil.HSLtoColor(1f, 1f, 0.5f));

		ColorUtil.colorToHsl(0xff808080, hsl);
		assertEquals(0f, hsl[1], 0f);
		ColorUtil.colorToHsl(0xff000000, hsl);
		// Black is expected to report saturation 1 and still convert back to black.
		assertEquals(1f, hsl[1], 0f);
		assertEquals(0xff000000, ColorUtil.HSLtoColor(hsl));
	}

	@Test
	public void gradientDrawsABandBetweenEachPairOfColours() {
		GradientView view = new GradientView(Robolectric.buildActivity(android.app.Activity.class).get(), null);
		view.layout(0, 0, 300, 50);
		// Background on: back, c1, back, c2, back; the disabled colours are left out.
		view.setColors(new ColorProfile2("CPX1", "Stars|#ff000016|#fffefb00|#ffffffff|-#FF0000|-#FFFF00|true|true"));
		Canvas canvas = new Canvas();
		view.draw(canvas);
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		// Five stops give four bands, and 300 px over four bands puts the first band's right edge
		// at 75.
		assertEquals(4, shadow.getRectPaintHistoryCount());
		assertEquals(75f, shadow.getDrawnRect(0).rect.right, 0f);
		assertEquals("Stars", shadow.getDrawnTextEvent(0).text);

		// A colour that cannot be parsed leaves only the flat fill.
		view.setColors(new ColorProfile("Bad|#ff000000|nonsense|-#00FF00|-#FF0000|-#FFFF00|true|true"));
		canvas = new Canvas();
		view.draw(canvas);
		assertEquals(0, ((ShadowLegacyCanvas) Shadow.extract(canvas)).getRectPaintHistoryCount());
	}
}
