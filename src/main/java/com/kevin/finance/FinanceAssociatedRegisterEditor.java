/*
 * Adds or edits one rule of finance_associate_register (extra "_id", -1 = new). The condition is a
 * transfer between two accounts or a category (the blank entry means any), optionally with a
 * payee; -1 stands for "any" in every condition column. When FinanceUtility.checkAssociateRegister
 * finds a new register row that matches, it adds a row on target_account with target_category and
 * target_payee, for the fixed amount (type 0) or for rate times the row's amount (type 1).
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.List;

public class FinanceAssociatedRegisterEditor extends Activity {
	/**
	 * -1 means a new rule. It is replaced in onCreate by the "_id" extra.
	 */
	long mId = -1;
	Spinner mSpinnerFrom, mSpinnerTo, mSpinnerCondCategory, mSpinnerCondPayee;
	Spinner mSpinnerAccount, mSpinnerCategory, mSpinnerPayee;
	RadioButton mRbTransfer, mRbCategory, mRbFix, mRbRate;
	CheckBox mCbPayee;
	FinanceKeyboardEditText mEditAmount;
	EditText mEtRate;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The theme comes from the first source that yields one: the extra, then the main
		// activity's static theme id if it is non-zero, then the stored preference.
		if (extras.containsKey("themeId"))
			setTheme(extras.getInt("themeId"));
		else if (Finance_androidActivity.mThemeId != 0)
			setTheme(Finance_androidActivity.mThemeId);
		else {
			SharedPreferences s = this.getSharedPreferences("FinanceAccountView", 0);
			setTheme(FinanceUtility.getThemeId(s));
		}
		setContentView(R.layout.associate_register_editor);
		// The action bar exists from Honeycomb on. It is set up only when this activity is not
		// embedded in a parent activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getParent() == null) {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Each spinner gets its own list from FinanceUtility, so the seven adapters share no list
		// object.
		mSpinnerFrom = initSpinner(R.id.Spinner01, FinanceUtility.getAccountOpnedList());
		mSpinnerTo = initSpinner(R.id.Spinner02, FinanceUtility.getAccountOpnedList());
		mSpinnerCondCategory = initSpinner(R.id.Spinner03, FinanceUtility.getCategoryList());
		mSpinnerCondPayee = initSpinner(R.id.spinner1, FinanceUtility.getPayeeList());
		mSpinnerAccount = initSpinner(R.id.spinnerAccount, FinanceUtility.getAccountOpnedList());
		mSpinnerCategory = initSpinner(R.id.spinnerCategory, FinanceUtility.getCategoryList());
		mSpinnerPayee = initSpinner(R.id.spinnerPayee, FinanceUtility.getPayeeList());
		mRbTransfer = (RadioButton) findViewById(R.id.radioButtonTransfer);
		mRbCategory = (RadioButton) findViewById(R.id.radioButtonCategory);
		mRbFix = (RadioButton) findViewById(R.id.radioFix);
		mRbRate = (RadioButton) findViewById(R.id.radioRate);
		mCbPayee = (CheckBox) findViewById(R.id.cbPayee);
		mEditAmount = (FinanceKeyboardEditText) findViewById(R.id.etAmount);
		mEtRate = (EditText) findViewById(R.id.editText1);

		// A new rule: any condition, no target, fixed amount 0.
		ContentValues cv = new ContentValues();
		// Every column named in associate_register_list starts at -1, meaning "any". type, amount
		// and rate are then overwritten with their own defaults.
		for (RecordStruct rs : FinanceDatabase.associate_register_list)
			cv.put(rs.m_name, -1);
		cv.put("type", 0);
		cv.put("amount", 0L);
		cv.put("rate", 0.0d);
		mId = extras.getLong("_id", -1);
		// When editing, the stored row's values replace the defaults through putAll. If no row
		// matches the id, the defaults stay.
		if (mId >= 0) {
			Cursor c = getContentResolver().query(FinanceDatabase.URI_ASSOCIATE_REGISTER, null, "_id=?",
					new String[] { "" + mId }, null);
			if (c.moveToFirst())
				cv.putAll(FinanceDatabase.getContentValues(c, FinanceDatabase.associate_register_list));
			c.close();
		}
		// Transfer mode needs both accounts set. For example, account_from 3 with account_to -1
		// opens in category mode.
		boolean transfer = cv.getAsInteger("account_from") != -1 && cv.getAsInteger("account_to") != -1;
		mRbTransfer.setChecked(transfer);
		mRbCategory.setChecked(!transfer);
		FinanceUtility.setSpinnerSelection(cv.getAsInteger("account_from"), mSpinnerFrom);
		FinanceUtility.setSpinnerSelection(cv.getAsInteger("account_to"), mSpinnerTo);
		FinanceUtility.setSpinnerSelection(cv.getAsInteger("category_id"), mSpinnerCondCategory);
		// The payee condition is active only when a payee is stored. -1 leaves the box unchecked.
		mCbPayee.setChecked(cv.getAsInteger("payee_id") != -1);
		FinanceUtility.setSpinnerSelection(cv.getAsInteger("payee_id"), mSpinnerCondPayee);
		FinanceUtility.setSpinnerSelection(cv.getAsInteger("target_account"), mSpinnerAccount);
		FinanceUtility.setSpinnerSelection(cv.getAsInteger("target_category"), mSpinnerCategory);
		FinanceUtility.setSpinnerSelection(cv.getAsInteger("target_payee"), mSpinnerPayee);
		mRbFix.setChecked(cv.getAsInteger("type") == 0);
		// Any non-zero type shows as rate mode.
		mRbRate.setChecked(cv.getAsInteger("type") != 0);
		mEditAmount.setValue(cv.getAsLong("amount"));
		// The rate is kept as a fraction and edited as a percentage: 0.5 shows as 50.
		mEtRate.setText(FinanceUtility.formatDouble(cv.getAsDouble("rate") * 100));
		// This is called before the listeners are attached, so the enabled state of the spinners
		// and fields matches the loaded values from the start.
		updateEnabled();

		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateEnabled();
			}
		};
		// Only three buttons are watched. updateEnabled reads these same three to decide every
		// enabled state.
		mRbTransfer.setOnCheckedChangeListener(listener);
		mRbFix.setOnCheckedChangeListener(listener);
		mCbPayee.setOnCheckedChangeListener(listener);

		Button btn = (Button) findViewById(R.id.button_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn = (Button) findViewById(R.id.button_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean transfer = mRbTransfer.isChecked();
				ContentValues cv = new ContentValues();
				// A condition that does not apply is saved as -1 whatever its disabled spinner
				// shows. In category mode both accounts become -1; in transfer mode the category
				// becomes -1.
				cv.put("account_from", transfer ? FinanceUtility.getSpinnerSelection(mSpinnerFrom) : -1);
				cv.put("account_to", transfer ? FinanceUtility.getSpinnerSelection(mSpinnerTo) : -1);
				cv.put("category_id", transfer ? -1 : FinanceUtility.getSpinnerSelection(mSpinnerCondCategory));
				cv.put("payee_id", mCbPayee.isChecked() ? FinanceUtility.getSpinnerSelection(mSpinnerCondPayee) : -1);
				cv.put("target_account", FinanceUtility.getSpinnerSelection(mSpinnerAccount));
				cv.put("target_category", FinanceUtility.getSpinnerSelection(mSpinnerCategory));
				cv.put("target_payee", FinanceUtility.getSpinnerSelection(mSpinnerPayee));
				// 0 is a fixed amount and 1 is a rate, matching the checks used when loading.
				cv.put("type", mRbFix.isChecked() ? 0 : 1);
				// The sign of a fixed amount follows the target category when the rule is applied.
				cv.put("amount", Math.abs(mEditAmount.getLong()));
				// The percentage typed by the user is stored as a fraction: "12.5" becomes 0.125.
				cv.put("rate", FinanceUtility.getDouble(mEtRate.getText().toString()) / 100);
				// An existing id updates its row. Otherwise a new row is inserted.
				if (mId >= 0)
					getContentResolver().update(FinanceDatabase.URI_ASSOCIATE_REGISTER, cv, "_id=?",
							new String[] { "" + mId });
				else
					getContentResolver().insert(FinanceDatabase.URI_ASSOCIATE_REGISTER, cv);
				// RESULT_OK is set only on save. Cancel finishes without setting a result.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * Enables only the inputs that the chosen mode and the payee box make relevant.
	 */
	void updateEnabled() {
		mSpinnerFrom.setEnabled(mRbTransfer.isChecked());
		mSpinnerTo.setEnabled(mRbTransfer.isChecked());
		mSpinnerCondCategory.setEnabled(!mRbTransfer.isChecked());
		mSpinnerCondPayee.setEnabled(mCbPayee.isChecked());
		mEditAmount.setEnabled(mRbFix.isChecked());
		mEtRate.setEnabled(!mRbFix.isChecked());
	}

	/**
	 * SimpleAdapter shows each map's "name" value in text1, both in the closed spinner and in its
	 * drop-down rows.
	 */
	Spinner initSpinner(int id, List<HashMap<String, String>> list) {
		Spinner spinner = (Spinner) findViewById(id);
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.my_simple_spinner_item,
				new String[] { "name" }, new int[] { R.id.text1 });
		adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		spinner.setAdapter(adapter);
		return spinner;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button opens the calculator, as in the other editors.
		case android.R.id.home:
			CalculatorDialog dialog = new CalculatorDialog(this);
			dialog.show();
			break;
		}
		// Returns true for every item, so no menu item falls through to the default handling.
		return true;
	}
}
