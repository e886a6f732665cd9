/*
 * TextView that always draws in serif italic and colors any text containing a minus sign dark red.
 * While FinanceUtility reports the amount lock as on, it draws "****" instead of the text.
 */
package com.kevin.finance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FinanceTextView extends TextView {
	/**
	 * Default text color captured once when the view is built, and restored for text without "-".
	 */
	private int mTextColor = getTextColors().getDefaultColor();
	
	public FinanceTextView(Context context) {
		super(context);	
		setTypeface(Typeface.SERIF, Typeface.ITALIC);
    }
    public FinanceTextView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	setTypeface(Typeface.SERIF, Typeface.ITALIC);
    }
    public FinanceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);	
        setTypeface(Typeface.SERIF, Typeface.ITALIC);
    }
    @Override    
    public void onDraw(Canvas c) 
    {
		int color=mTextColor;
        if(getText().toString().contains("-"))
        {
        	color=0xffaf0000;
        }
		setTextColor(color);
        if(FinanceUtility.getAmountLockState())
        {
        	Paint paint=new Paint();
        	paint.setColor(color);
        	paint.setAntiAlias(true);
        	paint.setStyle(Paint.Style.FILL);
        	paint.setTextAlign(Paint.Align.RIGHT);
    		paint.setTextSize(getTextSize());
        	// Right-aligned at the view's right edge with the baseline at half the height, so the
        	// mask sits at the end of the field.
        	int x=getWidth();
        	int y=getHeight()/2;
        	c.drawText("****", x, y, paint);
        }
        else
        	super.onDraw(c);
    }
}
