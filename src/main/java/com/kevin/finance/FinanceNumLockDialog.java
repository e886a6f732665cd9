/*
 * Shows a dialog with three cyclic 0–9 wheels that the user spins to enter a three-digit code. The
 * three wheels share one numeric adapter and start at random digits. OK joins the wheel positions
 * into a string and passes it to the listener set by setOnOkClickListener, then dismisses the
 * dialog whatever the listener returns. With no listener set, OK does nothing, and Cancel closes
 * the dialog without a callback.
 */
package com.kevin.finance;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.util.Random;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class FinanceNumLockDialog extends Dialog {
	static final int TEXT_SIZE = 35;
	Context mContext;
	ActionClickInterface mOkListener;
	ActionClickInterface mCancelListener;
	WheelView mWv1;
	WheelView mWv2;
	WheelView mWv3;
	/**
	 * Receives the digits as a three-character string, e.g. "407".
	 */
	public interface ActionClickInterface {
		public boolean onClick(String numStr);
	}
	
	public FinanceNumLockDialog(Context context) {
        super(context);
        
        mContext = context;
        
        setContentView(R.layout.number_lock_dialog);

        setTitle(mContext.getText(R.string.password));
        
        mWv1 = (WheelView) findViewById(R.id.wheelView1);
        mWv2 = (WheelView) findViewById(R.id.wheelView2);
        mWv3 = (WheelView) findViewById(R.id.wheelView3);
        
        mWv1.setCyclic(true);
        mWv2.setCyclic(true);
        mWv3.setCyclic(true);
        
        NumericWheelAdapter adapter = new NumericWheelAdapter(mContext, 0, 9, "%d");
        adapter.setTextSize(TEXT_SIZE);
		mWv1.setViewAdapter(adapter); 
		mWv2.setViewAdapter(adapter); 
		mWv3.setViewAdapter(adapter); 
		
		Random r = new Random();
		mWv1.setCurrentItem(r.nextInt(10));
		mWv2.setCurrentItem(r.nextInt(10));
		mWv3.setCurrentItem(r.nextInt(10));
		
		Button ok = (Button) findViewById(R.id.button1);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOkListener != null) {
					String s = "";
					// Each position from 0 to 9 equals the digit shown, so appending the three
					// positions builds the code directly.
					s += mWv1.getCurrentItem();
					s += mWv2.getCurrentItem();
					s += mWv3.getCurrentItem();
					
					mOkListener.onClick(s);							
					FinanceNumLockDialog.this.dismiss();
				}				
			}
		});
		
		Button cancel = (Button) findViewById(R.id.button2);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FinanceNumLockDialog.this.dismiss();
			}
		});
	}
	
	public void setOnOkClickListener(ActionClickInterface listener) {
		mOkListener = listener;
	}	
}
