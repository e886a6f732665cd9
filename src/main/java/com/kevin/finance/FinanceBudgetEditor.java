/*
 * Edits one budget row: the user picks a category, a budget period type and whether subcategories
 * count, and the amount is stored as twelve monthly columns. onCreate wires the views and, when an
 * _id above zero is passed, loads that row into a cursor and preselects the category, type and
 * checkbox. Choosing a type runs switchBudgetLimitUI, which shows the fields that type needs,
 * labels them and calls loadBudgetAmount to fill them from the cursor. OK runs saveBudgetAmount to
 * spread the entered figures over month1 to month12, then updates or inserts through the content
 * resolver.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FinanceBudgetEditor extends Activity {

	public static final String TAG = "FinanceBudgetEditor";

	private List<HashMap<String, String>> mCategoryList;

	private Spinner mSpinner;

	private Spinner mSpinnerType;

	private CheckBox mCheckBox;

	/**
	 * Stays -1 until onCreate reads the "_id" extra; only a value above zero loads a row and makes
	 * OK update instead of insert.
	 */
	private long mId = -1;

	/**
	 * Stays null for a new budget, so loadBudgetAmount leaves the fields untouched; otherwise it
	 * is moved to its first row once in onCreate and read again on every type change.
	 */
	private Cursor mEntry = null;

	LinearLayout mLLBudget[] = new LinearLayout[6];

	/**
	 * Labels and fields share indexes: index i is month i+1 for type 5, quarter i+1 for type 6,
	 * and only index 0 carries the amount for types 0 to 4.
	 */
	TextView mTVBudget[] = new TextView[12];

	ClearableEdit mCEBudget[] = new ClearableEdit[12];

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An explicit "themeId" extra wins, then the theme held by Finance_androidActivity if
		// nonzero, then the one derived from the stored preferences.
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("themeId"))
			setTheme(extras.getInt("themeId"));
		else if (Finance_androidActivity.mThemeId != 0)
			setTheme(Finance_androidActivity.mThemeId);
		else {
			SharedPreferences s = this.getSharedPreferences(
					"FinanceAccountView", 0);
			setTheme(FinanceUtility.getThemeId(s));
		}

		setContentView(R.layout.budget_editor);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mSpinnerType = (Spinner) findViewById(R.id.spinner2);

		mLLBudget[0] = (LinearLayout) findViewById(R.id.ll1);
		mLLBudget[1] = (LinearLayout) findViewById(R.id.ll2);
		mLLBudget[2] = (LinearLayout) findViewById(R.id.ll3);
		mLLBudget[3] = (LinearLayout) findViewById(R.id.ll4);
		mLLBudget[4] = (LinearLayout) findViewById(R.id.ll5);
		mLLBudget[5] = (LinearLayout) findViewById(R.id.ll6);
		mTVBudget[0] = (TextView) findViewById(R.id.tv1);
		mTVBudget[1] = (TextView) findViewById(R.id.tv2);
		mTVBudget[2] = (TextView) findViewById(R.id.tv3);
		mTVBudget[3] = (TextView) findViewById(R.id.tv4);
		mTVBudget[4] = (TextView) findViewById(R.id.tv5);
		mTVBudget[5] = (TextView) findViewById(R.id.tv6);
		mTVBudget[6] = (TextView) findViewById(R.id.tv7);
		mTVBudget[7] = (TextView) findViewById(R.id.tv8);
		mTVBudget[8] = (TextView) findViewById(R.id.tv9);
		mTVBudget[9] = (TextView) findViewById(R.id.tv10);
		mTVBudget[10] = (TextView) findViewById(R.id.tv11);
		mTVBudget[11] = (TextView) findViewById(R.id.tv12);
		mCEBudget[0] = (ClearableEdit) findViewById(R.id.et1);
		mCEBudget[1] = (ClearableEdit) findViewById(R.id.et2);
		mCEBudget[2] = (ClearableEdit) findViewById(R.id.et3);
		mCEBudget[3] = (ClearableEdit) findViewById(R.id.et4);
		mCEBudget[4] = (ClearableEdit) findViewById(R.id.et5);
		mCEBudget[5] = (ClearableEdit) findViewById(R.id.et6);
		mCEBudget[6] = (ClearableEdit) findViewById(R.id.et7);
		mCEBudget[7] = (ClearableEdit) findViewById(R.id.et8);
		mCEBudget[8] = (ClearableEdit) findViewById(R.id.et9);
		mCEBudget[9] = (ClearableEdit) findViewById(R.id.et10);
		mCEBudget[10] = (ClearableEdit) findViewById(R.id.et11);
		mCEBudget[11] = (ClearableEdit) findViewById(R.id.et12);

		mSpinner = (Spinner) findViewById(R.id.spinner1);
		mCategoryList = FinanceUtility.getCategoryList();
		// The first entry of the utility's list is dropped, so spinner positions index this
		// trimmed list; both the preselection loop and the OK handler rely on that same list.
		mCategoryList.remove(0);
		AnyPosFilterAdapter spinnerArrayAdapter = new AnyPosFilterAdapter(
				this, mCategoryList, R.layout.my_simple_spinner_item,
				new String[] { "name", "income_expense" }, new int[] {
						R.id.text1, R.id.imageView1 });
		spinnerArrayAdapter
				.setDropDownViewResource(R.layout.category_dropdown_list_item);
		spinnerArrayAdapter
				.setViewBinder(new SimpleAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Object data,
							String textRepresentation) {
						boolean handled = false;
						// Only the image view is handled here: "0" gives the green icon, "1" the
						// red one, anything else the yellow one; returning false for other views
						// lets SimpleAdapter bind the name text itself.
						switch (view.getId()) {
						case R.id.imageView1:
							if (textRepresentation.compareTo("0") == 0)
								view.setBackgroundResource(R.drawable.inbox_green);
							else if (textRepresentation.compareTo("1") == 0)
								view.setBackgroundResource(R.drawable.outbox_red);
							else
								view.setBackgroundResource(R.drawable.button_shuffle_yellow);

							handled = true;
							break;
						}

						return handled;
					}
				});
		mSpinner.setAdapter(spinnerArrayAdapter);

		mCheckBox = (CheckBox) findViewById(R.id.checkBox1);

		mId = extras.getLong("_id");
		if (mId > 0) {
			mEntry = FinanceUtility.myManagedQuery(this,
					FinanceDatabase.URI_BUDGET, null, "_id=" + mId, null, null);
			mEntry.moveToFirst();
			if (mEntry.getCount() > 0) {
				int catId = mEntry.getInt(mEntry
						.getColumnIndex("category_id"));
				// The loop does not stop at a match, so if two entries shared a seq the last one
				// would be selected; with no match the spinner keeps its default position.
				for (int i = 0; i < mCategoryList.size(); i++) {
					int seq = Integer.valueOf(mCategoryList.get(i).get("seq"));
					if (seq == catId)
						mSpinner.setSelection(i);
				}
				int w4 = mEntry.getInt(mEntry
						.getColumnIndex("w4"));
				// w4 is stored as the type position plus one; values above 7 keep only their low
				// three bits, e.g. 13 & 7 = 5, which selects position 4, the twelve-month total.
				if (w4 > 7)
					w4 = (w4 & 7);
				mSpinnerType.setSelection(w4 - 1);

				// w2 == 3 counts the subcategories in as well
				int w2 = mEntry.getInt(mEntry
						.getColumnIndex("w2"));
				if (w2 == 3)
					mCheckBox.setChecked(true);
				else
					mCheckBox.setChecked(false);
			}
		}

		Button button = (Button) findViewById(R.id.btnOk);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContentValues cv = new ContentValues();
				// budget table content values
				int pos, type;
				// The position indexes mCategoryList directly, since the adapter was built from
				// that same list.
				pos = mSpinner.getSelectedItemPosition();
				HashMap<String, String> map = mCategoryList.get(pos);
				cv.put("category_id",
						Integer.valueOf(map.get("seq")));
				if (mCheckBox.isChecked()) {
					cv.put("w2", 3);
				} else {
					cv.put("w2", 1);
				}
				// Stored one above the spinner position, matching the w4 - 1 used when loading.
				type = mSpinnerType.getSelectedItemPosition() + 1;
				cv.put("w4", type);
				saveBudgetAmount(mSpinnerType.getSelectedItemPosition(), cv);

				// insert to db
				if (mId > 0) {
					getContentResolver().update(FinanceDatabase.URI_BUDGET, cv,
							"_id=" + mId, null);
				} else {
					getContentResolver().insert(FinanceDatabase.URI_BUDGET, cv);
				}

				finish();
			}
		});

		Button cancel = (Button) findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Amounts reach the fields only through this listener: each selection rebuilds the visible
		// inputs and refills them from mEntry.
		mSpinnerType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long id) {
						switchBudgetLimitUI(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}

	/**
	 * Reverses saveBudgetAmount: types 0 and 2 show the current month's column, 1 and 3 the sum of
	 * the current quarter, 4 the sum of all twelve months, 5 each month separately and 6 each
	 * quarter's sum. Date.getMonth is 0-based, hence the +1 to reach column names month1 to
	 * month12.
	 */
	void loadBudgetAmount(int type) {
		Date date = new Date();
		if (mEntry != null && mEntry.getCount() > 0) {
			switch (type) {
			case 0:
			case 2: {
				// In March getMonth() is 2, so month3 is read.
				int m = date.getMonth() + 1;
				long amount;
				amount = mEntry.getLong(mEntry
						.getColumnIndex("month" + m));
				mCEBudget[0].setText(FinanceUtility.formatAmount(amount));

			}
				break;
			case 1:
			case 3: {
				// first month index (0-based) of the current quarter
				int m = (date.getMonth() / 3) * 3;
				long amount = 0;
				// E.g. in August getMonth() is 7, 7 / 3 * 3 = 6, so month7, month8 and month9 are
				// summed.
				amount += mEntry
						.getLong(mEntry
								.getColumnIndex("month" + (m + 1)));
				amount += mEntry
						.getLong(mEntry
								.getColumnIndex("month" + (m + 2)));
				amount += mEntry
						.getLong(mEntry
								.getColumnIndex("month" + (m + 3)));
				mCEBudget[0].setText(FinanceUtility.formatAmount(amount));
			}
				break;
			case 4: {
				long amount = 0;
				for (int i = 1; i <= 12; i++) {
					amount += mEntry.getLong(mEntry
							.getColumnIndex("month" + i));
				}
				mCEBudget[0].setText(FinanceUtility.formatAmount(amount));
			}
				break;
			case 5: {
				for (int i = 0; i < 12; i++) {
					long amount;
					amount = mEntry
							.getLong(mEntry
									.getColumnIndex("month"
											+ (i + 1)));
					mCEBudget[i].setText(FinanceUtility.formatAmount(amount));
				}
			}
				break;
			case 6: {
				// Field i gets months 3i+1 to 3i+3, e.g. i = 2 sums month7 to month9.
				for (int i = 0; i < 4; i++) {
					long amount = 0;
					for (int j = 1; j <= 3; j++) {
						amount += mEntry.getLong(mEntry
								.getColumnIndex("month"
										+ ((i * 3) + j)));
					}
					mCEBudget[i].setText(FinanceUtility.formatAmount(amount));
				}
			}
				break;
			}
		}
	}

	/**
	 * Turns the entered figures into twelve monthly columns in cv according to the type position.
	 * Division truncates, so a quarterly 100 becomes 33 per month and reloads as 99; types 2 and 3
	 * write only the current month or quarter and leave the rest at zero.
	 */
	void saveBudgetAmount(int type, ContentValues cv) {
		Date date = new Date();
		long amount;
		// Read before the switch even for types 5 and 6, which overwrite it with their own fields.
		amount = FinanceUtility.getFormatNumber(mCEBudget[0].getText()
				.toString());

		// reset all to 0
		for (int i = 1; i <= 12; i++) {
			// Without this, types 2 and 3 would leave the other months out of cv, and an update
			// would keep their old values.
			cv.put("month" + i, 0);
		}

		// spread the entered amount over the monthly columns
		switch (type) {
		// Type 0 repeats the amount in every month; type 1 below divides it by three first, since
		// loading type 1 sums a quarter.
		case 0: {
			for (int i = 0; i < 12; i++) {
				cv.put("month" + (i + 1), amount);
			}
		}
			break;
		case 1: {
			amount /= 3;
			for (int i = 0; i < 12; i++) {
				cv.put("month" + (i + 1), amount);
			}
		}
			break;
		case 2: {
			int m = date.getMonth() + 1;
			cv.put("month" + m, amount);
		}
			break;
		case 3: {
			amount /= 3;
			// E.g. getMonth() 10 gives m = 9, so month10 to month12 each get a third.
			int m = date.getMonth();
			m /= 3;
			m *= 3;
			cv.put("month" + (m + 1), amount);
			cv.put("month" + (m + 2), amount);
			cv.put("month" + (m + 3), amount);
		}
			break;
		case 4: {
			amount /= 12;
			for (int i = 0; i < 12; i++) {
				cv.put("month" + (i + 1), amount);
			}
		}
			break;
		case 5: {
			for (int i = 0; i < 12; i++) {
				amount = FinanceUtility.getFormatNumber(mCEBudget[i].getText()
						.toString());
				cv.put("month" + (i + 1), amount);
			}
		}
			break;
		case 6: {
			for (int i = 0; i < 4; i++) {
				amount = FinanceUtility.getFormatNumber(mCEBudget[i].getText()
						.toString()) / 3;
				for (int j = 0; j < 3; j++) {
					cv.put("month" + (i * 3 + j + 1), amount);
				}
			}
		}
			break;
		}

		Log.d(TAG, "content value:" + cv.toString());
	}

	/**
	 * Needs the view arrays filled in onCreate; it lays out and labels the inputs for the type,
	 * then refills them.
	 */
	void switchBudgetLimitUI(int type) {
		Date today = new Date();

		// Row 0 always stays visible; type 6 adds row 1 and type 5 rows 1 to 5.
		for (int i = 1; i < mLLBudget.length; i++) {
			mLLBudget[i].setVisibility(View.GONE);
		}

		if (type == 6) {
			mLLBudget[1].setVisibility(View.VISIBLE);
		} else if (type == 5) {
			mLLBudget[1].setVisibility(View.VISIBLE);
			mLLBudget[2].setVisibility(View.VISIBLE);
			mLLBudget[3].setVisibility(View.VISIBLE);
			mLLBudget[4].setVisibility(View.VISIBLE);
			mLLBudget[5].setVisibility(View.VISIBLE);
		}

		// Types 0 to 4 take a single amount, so the second label and field are hidden.
		if (type <= 4) {
			mTVBudget[1].setVisibility(View.GONE);
			mCEBudget[1].setVisibility(View.GONE);
		} else {
			mTVBudget[1].setVisibility(View.VISIBLE);
			mCEBudget[1].setVisibility(View.VISIBLE);
		}

		switch (type) {
		case 0:
		case 1: {
			mTVBudget[0].setText(R.string.string_amount);
		}
			break;
		case 2: {
			mTVBudget[0].setText(DateFormat.format("MMM", today));
		}
			break;
		case 3: {
			// getMonth() 10 gives 10 / 3 + 1, so the label reads Q4.
			int q = today.getMonth();
			q /= 3;
			q += 1;
			mTVBudget[0].setText("Q" + q);
		}
			break;
		case 4: {
			// Date.getYear counts from 1900, so the offset is added back for display.
			mTVBudget[0].setText("" + (today.getYear() + 1900));
		}
			break;
		case 5: {
			// The 1st exists in every month, so setMonth cannot roll into the next one.
			today.setDate(1);
			for (int i = 0; i < 12; i++) {
				today.setMonth(i);
				mTVBudget[i].setText(DateFormat.format("MMM", today));
			}
		}
			break;
		case 6: {
			for (int i = 0; i < 4; i++) {
				mTVBudget[i].setText("Q" + (i + 1));
			}
		}
			break;
		}

		// Runs last so the amounts land in the fields just shown and labelled.
		loadBudgetAmount(type);
	}
}
