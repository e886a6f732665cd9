/*
 * Lists scheduled (recurring) transactions from the scheduled-transaction provider. The user can
 * show only overdue rows, sort by next time or amount in either direction, and act on a row
 * through a quick-action popup. onCreate wires the spinners and the sort button and restores their
 * state from the "FinanceAccountView" preferences. Every control change calls onResume, which
 * rebuilds the query, cursor, adapter and click listeners from the current control state. A row
 * click stores mSelectPos and mSelectId, which showQuickAction and its handlers read back through
 * the shared mCursor, and onPause writes the control state back for the next launch.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FinanceScheduleTransView extends Activity {
	/**
	 * Preference keys inside the "FinanceAccountView" file; onCreate reads them and onPause writes
	 * them.
	 */
	public final static String KEY_SCHEDULED_TRANS_VIEW_SORT_ORDER = "scheduled-sort order";
	public final static String KEY_SCHEDULED_TRANS_VIEW_FILTER = "scheduled-filter";
	public final static String KEY_SCHEDULED_TRANS_VIEW_SORT_TYPE = "scheduled-sort type";

	private static final String TAG = "FinanceScheduleTransView";
	private ListView mListView;
	SimpleCursorAdapter mAdapter;
	private Cursor mCursor;
	private boolean mEnterAllMode = false;
	/**
	 * Appended directly after the ORDER BY column in onResume, so it keeps its leading space.
	 */
	String mSortOrder = " asc";
	/**
	 * Position and row id of the last clicked row; the quick-action handlers rely on these being
	 * set before showQuickAction runs.
	 */
	private int mSelectPos;
	private long mSelectId;
	/**
	 * The popup currently shown; each action handler closes it through its window.
	 */
	QuickActions qa = null;
	Spinner mSpinnerSortFilter, mSpinnerSortType;
	ImageButton mBtnSortOrder;

	// Message 0 refreshes the list
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				onResume();
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the inflated views pick it up.
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("themeId"))
			setTheme(extras.getInt("themeId"));

		setContentView(R.layout.scheduled_trans_viewer);

		// When hosted inside a parent activity the action bar belongs to the parent, so it is only
		// adjusted when running on its own on API 11 or later.
		if (Build.VERSION.SDK_INT >= 11 && getParent() == null) {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mSpinnerSortFilter = (Spinner) findViewById(R.id.spinnerSortFilter);
		mSpinnerSortType = (Spinner) findViewById(R.id.spinnerSortType);
		mBtnSortOrder = (ImageButton) findViewById(R.id.imageButton1);

		// With nothing saved, both spinners start at position 0 and the sort button starts
		// selected, which means descending.
		SharedPreferences p = getSharedPreferences(
				"FinanceAccountView", 0);
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter
				.createFromResource(this, R.array.scheduled_trans_filter,
						R.layout.my_simple_spinner_item);
		arrayAdapter
				.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		mSpinnerSortFilter.setAdapter(arrayAdapter);
		mSpinnerSortFilter.setSelection(p.getInt(KEY_SCHEDULED_TRANS_VIEW_FILTER, 0));

		arrayAdapter = ArrayAdapter.createFromResource(this,
				R.array.scheduled_trans_sort, R.layout.my_simple_spinner_item);
		arrayAdapter
				.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		mSpinnerSortType.setAdapter(arrayAdapter);
		mSpinnerSortType.setSelection(p.getInt(KEY_SCHEDULED_TRANS_VIEW_SORT_TYPE, 0));
		// A filter change rebuilds the query and the list by calling onResume directly.
		mSpinnerSortFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				onResume();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// The button's selected state decides the direction (selected means " desc"), and onPause
		// saves that state.
		mBtnSortOrder.setSelected(p.getBoolean(KEY_SCHEDULED_TRANS_VIEW_SORT_ORDER, true));
		if (mBtnSortOrder.isSelected())
			mSortOrder = " desc";
		else
			mSortOrder = " asc";
		mBtnSortOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The order is read from the button's state before it is toggled: a selected
				// (descending) button switches to " asc" and becomes unselected.
				if (v.isSelected())
					mSortOrder = " asc";
				else
					mSortOrder = " desc";
				v.setSelected(!v.isSelected());
				onResume();
			}
		});
		mSpinnerSortType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				onResume();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		TextView tv = (TextView) findViewById(R.id.tvMsg);
		tv.setText(getText(R.string.recurring_view));

		// Opens the editor with rowId -1L instead of an existing id, and with isRecurring set.
		ImageButton btn = (ImageButton) findViewById(R.id.btnNew);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent act = new Intent(FinanceScheduleTransView.this,
						FinanceRegisterEditor.class);
				act.putExtra("rowId", -1L);
				act.putExtra("isRecurring", true);
				act.putExtra("themeId", Finance_androidActivity.mThemeId);
				startActivity(act);
			}
		});
		mListView = (ListView) findViewById(R.id.listView1);
		// Set gesture detection when hosted in a tab
		if (getParent() != null) {
			gestureDetector = new GestureDetector(new MyGestureDetector(
					getParent()));
			View.OnTouchListener gestureListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};
			mListView.setOnTouchListener(gestureListener);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume and also directly from each control, the handler and dialog
		// dismissal, so it rebuilds everything from scratch. Filter position 1 produces a clause
		// like "time_next < <now in ms>", and any other position leaves the where clause empty.
		String whereString = "";
		if (mSpinnerSortFilter.getSelectedItemPosition() == 1) {
			Date today = new Date();
			whereString = "time_next" + " < "
					+ today.getTime();
		}

		String sortString = "";
		// Position 0 picks time_next and position 1 picks amount, and the direction is then
		// appended, giving for example "amount desc".
		switch (mSpinnerSortType.getSelectedItemPosition()) {
		case 0:
			sortString += "time_next";
			break;
		case 1:
			sortString += "amount";
			break;
		}
		sortString += mSortOrder;

		mCursor = FinanceUtility.myManagedQuery(this,
				FinanceDatabase.URI_SCHEDULED_TRANSACTION, null, whereString,
				null, sortString);
		// Columns bind to views by their position in the two arrays, so _id and to_account land on
		// view1 and text_register_balance, which MyViewBinder matches by view id.
		mAdapter = new SimpleCursorAdapter(
				this,
				R.layout.register_list_item,
				mCursor,
				new String[] { "time_next",
						"payee_idx",
						"amount",
						"clr_R",
						"ref",
						"category_id",
						"_id",
						"to_account" },
				new int[] { R.id.text_date, R.id.text_payee, R.id.text_amount,
						R.id.text_rc, R.id.text_ref, R.id.text_category,
						R.id.view1, R.id.text_register_balance });

		mAdapter.setViewBinder(new MyViewBinder());
		// Listeners are registered again on each resume, so they follow the getLongClickShowMenu
		// setting at that moment. If long-click shows the menu, a plain click opens the editor;
		// otherwise a plain click shows the popup. isOwnTab makes taps do nothing while another
		// tab is current.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				mSelectPos = position;
				mSelectId = id;
				if (isOwnTab()) {
					if (FinanceUtility.getLongClickShowMenu()) {
						Intent act = new Intent(FinanceScheduleTransView.this,
								FinanceRegisterEditor.class);
						act.putExtra("rowId",
								mSelectId);
						act.putExtra("isRecurring", true);
						act.putExtra("themeId",
								Finance_androidActivity.mThemeId);
						startActivity(act);
					} else {
						showQuickAction(view);
					}
				}
			}
		});
		if (FinanceUtility.getLongClickShowMenu()) {
			// Returning true consumes the long press, so no item click follows it.
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View view,
						int position, long id) {
					mSelectPos = position;
					mSelectId = id;
					if (isOwnTab()) {
						showQuickAction(view);
					}
					return true;
				}
			});
		}
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Formats each bound column; a false result lets SimpleCursorAdapter apply its default text
	 * binding, which happens for ref and for any column not matched here.
	 */
	class MyViewBinder implements SimpleCursorAdapter.ViewBinder {
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean bSet = false;
			// time_next
			if (columnIndex == cursor
					.getColumnIndex("time_next")) {
				TextView tv = (TextView) view;
				long time = cursor.getLong(columnIndex);
				if (time != Long.MIN_VALUE) {
					if (time < (new Date()).getTime())
						tv.setTextColor(Color.RED);
					else if (FinanceUtility.getThemeType() == FinanceUtility.THEME_WHITE)
						tv.setTextColor(getResources().getColor(
								R.color.light_blue));
					else
						tv.setTextColor(Color.WHITE);
					tv.setText(FinanceUtility.longToDateString(time));
				} else
					tv.setText(getText(R.string.expired));
				bSet = true;
			}
			// payee
			else if (columnIndex == cursor
					.getColumnIndex("payee_idx")) {
				TextView tv = (TextView) view;
				tv.setText(FinanceUtility.getPayeeStringById(cursor
						.getInt(columnIndex)));
				bSet = true;
			}
			// amount
			else if (columnIndex == cursor
					.getColumnIndex("amount")) {
				TextView tv = (TextView) view;
				tv.setText(FinanceUtility.formatAmount(cursor
						.getLong(columnIndex)));
				bSet = true;
			}
			// cleared / reconciled
			else if (columnIndex == cursor
					.getColumnIndex("clr_R")) {
				TextView tv = (TextView) view;
				// Only codes 42 and 88 set text; any other value leaves the text unchanged but
				// still reports the view as handled.
				int rc = cursor.getInt(columnIndex);
				if (rc == 42)
					tv.setText("clr");
				else if (rc == 88)
					tv.setText("R");
				bSet = true;
			} else if (columnIndex == cursor
					.getColumnIndex("ref")) {
				// ref falls through to the adapter's default text binding.
				bSet = false;
			}
			// category
			else if (columnIndex == cursor
					.getColumnIndex("category_id")) {
				TextView tv = (TextView) view;
				// A positive w6 value in the same row shows the split label in place of the
				// category name.
				int splitCount = cursor.getInt(cursor
						.getColumnIndex("w6"));
				if (splitCount > 0)
					tv.setText("-" + getText(R.string.split).toString() + "-");
				else
					tv.setText(FinanceUtility.getCategoryStringBySeq(cursor
							.getInt(columnIndex)));
				bSet = true;
			}
			// hidden
			else if (view.getId() == R.id.view1) {
				view.setVisibility(View.GONE);
				bSet = true;
			}
			// transfer account
			else if (view.getId() == R.id.text_register_balance) {
				TextView tv = (TextView) view;
				tv.setText(FinanceUtility.getAccountName(cursor
						.getInt(columnIndex)));
				bSet = true;
			}
			return bSet;
		}
	}

	/**
	 * Catches up a schedule. Each due occurrence, from time_next up to now and within time_end
	 * unless end_type is 0, saves a register entry when automatic is 1, records a snapshot and
	 * advances with getNextTime. Afterwards the row and its pattern are deleted if the series ran
	 * past its end; otherwise time_next and recurring_count are updated. The snapshots are then
	 * shown in a dialog, and the method always returns true.
	 */
	boolean enterAll(Cursor c) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		ContentValues cv = FinanceDatabase
				.getContentValues(c,
						FinanceDatabase.scheduled_transaction_list);
		long timeNext = cv.getAsLong("time_next");
		long timeEnd = cv.getAsLong("time_end");
		long now = (new Date()).getTime();
		int endType = cv
				.getAsInteger("end_type");
		long id = c
				.getLong(c.getColumnIndex("_id"));
		int patternIndex = cv
				.getAsInteger("pattern_index");

		// For example, if two occurrences are due, the loop runs twice and the list holds two
		// snapshots, each carrying the time_next it was entered for.
		while (timeNext <= now
				&& (timeNext <= timeEnd || endType == 0)) {
			if (c.getInt(c
					.getColumnIndex("automatic")) == 1)
				FinanceUtility.saveRecurringRegister(cv);
			// The copy is taken before time_next advances, so each snapshot keeps its own
			// occurrence time, and carries the _id the dialog's updateNextTime looks up.
			ContentValues ncv = new ContentValues(cv);
			ncv.put("_id", id);
			list.add(ncv);

			timeNext = FinanceUtility.getNextTime(c, timeNext);
			cv.put("time_next", timeNext);
		}

		// The comparison is against the cursor's original value, so nothing is written when no
		// occurrence was due.
		if (timeNext != c.getLong(c
				.getColumnIndex("time_next"))) {
			// Remove expired recurring transaction and its pattern
			if (timeNext > timeEnd
					&& endType != 0) {
				getContentResolver().delete(
						FinanceDatabase.URI_SCHEDULED_TRANSACTION,
						"_id" + "=" + id, null);
				getContentResolver().delete(
						FinanceDatabase.getRecurringPatternUri(cv
								.getAsInteger("recurring_type") & 0xf),
						"_id" + "=" + patternIndex, null);
			} else {
				ContentValues ncv = new ContentValues();
				ncv.put("time_next", timeNext);
				ncv.put("recurring_count", FinanceUtility.getRecurringCount(c, timeNext));
				int cnt = getContentResolver().update(
						FinanceDatabase.URI_SCHEDULED_TRANSACTION, ncv,
						"_id" + "="
								+ c.getLong(c.getColumnIndex("_id")), null);
				if (cnt <= 0) {
					Log.e(TAG, "Update schedule transaction failed!");
				}
			}
		}

		FinanceRecurringListDialog dlg = new FinanceRecurringListDialog(this,
				list);
		dlg.show();
		// Dismissing the dialog rebuilds the list so it shows the updated or removed row.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onResume();
			}
		});

		return true;
	}

	/**
	 * Moves mCursor to the clicked row and builds the popup. Edit, delete and skip always appear;
	 * enter-all appears only when time_next is before now, and enter-next only while time_next is
	 * within time_end or end_type is 0. For example, an overdue row with end_type 0 shows all five
	 * items. The handlers read mCursor when clicked, so they act on whichever row it points to at
	 * that moment.
	 */
	void showQuickAction(View v) {
		qa = new QuickActions(v);
		boolean showEnterNext = false;
		boolean showEnterAll = false;

		// Titles are taken by index 0 to 4, in the order edit, delete, enter all, enter next,
		// skip.
		String item[] = getResources().getStringArray(
				R.array.menu_item_schedule_trans_view);
		mCursor.moveToPosition(mSelectPos);
		long now = (new Date()).getTime();
		long timeNext = mCursor.getLong(mCursor
				.getColumnIndex("time_next"));
		long timeEnd = mCursor.getLong(mCursor
				.getColumnIndex("time_end"));
		int endType = mCursor.getInt(mCursor
				.getColumnIndex("end_type"));

		if (timeNext < now) {
			showEnterAll = true;
		}

		if (timeNext <= timeEnd || endType == 0) {
			showEnterNext = true;
		}

		ActionItem edit = new ActionItem();
		edit.setTitle(item[0]);
		edit.setIcon(this.getResources().getDrawable(
				R.drawable.document_edit_sticker));
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent act = new Intent(FinanceScheduleTransView.this,
						FinanceRegisterEditor.class);
				act.putExtra("rowId", mSelectId);
				act.putExtra("isRecurring", true);
				act.putExtra("themeId", Finance_androidActivity.mThemeId);
				startActivity(act);
				if (qa != null)
					qa.window.dismiss();

			}
		});

		ActionItem del = new ActionItem();
		del.setTitle(item[1]);
		del.setIcon(this.getResources().getDrawable(R.drawable.bin_sticker));
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the split rows keyed by seq, then the pattern row at pattern_index in
				// the table chosen by the low four bits of recurring_type, then the schedule row,
				// and finally refreshes the list.
				long id = mCursor.getLong(mCursor
						.getColumnIndex("_id"));
				int seq = mCursor.getInt(mCursor
						.getColumnIndex("seq"));
				Uri uri = FinanceDatabase
						.getRecurringPatternUri(mCursor.getInt(mCursor
								.getColumnIndex("recurring_type"))
								& 0xf);

				getContentResolver().delete(
						FinanceDatabase.URI_SPLIT_RECURRING,
						"register_seq" + "=" + seq, null);
				int idx = mCursor
						.getInt(mCursor
								.getColumnIndex("pattern_index"));
				getContentResolver().delete(uri,
						"_id" + "=" + idx, null);
				getContentResolver().delete(
						FinanceDatabase.URI_SCHEDULED_TRANSACTION,
						"_id" + "=" + id, null);
				onResume();

				if (qa != null)
					qa.window.dismiss();
			}
		});

		ActionItem enterAll = new ActionItem();
		enterAll.setTitle(item[2]);
		enterAll.setIcon(this.getResources().getDrawable(
				R.drawable.calendar_sticker));
		enterAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (qa != null)
					qa.window.dismiss();
				mEnterAllMode = true;
				enterAll(mCursor);
			}
		});

		ActionItem enterNext = new ActionItem();
		enterNext.setTitle(item[3]);
		enterNext.setIcon(this.getResources().getDrawable(
				R.drawable.alarm_clock_sticker));
		enterNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (qa != null)
					qa.window.dismiss();
				// A true result from enterNextTime or updateNextTime shows the expired toast.
				if (enterNextTime(mCursor))
					showToast(R.string.schedule_trans_expired);
			}
		});

		ActionItem skipNext = new ActionItem();
		skipNext.setTitle(item[4]);
		skipNext.setIcon(this.getResources().getDrawable(
				R.drawable.alarm_clock_red));
		skipNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (qa != null)
					qa.window.dismiss();
				// Skip advances time_next without saving a register entry, then refreshes.
				if (FinanceUtility.updateNextTime(mCursor))
					showToast(R.string.schedule_trans_expired);
				onResume();
			}
		});

		qa.addActionItem(edit);
		qa.addActionItem(del);
		if (showEnterAll)
			qa.addActionItem(enterAll);
		if (showEnterNext)
			qa.addActionItem(enterNext);
		qa.addActionItem(skipNext);

		qa.setAnimationStyle(QuickActions.ANIM_AUTO);
		qa.show();
	}

	/**
	 * Running on its own always counts as its own tab; when embedded, it counts only while the
	 * host's current tab index is 4.
	 */
	boolean isOwnTab() {
		if (getParent() == null)
			return true;
		return Finance_androidActivity.getTabHost().getCurrentTab() == 4 ? true
				: false;
	}

	@Override
	public void onBackPressed() {
		// When embedded, back is passed to the host activity.
		if (getParent() != null)
			getParent().onBackPressed();
		else
			super.onBackPressed();
		
	}

	private GestureDetector gestureDetector;

	/**
	 * Enters one occurrence. A manual schedule (automatic 0) opens the editor prefilled under
	 * "recurring_manual" with register values built from the row; an automatic one is saved
	 * directly. In both cases updateNextTime advances time_next right away, before any editor
	 * save, and its result is returned.
	 */
	boolean enterNextTime(Cursor c) {
		ContentValues cv = new ContentValues();
		FinanceDatabase.getRegisterFromRecurring(c, cv);

		if (c.getInt(c
				.getColumnIndex("automatic")) == 0) {
			// The editor finds the schedule's split lines by its seq.
			cv.put("seq", c.getInt(c.getColumnIndex("seq")));
			Intent act = new Intent(this, FinanceRegisterEditor.class);
			act.putExtra("rowId", -1L);
			act.putExtra("recurring_manual", cv);
			startActivity(act);
		} else {
			ContentValues recurring = FinanceDatabase
					.getContentValues(c,
							FinanceDatabase.scheduled_transaction_list);
			FinanceUtility.saveRecurringRegister(recurring);
		}
		return FinanceUtility.updateNextTime(c);
	}

	void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	void showToast(int id) {
		Toast.makeText(this, getText(id).toString(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so that onCreate restores the last state shown; commit writes
		// synchronously.
		SharedPreferences p = getSharedPreferences(
				"FinanceAccountView", 0);
		SharedPreferences.Editor e = p.edit();
		e.putInt(KEY_SCHEDULED_TRANS_VIEW_FILTER, mSpinnerSortFilter.getSelectedItemPosition());
		e.putInt(KEY_SCHEDULED_TRANS_VIEW_SORT_TYPE, mSpinnerSortType.getSelectedItemPosition());
		e.putBoolean(KEY_SCHEDULED_TRANS_VIEW_SORT_ORDER, mBtnSortOrder.isSelected());
		e.commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; open calculator
			CalculatorDialog dialog = new CalculatorDialog(this);
			dialog.show();
			break;
		default:
			break;
		}
		// Returns true for every item, including items not handled above.
		return true;
	}
}
