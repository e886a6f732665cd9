/*
 * Records a balance adjustment for one account. The user types a new balance, sees its difference
 * from the current balance as they type, and on OK a register row is inserted whose amount is that
 * difference. The intent supplies "balance" and "account_id", and the row's payee is an "account
 * adjustment" payee that is looked up by name and created if missing. The user can also add a
 * class inline, which is inserted and added to report filters. Or they can open a category editor;
 * its result comes back through a delayed handler message that rebuilds the category spinner and
 * selects the new seq.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FinanceUpdateBalance extends Activity {
	final static String TAG = "FinanceUpdateBalance";
	final static public int ACTIVITY_CATEGORY_EDITOR = 0;
	
	FinanceDatePickerTextView mDatePicker;
	FinanceKeyboardEditText mEditAmount;
	TextView mTvDifference;
	Spinner mSpinnerCategory;	
	Spinner mSpinnerClass;
	/**
	 * The balance passed in by the caller; both the live difference and the stored amount are
	 * measured against it.
	 */
	long mCurrentBalance = 0;
	/**
	 * Stays -1 unless the intent carries "account_id"; it is written as the register row's
	 * to_account.
	 */
	int mAccountId = -1;
	/**
	 * The seq returned by the category editor, held until the delayed handler message selects it.
	 */
	int mNewCategorySeq = -1;
	
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setTheme(Finance_androidActivity.mThemeId);		
        setContentView(R.layout.update_balance_editor);
      
        // The action bar exists only from API 11, and it is configured only when this activity is
        // not hosted inside a parent.
        if(android.os.Build.VERSION.SDK_INT >= 11 ) {
       		if (this.getParent() == null) {
       			this.getActionBar().setDisplayShowTitleEnabled(false);
       			this.getActionBar().setDisplayHomeAsUpEnabled(true);
       		}
        }

    	mDatePicker = (FinanceDatePickerTextView)findViewById(R.id.tvDate);
    	mDatePicker.setDateTime(new Date().getTime());

    	mSpinnerCategory = (Spinner)findViewById(R.id.spinnerCategory);
    	mSpinnerClass = (Spinner)findViewById(R.id.spinnerClass);
    	mTvDifference = (TextView)findViewById(R.id.tvDifferenceValue);
    	// The label is removed from its layout before being added to the amount field, because
    	// Android refuses to add a view that still has a parent.
    	TextView tv = (TextView)findViewById(R.id.TextView03);
    	((LinearLayout)tv.getParent()).removeView(tv);
       	mEditAmount = (FinanceKeyboardEditText)findViewById(R.id.etAmount);
    	mEditAmount.addLeftView(tv);
    	mEditAmount.addTextChangedListener(new TextWatcher() { 
    		public void afterTextChanged(Editable s) {
    			// Example: with mCurrentBalance 5000 and the field reading 7000, the difference
    			// shown is 2000; a lower new balance shows a negative value.
    			long amount = mEditAmount.getLong();
    			amount -= mCurrentBalance;
    			mTvDifference.setText(FinanceUtility.formatAmount(amount));
    		}
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
    		}
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    		}
    	});    	

    	initCategorySpinner();
    	initClassSpinner(); 
    	// extras is used without a null check, so the activity must be started with extras
    	// present.
    	Bundle extras = getIntent().getExtras();
    	
    	if (extras.containsKey("balance"))
    		mCurrentBalance = extras.getLong("balance");
    	if (extras.containsKey("account_id"))
    		mAccountId = extras.getInt("account_id");
    	
    	// Applied after the extra is read, so the field opens at the current balance.
    	mEditAmount.setValue(mCurrentBalance);
    	Button btn = (Button) findViewById(R.id.button_cancel);
    	
        btn.setOnClickListener( new Button.OnClickListener() {
        	@Override
        	public void onClick( View v ) {		
        		finish();
        	}
        });		
        
        btn = (Button) findViewById(R.id.button_ok);
        btn.setOnClickListener(new Button.OnClickListener() {
        	@Override
        	public void onClick( View v ) {	
        		long amount = mEditAmount.getLong();
        		ContentValues cv = new ContentValues();
        		cv.put("to_account", mAccountId);
        		cv.put("time", mDatePicker.getDateTime());
        		cv.put("category_id", getSelection(mSpinnerCategory));
        		cv.put("class_id", getSelection(mSpinnerClass));
        		// The stored amount is the change, not the new balance: entering 7000 against 5000
        		// stores 2000.
        		cv.put("amount", amount - mCurrentBalance);

        		String accountAdjust = getText(R.string.account_adjustment).toString();
        		int seq = 1;
        		// An existing payee with this exact name keeps its seq. Otherwise a new payee gets
        		// max(seq) + 1, for example 8 when the maximum is 7, and seq stays 1 if that query
        		// returns no row.
        		Cursor c = getContentResolver().query(FinanceDatabase.URI_PAYEE, 
        				null, "name='" + accountAdjust + "'", null, null);
        		if (c.moveToFirst() && c.getCount() > 0) {
        			seq = c.getInt(c.getColumnIndex("seq"));
        		} else {
        			Cursor cc = getContentResolver().query(FinanceDatabase.URI_PAYEE, 
        				new String [] {"max(seq)"}, null, null, null);
        			if (cc.moveToFirst() && cc.getCount() > 0)
        				seq = cc.getInt(0) + 1;        		
        			ContentValues val = new ContentValues();
        			val.put("name", accountAdjust);
        			val.put("seq", seq);
        			getContentResolver().insert(FinanceDatabase.URI_PAYEE, val);
        			cc.close();        			
        		}
        		c.close();

        		// payee_idx holds the payee's seq, not its row id.
        		cv.put("payee_idx", seq);
        		cv.put("seq", FinanceUtility.getNextRegisterSeq(getApplicationContext()));
        		// The adjustment has only a destination account, and from_account is set to -1.
        		cv.put("from_account", -1);
        		getContentResolver().insert(FinanceDatabase.URI_REGISTER, cv);
        		finish();
        	}
        });
        
        ImageButton imgBtn = (ImageButton) findViewById(R.id.btnNewClass);
        imgBtn.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
			        LayoutInflater factory = LayoutInflater.from(FinanceUpdateBalance.this);
			        final View textEntryView = factory.inflate(R.layout.report_rename_dialog, null);				
					EditText et;
					et = (EditText) textEntryView.findViewById(R.id.editText1);
					et.setText("");
		      		
		      		new AlertDialog.Builder(FinanceUpdateBalance.this)    			    		                        			    		                        		
		      			    		.setTitle(FinanceUpdateBalance.this.getText(R.string.string_new_class))
		    	                	.setView(textEntryView)
		    	                	.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
		    	                		public void onClick(DialogInterface dialog, int whichButton) {
		    	                			EditText et = (EditText)textEntryView.findViewById(R.id.editText1);
		    	                			String name = et.getText().toString().trim();
		    	                			// Blank names and names that checkDuplicateClass
		    	                			// reports as taken fall through to the toast in the
		    	                			// else branch.
		    	                			if (name.trim().compareTo("") != 0 && FinanceUtility.checkDuplicateClass(name) == false) {
		    	                				Cursor c;
		    			                		int seq;

		    	                				// The new class gets one more than the current
		    	                				// highest seq: a maximum of 4 gives 5.
		    	                				c = FinanceUtility.myManagedQuery(FinanceUpdateBalance.this, FinanceDatabase.URI_CLASS, 						    			    		
		    			    						new String[] {"max(seq)"}, null, null, null);
		    	                				c.moveToFirst();
		    	                				seq = c.getInt(0) + 1;
		    	                				et = (EditText)textEntryView.findViewById(R.id.editText2);
		    	                				String desc = et.getText().toString().trim(); 
		    	        			    			ContentValues cv = new ContentValues();
		    	        			    			cv.put("name", name.trim());	    	                			    			
		    	        			    			cv.put("description", desc);	    	                			    			
		    	        			    			cv.put("seq", seq);	    	                			    			
		    	        			    			getContentResolver().insert(FinanceDatabase.URI_CLASS, cv);

		    	                				// Add new class to filter
		                			    		c = FinanceUtility.myManagedQuery(FinanceUpdateBalance.this, 
		                			    			FinanceDatabase.URI_REPORT, 						    			    		
		                			    			new String[] {"name"}, 
		                			    			"w10=1", null, null);
		                			    		c.moveToFirst();
		                			    		
		                			    		// Every report whose w10 is 1 gets a "class" filter
		                			    		// row pointing at the new seq. With no such reports
		                			    		// the body never runs, and the isLast check ends the
		                			    		// loop after the final row.
		                			    		while (c.getCount() > 0) {
		                			    			cv = new ContentValues();
		                			    			cv.put("name", c.getString(0));
		        			    					cv.put("type", "class");
		        			    					cv.put("idx", seq);
		        			    					getContentResolver().insert(FinanceDatabase.URI_REPORT_FILTER, cv);        			    					
		                	                		if (c.isLast() == true)
		                	                			break;
		                	                		c.moveToNext();        			    					
		                			    		}		        			    			
		        			    			
		        			    			// The spinner is rebuilt so its list includes the new
		        			    			// class, and then the new class is selected by its
		        			    			// seq.
		        			    			initClassSpinner();
		        			    			setSelection(seq, mSpinnerClass);
		    	                			} else 	    	                											
		    	                				Toast.makeText(FinanceUpdateBalance.this.getBaseContext(), 		    	                								  
		    	                								  FinanceUpdateBalance.this.getText(R.string.input_empty_duplicate), 
		                          			  Toast.LENGTH_LONG).show();		    	                				
		    	                		}
		    	                	})
		    	                	.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
		    	                		public void onClick(DialogInterface dialog, int whichButton) {
		    	                					    	                			
		    	                		}
		    	                	}).create().show();
		    		
			}
        });
        
        imgBtn = (ImageButton) findViewById(R.id.btnNewCategory);
        imgBtn.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent act = new Intent(FinanceUpdateBalance.this, FinanceCategoryEditor.class);
				// The editor receives _id -1 and, when this activity was given one, the themeId;
				// its result returns under ACTIVITY_CATEGORY_EDITOR.
				act.putExtra("_id", -1L);
		        Bundle extras = getIntent().getExtras();
		        if (extras.containsKey("themeId"))
		        	act.putExtra("themeId", extras.getInt("themeId"));        
	      		startActivityForResult(act, ACTIVITY_CATEGORY_EDITOR);				
			}
        });
	}
	
	/**
	 * Fills the category spinner from FinanceUtility.getCategoryList, and runs again whenever a
	 * new category comes back from the editor.
	 */
	void initCategorySpinner() {
		List<HashMap<String, String>> list = FinanceUtility.getCategoryList();
		AnyPosFilterAdapter adapter;
    	// getSelection and setSelection cast this adapter to SimpleAdapter and parse each item's
    	// "seq" string, so every category map must carry a numeric seq.
    	adapter = new AnyPosFilterAdapter(this, list,
                R.layout.my_simple_spinner_item, 
                new String[] { "name", "income_expense"},
                new int[] { R.id.text1, R.id.imageView1 });
        adapter.setDropDownViewResource(R.layout.category_dropdown_list_item);
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data, String textRepresentation) {
            	boolean bHandled = false;
                if (view.getId() == R.id.imageView1) {
                	
                	// The income_expense text picks the icon background: "0" gives green, "1"
                	// gives red, and any other value gives yellow.
                	if (textRepresentation.compareTo("0") == 0)
            			view.setBackgroundResource(R.drawable.inbox_green);
                	else if (textRepresentation.compareTo("1") == 0)
            			view.setBackgroundResource(R.drawable.outbox_red);                		
                	else 
            			view.setBackgroundResource(R.drawable.button_shuffle_yellow);
                	// Only the icon is claimed, so SimpleAdapter still binds the name text into
                	// text1 on its own.
                	bHandled = true;
                } 
                return bHandled;
            }
        });        
        mSpinnerCategory.setAdapter(adapter);		
	}
	
	void initClassSpinner() {
    	// The spinner is looked up again here because this method also runs after a class is
    	// added.
    	mSpinnerClass = (Spinner)findViewById(R.id.spinnerClass);
		SimpleAdapter adapter = new SimpleAdapter(this, FinanceUtility.getClassList(),
                                                  R.layout.my_simple_spinner_item, 
                                                  new String [] {"name"},
                                                  new int [] {R.id.text1 });
        adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
        mSpinnerClass.setAdapter(adapter);	
	}
	
	/**
	 * Returns the "seq" of the selected row, or -1 when nothing is selected; the value is parsed
	 * from the row map's string.
	 */
	private int getSelection(Spinner spinner) {
        int pos = spinner.getSelectedItemPosition();
        int seq;
        if (pos < 0) {
        	seq = -1;
        } else {
        	SimpleAdapter adapter = (SimpleAdapter) spinner.getAdapter();
        	HashMap<String, Object> item = (HashMap<String, Object>)adapter.getItem(pos);
	        seq =  Integer.valueOf((String)item.get("seq"));
        }
        return seq; 			
	}
	
	/**
	 * Does a linear search for the row whose seq equals id. If none matches, it logs the seq and
	 * falls back to the first row.
	 */
	private void setSelection(int id, Spinner spinner) {
    	SimpleAdapter adapter = (SimpleAdapter) spinner.getAdapter();
        for(int i=0;i<adapter.getCount();i++) {
        	HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(i);        	
        	// Integer.valueOf is compared with an int, which unboxes it, so the values are
        	// compared rather than object identity.
        	if (Integer.valueOf((String)item.get("seq")) == id) {
        		spinner.setSelection(i);
        		return;
        	}
        }
        Log.e(TAG, "Can't match seq:" + id);
		spinner.setSelection(0);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
        if (resultCode == RESULT_OK) {
	        switch(requestCode) {
	        case ACTIVITY_CATEGORY_EDITOR:
	        	// On RESULT_OK the editor's intent must carry extras with "seq", because they are
	        	// read without a null check.
	        	mNewCategorySeq = data.getExtras().getInt("seq");
	        	// The spinner is not rebuilt here; message 0 does it 300 ms later through
	        	// mHandler.
	        	mHandler.sendEmptyMessageDelayed(0, 300);
				Log.d(TAG, "onActivityResult");
	        	break;
	        }
        }				
	}	
	
	/**
	 * Created as a field initializer without a Looper argument, so it binds to the thread that
	 * constructs the activity, and handleMessage runs there.
	 */
	Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case 0:
        		initCategorySpinner();
    	    	setSelection(mNewCategorySeq, mSpinnerCategory);        		
        		break;
        	}
        }
	};	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	        	// Up/Home opens a calculator dialog instead of navigating up, and every menu
	        	// selection reports itself handled.
	        	CalculatorDialog dialog = new CalculatorDialog(this);
	        	dialog.show();
	            break;
	    }
	    return true;		
	}
}
