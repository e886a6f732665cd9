/*
 * Edits five calendar mark thresholds stored as floats in shared preferences under the keys below,
 * which FinanceCalendar also reads. The constructor fills each field from its key, and OK parses
 * every field back, commits, calls the OK listener with 1, then dismisses; Cancel only dismisses.
 */
package com.kevin.finance;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class FinanceCalendarDialog extends Dialog {
	
	static final String TAG = FinanceCalendarDialog.class.getSimpleName();
	
	public static final String KEY_CALENDAR_MARK_1 = "options-calendar mark1";
	public static final String KEY_CALENDAR_MARK_2 = "options-calendar mark2";
	public static final String KEY_CALENDAR_MARK_3 = "options-calendar mark3";
	public static final String KEY_CALENDAR_MARK_4 = "options-calendar mark4";
	public static final String KEY_CALENDAR_MARK_5 = "options-calendar mark5";
	
	/**
	 * Callback for dialog buttons; OK passes 1.
	 */
	public interface ActionClickInterface{
		public void onClick(int act);
	}
	
	Context mContext;
	ActionClickInterface mOkListener;
	ActionClickInterface mCancelListener;
	EditText mEdit1;
	EditText mEdit2;
	EditText mEdit3;
	EditText mEdit4;
	EditText mEdit5;
	
	public FinanceCalendarDialog(Context context) {
		
		super(context);
		mContext = context;
		
		this.setContentView(R.layout.calendar_mark_dialog);
		this.setTitle("Calendar Mark");
		
		// Field ids run opposite to the mark numbers: EditText04 holds mark 1 and editText1 holds
		// mark 5.
		mEdit1 = (EditText) findViewById(R.id.EditText04);
		mEdit2 = (EditText) findViewById(R.id.EditText03);
		mEdit3 = (EditText) findViewById(R.id.EditText02);
		mEdit4 = (EditText) findViewById(R.id.EditText01);
		mEdit5 = (EditText) findViewById(R.id.editText1);
		
		SharedPreferences p = FinanceUtility.getPreferences();
		// Float concatenation shows an unset key as "-1.0".
		mEdit1.setText(p.getFloat(KEY_CALENDAR_MARK_1, -1)+"");
		mEdit2.setText(p.getFloat(KEY_CALENDAR_MARK_2, -1)+"");
		mEdit3.setText(p.getFloat(KEY_CALENDAR_MARK_3, -1)+"");
		mEdit4.setText(p.getFloat(KEY_CALENDAR_MARK_4, -1)+"");
		mEdit5.setText(p.getFloat(KEY_CALENDAR_MARK_5, -1)+"");
		
		Button ok = (Button) findViewById(R.id.button1);
		Button cancel = (Button) findViewById(R.id.button2);
		
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FinanceCalendarDialog.this.dismiss();
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				SharedPreferences.Editor e =	FinanceUtility.getPreferences().edit();
				// Float.valueOf throws for empty or non-numeric text; the catch stores -1, which
				// readers ignore as unset, as they also ignore any negative value typed in.
				try{
					e.putFloat(KEY_CALENDAR_MARK_1,Float.valueOf(mEdit1.getText().toString()));
				}catch(Exception e1){
					e.putFloat(KEY_CALENDAR_MARK_1, -1);
				}
				
				try{
					e.putFloat(KEY_CALENDAR_MARK_2,Float.valueOf(mEdit2.getText().toString()));
				}catch(Exception e1){
					e.putFloat(KEY_CALENDAR_MARK_2, -1);
				}
				
				try{
					e.putFloat(KEY_CALENDAR_MARK_3,Float.valueOf(mEdit3.getText().toString()));
				}catch(Exception e1){
					e.putFloat(KEY_CALENDAR_MARK_3, -1);
				}
				
				try{
					e.putFloat(KEY_CALENDAR_MARK_3,Float.valueOf(mEdit3.getText().toString()));
				}catch(Exception e1){
					e.putFloat(KEY_CALENDAR_MARK_3, -1);
				}
				
				try{
					e.putFloat(KEY_CALENDAR_MARK_4,Float.valueOf(mEdit4.getText().toString()));
				}catch(Exception e1){
					e.putFloat(KEY_CALENDAR_MARK_4, -1);
				}
				
				try{
					e.putFloat(KEY_CALENDAR_MARK_5,Float.valueOf(mEdit5.getText().toString()));
				}catch(Exception e1){
					e.putFloat(KEY_CALENDAR_MARK_5, -1);
				}
				
				// commit writes synchronously, so the listener called next reads the saved values.
				e.commit();
				
				if (mOkListener!=null){
					mOkListener.onClick(1);
				}
				
				FinanceCalendarDialog.this.dismiss();
			}
		});
	}
	
	
	/**
	 * Optional; with no listener OK only saves and dismisses.
	 */
	public void setOnOkClickListener(ActionClickInterface listener){
		mOkListener = listener;
	}
}
