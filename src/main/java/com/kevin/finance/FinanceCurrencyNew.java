/*
 * Lets the user define a new currency by name, symbol and exchange rate, then stores it and
 * returns its sequence number to the caller. onCreate builds a list of known currency codes sorted
 * by country for a picker dialog. It links two rate fields so that editing one fills the other
 * with its reciprocal. checkContent keeps OK enabled only while there is a name, a symbol and a
 * positive rate. Saving inserts a currency row at the next free seq and one history row for its
 * rate, then re-marks which history row of that currency carries end_mark=1, and hands seq back
 * under "seq".
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class FinanceCurrencyNew extends Activity{
	protected static final String TAG = "FinanceCurrencyNew";

	protected FinanceKeyboardEditText mETHomeToForign;
	protected FinanceKeyboardEditText mETForignToHome;

	protected EditText mETCurrencyName;
	protected EditText mETCurrencySymbol;
	protected Button mBtnOk;
	
	/**
	 * Rebuilt on every showMenuDialog call; the dialog's click handler reads it to clear its
	 * filter.
	 */
	AnyPosFilterAdapter mAdapter;
	/**
	 * One map per known currency code, with keys "code", "symbol" and "country", sorted by country
	 * in onCreate; the picker's click handler indexes into it by position.
	 */
	ArrayList<HashMap<String, String>> mCurrencyList = null;
	/**
	 * Stays -1 unless the launching intent carries "id", in which case two layout rows are hidden;
	 * the save path never reads it.
	 */
	long mId = -1;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras; themeId is applied before setContentView so the
		// layout inflates with that theme.
		Bundle data = getIntent().getExtras();
		if (data.containsKey("themeId")) {
			setTheme(data.getInt("themeId"));
		}
		setContentView(R.layout.currency_new);
		// The action bar exists only from Honeycomb on and only when the activity isn't hosted in
		// a parent; enabling Up routes taps on the home icon to onOptionsItemSelected.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB
				&& this.getParent() == null){
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mCurrencyList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> m = FinanceUtility.getCurrencyCodeToCountryMap();
		for (Iterator<String> iterator = m.keySet().iterator(); iterator.hasNext();)
		{
			String code =  iterator.next();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("code", code);
			map.put("symbol", FinanceUtility.getCurrencySymbolByCode(code));
			map.put("country", m.get(code));
			mCurrencyList.add(map);
		}
		// Collections.sort is stable, so codes sharing a country keep the map's iteration order.
		Collections.sort(mCurrencyList,new SortByCountry());
		mETCurrencyName = (EditText)findViewById(R.id.etCurrencyName);
		mETCurrencySymbol = (EditText)findViewById(R.id.etCurrencySymbol);
		
		if (data.containsKey("id")) {
			mId = data.getLong("id");
			LinearLayout lv = (LinearLayout)findViewById(R.id.linearLayout2);
			lv.setVisibility(View.GONE);
			lv = (LinearLayout)findViewById(R.id.linearLayout3);
			lv.setVisibility(View.GONE);
		}
		
		Button btn = (Button)findViewById(R.id.btnSelect);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				showMenuDialog();
				// This runs as soon as show returns, before the user picks anything; picking sets
				// the symbol field, whose watcher runs checkContent again.
				checkContent();
			}
		});
		btn = (Button)findViewById(R.id.btnCancel);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mBtnOk = (Button)findViewById(R.id.btnOk);
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				ContentValues cv = new ContentValues();
				String symbol = mETCurrencySymbol.getText().toString().trim();
				String name = mETCurrencyName.getText().toString().trim();
				// Blank name or symbol aborts with a toast, while an unparsable rate below returns
				// without any message.
				if (name.compareTo("") ==0 || symbol.compareTo("") == 0) {
					Toast.makeText(FinanceCurrencyNew.this,"Name or symbol can't be empty", Toast.LENGTH_SHORT).show();
					return;
				}
				double rate;
				try {
					rate = mETForignToHome.getDouble();
					if (rate <= 0) 
					{
						Toast.makeText(FinanceCurrencyNew.this,"Rate can't be 0 or less than 0", Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (NumberFormatException e) {
					return;
				}
				
				// The new currency takes the next seq after the current maximum; e.g. if the
				// largest seq is 7, this one gets 8 and its history rows use currency_idx 8.
				Cursor c = FinanceUtility.myManagedQuery(FinanceCurrencyNew.this, FinanceDatabase.URI_CURRENCY, new String[]{"max(seq)"}, null, null, null);
				c.moveToFirst();
				int seq = c.getInt(0)+1;
				
				cv.put("name", name);
				cv.put("symbol", symbol);
				cv.put("his_num",1);
				cv.put("seq", seq);
				getContentResolver().insert(FinanceDatabase.URI_CURRENCY, cv);
				cv = new ContentValues();
				cv.put("currency_idx", seq);
				cv.put("rate", rate);
				// initial rate entry gets the fixed start time
				cv.put("time", FinanceDatabase.CURRENCY_GUEST_MARK);
				cv.put("end_mark",0);
				getContentResolver().insert(FinanceDatabase.URI_CURRENCY_HISTORY, cv);
				
				// First clears end_mark on every history row of this currency, then queries the
				// row with the latest time and sets end_mark=1 on it, so one row per currency ends
				// up marked; with the single row just inserted, that row is the one marked.
				cv = new ContentValues();
				cv.put("end_mark",0);
				getContentResolver().update(FinanceDatabase.URI_CURRENCY_HISTORY, cv, "currency_idx="+seq, null);
				// Pairing _id with max(time) relies on SQLite returning the bare column from the
				// row that holds the maximum.
				c = FinanceUtility.myManagedQuery(FinanceCurrencyNew.this, FinanceDatabase.URI_CURRENCY_HISTORY, new String[]{"_id","max(time)"}, "currency_idx="+seq, null, null);
				c.moveToFirst();
				long id = c.getLong(0);
				cv = new ContentValues();
				cv.put("end_mark", 1);
				getContentResolver().update(FinanceDatabase.URI_CURRENCY_HISTORY, cv, "_id=" + id, null);
				// The result reuses the launching intent, so its original extras travel back
				// together with seq.
				Intent intent = getIntent();
				intent.putExtra("seq", seq);
				setResult(RESULT_OK,intent);
				finish();
			}
		});
		mETHomeToForign = (FinanceKeyboardEditText)findViewById(R.id.etHomtToForign);
		mETForignToHome = (FinanceKeyboardEditText)findViewById(R.id.etForignToHome);
		// Each label is detached from its layout parent before being attached inside a keyboard
		// field as left or right decoration, since a view can have only one parent.
		TextView tv = (TextView)findViewById(R.id.tvHome);
		((LinearLayout)tv.getParent()).removeView(tv);
		mETForignToHome.addLeftView(tv);
		tv = (TextView)findViewById(R.id.tvForignUnit);
		((LinearLayout)tv.getParent()).removeView(tv);
		mETForignToHome.addRightView(tv);
		
		tv = (TextView)findViewById(R.id.tvForign);
		((LinearLayout)tv.getParent()).removeView(tv);
		mETHomeToForign.addLeftView(tv);
		
		tv = (TextView)findViewById(R.id.tvHomeUnit);
		((LinearLayout)tv.getParent()).removeView(tv);
		mETHomeToForign.addRightView(tv);
		
		// Only the focused field reacts, so the setValue on the other field doesn't fire that
		// field's watcher back into this one. E.g. typing 4 here sets the other field to 0.25; 0
		// stays 0 instead of being divided.
		mETForignToHome.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				if (mETForignToHome.isFocused() == false) {
					return;
				}
				double rate = 0;
				try {
					rate = mETForignToHome.getDouble();
					if (rate != 0) {
						rate = 1/rate;
					}
					mETHomeToForign.setValue(rate);
				} catch (Exception e) {
					Log.e(TAG, "Can't convert to double!");
				}
				checkContent();
			}
		});
		
		// Mirror of the watcher above for the opposite direction.
		mETHomeToForign.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				if (mETHomeToForign.isFocused() == false) {
					return;
				}
				double rate = 0;
				try {
					rate = mETHomeToForign.getDouble();
					if (rate != 0) {
						rate = 1/rate;
					}
					mETForignToHome.setValue(rate);
				} catch (Exception e) {
					Log.e(TAG, "Can't convert to double!");
				}
				checkContent();
			}
		});
		// Rewrites the four labels from the home symbol and the typed one; e.g. home "H" and typed
		// "X" give "1 H = " … "X" and "1 X = " … "H".
		mETCurrencySymbol.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				String home = FinanceUtility.getCurrencySymbol(FinanceUtility.getHomeCurrencyId());
				String forgin = s.toString();
				TextView tv = (TextView)findViewById(R.id.tvHome);
				tv.setText("1 " + home + " = ");
				tv = (TextView)findViewById(R.id.tvForignUnit);
				tv.setText(forgin);
				tv = (TextView)findViewById(R.id.tvForign);
				tv.setText("1 " + forgin + " = ");
				tv = (TextView)findViewById(R.id.tvHomeUnit);
				tv.setText(home);
				checkContent();
			}
		});
		// A preset currency_name fills both name and symbol; setting the symbol fires its watcher,
		// which runs checkContent, so mBtnOk must already be assigned by this point.
		String currencyName = data.getString("currency_name");
		if (currencyName != null) {
			mETCurrencyName.setText(currencyName);
			mETCurrencySymbol.setText(currencyName);
		}
	}
	
	
	/**
	 * Enables OK only when symbol and name are non-blank after trimming and the foreign-to-home
	 * text parses through FinanceUtility.getDouble to a positive number; a parse failure counts as
	 * invalid.
	 */
	void checkContent()
	{
		String str;
		boolean b = true;
		
		str = mETCurrencySymbol.getText().toString().trim();
		
		if (str.compareTo("") == 0)
		{
			b= false;
		}
		
		str = mETCurrencyName.getText().toString().trim();
		if (str.compareTo("") ==0)
		{
			b = false;
		}
		try {
			double rate = FinanceUtility.getDouble(mETForignToHome.getText().toString());
			if (rate <= 0) {b = false;}
		} catch (NumberFormatException e) {
			b = false;
		}
		mBtnOk.setEnabled(b);
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void showMenuDialog()
	{
		ArrayList<HashMap<String, String>> a = new ArrayList<HashMap<String,String>>();
		a.addAll(mCurrencyList);
		mAdapter = new AnyPosFilterAdapter(FinanceCurrencyNew.this, a,R.layout.my_simple_dropdown_list_item, new String[]{"code"},new int[]{R.id.text1});
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation)
			{
				TextView tv = (TextView)view;
				tv.setText("  " + FinanceUtility.getCountryByCode(textRepresentation) + "(" + textRepresentation +")");
				return true;
			}
		});
		final SpinnerDialog spinner = new SpinnerDialog(FinanceCurrencyNew.this,-1,new DropDownAdapter(mAdapter), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The filter is cleared, then `which` is used as a position in the full sorted
				// mCurrencyList; the code goes into the name field and its symbol into the symbol
				// field.
				mAdapter.getFilter().filter("");
				HashMap<String, String> map = mCurrencyList.get(which);
				mETCurrencySymbol.setText(map.get("symbol"));
				mETCurrencyName.setText(map.get("code"));
				dialog.dismiss();
			}
		});
		spinner.show();
	}
	
	/**
	 * The home (Up) item opens the calculator dialog instead of navigating; every item is reported
	 * as handled by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			CalculatorDialog d = new CalculatorDialog(this);
			d.show();
		default:
		}
		return true;
	}
	
	/**
	 * Orders currency maps by their "country" value using case-sensitive String.compareTo.
	 */
	class SortByCountry implements Comparator<HashMap<String, String>>
	{
		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs)
		{
			String s1 = lhs.get("country");
			String s2 = rhs.get("country");
			return s1.compareTo(s2);
		}

		
	}
}
