/*
 * Screen that creates a new account or edits an existing one; the "_id" extra picks the mode, and
 * -1 means a new account. onCreate wires the views, the text watchers that keep the OK button
 * state current through checkContent, and the account-type spinner that swaps autocomplete
 * suggestions. The OK handler validates the input, then updates the row or inserts it. For a new
 * account it also makes sure an opening-balance payee exists, writes an opening register entry and
 * adds filter rows to every report with w10=1. mCurrencySelection holds a currency "seq" that
 * onCreate and onActivityResult set and onResume turns into a spinner selection.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FinanceAccountNew extends Activity {
    protected static final String TAG = "FinanceAccountNew";
    /**
     * Spinner position of the stock account type. It gates the code/name lookups, the currency
     * name passed to FinanceCurrencyNew, the visibility of LinearLayout01 and whether "utf3" is
     * saved.
     */
    public static final int ACCOUNT_STOCK_POS = 5;
    
    /**
     * Cursor on the edited account row, set only when mId != -1. The OK handler reads the original
     * name from it for the duplicate check.
     */
    private Cursor mEntry;
    private Spinner mSpinnerAccount;
    private Spinner mSpinnerCurrency;
    private FinanceKeyboardEditText mETInitial;
    private FinanceDatePickerTextView mETDate;
    private EditText mETDesc;
    private AutoCompleteTextView mETName;
    private AutoCompleteTextView mETCode;
    private CheckBox mCbClose;
    private Button mBtnOk;
    /**
     * Holds a currency "seq" value, not a spinner position. setSelection maps it to a row index
     * once the adapter exists.
     */
    private int mCurrencySelection;
    private SimpleCursorAdapter mAdapter;
    /**
     * Stock code to name, with mStockMapInv as the inverse. Both stay null unless loadStockAsset
     * ran, which is why the watchers check for null.
     */
    private HashMap<String, String> mStockMap;
    private HashMap<String, String> mStockMapInv;
    protected long mId;

    /** Called when the activity is first created. */
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView so the layout is inflated with it.
        Bundle b = getIntent().getExtras();
        if(b.containsKey("themeId"))
        	this.setTheme(b.getInt("themeId"));
        setContentView(R.layout.account_new);
        // The action bar exists only from API 11. Enabling home-as-up delivers android.R.id.home
        // to onOptionsItemSelected.
        if(Build.VERSION.SDK_INT >= 11) {
        	getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Intent ii = getIntent();
        Bundle data = ii.getExtras();
        mId = data.getLong("_id", -1);

        // check whether we are updating or adding
        mSpinnerAccount = (Spinner)findViewById(R.id.spinnerAccountType);
        mSpinnerCurrency = (Spinner)findViewById(R.id.spinnerCurrency);
        mETDate = (FinanceDatePickerTextView)findViewById(R.id.etDate);
        mCbClose = (CheckBox) findViewById(R.id.cbHideClosed);
        mETName = (AutoCompleteTextView) findViewById(R.id.acetName);
        mETCode = (AutoCompleteTextView) findViewById(R.id.acetCode);
        mETDesc = (EditText)findViewById(R.id.etDesc);
        mETInitial = (FinanceKeyboardEditText)findViewById(R.id.etInitialAmount);
        // The label is detached from linearLayout4 before it is handed to addLeftView, so it sits
        // inside the amount field and not in its old row.
        TextView tv = (TextView)findViewById(R.id.TextView03);
        LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout4);
        ll.removeView(tv);
        mETInitial.addLeftView(tv);
        // Re-runs validation after every edit so the OK button follows the amount text.
        mETInitial.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkContent();
			}
		});
        mBtnOk = (Button)findViewById(R.id.btnOk);
        
        mETCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The name watcher calls setText on this field, so the focus check is what stops
				// the two watchers from feeding each other. Example: typing a code that is a key
				// in mStockMap fills the name, and the name watcher then sees an unfocused field
				// and does nothing.
				if (mETCode.isFocused() && mSpinnerAccount.getSelectedItemPosition() == ACCOUNT_STOCK_POS) {
					String value = s.toString();
					if (mStockMap != null && mStockMap.containsKey(value))
						mETName.setText(mStockMap.get(value));
				}
				checkContent();
			}
		});
        mETName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Mirror of the code watcher: a typed name found in mStockMapInv fills in its
				// code, but only while this field has focus.
				if (mETName.isFocused() && mSpinnerAccount.getSelectedItemPosition() == ACCOUNT_STOCK_POS) {
					String value = s.toString();
					if (mStockMapInv != null && mStockMapInv.containsKey(value))
						mETCode.setText(mStockMapInv.get(value));
				}
				checkContent();
			}
		});
        
        // Currencies sorted by name, with the "name" column shown in text1. onResume builds this
        // adapter again, so this one is replaced on every resume.
        Cursor c = FinanceUtility.myManagedQuery(this, 
        		FinanceDatabase.URI_CURRENCY, 
        		null, 
        		null, 
        		null, 
        		"name asc");
        mAdapter = new SimpleCursorAdapter(this, 
        		R.layout.my_simple_spinner_item, 
        		c, 
        		new String[] { "name" },       		
        		new int[] { R.id.text1 });
        mAdapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
        mSpinnerCurrency.setAdapter(mAdapter);
        ImageButton ib = (ImageButton)findViewById(R.id.imageButton1);
        // Opens the currency screen with request code 0, which onActivityResult matches. For a
        // stock account the current name is passed as "currency_name", and the theme is passed on.
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FinanceAccountNew.this, FinanceCurrencyNew.class);
                if(mSpinnerAccount.getSelectedItemPosition() == ACCOUNT_STOCK_POS)
                	i.putExtra("currency_name", mETName.getText().toString());
                Bundle b = getIntent().getExtras();
        		if(b.containsKey("themeId"))
        			i.putExtra("themeId", b.getInt("themeId"));
                startActivityForResult(i, 0);
            }
        });
        Button btn = (Button)findViewById(R.id.btnCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // In edit mode the row holding the initial amount is hidden. INVISIBLE keeps its space in
        // the layout, where GONE would not.
        if(mId != -1) {
        	ll = (LinearLayout)findViewById(R.id.linearLayout4);
        	ll.setVisibility(View.INVISIBLE);
        }
        
        mSpinnerAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Position 1 gets name suggestions from the bank_list array resource.
            	if(position == 1) {
            		String[] list = getResources().getStringArray(R.array.bank_list);
			    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(FinanceAccountNew.this, 
			    			android.R.layout.simple_dropdown_item_1line, 
			    			list);
		    		mETName.setAdapter(adapter);
            	} else if(position == ACCOUNT_STOCK_POS) {
        			// Stock suggestions exist only under the zh-TW locale, the same condition
        			// under which loadStockAsset runs. Any other locale clears the name
        			// suggestions, shows the code row and returns.
        			Locale loc = Locale.getDefault();
					Log.d(TAG, "country:" + loc.getCountry());
        			if(!loc.getLanguage().equals("zh") || !loc.getCountry().equals("TW")) {
        				mETName.setAdapter(new ArrayAdapter<String>(FinanceAccountNew.this, 
        						android.R.layout.simple_dropdown_item_1line, 
        						new String[] {""}));
        				findViewById(R.id.LinearLayout01).setVisibility(View.VISIBLE);
        				return;
        			}
        			
                	// Copies the map into parallel arrays so index i holds one entry's code and
                	// name. The code field suggests codes and the name field suggests names.
                	String[] key = new String[mStockMap.size()];
                	String[] value = new String[mStockMap.size()];
                	int i = 0;
                	for (Map.Entry<String, String> pairs : mStockMap.entrySet()) {
                		key[i] = pairs.getKey();
                		value[i] = pairs.getValue();
                		i++;
                	}
                	ArrayAdapter<String> adapter = new ArrayAdapter<String>(FinanceAccountNew.this, 
        			    	android.R.layout.simple_dropdown_item_1line, 
        			    	key);
        			mETCode.setAdapter(adapter);
        			adapter = new ArrayAdapter<String>(FinanceAccountNew.this, 
    			    	android.R.layout.simple_dropdown_item_1line, 
    			    	value);
        			mETName.setAdapter(adapter);
            	} else {
        			// Any other type gets a single empty-string adapter, which replaces
        			// suggestions left over from a bank or stock selection.
        			String[] list = {""};
            		ArrayAdapter<String> adapter = new ArrayAdapter<String>(FinanceAccountNew.this, 
            				android.R.layout.simple_dropdown_item_1line, 
            				list);
            		mETName.setAdapter(adapter);
            	}
            	
            	LinearLayout ll = (LinearLayout)findViewById(R.id.LinearLayout01);
            	if(position == ACCOUNT_STOCK_POS)
            		ll.setVisibility(View.VISIBLE);
            	else
            		ll.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        
        // fill all the data
        if(mId != -1) {
        	// Loads the row by _id. "type" was stored as the spinner position, so it can be
        	// restored with setSelection directly.
        	mEntry = managedQuery(FinanceDatabase.URI_ACCOUNT, null, "_id=" + mId, null, null);
	        mEntry.moveToFirst();
	        mSpinnerAccount.setSelection(mEntry.getInt(mEntry.getColumnIndex("type")));
	        mETName.setText(mEntry.getString(mEntry.getColumnIndex("name")));
	        mETInitial.setValue(mEntry.getLong(mEntry.getColumnIndex("initial_amount")));
	        mETDesc.setText(mEntry.getString(mEntry.getColumnIndex("descrption")));
	        mETDate.setDateTime(mEntry.getLong(mEntry.getColumnIndex("time")));
	        mCurrencySelection = mEntry.getInt(mEntry.getColumnIndex("currency_idx"));
	        mETCode.setText(mEntry.getString(mEntry.getColumnIndex("utf3")));
	        // Status 1 means open and leaves the box unchecked; any other value checks it. Saving
	        // writes 3 when checked and 1 otherwise.
	        int status = mEntry.getInt(mEntry.getColumnIndex("status"));
	        if(status == 1)
	        	mCbClose.setChecked(false);
	        else
	        	mCbClose.setChecked(true);
    	} else {
    		// A new account defaults to the home currency. onResume turns this seq into a spinner
    		// selection.
    		mCurrencySelection = FinanceUtility.getHomeCurrencyId();
    	}
    	Log.d(TAG, "mCurrencySelection: " + mCurrencySelection);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ContentValues cv = new ContentValues();
                
                // The name is trimmed before it is checked and saved, so "  Cash " is stored as
                // "Cash".
                String name = mETName.getText().toString().trim();
                Log.d(TAG, "name:" + name);
                // A blank name sets an error on the field and aborts without writing anything.
                if(name.compareTo("") == 0) {
                    mETName.setError(FinanceUtility.getErrorStr(getText(R.string.err_no_name)));
                    Log.e(TAG, getText(R.string.err_no_name).toString());
                    return;
                }
                String desc = mETDesc.getText().toString().trim();
                String str = mETInitial.getText().toString().trim();
                long initial = 0;
                // Empty amount text is rejected in both modes.
                if(str.compareTo("") == 0) {
                	mETInitial.setError(FinanceUtility.getErrorStr(getText(R.string.input_empty_duplicate)));
                	return;
                }
                // Only a new account parses the amount. For an existing account initial stays 0.
                if(mId == -1 && (str.compareTo("") != 0)) {
                	initial = mETInitial.getLong();
                }
                
                long date = mETDate.getDateTime();
                // The spinner position is stored as "type", which is the value onCreate feeds back
                // to setSelection.
                int type = mSpinnerAccount.getSelectedItemPosition();
                Cursor c = mAdapter.getCursor();
                int pos = mSpinnerCurrency.getSelectedItemPosition();
                // A position below 0 means nothing is selected, for example with an empty currency
                // table, so a toast is shown and the save stops.
                if(pos < 0) {
                	Toast.makeText(FinanceAccountNew.this, 
		                	getText(R.string.err_no_currency),
		                	Toast.LENGTH_LONG).show();
                	Log.e(TAG, getText(R.string.err_no_currency).toString());
                	return;
                }
                // The spinner and mAdapter share this cursor, so spinner position n is cursor row
                // n. The stored currency is that row's "seq".
                c.moveToPosition(pos);
                int currencyIdx = c.getInt(c.getColumnIndex("seq"));
                
                // add to table
                if(mId == -1)
                	cv.put("initial_amount", initial);
                cv.put("descrption", desc);
                cv.put("name", name);
                cv.put("type", type);
                cv.put("time", date);
                cv.put("currency_idx", currencyIdx);
                if(mCbClose.isChecked())
                	cv.put("status", 3);
                else
                	cv.put("status", 1);
                // "utf3" is written only for stock accounts. Other types leave the column out of
                // the insert or update.
                if(mSpinnerAccount.getSelectedItemPosition() == ACCOUNT_STOCK_POS)
                	cv.put("utf3", mETCode.getText().toString());
                
                if (mId == -1) {
                	// check for duplication
                	c = FinanceUtility.myManagedQuery(FinanceAccountNew.this, 
                			FinanceDatabase.URI_ACCOUNT, 
                    		null, 
                    		"name=?", 
                    		new String[] { name }, 
                    		null);
                	c.moveToFirst();
                	if (c.getCount() > 0) {
                		mETName.setError(FinanceUtility.getErrorStr(getText(R.string.input_empty_duplicate)));
                		Log.e(TAG, getText(R.string.input_empty_duplicate).toString());
                		return;
                	}
                	
                	// find current max seq
                	c = FinanceUtility.myManagedQuery(FinanceAccountNew.this, 
                			FinanceDatabase.URI_ACCOUNT, 
                    		new String[] {"max(seq)"}, 
                    		null, 
                    		null, 
                    		null);
                	c.moveToFirst();
                	
                    // The new account's seq is one past the largest existing seq, so a maximum of
                    // 7 gives 8. This seq, not _id, identifies the account in the register and in
                    // the report filters below.
                    int seq = c.getInt(0) + 1;
                	cv.put("seq", seq);
                    
                    ContentResolver cr = getContentResolver();
                    cr.insert(FinanceDatabase.URI_ACCOUNT, cv);
                    
                    // add open balance payee
                    String openBalance = getText(R.string.string_open_balance).toString();
                    // check payee
                    int payeeIdx = -1;
                    // The opening-balance payee is looked up by its localized name. If it exists,
                    // its seq is reused.
                    Cursor oc = FinanceUtility.myManagedQuery(FinanceAccountNew.this, 
        	                    	FinanceDatabase.URI_PAYEE, 
        	                    	null,
        	                    	"name=?", 
        	                    	new String[] { openBalance }, 
        	                    	null);
                    oc.moveToFirst();
                    if (oc.getCount() > 0) {
                    	payeeIdx = oc.getInt(oc.getColumnIndex("seq"));
                    }
                    // insert payee name
                    if (payeeIdx == -1) {
                    	ContentValues pv = new ContentValues();
                    	cr = getContentResolver();
                    	pv.put("name", openBalance);
                    	
                    	// find current max seq
                    	oc = FinanceUtility.myManagedQuery(FinanceAccountNew.this, 
            					FinanceDatabase.URI_PAYEE, 
            					new String[] { "max(seq)" }, 
            					null, 
            					null, 
            					null);
            			oc.moveToFirst();
            			if (oc.getCount() > 0)
            				payeeIdx = oc.getInt(0) + 1;
            			
                    	pv.put("seq", payeeIdx);
                    	cr.insert(FinanceDatabase.URI_PAYEE, pv);
                    	
                    	// add payee to every report filter
	            		oc = FinanceUtility.myManagedQuery(FinanceAccountNew.this, 
    							FinanceDatabase.URI_REPORT, 
    							new String[] { "name" }, 
    							"w10=1", 
    							null, 
    							"w1 asc");
	            		oc.moveToFirst();
	            		while (oc.getCount() > 0) {
	            			String name1 = oc.getString(0);
	            			ContentValues cf = new ContentValues();
	            			cf.put("name", name1);
	            			cf.put("type", "payee");
	            			cf.put("idx", payeeIdx);
	            			cr.insert(FinanceDatabase.URI_REPORT_FILTER, cf);
	            			if (oc.isLast()) break;
	            			oc.moveToNext();
	            		}
                    }
                    
                    // insert open balance
                    ContentValues op = new ContentValues();
                    op.put("amount", initial);
                    op.put("to_account", seq);
                    op.put("from_account", seq);
                    op.put("category_id", -1);
                    op.put("class_id", -1);
                    op.put("time", date);
                    op.put("payee_idx", payeeIdx);
                    // find max register seq
                	oc = FinanceUtility.myManagedQuery(FinanceAccountNew.this, 
        				FinanceDatabase.URI_REGISTER, 
        				new String[] { "max(seq)" }, 
        				null, 
        				null, 
        				null);
                	oc.moveToFirst();
                    op.put("seq", oc.getInt(0) + 1);
                    cr = getContentResolver();
                    cr.insert(FinanceDatabase.URI_REGISTER, op);
                    
                    // create new account filter to each report
            		c = FinanceUtility.myManagedQuery(FinanceAccountNew.this, 
        					FinanceDatabase.URI_REPORT, 
        					new String[] { "name", "w1" }, 
        					"w10=1", 
        					null, 
        					null);
            		c.moveToFirst();
            		while (c.getCount() > 0) {
            			String name1 = c.getString(0);
            			ContentValues cf = new ContentValues();
            			cf.put("name", name1);
            			cf.put("type", "account");
            			cf.put("idx", seq);
                    	cr = getContentResolver();
            			cr.insert(FinanceDatabase.URI_REPORT_FILTER, cf);
            			if (c.isLast()) break;
            			c.moveToNext();
            		}
            		c.moveToFirst();
            		while (c.getCount() > 0) {
            			int w1 = c.getInt(1);
            			ContentValues cf = new ContentValues();
            			cf.put("name", c.getString(0));
            			cf.put("type", "transfer");
            			cf.put("idx", seq);
            			
            			// reports 4 and 7 never get a transfer filter, report 3 only for foreign currency accounts
            			if(w1 != 4 && 
            	        		w1 != 7 && 
            	        		(w1 != 3 || currencyIdx != FinanceUtility.getHomeCurrencyId())) {
	                    	cr = getContentResolver();
	            			cr.insert(FinanceDatabase.URI_REPORT_FILTER, cf);
            			}
            			if (c.isLast()) break;
            			c.moveToNext();
            		}
                } else {
            		// check for duplication
                	String orgName = mEntry.getString(mEntry.getColumnIndex("name"));
                	if(name.compareTo(orgName) != 0) {
	                	c = FinanceUtility.myManagedQuery(FinanceAccountNew.this, 
	                			FinanceDatabase.URI_ACCOUNT, 
	                    		null, 
	                    		"name=?", 
	                    		new String[] { name }, 
	                    		null);
	                	c.moveToFirst();
	                	if (c.getCount() > 0) {
	                		mETName.setError(FinanceUtility.getErrorStr(getText(R.string.input_empty_duplicate)));
	                		Log.e(TAG, getText(R.string.input_empty_duplicate).toString());
	                		return;
	                	}
                	}
                	
                	ContentResolver cr = getContentResolver();
                    // Updates the row by _id. After either path, finish closes the screen.
                    cr.update(FinanceDatabase.URI_ACCOUNT, cv, "_id=" + mId, null);
                }
                finish();
            }
        });
        
        Date date = new Date();
        if(mId == -1)
        	mETDate.setDateTime(date.getTime());
        Log.d(TAG, "Language:" + Locale.getDefault().getLanguage() + " country:" + Locale.getDefault().getCountry());
        // Stock data is loaded under the same zh-TW condition the spinner listener tests.
        if(Locale.getDefault().getLanguage().equals("zh") 
        		&& Locale.getDefault().getCountry().equals("TW"))
        	loadStockAsset();
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
    
    /**
     * Reads stock.csv from the assets as Big5 and splits each line at its first comma into code
     * and name; "1234,Name" maps "1234" to "Name" in mStockMap and back in mStockMapInv. Reading
     * stops at the first code that does not start with a digit. A repeated code or name overwrites
     * the earlier entry.
     */
    void loadStockAsset() {
    	BufferedReader br;
    	
    	Log.d(TAG, "loadStockAsset");
		mStockMap = new HashMap<String, String>();
		mStockMapInv = new HashMap<String, String>();
		try {
			br = new BufferedReader(new InputStreamReader(getAssets().open("stock.csv"), "Big5"));
			Log.d(TAG, "load asset!");
			String line;
			// A line with no comma makes substring(0, -1) throw, and an empty key makes charAt(0)
			// throw. Either exception ends the loop in the catch, and the maps keep the lines
			// already read.
			while((line = br.readLine()) != null) {
				String key = line.substring(0, line.indexOf(','));
				String value = line.substring(line.indexOf(',') + 1);
				if(key.charAt(0) >= '0' && key.charAt(0) <= '9') {
					mStockMap.put(key, value);
					mStockMapInv.put(value, key);
				} else {
					Log.d(TAG, "Stock format incorrect! =>" + key + " " + value);
					break;
				}
			}
			br.close();
		} catch (Exception e) {
			Log.d(TAG, "Size:" + mStockMap.size());
			Log.d(TAG, "Error: " + e.toString());
		}
	}
	
	/**
	 * Scans the adapter rows for the one whose "seq" equals the given value and selects its index;
	 * seq 4 in row 2 selects position 2. With no match, the current selection is left unchanged.
	 */
	private void setSelection(int seq, Spinner spinner) {
		// locate selected spinner item
        SimpleCursorAdapter adapter = (SimpleCursorAdapter)spinner.getAdapter();
        for(int i = 0 ; i < adapter.getCount() ; i++) {
            Cursor c = (Cursor)adapter.getItem(i);
            if(seq == c.getInt(c.getColumnIndex("seq"))) {
                spinner.setSelection(i);
                Log.d(TAG, "found seq " + seq + " at " + i);
                break;
            }
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Cursor c = FinanceUtility.myManagedQuery(this, 
	    		FinanceDatabase.URI_CURRENCY, 
	    		null, 
	    		null, 
	    		null, 
	    		"name asc");
	    mAdapter = new SimpleCursorAdapter(this, 
	    		R.layout.my_simple_spinner_item, 
	    		c, 
	    		new String[] { "name" },       		
	    		new int[] { R.id.text1 });
	    mAdapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
	    mSpinnerCurrency.setAdapter(mAdapter);
	    setSelection(mCurrencySelection, mSpinnerCurrency);
	    checkContent();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		int pos = mSpinnerCurrency.getSelectedItemPosition();
		if(pos >= 0) {
			Cursor c = mAdapter.getCursor();
			c.moveToPosition(pos);
			mCurrencySelection = c.getInt(c.getColumnIndex("seq"));
		}
	}
	
	/**
	 * The OK button is disabled when the name is blank, or when the amount text is blank and
	 * FinanceUtility.getDouble throws on it.
	 */
	void checkContent() {
		boolean ok = true;
		if(mETName.getText().toString().trim().compareTo("") == 0) {
			ok = false;
		}
		
		if(mETInitial.getText().toString().trim().compareTo("") == 0) {
			try {
				FinanceUtility.getDouble(mETInitial.getText().toString());
        	} catch(Exception e) {
        		ok = false;
			}
		}
		if(ok)
			mBtnOk.setEnabled(true);
		else
			mBtnOk.setEnabled(false);
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != Activity.RESULT_OK)
			return;
		
		switch(requestCode) {
		case 0:
			int seq = data.getExtras().getInt("seq", -1);
			if(seq != -1 && data != null) {
				// remember the new currency; it is selected again in onResume
				SimpleCursorAdapter adapter = (SimpleCursorAdapter)mSpinnerCurrency.getAdapter();
				Cursor c = adapter.getCursor();
				c.moveToFirst();
				mCurrencySelection = seq;
			}
    	}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				CalculatorDialog createDialog = new CalculatorDialog(this);
	            createDialog.show();
			}
		}
		return true;
	}

}
