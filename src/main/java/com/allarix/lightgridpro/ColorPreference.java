/*
 * A DialogPreference that edits one color string stored in the default SharedPreferences under
 * this preference's key. Opening the dialog does several things: it reads the stored string,
 * removes a leading "-" or "X" (either one marks the color as switched off) and loads the color
 * into hsvFloat as hue, saturation and lightness through ColorUtil. Three seek bars and a list of
 * standard colors then write into hsvFloat and currentColorInt, and each change repaints the
 * preview panel and the labels. On OK the string is persisted, with a "-" in front when the
 * checkbox is cleared, and onBindView paints the row's swatch from it.
 */
package com.allarix.lightgridpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPreference extends DialogPreference 
	implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener, View.OnClickListener {
	
    /**
     * Used when the key has no stored value. Color.parseColor turns it into 0xFF00FFFF, which this
     * class saves back as "#ff00ffff".
     */
    public static final String DEFAULT_COLOR_STRING = "#00FFFF";
    private CheckBox mEnabledCb;
	private SeekBar mHueBar;
	private SeekBar mSaturationBar;
	private SeekBar mValueBar;
	/**
	 * Indexed in mLabelText order: label 0 sits above the hue bar, label 1 above the brightness
	 * bar that drives hsvFloat[2], and label 2 above the saturation bar.
	 */
	TextView[] mLabels = new TextView[3];
	String[] mLabelText = new String[] {"Color", "Brightness", "Saturation"};
	private Button standardButton;
	/**
	 * Holds "#" plus hex digits, and a leading "-" marks the color as off. Several methods call
	 * substring(0,1) on it, so it must be non-empty when they run.
	 */
	String currentColorString = "";
	private LinearLayout mColorPanel = null;
	private Context context;
	/**
	 * Filled by ColorUtil.colorToHsl, so it holds hue, saturation and lightness, each in 0..1.
	 * Index 2 is the one shown as Brightness.
	 */
	float[] hsvFloat = new float[3];
	/**
	 * Comes from the alwaysEnabled attribute. When true, the checkbox is locked and the color
	 * always counts as on.
	 */
	boolean bAlwaysOn = true;
	
	/**
	 * These three values have no alpha byte, so Integer.toHexString gives six digits: 0xFF7F00
	 * becomes "ff7f00", which Color.parseColor reads back as opaque.
	 */
	final int colorOrange = 0xFF7F00;
	final int colorPurple = 0x800080;
	final int colorPink = 0xFFC0CB;
	
	/**
	 * Kept in the same order as colorStrings, because onClick uses the index of the tapped list
	 * item to pick the color here. The two arrays must stay aligned.
	 */
	final int[] colorList = new int[]{Color.BLACK, Color.WHITE, Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, colorOrange, colorPink, colorPurple, Color.RED, Color.YELLOW};
	final CharSequence[] colorStrings = new CharSequence[]{"Black", "White", "Blue", "Cyan", "Green", "Magenta", "Orange", "Pink", "Purple", "Red", "Yellow"};
	
	/**
	 * The ARGB form of currentColorString; the preview panel is painted with it.
	 */
	private int currentColorInt = 0;
	
	
	/**
	 * Reads the alwaysEnabled flag from the app's own attribute namespace and the raw
	 * android:defaultValue string. That default must be present and non-empty, because
	 * storeColorToHSV takes its first character.
	 */
	public ColorPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		
		context = ctxt;
		
		//use a custom layout for the widget
		setWidgetLayoutResource(R.layout.color_preference_widget);

		
		//config
        bAlwaysOn = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/com.allarix.lightgridpro", "alwaysEnabled", true);
        
        String defColorString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
        
        
        //parse HSV
        storeColorToHSV(defColorString);
	}
	
	/**
	 * Paints the row's swatch after the standard binding. notifyChanged in onDialogClosed and
	 * onSetInitialValue asks for the row to be rebound, which runs this again with the new string.
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		//bind the currently selected color to the widget view
		View widget = view.findViewById(R.id.color_preference_widget);
		LinearLayout myLayout = (LinearLayout)view.findViewById(R.id.color_preference_layout);
		if (widget != null) {
			int colorInt;
			int colorIntBorder;
			String colorText = "";
			// A switched-off color shows as solid black inside a black frame. Colors that are on
			// get a white frame.
			if (currentColorString.substring(0,1).equals("-")){
				colorIntBorder = 0xFF000000;
				colorInt = 0xFF000000;
				colorText = "";
			}else{
				colorIntBorder = 0xFFFFFFFF;
				// Magenta stays in place if Color.parseColor throws on the string.
				colorInt = 0xffFF00FF;				
				
				try {
					colorInt = Color.parseColor(currentColorString);
				} catch (Exception e) {
					//suppress
				}				
			}
			
			((TextView)widget).setText(colorText);
			
			widget.setBackgroundColor(colorInt);
			myLayout.setBackgroundColor(colorIntBorder);
		}
	}
	
	
	/**
	 * Parses a color string into currentColorInt and hsvFloat, dropping one leading "-", then
	 * rewrites currentColorString without the sign in lower-case 8-digit form. For example,
	 * "-#00FFFF" becomes 0xFF00FFFF and "#ff00ffff". Unparseable strings fall back to magenta
	 * 0xFFFF00FF. It touches no views, so the constructor can call it.
	 */
	private void storeColorToHSV(String colorString){
		
		//store it
		String colorWithoutSign = "";
		if (colorString.substring(0,1).equals("-")){
			colorWithoutSign = colorString.substring(1);
		}else{
			colorWithoutSign = colorString;
		}
		try {
			currentColorInt = Color.parseColor(colorWithoutSign);
		} catch (Exception e) {
			currentColorInt = 0xffFF00FF;
		}
		ColorUtil.colorToHsl(currentColorInt, hsvFloat);
		
		
		currentColorString = "#" + Integer.toHexString(currentColorInt);

	}
	
	
	/**
	 * Loads a color int and moves the three bars to match, so it needs the bars built in
	 * onPrepareDialogBuilder first. Each setProgress that changes a bar can call
	 * onProgressChanged, which replaces that hsvFloat slot with progress/255 and rebuilds the
	 * color. The stored color therefore lands on the slider grid: a hue of 0.5 becomes progress
	 * 127, then 127/255 ≈ 0.498.
	 */
	private void storeColorIntToHSV(int colorInt){
		
		//store it
		currentColorInt = colorInt;
		currentColorString = "#" + Integer.toHexString(currentColorInt);
		
		ColorUtil.colorToHsl(currentColorInt, hsvFloat);

		//update the UI
		mHueBar.setProgress((int) (hsvFloat[0]*255));
		mValueBar.setProgress((int) (hsvFloat[2]*255));
		mSaturationBar.setProgress((int) (hsvFloat[1]*255));
		
	}
		
	/**
	 * Runs each time the dialog opens. It reloads the stored string, decodes its on/off prefix and
	 * fills hsvFloat, then creates fresh views, so mHueBar, mColorPanel and the other view fields
	 * point at this dialog's widgets.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		//current color comes from preferences or default value
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		
		//Retrieve current color, or return default
		currentColorString = sp.getString(getKey(), DEFAULT_COLOR_STRING);
		
		//has minus sign
		boolean enabled = true;
		// A leading "-" and then a leading "X" are each removed, and each one marks the color as
		// off. For example, "-#ff0000" becomes "#ff0000" with enabled false.
		if (currentColorString.substring(0,1).equals("-")){
			currentColorString = currentColorString.substring(1);
			enabled = false;
		}
		
		//remove leading X if it exists
		if (currentColorString.substring(0,1).equals("X")){
			currentColorString = currentColorString.substring(1);
			enabled = false;
		}

		
		// alwaysEnabled overrides both prefixes.
		if (bAlwaysOn)
			enabled = true;
		
		
		//parse HSV
		storeColorToHSV(currentColorString);

		
		//Create the 'big box'
		mColorPanel = new LinearLayout(context);
		mColorPanel.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.setMargins(1, 1, 1, 1);
		mColorPanel.setLayoutParams(lp);
		// The oversized minimum width lets the preview take all the width its parent allows; the
		// minimum height fixes its height.
		mColorPanel.setMinimumWidth(2000);
		mColorPanel.setMinimumHeight(80);
		
		//wrap the 'big box' in a white border
		LinearLayout colorPanelBorder = new LinearLayout(context);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp2.setMargins(15, 5, 5, 5);
		colorPanelBorder.setLayoutParams(lp2);
		// This white background shows through the 1 px padding set below, which draws a frame
		// around mColorPanel.
		colorPanelBorder.setBackgroundColor(0xFFFFFFFF);
		colorPanelBorder.addView(mColorPanel);
		colorPanelBorder.setPadding(1, 1, 1, 1);//border width
		
		//color Hue
		mHueBar = new SeekBar(context);
		// All three bars run from 0 to 255, and onProgressChanged divides by 255, so progress 255
		// means 1.0.
		mHueBar.setMax(255);
		mHueBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mHueBar.setPadding(10,0,10,0);
		mHueBar.setProgress((int) (hsvFloat[0]*255));
		mHueBar.setKeyProgressIncrement(1);
		// The listener is attached after setProgress, here and for the two bars below, so setting
		// the starting positions does not call onProgressChanged.
		mHueBar.setOnSeekBarChangeListener(this);
		
		//Saturation
		mSaturationBar = new SeekBar(context);
		mSaturationBar.setMax(255);
		mSaturationBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mSaturationBar.setPadding(10,0,10,0);
		mSaturationBar.setProgress((int) (hsvFloat[1]*255));
		mSaturationBar.setKeyProgressIncrement(1);
		mSaturationBar.setOnSeekBarChangeListener(this);

        //Value
		mValueBar = new SeekBar(context);
		mValueBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mValueBar.setPadding(10,0,10,0);
		mValueBar.setMax(255);
		mValueBar.setProgress((int) (hsvFloat[2]*255));
		mValueBar.setKeyProgressIncrement(1);
		mValueBar.setOnSeekBarChangeListener(this);


		mEnabledCb  = new CheckBox(context);
		mEnabledCb.setText("Use This Color");
		mEnabledCb.setChecked(enabled);
		mEnabledCb.setOnCheckedChangeListener(this);
        // With alwaysEnabled the checkbox stays checked and cannot be changed, so onDialogClosed
        // never adds the "-" prefix.
        if (bAlwaysOn)
        	mEnabledCb.setEnabled(false);


		for (int i = 0; i < mLabels.length; i++) {
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setPadding(0, 5, 0, 0);
			mLabels[i] = tv;
		}

		// Runs after all three bars exist, because refreshLabels reads their progress.
		refreshLabels();

		LinearLayout v = new LinearLayout(context);
		v.setOrientation(LinearLayout.VERTICAL);

		v.addView(mLabels[0]);
		v.addView(mHueBar);
		v.addView(mLabels[1]);
		v.addView(mValueBar);
		v.addView(mLabels[2]);
		v.addView(mSaturationBar);
		
		standardButton = new Button(context);
		standardButton.setText("Standard Colors");
		standardButton.setOnClickListener(this);
		
		//put the checkbox and button together
		LinearLayout topControls = new LinearLayout(context);
		topControls.setOrientation(LinearLayout.VERTICAL);
		topControls.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
		topControls.addView(mEnabledCb);
		topControls.addView(standardButton);
		
		
		LinearLayout topView = new LinearLayout(context);
		topView.setOrientation(LinearLayout.HORIZONTAL);
		topView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		topView.addView(topControls);
		topView.addView(colorPanelBorder);
		
		LinearLayout bigLayout = new LinearLayout(context);
		bigLayout.setOrientation(LinearLayout.VERTICAL);
		bigLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		bigLayout.setPadding(5, 5, 5, 5);
		bigLayout.addView(topView);
		bigLayout.addView(v);
		
		// mColorPanel is now non-null, so this paints the loaded color and fills the labels.
		refresh();
		
		ScrollView sv = new ScrollView(context);
		sv.addView(bigLayout);
		
		builder.setView(sv);
		// Applies the on/off state to the bars and the standard-colors button, which must already
		// exist because the overridden setEnabled touches them.
		setEnabled(enabled);
		super.onPrepareDialogBuilder(builder);
	}

	
	
	/**
	 * Shows each component as a percent and as the raw bar value: hsvFloat[0] = 0.5 with progress
	 * 127 gives "Color: 50% (127)". The null check skips the update until onPrepareDialogBuilder
	 * has created the labels.
	 */
	private void refreshLabels() {
		
		
		if (mLabels[0] != null) {
			
			String huePerc = String.format("%2.0f", (hsvFloat[0]*100));
			String saturationPerc = String.format("%2.0f", (hsvFloat[1]*100));
			String valuePerc = String.format("%2.0f", (hsvFloat[2]*100));
			
			
			//hue
			mLabels[0].setText(mLabelText[0] + ": " + huePerc + "% (" + mHueBar.getProgress() + ")");
			
			//brightness (value)
			mLabels[1].setText(mLabelText[1] + ": " + valuePerc + "% (" + mValueBar.getProgress() + ")");
			
			//saturation
			mLabels[2].setText(mLabelText[2] + ": " + saturationPerc + "% (" + mSaturationBar.getProgress() + ")");
		}
	}

	/**
	 * On OK, saves the edited string, adding "-" when the checkbox is cleared, so "#ff00ffff" is
	 * stored as "-#ff00ffff". The sign stays in currentColorString, so onBindView shows the color
	 * as off. On cancel, the edits are dropped by reloading the stored string.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			
			//save with minus sign if not enabled
			if (!mEnabledCb.isChecked())
				currentColorString = "-" + currentColorString;
			
			persistString(currentColorString);
			Log.i("TAG", "currentColorInt: " + currentColorInt);
			notifyChanged();
		} else {
			currentColorString = getPersistedString(DEFAULT_COLOR_STRING);
		}
	}


	/**
	 * Runs for user drags and for programmatic setProgress. The moved bar overwrites its hsvFloat
	 * slot and the color is rebuilt from all three slots. For example, hue 0 with saturation 255
	 * gives a red with green and blue both 0.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		if (seekBar == mHueBar){
			hsvFloat[0] = (float)progress/255f;
		}else if (seekBar == mSaturationBar){
			hsvFloat[1] = (float)progress/255f;
		}else if (seekBar == mValueBar){
			hsvFloat[2] = (float)progress/255f;
		}

		
		currentColorInt = ColorUtil.HSLtoColor(hsvFloat);
		currentColorString = "#" + Integer.toHexString(currentColorInt);
		refresh();
	}


	/**
	 * Does nothing until the dialog's panel exists, so calls from onSetInitialValue before the
	 * dialog opens change nothing on screen.
	 */
	private void refresh() {
		if (mColorPanel != null) {
			mColorPanel.setBackgroundColor(currentColorInt);
			refreshLabels();
		}
	}

	/**
	 * Only onProgressChanged matters here; the start and end of a drag need no handling.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}


	public void onStopTrackingTouch(SeekBar seekBar) {
	}


	/**
	 * With restoreValue, the stored string is used, falling back to the value the constructor
	 * derived from android:defaultValue. Otherwise the raw default from onGetDefaultValue is
	 * stored as given, without storeColorToHSV's rewriting.
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			currentColorString = getPersistedString(currentColorString);
		} else {
			currentColorString = (String) defaultValue;
			persistString(currentColorString);
		}
		notifyChanged();
		refresh();
	}
	
    /**
     * Passes the raw android:defaultValue string to onSetInitialValue.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    

	/**
	 * Toggling the checkbox only enables or greys out the editing controls. onDialogClosed reads
	 * the checkbox again to decide on the "-" prefix.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		setEnabled(isChecked);
		
	}
	
    /**
     * Overrides Preference.setEnabled without calling super, so it changes only the three bars and
     * the standard-colors button, not the preference row. The dialog views must be built before it
     * is called.
     */
    @Override
    public void setEnabled(boolean state) {
    	mHueBar.setEnabled(state);
    	mSaturationBar.setEnabled(state);
    	mValueBar.setEnabled(state);
    	standardButton.setEnabled(state);
    }
    
	
    //custom color selection
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		Log.i("TAG", v.getTag().toString() + " :: " + event.getAction());
		
		// Expects the touched view's tag to hold an Integer color, which is loaded into the bars
		// and preview only on ACTION_DOWN.
		Integer colorInt = (Integer)v.getTag();

		if (colorInt != null){
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				//store this color int
				storeColorIntToHSV(colorInt);
				
				
			}
		}
		// Returning false leaves the touch event for the view's other handlers.
		return false;
	}


	/**
	 * Opens a second dialog listing colorStrings. Tapping an entry loads the matching colorList
	 * value into the bars and preview while the main dialog stays open; Back only closes the list.
	 */
	@Override
	public void onClick(View v) {


		//Show a little dialog with standard colors
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		
		builder.setTitle("Standard Colors");
		
		builder.setItems(colorStrings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				//store this color int
				storeColorIntToHSV(colorList[item]);
			}
		});
		
		builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		builder.setCancelable(true);
		
		AlertDialog alert = builder.create();
		
		alert.show();
		
		
	}
   
}
