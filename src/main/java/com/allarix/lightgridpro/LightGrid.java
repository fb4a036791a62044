/*
 * Runs an Android live wallpaper that fills the screen with a grid of tiles (squares, triangles,
 * hexagons, circles or full-length bars), each fading between colors from a palette.
 * onSharedPreferenceChanged loads every setting into engine fields and calls refresh. refresh
 * computes grid pitch, counts and centering offsets for the surface, then createSquares builds the
 * shape paths and tiles. drawFrame advances slides in updatePhysics, paints every tile in
 * drawSquares and reposts itself through a Handler while visible. When a tile finishes its color
 * cycle, reset picks its next colors and may start a neighbor sliding into its place; the two
 * tiles swap grid slots when the slide completes.
 */
package com.allarix.lightgridpro;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class LightGrid extends WallpaperService {
	
	public static final String SHARED_PREFS_NAME = "lightGridSettings";
	public static final int		MAX_COLORS = 3;
	
	public static final String	SHARED_PREFS_COLOR_1 = "SHARED_PREFS_COLOR_1";
	public static final String	SHARED_PREFS_COLOR_2 = "SHARED_PREFS_COLOR_2";
	public static final String  SHARED_PREFS_COLOR_3 = "SHARED_PREFS_COLOR_3";
	public static final String  SHARED_PREFS_COLOR_4 = "SHARED_PREFS_COLOR_4";
	
	public static final String SHARED_PREFS_USE_BACKGROUND = "SHARED_PREFS_USE_BACKGROUND";
	public static final boolean SHARED_PREFS_USE_BACKGROUND_DEFAULT = true;
	public static final String SHARED_PREFS_FORCE_BACKGROUND = "SHARED_PREFS_FORCE_BACKGROUND";
	public static final boolean SHARED_PREFS_FORCE_BACKGROUND_DEFAULT = true;
	public static final String SHARED_PREFS_COLOR_BACK  = "SHARED_PREFS_COLOR_BACK";
	private static final String SHARED_PREFS_COLOR_BACK_DEFAULT = "#000000";
	public static final String SHARED_PREFS_COLOR_HUE_1 = "SHARED_PREFS_COLOR_HUE_1";
	private static final String SHARED_PREFS_COLOR_DEFAULT = "#0000FF";
	private static final String SHARED_PREFS_COLOR_NONE = "None";
	
	public static final	String SHARED_PREFS_RIPPLE_TYPE = "SHARED_PREFS_RIPPLE_TYPE";
	private static final    String SHARED_PREFS_RIPPLE_TYPE_DEFAULT = "0";
	
	public static final    String SHARED_PREFS_SHAPE_TYPE 		   = "SHARED_PREFS_SHAPE_TYPE";
	private static final    String SHARED_PREFS_SHAPE_TYPE_DEFAULT = "1";
	
	public static final 	String SHARED_PREFS_RIPPLE_SIZE = "SHARED_PREFS_RIPPLE_SIZE";
	private static final 	int    SHARED_PREFS_RIPPLE_SIZE_DEFAULT = 50;
	
	public static final String SHARED_PREFS_ANTI_ALIAS    = "SHARED_PREFS_ANTI_ALIAS";
	public static final boolean SHARED_PREFS_ANTI_ALIAS_DEFAULT 	  = false;
	
	public static final String SHARED_PREFS_SQUARE_WIDTH  = "SHARED_PREFS_SQUARE_WIDTH";
	private static final int    SQUARE_WIDTH_DEFAULT 	  = 40;
	public static final String SHARED_PREFS_SQUARE_SPACE  = "SHARED_PREFS_SQUARE_SPACE";
	private static final int    SQUARE_SPACE_DEFAULT 	  = 5;
	
	public static final String SHARED_PREFS_FPC_RANGE = "SHARED_PREFS_FPC_RANGE";
	public static final int SHARED_PREFS_FPC_RANGE_DEFAULT = 60;
	public static final String SHARED_PREFS_FPC_BASE  = "SHARED_PREFS_FPC_BASE";
	public static final int SHARED_PREFS_FPC_BASE_DEFAULT = 10;
	public static final String SHARED_PREFS_FPS  	     = "SHARED_PREFS_FPS";
	
	public static final String SHARED_PREFS_SLIDE_TIME = "SHARED_PREFS_SLIDE_TIME";
	public static final int SHARED_PREFS_SLIDE_TIME_DEFAULT = 30;
	
	public static final String SHARED_PREFS_SLIDE_FREQUENCY = "SHARED_PREFS_SLIDE_FREQUENCY";
	public static final int    SHARED_PREFS_SLIDE_FREQUENCY_DEFAULT = 20;
	public static final String SHARED_PREFS_SLIDE_SHAPES = "SHARED_PREFS_SLIDE_SHAPES";
	public static final boolean SHARED_PREFS_SLIDE_SHAPES_DEFAULT = true;
	
	public static final String SHARED_PREFS_OUTLINE_FREQUENCY      = "SHARED_PREFS_OUTLINE_FREQUENCY";
	public static final int    SHARED_PREFS_OUTLINE_FREQUENCY_DEFAULT = 0;
	
	public static final String SHARED_PREFS_SHIFT_AMOUNT = "SHARED_PREFS_SHIFT_AMOUNT";
	public static final int    SHARED_PREFS_SHIFT_AMOUNT_DEFAULT = 2;
	
	private static final int SHAPE_TYPE_0_TRIANGLE = 0;
	private static final int SHAPE_TYPE_1_SQUARE   = 1;
	private static final int SHAPE_TYPE_2_HEXAGON  = 2;
	private static final int SHAPE_TYPE_3_CIRCGRID = 3;
	private static final int SHAPE_TYPE_4_CIRCHEX  = 4;
	private static final int SHAPE_TYPE_5_VBARS    = 5;
	private static final int SHAPE_TYPE_6_HBARS    = 6;
	
	private static final int RIPPLE_TYPE_0_RANDOM = 0;
	private static final int RIPPLE_TYPE_1_BANDS  = 1;
	private static final int RIPPLE_TYPE_2_RINGS  = 2;
	
	private static final int MOVING_STATE_NONE  = 0;
	private static final int MOVING_STATE_IN    = 1;
	private static final int MOVING_STATE_WAIT  = 2;

	Random rand = new Random();
	long lastTime = 0;
	long startTime = 0;
	Path mPath = new Path();
	Path mPath2 = new Path();

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new LightGridEngine();
	}
	
	static class ColorScale {
		public ColorScale() {
		}
		
		/**
		 * A leading "-" marks the color disabled and is stripped before parsing, so "-#FF0000"
		 * gives enabled false with r 1, g 0, b 0. A string Color.parseColor rejects leaves the
		 * magenta fallback. Channels are kept as 0..1 floats so drawSquares can interpolate
		 * between two scales.
		 */
		public ColorScale(String c) {
			enabled = true;
			if (c.substring(0, 1).equals("-")) {
				enabled = false;
				c = c.substring(1);
			}
			this.hexColor = c;
			int color = 0xFFFF00FF;
	    	try {
	    		color = Color.parseColor(c);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	this.r =  Color.red(color) / 255.0f;
	    	this.g =  Color.green(color) / 255.0f;
	    	this.b =  Color.blue(color) / 255.0f;
		}
		
		float r;
		float g;
		float b;
		String hexColor;
		
		boolean enabled = true;
	}
	
	static class ThreeDPoint {
		float x;
		float y;
		float z;
	}
	
	static class ThreeDLine {
		int startPoint;
		int endPoint;
	}
	
	/**
	 * Per-tile state. count runs from its start value to framesPerCycle, and the tile's color
	 * moves from colors[colorScaleIndex] toward colors[colorScaleIndexNext] as it does. neighbors
	 * holds the ids of adjacent tiles, with -1 past an edge; only the first numNeighbors slots (4,
	 * or 6 for hexagon layouts) are used.
	 */
	static class Square {
		int colorScaleIndex;
		int colorScaleIndexNext;
		PointF center = new PointF();

		int framesPerCycle;
		int count;
		
		boolean alt = false;
		
		int id;
		
		/**
		 * NONE is idle. IN is the tile travelling toward movingPartner's center. WAIT is the tile
		 * whose spot is being taken; drawSquares skips it, so its count does not advance and reset
		 * is not called on it until the slide ends.
		 */
		int movingState = MOVING_STATE_NONE;
		Square movingPartner = null;
		int movingCount;
		PointF moveOffset = new PointF();
		
		int partnerIndex = 0;
		int numNeighbors = 4;
		int[] neighbors = new int[6];
		
		float canvasScale = 1.0f;
		
		public Paint.Style fillStyle = Paint.Style.FILL;
		
	}

	class LightGridEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		
		ThreeDPoint[] mOriginalPoints;
		ThreeDPoint[] mRotatedPoints;
		ThreeDLine[] mLines;
		
		private final Handler mHandler = new Handler();
		private final Paint mPaint = new Paint();
		private float mTouchX = -1;
		private float mTouchY = -1;
		private boolean mVisible;

		private int mFramesPerCycleBase  = SHARED_PREFS_FPC_BASE_DEFAULT;
		private int mFramesPerCycleRange = SHARED_PREFS_FPC_RANGE_DEFAULT;
		
		private final Runnable mDrawRunnable = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		private SharedPreferences mPrefs = null;
		double hdy = 0;
		double distx = 0;
		double disty = 0;
		float offsetX, offsetY;
		private boolean mShiftScreen = false;
		private float   mShiftOffsetX = 0f;
		private int     mShiftColumns = SHARED_PREFS_SHIFT_AMOUNT_DEFAULT;
		/**
		 * Gives the paint its defaults, writes the defaults from R.xml.settings into the default
		 * preferences, then runs the change handler with a null key to load every setting. That
		 * handler calls refresh, so a grid is built at the field-default 480x850 surface size
		 * before onSurfaceChanged supplies the real one.
		 */
		LightGridEngine() {
			mPaint.setColor(0xFFFFFFFF);
			mPaint.setAntiAlias(false);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeWidth(3);

			mPrefs = PreferenceManager.getDefaultSharedPreferences(LightGrid.this);
			PreferenceManager.setDefaultValues(LightGrid.this, R.xml.settings,  true);
			Map<String, ?> prefMap = mPrefs.getAll();
			for (String prefKey : prefMap.keySet()) {
				prefMap.get(prefKey);
			}
			onSharedPreferenceChanged(mPrefs, null);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawRunnable);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Showing the wallpaper starts the frame loop with a direct drawFrame. Hiding it
			// removes the pending callback, and drawFrame only reposts while mVisible is true, so
			// the loop stays stopped.
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawRunnable);
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			
			String shapeTypeString = SHARED_PREFS_SHAPE_TYPE_DEFAULT;
			try {
				shapeTypeString = prefs.getString(SHARED_PREFS_SHAPE_TYPE, SHARED_PREFS_SHAPE_TYPE_DEFAULT);
			} catch (Exception e) {
			}
			mShapeType = Integer.parseInt(shapeTypeString);
			
			String rippleTypeString = SHARED_PREFS_RIPPLE_TYPE_DEFAULT;
			try {
				rippleTypeString = prefs.getString(SHARED_PREFS_RIPPLE_TYPE, SHARED_PREFS_RIPPLE_TYPE_DEFAULT);
			} catch (Exception e) {				
			}

			mRippleType = Integer.parseInt(rippleTypeString);
			try {
				mRippleSize = prefs.getInt(SHARED_PREFS_RIPPLE_SIZE, SHARED_PREFS_RIPPLE_SIZE_DEFAULT);
			} catch (Exception e) {
				mRippleSize = SHARED_PREFS_RIPPLE_SIZE_DEFAULT;
			}
			
			try {
				// A missing key gives SQUARE_WIDTH_DEFAULT + 29 = 69, while a failed read gives
				// 40. Widths below 4 are clamped to 4.
				squareWidth = prefs.getInt(SHARED_PREFS_SQUARE_WIDTH, SQUARE_WIDTH_DEFAULT + 29);
				if (squareWidth < 4) {
					squareWidth = 4;
				}
			} catch (Exception e) {
				squareWidth = SQUARE_WIDTH_DEFAULT;
			}
			
			try {
				squareSpace = prefs.getInt(SHARED_PREFS_SQUARE_SPACE, SQUARE_SPACE_DEFAULT);
			} catch (Exception e) {
				squareSpace = SQUARE_SPACE_DEFAULT;
			}
			
			// Squares and both bar types always draw with anti-aliasing off, whatever the stored
			// setting says.
			if (mShapeType == SHAPE_TYPE_1_SQUARE ||
				mShapeType == SHAPE_TYPE_5_VBARS  ||
				mShapeType == SHAPE_TYPE_6_HBARS) {
				mAntiAlias = false;
			} else {
				try {
					mAntiAlias = prefs.getBoolean(SHARED_PREFS_ANTI_ALIAS, SHARED_PREFS_ANTI_ALIAS_DEFAULT);
				} catch (Exception e) {
					mAntiAlias = SHARED_PREFS_ANTI_ALIAS_DEFAULT;
				}
			}
			
			// Sliding is only possible with ripple type 0, the random mode, and a shape other than
			// triangles. Every other combination turns it off.
			if (mShapeType != SHAPE_TYPE_0_TRIANGLE && mRippleType == RIPPLE_TYPE_0_RANDOM) {
				try {
					mSlideShapes = prefs.getBoolean(SHARED_PREFS_SLIDE_SHAPES, SHARED_PREFS_SLIDE_SHAPES_DEFAULT);
				} catch (Exception e) {
					mSlideShapes = SHARED_PREFS_SLIDE_SHAPES_DEFAULT;
				}
			} else {
				mSlideShapes = false;
			}
			
			// Only random mode without sliding lets the user drop the background color from the
			// palette. Ripple mode and sliding both depend on palette index 0 being the
			// background: ripple reset always starts from index 0, and a slide only starts on a
			// tile restarting at index 0.
			if (mRippleType == RIPPLE_TYPE_0_RANDOM && !mSlideShapes) {
				try {
					mUseBackground = prefs
							.getBoolean(SHARED_PREFS_USE_BACKGROUND, SHARED_PREFS_USE_BACKGROUND_DEFAULT);
				} catch (Exception e) {
					mUseBackground = SHARED_PREFS_USE_BACKGROUND_DEFAULT;
				}
			} else {
				mUseBackground = true;
			}
			try {
				mForceBackground = prefs.getBoolean(SHARED_PREFS_FORCE_BACKGROUND, SHARED_PREFS_FORCE_BACKGROUND_DEFAULT);
			} catch (Exception e) {
				mForceBackground = SHARED_PREFS_FORCE_BACKGROUND_DEFAULT;
			}
			
			String backColorString = SHARED_PREFS_COLOR_BACK_DEFAULT;
			try {
				backColorString = prefs.getString(SHARED_PREFS_COLOR_BACK, SHARED_PREFS_COLOR_BACK_DEFAULT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// mBackColorInt clears the canvas on every frame. When mUseBackground is true, the
			// same string also becomes palette entry 0.
			mBackColorInt = Color.parseColor(backColorString);
			ArrayList<ColorScale> colorList = new ArrayList<ColorScale>();
			if (mUseBackground) {
				colorList.add(new ColorScale(backColorString));
			}
				
			// Color 1 is added whenever it is read, without checking its enabled flag. Colors 2 to
			// 4 are skipped when set to "None" in any letter case, or when marked disabled.
			try {
				String val = prefs.getString(SHARED_PREFS_COLOR_1, SHARED_PREFS_COLOR_DEFAULT);
				colorList.add(new ColorScale(val));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				String val = prefs.getString(SHARED_PREFS_COLOR_2, SHARED_PREFS_COLOR_NONE);
				
				if (!val.equalsIgnoreCase(SHARED_PREFS_COLOR_NONE)) {
					ColorScale c = new ColorScale(val);
					if (c.enabled) {
						colorList.add(c);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				String val = prefs.getString(SHARED_PREFS_COLOR_3, SHARED_PREFS_COLOR_NONE);
				if (!val.equalsIgnoreCase(SHARED_PREFS_COLOR_NONE)) {
					ColorScale c = new ColorScale(val);
					if (c.enabled) {
						colorList.add(c);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				String val = prefs.getString(SHARED_PREFS_COLOR_4, SHARED_PREFS_COLOR_NONE);
				if (!val.equalsIgnoreCase(SHARED_PREFS_COLOR_NONE)) {
					ColorScale c = new ColorScale(val);
					if (c.enabled) {
						colorList.add(c);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// For example, background on, color 1 set, color 2 "#FF0000" and colors 3 and 4 "None"
			// give a palette of length 3: back, color 1, color 2.
			colors = new ColorScale[colorList.size()];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = colorList.get(i);
			}
			
			try {
				mFramesPerCycleBase = prefs.getInt(SHARED_PREFS_FPC_BASE, SHARED_PREFS_FPC_BASE_DEFAULT);
			} catch (Exception e) {
				mFramesPerCycleBase = SHARED_PREFS_FPC_BASE_DEFAULT;
			}

			try {
				mFramesPerCycleRange = prefs.getInt(SHARED_PREFS_FPC_RANGE, SHARED_PREFS_FPC_RANGE_DEFAULT);
			} catch (Exception e) {
				mFramesPerCycleRange = SHARED_PREFS_FPC_RANGE_DEFAULT;
			}

			try {
				mSlideFreq = prefs.getInt(SHARED_PREFS_SLIDE_FREQUENCY, SHARED_PREFS_SLIDE_FREQUENCY_DEFAULT);
			} catch (Exception e) {
				mSlideFreq = SHARED_PREFS_SLIDE_FREQUENCY_DEFAULT;
			}
			
			try {
				mSlideTime = prefs.getInt(SHARED_PREFS_SLIDE_TIME, SHARED_PREFS_SLIDE_TIME_DEFAULT);
			} catch (Exception e) {
				mSlideTime = SHARED_PREFS_SLIDE_TIME_DEFAULT;
			}
			
			try {
				mOutlineFreq = prefs.getInt(SHARED_PREFS_OUTLINE_FREQUENCY , SHARED_PREFS_OUTLINE_FREQUENCY_DEFAULT);
			} catch (Exception e) {
				mOutlineFreq = SHARED_PREFS_OUTLINE_FREQUENCY_DEFAULT;
			}
			
			try {
				mShiftColumns = prefs.getInt(SHARED_PREFS_SHIFT_AMOUNT  , SHARED_PREFS_SHIFT_AMOUNT_DEFAULT);
			} catch (Exception e) {
				mShiftColumns = SHARED_PREFS_SHIFT_AMOUNT_DEFAULT;
			}
			
			// This read has no fallback. At 60 fps drawFrame reposts after 1000 / 60 = 16 ms.
			mFps = prefs.getInt(SHARED_PREFS_FPS, 60);
			
			mPaint.setAntiAlias(mAntiAlias);
			// Clearing the error flag lets any settings change leave the error screen and retry
			// with a freshly built grid.
			mErrorOccured = false;
			refresh();
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// A new surface size changes the tile counts and offsets, so the whole grid is
			// rebuilt.
			surfaceW = width;
			surfaceH = height;
			refresh();
		}

		int surfaceW = 480;
		int surfaceH = 850;
 
		int squareWidth   = SQUARE_WIDTH_DEFAULT;
		int squareSpace   = 10;
		
		/**
		 * Starts at 40 + 10 = 50 from the field defaults. It is recomputed in refresh for
		 * rectangular layouts only.
		 */
		int squareTotal = squareWidth + squareSpace;
		
		int numX = 10;
		int numY = 16;
		int numSquares  = numX * numY;
		
		Paint mBackPaint = new Paint();
		int mBackColorInt = 0xff000000;
		ColorScale colors[];

		boolean mUseBackground = true;
		boolean mForceBackground = true;
		boolean mSlideShapes = true;
		int     mSlideFreq = SHARED_PREFS_SLIDE_FREQUENCY_DEFAULT;
		int     mSlideTime = SHARED_PREFS_SLIDE_TIME_DEFAULT;
		
		int 	mShapeType = Integer.parseInt(SHARED_PREFS_SHAPE_TYPE_DEFAULT);
		int 	mRippleType = Integer.parseInt(SHARED_PREFS_RIPPLE_TYPE_DEFAULT);
		int     mRippleSize = SHARED_PREFS_RIPPLE_SIZE_DEFAULT;
		boolean mAntiAlias = SHARED_PREFS_ANTI_ALIAS_DEFAULT;
		private int     mOutlineFreq = SHARED_PREFS_OUTLINE_FREQUENCY_DEFAULT;

		
		int mFps = 60;
		private int mCountInc = 1;
		
		Square squares[];

		/**
		 * Derives row and column pitch, tile counts and the offsets that center the grid on the
		 * surface, per shape family, then rebuilds the tiles and draws one frame.
		 */
		private void refresh() {
			
			if (mShapeType == SHAPE_TYPE_0_TRIANGLE) { // Triangle
				double sw = squareWidth;
				double gw = squareSpace;

				double hsw  = 0.5 * sw;
				// For triangles, 0.866025404 times a length gives the height of an equilateral
				// triangle with that side.
				double my   = sw * 0.866025404;
				double mgw  = gw * 0.866025404;

				double xgap = mgw;
				
				distx = hsw + xgap;
				// With width 40 and space 5: hsw 20, my 34.64, mgw 4.33, so distx 24.33 and disty
				// 42.14. Neighboring triangles overlap horizontally and alternate up and down, and
				// hdy = 1.25 nudges them apart vertically.
				disty = 1.5 * gw + my;
				
				hdy = 0.25 * gw;
				// For a 480 px wide surface this gives ceil(475.67 / 24.33) + 1 = 21 columns.
				numX = (int) Math.ceil((surfaceW - xgap) / distx) + 1;
				numY = (int) Math.ceil((surfaceH - gw) / disty);
				// Adds mShiftColumns extra columns on each side, matching the horizontal shift
				// that onOffsetsChanged sets up for drawSquares.
				if (mShiftColumns != 0) {
					numX += mShiftColumns * 2;
				}
				// Splits the space the grid does not use evenly between both sides. A negative
				// result means the outer columns hang off screen.
				offsetX = (float) (0.5 * (surfaceW - (numX - 1) * distx));
				offsetY = (float) (0.5 * (surfaceH - (numY - 1) * disty));
				
				if (numX == 1) {
					offsetX -= (0.5 * xgap);
				}
				if (numY == 1) {
					offsetY -= (0.5 * gw);
				}
				
			} else if (mShapeType == SHAPE_TYPE_2_HEXAGON ||
					   mShapeType == SHAPE_TYPE_4_CIRCHEX) { // Hexagon
				double sw = squareWidth;
				double gw = squareSpace;

				double hsw  = 0.5 * sw;
				double mx   = hsw * 0.5;
				double my   = hsw * 0.866025404;
				double mgw  = gw * 0.866025404;

				// The hexagons are flat-topped with radius half the width. Each column steps three
				// quarters of a width plus the gap, and odd columns drop by half a row. With width
				// 40 and space 5: distx 34.33, disty 39.64, hdy 19.82.
				double xgap = mx + mgw;
				
				distx = hsw + xgap;
				disty = (my * 2) + gw;
				
				hdy = 0.5 * disty;
				numX = (int) Math.ceil((surfaceW - xgap) / distx) + 1;
				numY = (int) Math.ceil((surfaceH - gw) / disty);
				if (mShiftColumns != 0) {
					numX += mShiftColumns * 2;
				}
				offsetX = (float) (0.5 * (surfaceW - (numX - 1) * distx));
				offsetY = (float) (0.5 * (surfaceH - (numY - 1) * disty));
				
				if (numX == 1) {
					offsetX -= (0.5 * xgap);
				}
				if (numY == 1) {
					offsetY -= (0.5 * gw);
				}
			} else {
				// Rectangular layouts use a plain pitch of width plus space, in integer
				// arithmetic. With width 40, space 5 and a 480 px surface: 480 / 45 + 1 = 11
				// columns, plus 4 for a shift of 2, giving 15. Then offsetX = (480 - 675 + 5) / 2
				// = -95.
				squareTotal = squareWidth  + squareSpace;
				
				if (mShapeType != SHAPE_TYPE_6_HBARS) {
					numX = (surfaceW / squareTotal) + 1;
					if (mShiftColumns != 0) {
						numX += mShiftColumns * 2;
					}
					offsetX = (surfaceW  - (numX * squareTotal) + squareSpace) / 2;
				} else {
					// Horizontal bars use a single column whose path spans the full width.
					// Vertical bars, below, use a single row.
					numX = 1;
					offsetX = 0;
				}
				
				if (mShapeType != SHAPE_TYPE_5_VBARS) {
					numY = (surfaceH / squareTotal) + 1;
					offsetY = (surfaceH - (numY * squareTotal) + squareSpace) / 2;
				} else {
					numY = 1;
					offsetY = 0;
				}
			}
			numSquares = numX * numY;
			createSquares();
			drawFrame();
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			if (mPrefs != null) {
				mPrefs.registerOnSharedPreferenceChangeListener(this);
			}
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mHandler.removeCallbacks(mDrawRunnable);
			if (mPrefs != null) {
				mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			}
		}
		
		/**
		 * xOffset is the launcher's page position from 0 to 1, mapped to -1..1. With width 40 and
		 * shift 2, the last page gives a shift of -80 px. No shift applies at the exact middle,
		 * when the launcher reports no page step, or for horizontal bars.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			mShiftScreen=false;
			
			if (mShapeType != SHAPE_TYPE_6_HBARS && xOffset != 0.5f && xOffsetStep != 0) {
				float screenPos = (xOffset - 0.5f) * 2f;
				mShiftScreen = true;
				mShiftOffsetX = (-1 * squareWidth * screenPos * mShiftColumns);
			}
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			// Only a drag records a position; any other action resets it to -1, which
			// drawTouchPoint treats as no touch.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				mTouchX = event.getX();
				mTouchY = event.getY();
			} else {
				mTouchX = -1;
				mTouchY = -1;
			}
			super.onTouchEvent(event);
		}

		/**
		 * Set when drawing throws. From then on physics is skipped and only the error text is
		 * drawn, until a settings change clears it.
		 */
		boolean mErrorOccured = false;
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			if (!mErrorOccured) {
				updatePhysics();
			}
			Canvas c = null;
			try {
				// lockCanvas can return null while the surface is unavailable; that frame is
				// skipped and the loop still reposts.
				c = holder.lockCanvas();
				if (c != null) {
					if (mErrorOccured) {
						drawErrorScreen(c);
					} else {
						drawSquares(c);
					}
				}
			} catch (Exception e) {
				mErrorOccured = true;
				e.printStackTrace();
			} finally {
				// Posting in finally releases the locked canvas even when drawing threw.
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}

			}
			// drawFrame is also called directly from visibility changes and refresh. Removing
			// first keeps at most one frame pending.
			mHandler.removeCallbacks(mDrawRunnable);
			if (mVisible) {
				mHandler.postDelayed(mDrawRunnable, (1000 / mFps));
			}
		}

		final int[] partnerOffsetX = new int[] {0, 1, 0, -1};
		final int[] partnerOffsetY = new int[] {1, 0, -1, 0};
		boolean moving = false;

		/**
		 * Builds one template path centered on the origin, since each tile is drawn by translating
		 * the canvas to its center. It then lays out the tiles, links their neighbors and gives
		 * each its starting colors through reset.
		 */
		private void createSquares() {
			
			mBackPaint.setColor(0x00FFFFFF);
			SystemClock.elapsedRealtime();
			float halfSW = 0.5f * squareWidth;

			mPath.rewind();
			if (mShapeType == SHAPE_TYPE_0_TRIANGLE) {
				float mx   = (float) (squareWidth * 0.5);
				float my   = 0.5f * (float) (squareWidth * 0.866025404);
				
				// For triangles, my is half the height. mPath has its apex at the top, and mPath2,
				// its mirror, has its apex at the bottom.
				mPath.moveTo(mx, my);
				mPath.lineTo(-mx, my);
				mPath.lineTo(0, -my);
				
				mPath2.rewind();
				mPath2.moveTo(mx, -my);
				mPath2.lineTo(-mx, -my);
				mPath2.lineTo(0, my);
				mPath2.close();
			} else if (mShapeType == SHAPE_TYPE_2_HEXAGON) {
				
				float mx   = (float) (halfSW * 0.5);
				float my   = (float) (halfSW * 0.866025404); // cos(PI / 6);

				mPath.moveTo(halfSW, 0);
				mPath.lineTo( mx, -my);
				mPath.lineTo(-mx, -my);
				mPath.lineTo(-halfSW,   0);
				mPath.lineTo(-mx,  my);
				mPath.lineTo( mx,  my);
				
			} else if (mShapeType == SHAPE_TYPE_5_VBARS) {
				// Bar paths reach the surface edge from a tile centered halfSW in from it, since
				// the single row or column sits at offset 0. Circle layouts also get this square
				// path, but drawSquares draws circles for them instead.
				mPath.moveTo(-halfSW, -halfSW);
				mPath.lineTo(halfSW,  -halfSW);
				mPath.lineTo(halfSW,   surfaceH);
				mPath.lineTo(-halfSW,  surfaceH);
			} else if (mShapeType == SHAPE_TYPE_6_HBARS) {
				mPath.moveTo(-halfSW, -halfSW);
				mPath.lineTo(surfaceW, -halfSW);
				mPath.lineTo(surfaceW,  halfSW);
				mPath.lineTo(-halfSW,  halfSW);
			} else {
				mPath.moveTo(-halfSW, -halfSW);
				mPath.lineTo(halfSW,  -halfSW);
				mPath.lineTo(halfSW,   halfSW);
				mPath.lineTo(-halfSW,  halfSW);
			}
			mPath.close();

			squares = new Square[numSquares];
			float xPos;
			float yPos = offsetY;
			int i;
			int j;
			for (j = 0; j < numY; j++) {
				xPos = offsetX;
				for (i = 0; i < numX; i++) {
					Square s = new Square();
					if (mShapeType == SHAPE_TYPE_0_TRIANGLE) {
						// Triangles orient like a checkerboard. Tiles whose row and column parity
						// differ are lowered by hdy and drawn apex-up with mPath; the rest are
						// raised and drawn apex-down with mPath2.
						s.alt = ((j & 1) != (i & 1));
						s.center.set(xPos, (float) ((s.alt ? hdy : -hdy) + yPos));
						xPos += distx;
					} else if (mShapeType == SHAPE_TYPE_2_HEXAGON ||
							   mShapeType == SHAPE_TYPE_4_CIRCHEX) {
						s.center.set(xPos, (float) (i % 2 == 0 ? 0 : hdy) + yPos);
						xPos += distx;
					} else {
						// Grid centers are computed from truncated integer offsets rather than
						// accumulated positions.
						int left = (int) offsetX + (squareTotal * i);
						int top  = (int) offsetY + (squareTotal * j);
						s.center.set(left + halfSW, top + halfSW);
					}
					s.colorScaleIndex = -1;
					s.framesPerCycle = mFramesPerCycleBase;
					
					s.movingState = MOVING_STATE_NONE;
					s.movingPartner = null;
					
					// Tiles are stored row-major. Neighbor slots are 0 up, 1 left, 2 down and 3
					// right. With numX 15, tile 16 (row 1, column 1) gets 1, 15, 31 and 17.
					s.id = (numX * j) + i;
					
					s.neighbors[0] = j == 0 ? -1 : s.id - numX;
					s.neighbors[1] = i == 0 ? -1 : s.id - 1;
					s.neighbors[2] = j == numY-1 ? -1 : s.id + numX;
					s.neighbors[3] = i == numX-1 ? -1 : s.id + 1;

					if (mShapeType == SHAPE_TYPE_2_HEXAGON ||
						    mShapeType == SHAPE_TYPE_4_CIRCHEX) {
						// Odd columns sit half a row lower, so an even column's two extra
						// neighbors are up-left and up-right, and an odd column's are down-left
						// and down-right. With numX 15, tile 17 (row 1, column 2) gets 1 and 3.
						if (i % 2 == 0) { // Non-shifted column
							if (j != 0) { // Not the top row, diagonals go up.
								s.neighbors[4] = i == 0 ? -1 : s.id - numX - 1;
										
								s.neighbors[5] = i == numX-1 ? -1 : s.id - numX + 1;
							} else {
								s.neighbors[4] = -1;
								s.neighbors[5] = -1;
							}
						} else { // Shifted column
							if (j != numY-1) { // Not the bottom row, diagonals go down.
								s.neighbors[4] = i == 0 ? -1 : s.id + numX - 1;
								s.neighbors[5] = i == numX-1 ? -1 : s.id + numX + 1;
							} else {
								s.neighbors[4] = -1;
								s.neighbors[5] = -1;
							}
						}
						s.numNeighbors = 6;
					} else {
						s.numNeighbors = 4;
					}
					
					squares[s.id] = s;

				}
				yPos += disty;
			}
			
			// Reset runs only after every tile exists. In random mode each tile then gets a random
			// start inside its cycle, so the tiles do not fade in step.
			for (i = 0; i < numSquares; i++) {
				Square s = squares[i];
				
				reset(s, true);

				if (mRippleType == RIPPLE_TYPE_0_RANDOM) s.count = rand.nextInt(s.framesPerCycle);
			}
			
			paintRedWait.setStyle(Paint.Style.STROKE);
			paintRedWait.setColor(0xFF440000);
			paintGreenIn.setStyle(Paint.Style.STROKE);
			paintGreenIn.setColor(0xFF00FF00);
		}
		
		/**
		 * Advances every tile in state IN by one frame, moving it a proportional share of the way
		 * to its partner's center. With mSlideTime 30, frame 15 puts it halfway. Hexagon layouts
		 * also shrink the tile toward 0.5 at the midpoint and grow it back: perc 0.25 gives 0.75,
		 * and perc 0.8 gives 0.8.
		 */
		private void updatePhysics() {
			if (mSlideShapes) {
				for (int i = 0; i < numSquares; i++) {
					Square s = squares[i];
					if (s.movingState == MOVING_STATE_IN) {
						Square n = s.movingPartner;
						s.movingCount++;
						if (s.movingCount != mSlideTime) {
							float perc = ((float) s.movingCount / mSlideTime);
							s.moveOffset.x = (perc * (n.center.x - s.center.x));
							s.moveOffset.y = (perc * (n.center.y - s.center.y));
							if (mShapeType == SHAPE_TYPE_2_HEXAGON ||
									mShapeType == SHAPE_TYPE_4_CIRCHEX) {
								if (perc < 0.5f) {
									s.canvasScale = ((0.5f - perc) + 0.5f);
								} else {
									s.canvasScale = perc;
								}
							}
						} else {
							// On arrival both tiles return to idle. They swap id, center and
							// neighbor list, and squares[] is rewritten so the moved tile owns the
							// slot it slid into, while the hidden waiting tile takes over the
							// vacated spot.
							s.canvasScale = 1.0f;
							n.movingPartner = null;
							n.movingState = MOVING_STATE_NONE;
							n.movingCount = 0;
							
							s.movingPartner = null;
							s.movingState = MOVING_STATE_NONE;
							s.movingCount = 0;
							
							s.moveOffset.set(0, 0);				
							
							int idN = n.id;
							
							PointF pN = n.center;
							
							int[] neighN = n.neighbors;

							n.id = s.id;
							n.center = s.center;
							n.neighbors = s.neighbors;

							s.id = idN;
							s.center = pN;
							s.neighbors = neighN;
							
							squares[s.id] = s;
							squares[n.id] = n;
							moving = false;
						}
					}
				}
			}
		}
		
		private Paint paintRedWait = new Paint();
		private Paint paintGreenIn = new Paint();

		
		private void drawErrorScreen(Canvas c) {
			c.drawColor(0xFF000000);
			mErrorPaint.setAntiAlias(true);
			mErrorPaint.setTextAlign(Paint.Align.CENTER);
			mErrorPaint.setTextSize(20);
			mErrorPaint.setColor(0xFFFFFFFF);
			// Draws the lines centered horizontally, starting at mid-height and 24 px apart.
			float x = surfaceW * 0.5f;
			float y = surfaceH * 0.5f;
			for (String t : errorText) {
				c.drawText(t, x, y, mErrorPaint);
				y += 24;
			}
		}
		
		Paint mErrorPaint = new Paint();
		String errorText[] = new String[] {
			"Your settings are causing an error.  This",
			"might be because your sizes are too small.",
			"Please change sizes or restore defaults",
			"to resume."
		};
		private void drawSquares(Canvas c) {
			// The outer save holds the page shift, so it applies to every tile.
			c.drawColor(mBackColorInt);
			c.save();

			if (mShiftScreen) {
				c.translate(mShiftOffsetX, 0f);
			}
			
			for (int i = 0; i < numSquares; i++) {
				Square s = squares[i];
				if (s.movingState == MOVING_STATE_WAIT) continue;
				ColorScale cs = colors[s.colorScaleIndex];
				ColorScale csn = colors[s.colorScaleIndexNext];
				
				// In random mode the blend runs linearly from 0 to 1. In ripple mode it is eased
				// to 1 - 0.5(cos 2πv + 1), which goes 0 to 1 and back to 0 over a cycle: v 0.25
				// gives 0.5, v 0.5 gives 1.
				float val = ((float) s.count / s.framesPerCycle);
				if (mRippleType != RIPPLE_TYPE_0_RANDOM) {
					val = 1 - (0.5f * (((float) Math.cos(Math.PI * 2 * val)) + 1));
				}
				mPaint.setStyle(s.fillStyle);
				
				int a = 255;
				// Each channel interpolates linearly. From black to pure red at val 0.5, r =
				// (int)(255 * 0.5) = 127.
				int r = (int) (255 * (cs.r + ((csn.r - cs.r) * val)));
				int g = (int) (255 * (cs.g + ((csn.g - cs.g) * val)));
				int b = (int) (255 * (cs.b + ((csn.b - cs.b) * val)));
				mPaint.setARGB(a, r, g, b);
				
				c.save();
				if (s.movingState == MOVING_STATE_NONE) {
					c.translate(s.center.x, s.center.y);
				} else {
					c.translate(s.center.x + s.moveOffset.x, s.center.y + s.moveOffset.y);
				}
				
				switch (mShapeType) {
				case SHAPE_TYPE_0_TRIANGLE:
					if (s.alt) {
						c.drawPath(mPath, mPaint);
					} else {
						c.drawPath(mPath2, mPaint);
					}
					break;
				case SHAPE_TYPE_3_CIRCGRID:
					c.drawCircle(0, 0, squareWidth * 0.5f, mPaint);
					break;
				case SHAPE_TYPE_4_CIRCHEX:
					// Scaling applies only mid-slide; otherwise the circle or path is drawn at its
					// template size.
					if (!mSlideShapes || s.canvasScale == 1.0f) {
						c.drawCircle(0, 0, squareWidth * 0.435f, mPaint);
					} else {
						c.save();
						c.scale(s.canvasScale, s.canvasScale);
						c.drawCircle(0, 0, squareWidth * 0.435f, mPaint);
						c.restore();
					}
					break;
				default:
					if (!mSlideShapes || mShapeType != SHAPE_TYPE_2_HEXAGON || s.canvasScale == 1.0f) {
						c.drawPath(mPath, mPaint);
					} else {
						c.save();
						c.scale(s.canvasScale, s.canvasScale);
						c.drawPath(mPath, mPaint);
						c.restore();
					}
				}
				c.restore();
				// The count advances only for drawn tiles. Passing framesPerCycle restarts the
				// tile's cycle through reset.
				s.count++;
				
				if (s.count > s.framesPerCycle) {
					reset(s, false);					
				}
			}
			if (mShiftScreen) {
				c.restore();
			}
		}

		/**
		 * Starts or restarts a tile's color cycle. initial is true only from createSquares. In
		 * ripple mode the first call derives the phase from position; later calls step to the next
		 * palette color. In random mode colors chain from one cycle to the next. A restart can
		 * also launch a slide.
		 */
		public void reset(Square s, boolean initial) {
			int numColors = colors.length;
			if (mRippleType != RIPPLE_TYPE_0_RANDOM && initial) {
				double val = 0;
				if (mRippleType == RIPPLE_TYPE_1_BANDS) {
					// Ripple type 1 bands by height, type 2 rings by distance from the screen
					// center divided by width. mRippleSize 50 gives a scalar of 3.05 for type 1
					// and 1.05 for type 2, and larger sizes give wider bands.
					double scalar = (0.1 + (5.9 * (1 - (mRippleSize / 100.0))));
					val = (s.center.y / (float) surfaceH) * scalar;
				} else if (mRippleType == RIPPLE_TYPE_2_RINGS) {
					double scalar = (0.1 + (1.9 * (1 - (mRippleSize / 100.0))));
					double xdiff = Math.pow((s.center.x - (surfaceW * 0.5)), 2);
					double ydiff = Math.pow((s.center.y - (surfaceH * 0.5)), 2);
					val = (Math.sqrt(xdiff + ydiff) * scalar) / (surfaceW);
				}
				val += rand.nextFloat() * 0.1f; // Random offset
				// The integer part picks the starting color, counting down from the last. With 3
				// colors, val2 0 gives 2 and val2 1 gives 1. The fraction sets the phase: base 10
				// and val 1.37 give count 10 - 3 = 7, so nearby tiles share a phase.
				int val2 = (int) val;
				s.colorScaleIndexNext = (numColors - 1) - ((val2 % (numColors - 1)));
				s.count = mFramesPerCycleBase - (((int) (val * mFramesPerCycleBase)) % mFramesPerCycleBase);
			} else {
				
				s.count = 0;
			}
			// A range of 0 keeps each tile's existing cycle length. Otherwise random mode picks
			// base plus 0..range-1, for example 10..69 with the defaults.
			if (mFramesPerCycleRange != 0) {
				s.framesPerCycle = mFramesPerCycleBase;
				if (mRippleType == RIPPLE_TYPE_0_RANDOM) s.framesPerCycle += rand
						.nextInt(mFramesPerCycleRange);
			}
			
			if (mRippleType == RIPPLE_TYPE_0_RANDOM) {
				// Later cycles start from the previous target, so colors chain. If background is
				// forced and the tile is on index 0, its target also stays 0. Otherwise a
				// different target is drawn, unless the palette has one entry.
				s.colorScaleIndex = initial ? rand.nextInt(numColors) : s.colorScaleIndexNext;
				if (mUseBackground && mForceBackground && s.colorScaleIndex == 0) {
					s.colorScaleIndexNext = 0;
				} else {
					do {
						s.colorScaleIndexNext = rand.nextInt(numColors);
					} while (numColors != 1 && s.colorScaleIndexNext == s.colorScaleIndex);
				}
			} else {
				s.colorScaleIndex = 0;
				if (!initial) {
					// Ripple mode always fades from the background at index 0 toward a target that
					// cycles through 1..numColors-1. With 3 colors, target 2 becomes 1 and target
					// 1 becomes 2.
					s.colorScaleIndexNext = (s.colorScaleIndexNext % (numColors - 1)) + 1;
				}
			}
			
			// The outline style is rerolled at creation and whenever a tile starts from the
			// background. With mOutlineFreq 25, about one restart in four draws outlines.
			if (initial ||
				(mUseBackground && s.colorScaleIndex == 0)) {
					s.fillStyle = rand.nextInt(100) < mOutlineFreq ?
							Paint.Style.STROKE : Paint.Style.FILL;				
			}
			
			// Randomly start an idle neighbor sliding into this square's spot
			if (mSlideShapes &&
				!initial &&
				s.movingState == MOVING_STATE_NONE &&
				s.colorScaleIndex == 0 &&
				rand.nextInt(100) < mSlideFreq) {
				
				// Picks a random slot among the tile's neighbors. An edge slot (-1) or a busy
				// neighbor means no slide this time. The neighbor moves toward this tile's center
				// while this tile waits hidden.
				int partnerIndex = rand.nextInt(s.numNeighbors);
				int partnerId = s.neighbors[partnerIndex];
				if (partnerId != -1) {
				Square n = squares[partnerId];
					if (n.movingState == MOVING_STATE_NONE) {
						n.movingPartner = s;
						n.movingState   = MOVING_STATE_IN;
						n.movingCount   = 0;
						n.partnerIndex  = partnerIndex;
						                		
						s.movingPartner = n;
						s.movingState   = MOVING_STATE_WAIT;
						moving = true;
					}
				}
			}
		}
		
		/**
		 * Fills a circle of radius 80 at the last drag position in the paint's current color.
		 * Nothing is drawn when no drag is recorded.
		 */
		void drawTouchPoint(Canvas c) {
			if (mTouchX >= 0 && mTouchY >= 0) {
				c.drawCircle(mTouchX, mTouchY, 80, mPaint);
			}
		}

	}
}
