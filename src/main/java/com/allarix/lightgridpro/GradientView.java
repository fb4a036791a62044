/*
 * Draws a horizontal strip of colour gradients for a colour profile, with the profile's name over
 * it. setColors turns the profile's colour strings into an ordered list of parsed colours, then
 * requests layout and a redraw. onDraw splits the width into one band per adjacent pair of colours
 * and fills each band with a linear gradient between the two. With fewer than two colours it
 * paints a flat dark fill instead.
 */
package com.allarix.lightgridpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;

public class GradientView extends TextView
{
	/**
	 * Colours in draw order; adjacent entries form one band, so n entries give n-1 bands.
	 */
	ArrayList<Integer> colors = new ArrayList<Integer>();
	Paint textPaint = new Paint();
	String mProfileName = null;
	
	public GradientView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(30);
		textPaint.setAntiAlias(true);
		textPaint.setShadowLayer(3, 1, 1, Color.BLACK);
	}

	/**
	 * Slot 0 holds the background colour. With mUseBackground it is kept, and the background is
	 * inserted again after every later colour, so background, A, B becomes back, A, back, B, back.
	 * Without it only A and B are kept. Entries whose string starts with '-' are skipped.
	 */
	public void setColors(ColorProfile p)
	{
		mProfileName = p.name;
		colors.clear();
		
		try
		{
			int colorIntBack = Color.parseColor(p.colors[0]);
			
			int startColor = (p.mUseBackground ? 0 : 1);
			
			for(int i=startColor;i<p.colors.length;++i)
			{
				if (!p.colors[i].substring(0, 1).equals("-"))
				{
					int colorInt = Color.parseColor(p.colors[i]);
					colors.add(colorInt);
					if(i != 0 && p.mUseBackground)
						colors.add(colorIntBack);
				}
			}	
		}
		catch(Exception e)
		{
			Log.w("TAG","CRAP *************");
			// Any parse error, including an empty colour string, leaves no colours. onDraw then
			// falls back to the flat fill instead of drawing a partial strip.
			colors.clear();
		}

		requestLayout();
		invalidate();
	}

	/**
	 * Same conversion as the ColorProfile overload, applied to the other profile type.
	 */
	public void setColors(ColorProfile2 p)
	{
		mProfileName = p.name;
		colors.clear();
		
		try
		{
			int colorIntBack = Color.parseColor(p.colors[0]);
			
			int startColor = (p.mUseBackground ? 0 : 1);
			
			for(int i=startColor;i<p.colors.length;++i)
			{
				if (!p.colors[i].substring(0, 1).equals("-"))
				{
					int colorInt = Color.parseColor(p.colors[i]);
					colors.add(colorInt);
					if(i != 0 && p.mUseBackground)
						colors.add(colorIntBack);
				}
			}	
		}
		catch(Exception e)
		{
			Log.w("TAG","CRAP *************");
			colors.clear();
		}

		requestLayout();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.getClipBounds();
		int w = getWidth();
		int h = getHeight();
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		p.setColor(0xff800000);
		int numGradients = colors.size() - 1;
		
		if (numGradients > 0)
		{
			// Example: a width of 300 with 4 colours gives 3 bands of 100 pixels each.
			float gradWidth = ((float)w) / numGradients;
			
			int color1 = 0;
			int color2 = 0;
			
			float leftSide = 0.0f;
			float rightSide = 0.0f;
			
			for(int i=0;i<numGradients;++i)
			{
				
				leftSide = i*gradWidth;
				rightSide = leftSide+gradWidth;
				
				// Each band after the first starts one pixel to the left and overlaps its
				// neighbour, so fractional band edges leave no uncovered seam.
				if (i != 0)
					leftSide -= 1;
				
				color1 = colors.get(i);
				color2 = colors.get(i+1);
				
				// CLAMP holds the end colours beyond the endpoints; here the gradient spans
				// exactly the band's width.
				p.setShader(new LinearGradient(leftSide,0.0f,rightSide,0.0f,color1,color2,Shader.TileMode.CLAMP));
				canvas.drawRect(leftSide, 0.0f, rightSide, h, p);
				
			}
		}
		else
		{
			canvas.drawColor(0xff222222);
		}
		
		// The name is centred horizontally and drawn 80% of the way down, using the white,
		// shadowed paint set up in the constructor.
		if(mProfileName != null)
			canvas.drawText(mProfileName, w*0.5f, h*0.8f, textPaint);
	}
	
}
