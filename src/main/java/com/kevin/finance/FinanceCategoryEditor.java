/*
 * Provides a screen for creating or editing one finance category, launched with an "_id" extra
 * where -1 means a new category. onCreate loads the category list, records the largest "seq" and
 * "idx" values, finds the edited row, and fills a spinner of possible parents. The radio group
 * picks the category's position (top-level income, top-level expense, or under a spinner entry),
 * and its listener enables the spinner only for the sub-category choice. On OK the form is written
 * to the category table: a new row gets the next seq and idx and is also added to the filter of
 * each report flagged w10=1.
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.List;

public class FinanceCategoryEditor extends Activity {
	public static final String TAG = "FinanceCategoryEditor";
	List<HashMap<String, String>> mList;
	private HashMap<String, String> mMap = null;
	private RadioGroup mRadioGroup;
	private RadioButton mRadioExpense;
	private RadioButton mRadioIncome;
	private RadioButton mRadioSubCategory;
	private EditText mEtName;
	private EditText mEtDesc;
	private Spinner mSpinner;
	private long mId;
	private int mMaxSeq = 0;
	private int mMaxIdx = 0;
	private String mOrginalName = "";
	
	/**
	 * Marks the current placement of the edited category by scanning the spinner for the entry
	 * whose "idx" equals this category's "parent_idx". If one matches, it is selected and the
	 * sub-category button is checked; otherwise "w1" of 0 checks income and any other value checks
	 * expense. The pos argument is not read.
	 */
	private void setSelection(int pos){
		SimpleAdapter adapter = (SimpleAdapter) mSpinner.getAdapter();
		int parentIdx = Integer.valueOf(mMap.get("parent_idx"));
		for (int i = 0; i< adapter.getCount(); i ++){
			HashMap<String, String> map = (HashMap<String, String>)adapter.getItem(i);
			int idx = Integer.valueOf(map.get("idx"));
			if (idx == parentIdx){
				mSpinner.setSelection(i);
				mRadioSubCategory.setChecked(true);
				return;
			}
		}
		int type = Integer.valueOf(mMap.get("w1"));
		if (type == FinanceDatabase.TYPE_INCOME)
			mRadioIncome.setChecked(true);
		else
			mRadioExpense.setChecked(true);
	}
	
    /** Called when the activity is first created. */
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The launching intent must carry extras, because "_id" is always read from them.
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("themeId")){
			setTheme(extras.getInt("themeId"));
		}

        setContentView(R.layout.category_editor);

        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB &&
        		getParent() == null){
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(true);	// Enable Up buttton on action bar
        }
        
        mEtName = (EditText) findViewById(R.id.etName);
        mEtDesc = (EditText) findViewById(R.id.etDescription);

		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		mRadioIncome = (RadioButton) findViewById(R.id.radioIncome);
		mRadioExpense = (RadioButton) findViewById(R.id.radioExpense);
		mRadioSubCategory = (RadioButton) findViewById(R.id.radioSubCategory);
		mId = extras.getLong("_id");
		mList = FinanceUtility.getCategoryList();
		// The first entry of the loaded list is dropped, so it is never offered as a parent,
		// counted for seq or idx, or checked for duplicate names.
		mList.remove(0);

		int selectPos = 0;		
		for (int i = 0 ;i < mList.size(); i ++){
			HashMap<String, String> map = mList.get(i);
			try{
				int seq = Integer.valueOf(map.get("seq"));
				int idx = Integer.valueOf(map.get("idx"));
				
				// Running maxima start at 0, so with an empty list a new category gets seq 1 and
				// idx 1.
				mMaxSeq = (mMaxSeq > seq) ? mMaxSeq : seq;
				mMaxIdx = (mMaxIdx > idx) ? mMaxIdx : idx;
				
				long itemId = Long.valueOf(map.get("_id"));
				if (itemId == mId){
					selectPos = i;
					mMap = map;
				}			
			}catch (Exception e){
				Log.e(TAG, "Number format error, dump map:" + map.toString());
			}
		}
		
		AnyPosFilterAdapter adapter = new AnyPosFilterAdapter( this, mList, R.layout.my_simple_spinner_item,
				new String[] {"name", "w1"}, new int[]{R.id.text1, R.id.imageView1});
		adapter.setDropDownViewResource(R.layout.category_dropdown_list_item);
		adapter.setViewBinder(new SimpleAdapter.ViewBinder(){
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean handled = false;
				if (view.getId() ==  R.id.imageView1){
					// The "w1" value picks the icon: "0" green, "1" red, anything else yellow,
					// matching the type 0 and 1 written by the OK handler.
					if (textRepresentation.compareTo("0") == 0)
						view.setBackgroundResource(R.drawable.inbox_green);
					else if (textRepresentation.compareTo("1") == 0)
						view.setBackgroundResource(R.drawable.outbox_red);
					else
						view.setBackgroundResource(R.drawable.button_shuffle_yellow);
					handled = true;
				}
				return handled;
			}});
		mSpinner = (Spinner) findViewById(R.id.spinnerSubCategory);
		mSpinner.setAdapter(adapter);
		// Checks are cleared before the listener is attached; the later setChecked calls then fire
		// the listener and set the spinner's enabled state.
		mRadioGroup.clearCheck();
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Spinner mSpinner = (Spinner) findViewById(R.id.spinnerSubCategory);
				switch (checkedId){
					case R.id.radioSubCategory:
						mSpinner.setEnabled(true);
						break;
					case R.id.radioIncome:
					case R.id.radioExpense:
						mSpinner.setEnabled(false);
						break;
					default:
						Log.d(TAG, "checkedId" + checkedId);
						break;
				}
			}});

		// A non-existent "_id" leaves mMap null, and setSelection would then fail reading
		// "parent_idx".
		if (mId != -1){
			if (mMap != null && mMap.containsKey("name")){
				mOrginalName = mMap.get("name").trim();
				mEtName.setText(mOrginalName);
			}else{
				Log.e(TAG, "mMap == null or doesn't containt key:[name]");
			}
			setSelection(selectPos);
		}else{
			mRadioExpense.setChecked(true);
		}
		
		Button cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    setResult(RESULT_CANCELED);
				finish();
			}
		});

		Button okButton = (Button) findViewById(R.id.btnOk);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int id = mRadioGroup.getCheckedRadioButtonId();
				// Income and expense use the top-level indexes from FinanceUtility; a sub-category
				// takes its type and parent from the chosen spinner entry.
				int type = 0, parentIdx = 0;
				String name = mEtName.getText().toString().trim();
				switch (id){
				case R.id.radioIncome:
					type = FinanceDatabase.TYPE_INCOME;
					parentIdx = FinanceUtility.getCategoryIncomeIndex();
					break;
				case R.id.radioExpense:
					type = FinanceDatabase.TYPE_EXPENSE;
					parentIdx = FinanceUtility.getCategoryExpenseIndex();
					break;
				case R.id.radioSubCategory:
					HashMap<String, String> map = (HashMap<String, String>) mSpinner.getSelectedItem();
					type = Integer.valueOf(map.get("w1"));
					parentIdx = Integer.valueOf(map.get("idx"));
					break;
				}

				// An empty name is only logged; nothing is saved and the screen stays open.
				if (name.compareTo("") == 0)
					Log.e(TAG,"Category name can't be empty!");
				else{
					ContentValues cv = new ContentValues();
					cv.put("w1", type);
					cv.put("name", name);
					cv.put("description", mEtDesc.getText().toString().trim());
					cv.put("parent_idx", parentIdx);
					if (mId == -1){
						// New names are checked against every loaded category; a match shows a
						// dialog and leaves the form open.
						if (isNameExists(name, type)){
							new AlertDialog.Builder(FinanceCategoryEditor.this)
							.setTitle(getText(R.string.information))
							.setMessage(R.string.category_name_existed)
							.setPositiveButton(R.string.string_ok,
									new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog,int whichButton){}
									}).create().show();
							return;
						}else{
							/* Insert into category table */
							int seq = mMaxSeq + 1;
							cv.put("seq", seq);
							cv.put("idx", mMaxIdx + 1);
							getContentResolver().insert(FinanceDatabase.URI_CATEGORY, cv);
							
							/* Insert into report_filter table */
							Intent intent = new Intent();
							intent.putExtra("seq", seq);
							Log.d(TAG, "seq=" + seq);
						    // The caller receives the new seq in the result intent.
						    setResult(RESULT_OK, intent);
							
							Cursor cursor = FinanceUtility.myManagedQuery(FinanceCategoryEditor.this,
									FinanceDatabase.URI_REPORT, new String[]{"name", "w1"}, "w10=1", null, null);
							cursor.moveToFirst();
							// The getCount check skips the loop for an empty cursor; isLast ends
							// it after the final row.
							while(cursor.getCount() > 0){
								cv = new ContentValues();
								cv.put("name", cursor.getString(0));
								cv.put("type", "category");
								cv.put("idx", seq);
								int report = cursor.getInt(1);
								/* Reports 4 to 6 don't take income categories. */
								if (!(report >= 4 && report <= 6 &&  type == FinanceDatabase.TYPE_INCOME))
									getContentResolver().insert(FinanceDatabase.URI_REPORT_FILTER, cv);
									
								if (cursor.isLast())
									break;
								else
									cursor.moveToNext();
							}
						}
					}else{
						// When editing, the duplicate check runs only if the name changed, so
						// saving an unchanged name is allowed.
						if(mOrginalName.compareTo(name) != 0 && isNameExists(name, type)){
							new AlertDialog.Builder(FinanceCategoryEditor.this)
							.setTitle(getText(R.string.information))
							.setMessage(R.string.category_name_existed)
							.setPositiveButton(R.string.string_ok,
									new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog,int whichButton){}
									}).create().show();
							return;
						}else{
							int idx = Integer.valueOf(mMap.get("idx"));
							// A category whose own idx equals the chosen parent index is not
							// saved, and the screen stays open.
							if (idx == parentIdx){
								Log.e(TAG, "Can't use itself as parent!");
								return;
							}else
								getContentResolver().update(FinanceDatabase.URI_CATEGORY,
										cv, "_id=" + mId, null);							
						}
					}
					// Reached only after a successful insert or update.
					finish();
				}
			}
		});
    }

    /**
     * Linear scan comparing the trimmed stored names with the given name, case-sensitively; the
     * type argument does not take part in the match.
     */
    boolean isNameExists(String name, int type){
    	    	
    	for (int i = 0; i < mList.size(); i ++){
    		HashMap<String, String> map = mList.get(i); 
    		String mapName = map.get("name").trim();
    		if (name.compareTo(mapName) == 0)
    			return true;
    	}
    	return false;
    }

	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		// The action bar home button opens a calculator dialog instead of leaving the screen;
		// every item is reported as handled.
		case android.R.id.home:
			CalculatorDialog dialog = new CalculatorDialog(FinanceCategoryEditor.this);
			dialog.show();
			return true;
		}
		return true;		
	}	
}
