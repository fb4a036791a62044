/*
 * Implements an integer preference that is edited with a slider in a dialog, with bounds, suffix,
 * default and up to five text labels read from the XML attributes. The in-memory currentValue
 * drives all display: the summary widget shows it in onBindView, and the dialog's centre text
 * shows it through showCurrentValue. Opening the dialog reloads currentValue from the default
 * shared preferences. Slider moves then update it live, and onDialogClosed either persists it or
 * reverts it. When labels exist, the value range is split evenly across them instead of showing
 * the raw number.
 */
package com.allarix.lightgridpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener 
{ 
	/**
	 * Inclusive bounds and fallback value; when absent from XML they default to 1, 100 and 50.
	 */
	int min, max, defVal; 
	private SeekBar mSeekBar; 
	/**
	 * Only set once a dialog has been built, so showCurrentValue does nothing before then.
	 */
	TextView tvCur = null;
	int currentValue=-1;
	private String labelSuffix = "";
	public String originalTitle = "";
	boolean mUseLabels = false;
	public ArrayList<String> labels = new ArrayList<String>();
    private Context context = null; 

	public SliderPreference(Context context, AttributeSet attrs) 
	{ 
		super(context,attrs);
		
        this.context = context;

		String temp = attrs.getAttributeValue("http://schemas.android.com/apk/res/com.allarix.lightgridpro","labelSuffix");
		if ( temp != null )
		{
			labelSuffix = temp;
		}
		
		setWidgetLayoutResource(R.layout.slider_preference_widget); 

		min = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.allarix.lightgridpro","minimum",1); 
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.allarix.lightgridpro","maximum",100); 
		defVal = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","defaultValue",50); 
		currentValue = defVal;
		
		// Reads label0 to label4; missing or empty entries are skipped, so the list closes up
		// gaps, and mUseLabels implies at least one label.
		for ( int i = 0; i < 5; i++)
		{
			String attr = "label"+i;
			String lab = attrs.getAttributeValue("http://schemas.android.com/apk/res/com.allarix.lightgridpro",attr);
			if ( lab != null)
			{
				if ( !lab.equals("") ) // Only add non-empty labels to the list
				{
					labels.add(lab);
					mUseLabels = true; // mUseLabels is true when this preference has labels defined on the layout file.
				}
			}
		}
	} 
	@Override protected void onBindView(View view) 
	{ 
		super.onBindView(view);

		TextView myTextView = (TextView)view.findViewById(R.id.slider_preference_widget);
		if ( myTextView != null )
		{
			if (mUseLabels)
				myTextView.setText(getCurrentLabel());
			else
				myTextView.setText(currentValue + labelSuffix);
		}

	} 
	/**
	 * Only called when mUseLabels is set, so the list is never empty here. Example with min 1, max
	 * 100 and three labels: value 50 gives perc 49/99, about 0.495, and index (int)1.485 = 1;
	 * value 100 gives index 3, which the clamp below lowers to 2.
	 */
	protected String getCurrentLabel()
	{
		// Map the current value proportionally onto the list of labels.
		double perc = (double)(currentValue-min)/(max-min);
		int labelIndex = (int) ( labels.size() * perc );
		if ( labelIndex >= labels.size() )
			labelIndex = labels.size()-1; // Let's stay on the limits of the list...
		return labels.get(labelIndex);
	}
	@Override 
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{ 
		mSeekBar  = new SeekBar(context);
		// The SeekBar runs from 0, so progress is the value minus min, giving 0 to 99 for the
		// default range.
		mSeekBar.setMax(max - min);
		mSeekBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		mSeekBar.setPadding(10,0,10,0);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Starts from the stored value, so a reopened dialog never shows a drag that was cancelled
		// earlier.
		currentValue = sharedPrefs.getInt(getKey(), defVal);
		mSeekBar.setProgress(currentValue - min);
		mSeekBar.setKeyProgressIncrement(1);
		// Registered after setProgress, so the initial position does not trigger
		// onProgressChanged.
		mSeekBar.setOnSeekBarChangeListener(this); 

		TextView tvMin  = new TextView(context); 
		if ( mUseLabels )
			tvMin.setText(labels.get(0));
		else
			tvMin.setText(min+""); 
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(50, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.weight = 1.0f;
		tvMin.setLayoutParams(lp1);

		// Kept in a field so slider callbacks can rewrite it while the dialog is open.
		tvCur = new TextView(context);
		tvCur.setTextSize(20);
		tvCur.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.weight = 1.0f;
		tvCur.setLayoutParams(lp2);
		showCurrentValue();
		
		TextView tvMax  = new TextView(context);
		if ( mUseLabels)
			tvMax.setText(labels.get(labels.size()-1));
		else
			tvMax.setText(max+""); 
		tvMax.setGravity(Gravity.RIGHT);
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(50, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp3.weight = 1.0f;
		tvMax.setLayoutParams(lp3);
		
		LinearLayout layoutLabels = new LinearLayout(context);
		layoutLabels.setOrientation(LinearLayout.HORIZONTAL);
		layoutLabels.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		layoutLabels.setMinimumWidth(200);
		layoutLabels.setPadding(0, 20, 0, 20);
		layoutLabels.addView(tvMin);
		layoutLabels.addView(tvCur);
		layoutLabels.addView(tvMax);

		LinearLayout bigLayout = new LinearLayout(context);
		bigLayout.setOrientation(LinearLayout.VERTICAL);
		bigLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		bigLayout.setPadding(20, 20, 20, 20);
		bigLayout.setMinimumWidth(2000);
		bigLayout.addView(layoutLabels);
		bigLayout.addView(mSeekBar);
		
		builder.setView(bigLayout);
		
		// Called after setView so the builder already holds the custom layout when the base class
		// adds its own parts.
		super.onPrepareDialogBuilder(builder); 
	} 
	private void showCurrentValue()
	{
		if ( tvCur != null )
		{
			// Label mode also shows the number in brackets, since several values share one label.
			if ( mUseLabels )
				tvCur.setText(getCurrentLabel()+" ("+currentValue+")");
			else
				tvCur.setText(currentValue+labelSuffix);
		}
	}
	@Override protected void onDialogClosed(boolean positiveResult) 
	{ 
		// Dragging changes currentValue right away, but only a positive close persists it; a
		// cancelled dialog leaves the stored value alone and takes currentValue back to it.
		if (positiveResult) 
		{ 
			persistInt(currentValue); 
			notifyChanged(); 
		} 
		else currentValue = getPersistedInt(defVal);
	} 
	@Override 
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) 
	{
		// Reverses the offset used in onPrepareDialogBuilder: progress 49 with min 1 gives 50.
		currentValue = min + progress;
		showCurrentValue();
	} 
	@Override 
	public void onStartTrackingTouch(SeekBar seekBar) 
	{ 
	} 
	@Override 
	public void onStopTrackingTouch(SeekBar seekBar) 
	{ 
	} 
	@Override protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{ 
		// When restoring, the value from the defaultValue attribute is the fallback if nothing has
		// been stored yet.
		if (restoreValue) currentValue = getPersistedInt(currentValue); 
		else 
		{ 
			// Otherwise the default is saved at once, so later reads of the key find a value.
			currentValue = (Integer)defaultValue;
			persistInt(currentValue); 
			notifyChanged();
		} 
	} 
	@Override 
	protected Object onGetDefaultValue(TypedArray arr, int index) 
	{ 
		// Yields 13 when the entry holds no integer.
		return arr.getInt(index, 13); 
	} 
	
	/**
	 * Returns the in-memory value, which during an open dialog may be an unconfirmed drag.
	 */
	public int getIntValue()
	{
		return currentValue;
	}
	
}
