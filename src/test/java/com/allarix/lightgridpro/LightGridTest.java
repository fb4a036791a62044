/*
 * Runs the wallpaper engine against a bitmap canvas that a proxy surface holder hands out, so
 * drawing, timing and settings handling can be checked without a screen. engine() builds a ready
 * engine, and frame() draws one frame with the canvas history cleared. The tests read the recorded
 * paths, circles, texts and translations. They change settings through the shared preferences,
 * which the engine is expected to pick up at once.
 */
package com.allarix.lightgridpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The wallpaper engine as the picker creates it, drawing into a canvas that its surface hands out. */
@RunWith(RobolectricTestRunner.class)
public class LightGridTest {
	private LightGrid service;
	private SharedPreferences prefs;
	/**
	 * Holds the dx of every translate call on the canvas, in order, so a test can read how far a
	 * frame shifted the grid.
	 */
	private final List<Float> translations = new ArrayList<Float>();
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 850, Bitmap.Config.ARGB_8888)) {
		@Override
		public void translate(float dx, float dy) {
			translations.add(dx);
			super.translate(dx, dy);
		}
	};

	@Before
	public void setUp() {
		service = Robolectric.buildService(LightGrid.class).create().get();
		prefs = PreferenceManager.getDefaultSharedPreferences(service);
	}

	private LightGrid.LightGridEngine engine() {
		// Only lockCanvas answers, with the shared canvas; every other holder method returns null.
		final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
		// An inner engine of the built service whose getSurfaceHolder returns the proxy; it is
		// then told that its surface exists.
		LightGrid.LightGridEngine engine = service.new LightGridEngine() {
			@Override
			public SurfaceHolder getSurfaceHolder() {
				return holder;
			}
		};
		engine.onSurfaceCreated(holder);
		return engine;
	}

	private ShadowLegacyCanvas frame(LightGrid.LightGridEngine engine) {
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		// History and translations are cleared first, so the counts reflect this one frame only.
		shadow.resetCanvasHistory();
		translations.clear();
		engine.drawFrame();
		return shadow;
	}

	@Test
	public void engineReadsTheSettingsDefaultsAndDrawsEveryTile() {
		LightGrid.LightGridEngine engine = (LightGrid.LightGridEngine) service.onCreateEngine();
		// Creating the engine is expected to read the settings defaults and also write them into
		// the preferences, as the shape type check shows.
		assertEquals(40, engine.squareWidth);
		assertEquals(5, engine.squareSpace);
		assertEquals(1, engine.mShapeType);
		assertEquals("1", prefs.getString(LightGrid.SHARED_PREFS_SHAPE_TYPE, null));
		// Background and colour 1; colours 2 to 4 are disabled by default.
		assertEquals(2, engine.colors.length);

		engine = engine();
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		shadow.resetCanvasHistory();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 600, 1000);
		// A size change is expected to draw one frame at once, with one path per tile.
		assertEquals(engine.numSquares, shadow.getPathPaintHistoryCount());
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		engine.onVisibilityChanged(false);
		assertFalse(engine.mErrorOccured);
		// One frame from the size change, one on showing, then about one each 1000/60 ms.
		assertTrue(shadow.getPathPaintHistoryCount() > 5 * engine.numSquares);
		int drawn = shadow.getPathPaintHistoryCount();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Once hidden, the engine schedules no more frames, so another 100 ms adds nothing.
		assertEquals(drawn, shadow.getPathPaintHistoryCount());
	}

	@Test
	public void everyShapeAndRippleTypeDrawsWithoutError() {
		LightGrid.LightGridEngine engine = engine();
		for (int shape = 0; shape <= 6; shape++) {
			for (int ripple = 0; ripple <= 2; ripple++) {
				prefs.edit().putString(LightGrid.SHARED_PREFS_SHAPE_TYPE, "" + shape)
						.putString(LightGrid.SHARED_PREFS_RIPPLE_TYPE, "" + ripple).commit();
				// The engine follows the committed preference straight away, without being
				// rebuilt.
				assertEquals(shape, engine.mShapeType);
				ShadowLegacyCanvas shadow = frame(engine);
				assertFalse("shape " + shape + " ripple " + ripple, engine.mErrorOccured);
				// Types 3 and 4 draw circles and the rest draw paths, so the other kind must stay
				// at zero.
				boolean circles = shape == 3 || shape == 4;
				int drawn = circles ? shadow.getCirclePaintHistoryCount() : shadow.getPathPaintHistoryCount();
				// Each frame draws at least one tile and no more than one per square.
				assertTrue("shape " + shape, drawn > 0 && drawn <= engine.numSquares);
				assertEquals(0, circles ? shadow.getPathPaintHistoryCount() : shadow.getCirclePaintHistoryCount());
				if (ripple != 0) {
					for (LightGrid.Square s : engine.squares) {
						// With ripple types 1 and 2, every square is expected to stay on colour
						// index 0 in this frame.
						assertEquals(0, s.colorScaleIndex);
					}
				}
			}
		}
	}

	@Test
	public void paletteSkipsDisabledAndNoneColours() {
		LightGrid.LightGridEngine engine = engine();
		prefs.edit().putString(LightGrid.SHARED_PREFS_COLOR_2, "#FF0000")
				.putString(LightGrid.SHARED_PREFS_COLOR_3, "none")
				.putString(LightGrid.SHARED_PREFS_COLOR_4, "-#00FF00").commit();
		// The palette holds the background, colour 1 and colour 2. "none" and the minus-marked
		// colour 4 are left out, and colour 2 is the red just stored.
		assertEquals(3, engine.colors.length);
		assertEquals(1f, engine.colors[2].r, 0f);

		// Sliding needs the background in the palette; only without it can it be dropped.
		prefs.edit().putBoolean(LightGrid.SHARED_PREFS_USE_BACKGROUND, false).commit();
		assertEquals(3, engine.colors.length);
		prefs.edit().putBoolean(LightGrid.SHARED_PREFS_SLIDE_SHAPES, false).commit();
		// With sliding also off, the background goes, leaving colours 1 and 2, and colour 1 moves
		// to index 0.
		assertEquals(2, engine.colors.length);
		assertEquals(1f, engine.colors[0].b, 0f);
	}

	@Test
	public void offsetsShiftTheGridExceptInTheMiddleAndForHorizontalBars() {
		LightGrid.LightGridEngine engine = engine();
		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		frame(engine);
		// Width 40, two columns, last page: 40 * 1 * 2 to the left.
		assertEquals(-80f, translations.get(0), 0f);

		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		frame(engine);
		// In the middle no page shift happens, so the first translate recorded is the move to the
		// first square's centre.
		assertEquals(engine.squares[0].center.x, translations.get(0), 0f);

		prefs.edit().putString(LightGrid.SHARED_PREFS_SHAPE_TYPE, "6").commit();
		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		frame(engine);
		// Shape 6 gets no shift even on the last page.
		assertEquals(engine.squares[0].center.x, translations.get(0), 0f);
	}

	@Test
	public void aFailingFrameShowsTheErrorScreenUntilSettingsChange() {
		LightGrid.LightGridEngine engine = engine();
		// An empty palette makes the next frame fail.
		engine.colors = new LightGrid.ColorScale[0];
		frame(engine);
		assertTrue(engine.mErrorOccured);
		// Once the error flag is set, each frame draws four lines of text instead of the grid.
		assertEquals(4, frame(engine).getTextHistoryCount());

		prefs.edit().putInt(LightGrid.SHARED_PREFS_SQUARE_WIDTH, 30).commit();
		// Any preference change clears the flag and rereads the settings.
		assertFalse(engine.mErrorOccured);
		assertEquals(30, engine.squareWidth);
	}

	@Test
	public void colourScaleReadsDisabledMarkerAndFallsBackToMagenta() {
		LightGrid.ColorScale disabled = new LightGrid.ColorScale("-#FF0000");
		// A leading minus disables the colour but still parses it, and the hex is kept without the
		// minus.
		assertFalse(disabled.enabled);
		assertEquals(1f, disabled.r, 0f);
		assertEquals("#FF0000", disabled.hexColor);
		LightGrid.ColorScale bad = new LightGrid.ColorScale("nonsense");
		assertTrue(bad.enabled);
		// Text that will not parse falls back to magenta and stays enabled.
		assertEquals(1f, bad.r, 0f);
		assertEquals(0f, bad.g, 0f);
		assertEquals(1f, bad.b, 0f);
	}
}
