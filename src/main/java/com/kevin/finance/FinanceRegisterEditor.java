/*
 * Adds or edits one register row, or one scheduled transaction when "isRecurring" is set. Extras:
 * "rowId" (-1 = new; otherwise the _id of finance_register, or of finance_scheduled_transaction
 * with "isRecurring"), "account_id" (account seq preselected for a new row), "themeId", and
 * "recurring_manual" (ContentValues of a schedule whose next occurrence is entered as a new row).
 * A row is a category row, a transfer to another account (category_id -1, from_account = that
 * account, mirror row linked through finance_transaction) or a split (w6 lines in finance_split).
 * On OK the result carries the String extras "add", "remove" and "modify": space separated _ids
 * of the register rows that were inserted, deleted or updated.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FinanceRegisterEditor extends Activity {
	static final int ACTIVITY_SPLIT_EDITOR = 0, ACTIVITY_RECURRING_PATTERN = 1;
	/**
	 * clr_R value by spinnerClr position: none, "clr", "R".
	 */
	static final int CLR_CODES[] = { 0, 42, 88 };

	long mRowId = -1;
	boolean mIsRecurring = false;
	/**
	 * Register fields of the row (schedule fields as well when mIsRecurring), with its seq once
	 * loaded.
	 */
	ContentValues mCv = new ContentValues();
	ContentValues mPattern = new ContentValues();
	/**
	 * Split lines as ContentValues with category_id, class_id, amount and description.
	 */
	List<ContentValues> mSplitList = new ArrayList<ContentValues>();
	int mCategorySeq = -1;
	/**
	 * Seq of the other account of a transfer, -1 when the row is not a transfer.
	 */
	int mTransferAccount = -1;
	/**
	 * An opening balance row has from_account equal to to_account and keeps it.
	 */
	boolean mIsOpenBalance = false;
	long mPeerId = -1;
	boolean mPeerIsSplit = false;
	int mOldRecurringType = -1;
	/**
	 * Units of the other account's currency for one unit of this account's currency, for the
	 * currencies mRateC1 (other) and mRateC2 (this).
	 */
	double mRate = 1;
	int mRateC1 = -2, mRateC2 = -2;
	boolean mRateLock = false;
	/**
	 * The date picker keeps dates at midnight; the row keeps its own time of day.
	 */
	long mTimeOfDay = 0;
	StringBuilder mAdd = new StringBuilder(), mRemove = new StringBuilder(), mModify = new StringBuilder();

	Spinner mSpinnerAccount, mSpinnerPayee, mSpinnerClass, mSpinnerClr;
	ToggleButton mToggleDeposit;
	FinanceKeyboardEditText mEditAmount;
	FinanceDatePickerTextView mDatePicker;
	TextView mTvCategory, mTvRecurring, mTvForeign1, mTvHome1, mTvHome2, mTvForeign2;
	CheckBox mCbSplit;
	LinearLayout mLLCategory, mLLSplitList, mLLRate;
	EditText mEtRef, mEtMemo, mEtH2F, mEtF2H;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("themeId"))
			setTheme(extras.getInt("themeId"));
		else if (Finance_androidActivity.mThemeId != 0)
			setTheme(Finance_androidActivity.mThemeId);
		else
			setTheme(FinanceUtility.getThemeId(getSharedPreferences("FinanceAccountView", 0)));
		setContentView(R.layout.register_editor_layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getParent() == null) {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mSpinnerAccount = (Spinner) findViewById(R.id.spinnerAccount);
		mSpinnerPayee = (Spinner) findViewById(R.id.spinnerPayee);
		mSpinnerClass = (Spinner) findViewById(R.id.spinnerClass);
		mSpinnerClr = (Spinner) findViewById(R.id.spinnerClr);
		mToggleDeposit = (ToggleButton) findViewById(R.id.toggleButton1);
		mEditAmount = (FinanceKeyboardEditText) findViewById(R.id.etAmount);
		mDatePicker = (FinanceDatePickerTextView) findViewById(R.id.tvDate);
		mTvCategory = (TextView) findViewById(R.id.tvCategory);
		mTvRecurring = (TextView) findViewById(R.id.TextView10);
		mTvForeign1 = (TextView) findViewById(R.id.textViewForeign1);
		mTvHome1 = (TextView) findViewById(R.id.textViewHome1);
		mTvHome2 = (TextView) findViewById(R.id.textViewHome2);
		mTvForeign2 = (TextView) findViewById(R.id.textViewForeign2);
		mCbSplit = (CheckBox) findViewById(R.id.cbEnableSplit);
		mLLCategory = (LinearLayout) findViewById(R.id.llCategory);
		mLLSplitList = (LinearLayout) findViewById(R.id.llSplitList);
		mLLRate = (LinearLayout) findViewById(R.id.linearLayout14);
		mEtRef = (EditText) findViewById(R.id.etRef);
		mEtMemo = (EditText) findViewById(R.id.etMemo);
		mEtH2F = (EditText) findViewById(R.id.EditTextH2F);
		mEtF2H = (EditText) findViewById(R.id.EditTextF2H);

		String[] pd = getResources().getStringArray(R.array.payment_deposit);
		mToggleDeposit.setTextOff(pd[0]);
		mToggleDeposit.setTextOn(pd[1]);
		ArrayAdapter<CharSequence> clr = new ArrayAdapter<CharSequence>(this, R.layout.my_simple_spinner_item,
				R.id.text1, getResources().getTextArray(R.array.clr_R));
		clr.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		mSpinnerClr.setAdapter(clr);

		// Defaults of a new row; loading puts the stored values over them.
		mCv.put("to_account", extras.getInt("account_id", -1));
		mCv.put("from_account", -1);
		mCv.put("category_id", -1);
		mCv.put("class_id", -1);
		mCv.put("payee_idx", -1);
		mCv.put("amount", 0L);
		mCv.put("clr_R", 0);
		mCv.put("time", new Date().getTime());
		mRowId = extras.getLong("rowId", -1);
		mIsRecurring = extras.getBoolean("isRecurring", false);
		if (mIsRecurring)
			loadSchedule();
		else if (mRowId >= 0)
			loadRegister();
		else if (extras.containsKey("recurring_manual")) {
			// Both callers have already moved the schedule on, so this only prefills a new row.
			ContentValues template = extras.getParcelable("recurring_manual");
			mCv.putAll(template);
			if (template.containsKey("seq") && template.getAsInteger("w6") > 0)
				loadSplit(FinanceDatabase.URI_SPLIT_RECURRING, template.getAsInteger("seq"));
		}
		int from = mCv.getAsInteger("from_account");
		int to = mCv.getAsInteger("to_account");
		mIsOpenBalance = (from == to && from != -1);
		if (from != -1 && from != to)
			mTransferAccount = from;
		else
			mCategorySeq = mCv.getAsInteger("category_id");

		initAccountSpinner(to);
		initPayeeSpinner();
		initClassSpinner();
		FinanceUtility.setSpinnerSelection(to, mSpinnerAccount);
		FinanceUtility.setSpinnerSelection(mCv.getAsInteger("payee_idx"), mSpinnerPayee);
		FinanceUtility.setSpinnerSelection(mCv.getAsInteger("class_id"), mSpinnerClass);
		int clrR = mCv.getAsInteger("clr_R");
		mSpinnerClr.setSelection(clrR == 42 ? 1 : clrR == 88 ? 2 : 0);
		setAmount(mCv.getAsLong("amount"));
		mEtRef.setText(mCv.getAsString("ref"));
		mEtMemo.setText(mCv.getAsString("note"));
		long time = mCv.getAsLong("time");
		mDatePicker.setDateTime(time);
		mTimeOfDay = time - mDatePicker.getDateTime();
		mCbSplit.setChecked(mSplitList.size() > 0);
		// A schedule takes its dates from the pattern editor.
		mDatePicker.setVisibility(mIsRecurring ? View.GONE : View.VISIBLE);
		findViewById(R.id.llRecurring).setVisibility(mIsRecurring ? View.VISIBLE : View.GONE);
		updateViews();

		mSpinnerAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateRate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mEtH2F.addTextChangedListener(new RateWatcher(false));
		mEtF2H.addTextChangedListener(new RateWatcher(true));

		View.OnClickListener categoryClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new FinanceCategoryPickerDialog(FinanceRegisterEditor.this, mHandler, getPickerSelection()).show();
			}
		};
		mLLCategory.setOnClickListener(categoryClick);
		findViewById(R.id.imageButtonCategory).setOnClickListener(categoryClick);

		mCbSplit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCbSplit.isChecked())
					startSplitEditor();
				updateViews();
			}
		});
		mLLSplitList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSplitEditor();
			}
		});

		Button btn = (Button) findViewById(R.id.Button01);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pattern editor binds nothing without an _id in "content".
				ContentValues content = new ContentValues(mCv);
				content.put("_id", mRowId);
				Intent act = new Intent(FinanceRegisterEditor.this, FinanceRecurringPattern.class);
				act.putExtra("content", content);
				act.putExtra("pattern", mPattern);
				startActivityForResult(act, ACTIVITY_RECURRING_PATTERN);
			}
		});

		ImageButton imgBtn = (ImageButton) findViewById(R.id.btnNewPayee);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View textEntryView = LayoutInflater.from(FinanceRegisterEditor.this).inflate(R.layout.single_edittext, null);
				new AlertDialog.Builder(FinanceRegisterEditor.this)
					.setTitle(R.string.string_payee_new)
					.setView(textEntryView)
					.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							EditText et = (EditText) textEntryView.findViewById(R.id.editText1);
							String name = et.getText().toString().trim();
							if (name.length() == 0 || FinanceUtility.checkDuplicatePayee(name)) {
								showToast(R.string.input_empty_duplicate);
								return;
							}
							int seq = insertPayee(name);
							initPayeeSpinner();
							FinanceUtility.setSpinnerSelection(seq, mSpinnerPayee);
						}
					})
					.setNegativeButton(R.string.string_cancel, null)
					.create().show();
			}
		});

		btn = (Button) findViewById(R.id.button_cancel);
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
				save();
			}
		});
	}

	/**
	 * Reads the register row, its split lines and, for a transfer, the peer row named by
	 * finance_transaction. The rate shown is the one the two stored amounts imply.
	 */
	void loadRegister() {
		Cursor c = getContentResolver().query(FinanceDatabase.URI_REGISTER, null, "_id=?",
				new String[] { "" + mRowId }, null);
		if (!c.moveToFirst()) {
			c.close();
			mRowId = -1;
			return;
		}
		mCv.putAll(FinanceDatabase.getContentValues(c, FinanceDatabase.register_list));
		c.close();
		int seq = mCv.getAsInteger("seq");
		int from = mCv.getAsInteger("from_account");
		int to = mCv.getAsInteger("to_account");
		loadSplit(FinanceDatabase.URI_SPLIT, seq);
		if (from == -1 || from == to)
			return;
		c = getContentResolver().query(FinanceDatabase.URI_TRANSACTION, null, "from_id=?",
				new String[] { "" + seq }, null);
		if (c.moveToFirst()) {
			Cursor cc = getContentResolver().query(FinanceDatabase.URI_REGISTER, null, "seq=?",
					new String[] { "" + c.getInt(c.getColumnIndex("to_id")) }, null);
			if (cc.moveToFirst()) {
				mPeerId = cc.getLong(cc.getColumnIndex("_id"));
				mPeerIsSplit = cc.getInt(cc.getColumnIndex("w6")) > 0;
				long amount = mCv.getAsLong("amount");
				long peerAmount = cc.getLong(cc.getColumnIndex("amount"));
				if (amount != 0 && peerAmount != 0) {
					mRate = -(double) peerAmount / amount;
					mRateC1 = FinanceUtility.getAccountCurrency(from);
					mRateC2 = FinanceUtility.getAccountCurrency(to);
				}
			}
			cc.close();
		}
		c.close();
	}

	/**
	 * Reads the schedule row, its pattern row and its split lines; a new schedule starts like
	 * FinanceRecurringPattern's initial values and needs its pattern edited before it can be saved.
	 */
	void loadSchedule() {
		long now = new Date().getTime();
		mCv.put("automatic", 0);
		mCv.put("remind", 0);
		mCv.put("s_w3", 0);
		mCv.put("time_start", now);
		mCv.put("recurring_type", 0);
		mCv.put("pattern_index", -1);
		mCv.put("end_type", 0);
		mCv.put("time_end", now);
		mCv.put("recurring_count", 1);
		Cursor c = getContentResolver().query(FinanceDatabase.URI_SCHEDULED_TRANSACTION, null, "_id=?",
				new String[] { "" + mRowId }, null);
		if (c.moveToFirst()) {
			mCv.putAll(FinanceDatabase.getContentValues(c, FinanceDatabase.scheduled_transaction_list));
			mOldRecurringType = mCv.getAsInteger("recurring_type") & 0xF;
			Cursor cp = getContentResolver().query(FinanceDatabase.getRecurringPatternUri(mOldRecurringType),
					null, "_id=?", new String[] { "" + mCv.getAsInteger("pattern_index") }, null);
			if (cp.moveToFirst())
				mPattern = FinanceDatabase.getContentValues(cp, FinanceDatabase.getReccuringList(mOldRecurringType));
			cp.close();
			loadSplit(FinanceDatabase.URI_SPLIT_RECURRING, mCv.getAsInteger("seq"));
		} else
			mRowId = -1;
		c.close();
	}

	void loadSplit(Uri uri, int seq) {
		Cursor c = getContentResolver().query(uri, null, "register_seq=?", new String[] { "" + seq }, null);
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			mSplitList.add(FinanceDatabase.getContentValues(c, FinanceDatabase.split_list));
		}
		c.close();
	}

	/**
	 * The amount field holds the size; the toggle gives the sign (off = payment, negative). A
	 * negative typed value is a payment either way.
	 */
	long getAmount() {
		long value = mEditAmount.getLong();
		long amount = Math.abs(value);
		return (mToggleDeposit.isChecked() && value >= 0) ? amount : -amount;
	}

	void setAmount(long amount) {
		mEditAmount.setValue(Math.abs(amount));
		mToggleDeposit.setChecked(amount > 0);
	}

	boolean isSplit() {
		return mCbSplit.isChecked() && mSplitList.size() > 0;
	}

	boolean isTransfer() {
		return mTransferAccount != -1 && !isSplit();
	}

	boolean isForeignTransfer() {
		return isTransfer() && FinanceUtility.getAccountCurrency(mTransferAccount)
				!= FinanceUtility.getAccountCurrency(FinanceUtility.getSpinnerSelection(mSpinnerAccount));
	}

	/**
	 * The mirror row's amount: the negated amount, converted at mRate and rounded to a cent when
	 * the currencies differ.
	 */
	long getPeerAmount(long amount) {
		if (!isForeignTransfer())
			return -amount;
		return Math.round(-amount * mRate / 100) * 100;
	}

	void updateViews() {
		mLLCategory.setVisibility(mCbSplit.isChecked() ? View.GONE : View.VISIBLE);
		mLLSplitList.setVisibility(mCbSplit.isChecked() ? View.VISIBLE : View.GONE);
		if (mTransferAccount != -1)
			mTvCategory.setText("[" + FinanceUtility.getAccountName(mTransferAccount) + "]");
		else
			mTvCategory.setText(FinanceUtility.getCompleteCategoryName(mCategorySeq));
		mLLSplitList.removeAllViews();
		for (ContentValues cv : mSplitList) {
			View v = getLayoutInflater().inflate(R.layout.split_list_item, mLLSplitList, false);
			((TextView) v.findViewById(R.id.tvCategory)).setText(
					FinanceUtility.getCompleteCategoryName(cv.getAsInteger("category_id")));
			((TextView) v.findViewById(R.id.tvAmount)).setText(FinanceUtility.formatAmount(cv.getAsLong("amount")));
			mLLSplitList.addView(v);
		}
		if (mIsRecurring) {
			if (mPattern.size() > 0 && mCv.containsKey("time_next"))
				mTvRecurring.setText(FinanceUtility.longToDateString(mCv.getAsLong("time_next")));
			else
				mTvRecurring.setText(R.string.pls_edit_pattern);
		}
		updateRate();
	}

	/**
	 * Shows the two rate fields for a transfer between currencies. The rate starts from the
	 * current currency rates whenever the pair of currencies changes.
	 */
	void updateRate() {
		boolean foreign = isForeignTransfer();
		mLLRate.setVisibility(foreign ? View.VISIBLE : View.GONE);
		if (!foreign)
			return;
		int c1 = FinanceUtility.getAccountCurrency(mTransferAccount);
		int c2 = FinanceUtility.getAccountCurrency(FinanceUtility.getSpinnerSelection(mSpinnerAccount));
		if (c1 != mRateC1 || c2 != mRateC2) {
			mRateC1 = c1;
			mRateC2 = c2;
			mRate = FinanceUtility.getRate(c1) / FinanceUtility.getRate(c2);
		}
		String foreignName = FinanceUtility.getCurrencyName(c1);
		String localName = FinanceUtility.getCurrencyName(c2);
		mTvForeign1.setText("1 " + foreignName + " =");
		mTvHome1.setText(localName);
		mTvHome2.setText("1 " + localName + " =");
		mTvForeign2.setText(foreignName);
		mRateLock = true;
		mEtH2F.setText(FinanceUtility.formatDouble(mRate));
		mEtF2H.setText(FinanceUtility.formatDouble(1 / mRate));
		mRateLock = false;
	}

	/**
	 * Typing either rate sets mRate and shows its inverse in the other field.
	 */
	class RateWatcher implements TextWatcher {
		boolean mInverse;

		RateWatcher(boolean inverse) {
			mInverse = inverse;
		}

		public void afterTextChanged(Editable s) {
			double d = FinanceUtility.getDouble(s.toString());
			if (mRateLock || d <= 0)
				return;
			mRate = mInverse ? 1 / d : d;
			mRateLock = true;
			(mInverse ? mEtH2F : mEtF2H).setText(FinanceUtility.formatDouble(1 / d));
			mRateLock = false;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * The picker's entry for the current category or transfer account, or null.
	 */
	HashMap<String, String> getPickerSelection() {
		String type = "" + (mTransferAccount != -1 ? FinanceUtility.CATEGORY_TYPE_TRANSFER : FinanceUtility.CATEGORY_TYPE_CATEGORY);
		String seq = "" + (mTransferAccount != -1 ? mTransferAccount : mCategorySeq);
		for (HashMap<String, String> map : FinanceUtility.getCategoryAccountList())
			if (type.equals(map.get("type")) && seq.equals(map.get("seq")))
				return map;
		return null;
	}

	/**
	 * Receives the picker's choice: arg1 1 = account (transfer), 0 = category; arg2 = its seq.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == FinanceCategoryPickerDialog.MSG_CATEGORY_DIALOG_SELECTION) {
				if (msg.arg1 == 1) {
					mTransferAccount = msg.arg2;
				} else {
					mTransferAccount = -1;
					mCategorySeq = msg.arg2;
					mToggleDeposit.setChecked(FinanceUtility.getCategoryType(mCategorySeq) == FinanceDatabase.TYPE_INCOME);
				}
				updateViews();
			}
		}
	};

	void startSplitEditor() {
		Intent act = new Intent(this, FinanceSplitEditor.class);
		act.putExtra("transAmount", getAmount());
		act.putExtra("splitList", mSplitList.toArray(new Parcelable[mSplitList.size()]));
		startActivityForResult(act, ACTIVITY_SPLIT_EDITOR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_SPLIT_EDITOR:
				mSplitList.clear();
				for (Parcelable p : data.getParcelableArrayExtra("result"))
					mSplitList.add((ContentValues) p);
				setAmount(data.getLongExtra("transAmount", 0));
				break;
			case ACTIVITY_RECURRING_PATTERN:
				mCv = data.getParcelableExtra("result");
				mCv.remove("_id");
				mPattern = data.getParcelableExtra("pattern");
				break;
			}
		}
		if (requestCode == ACTIVITY_SPLIT_EDITOR && mSplitList.size() == 0)
			mCbSplit.setChecked(false);
		updateViews();
	}

	/**
	 * Writes the fields shown on screen into cv, in the register's terms.
	 */
	void fillRegister(ContentValues cv) {
		int account = FinanceUtility.getSpinnerSelection(mSpinnerAccount);
		cv.put("to_account", account);
		cv.put("amount", getAmount());
		cv.put("payee_idx", FinanceUtility.getSpinnerSelection(mSpinnerPayee));
		cv.put("class_id", FinanceUtility.getSpinnerSelection(mSpinnerClass));
		cv.put("clr_R", CLR_CODES[mSpinnerClr.getSelectedItemPosition()]);
		cv.put("ref", mEtRef.getText().toString());
		cv.put("note", mEtMemo.getText().toString());
		cv.put("time", mDatePicker.getDateTime() + mTimeOfDay);
		cv.put("w6", isSplit() ? mSplitList.size() : 0);
		cv.put("category_id", isSplit() || isTransfer() ? -1 : mCategorySeq);
		cv.put("from_account", isTransfer() ? mTransferAccount : (mIsOpenBalance && !isSplit() ? account : -1));
	}

	void save() {
		int account = FinanceUtility.getSpinnerSelection(mSpinnerAccount);
		if (account == -1) {
			showToast(R.string.warn_no_account);
			return;
		}
		if (isTransfer() && mTransferAccount == account) {
			showToast(R.string.error_input);
			return;
		}
		boolean saved;
		if (mIsRecurring)
			saved = saveSchedule();
		else if (mRowId >= 0)
			saved = updateRegister();
		else
			saved = insertRegister();
		if (!saved)
			return;
		Intent intent = new Intent();
		intent.putExtra("add", mAdd.toString());
		intent.putExtra("remove", mRemove.toString());
		intent.putExtra("modify", mModify.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Inserts the row at the next free seq, its split lines, the transfer's mirror row at seq + 1
	 * and the associate rows; every row at or above seq is reported as added.
	 */
	boolean insertRegister() {
		ContentValues cv = new ContentValues();
		fillRegister(cv);
		int seq = FinanceUtility.getNextRegisterSeq(getApplicationContext());
		cv.put("seq", seq);
		getContentResolver().insert(FinanceDatabase.URI_REGISTER, cv);
		writeSplits(FinanceDatabase.URI_SPLIT, seq);
		ContentValues tcv = new ContentValues(cv);
		if (isTransfer()) {
			FinanceUtility.createTransaction(tcv);
			if (isForeignTransfer()) {
				// Keep the converted amount the user saw (and may have changed by the rate).
				ContentValues v = new ContentValues();
				v.put("amount", getPeerAmount(cv.getAsLong("amount")));
				getContentResolver().update(FinanceDatabase.URI_REGISTER, v, "seq=?", new String[] { "" + (seq + 1) });
				tcv.put("amount", v.getAsLong("amount"));
			}
		}
		FinanceUtility.checkAssociateRegister(cv, tcv);
		Cursor c = getContentResolver().query(FinanceDatabase.URI_REGISTER, new String[] { "_id" }, "seq>=?",
				new String[] { "" + seq }, null);
		while (c.moveToNext())
			mAdd.append(c.getLong(0)).append(' ');
		c.close();
		return true;
	}

	/**
	 * Updates the row in place and rewrites its split lines. A transfer's mirror row is updated,
	 * created (with its finance_transaction pair) or deleted to match. As when deleting, a row
	 * whose mirror is a split is refused.
	 */
	boolean updateRegister() {
		if (mPeerIsSplit) {
			Toast.makeText(this, getText(R.string.warn_delete_split_transaction), Toast.LENGTH_LONG).show();
			return false;
		}
		ContentValues cv = new ContentValues(mCv);
		fillRegister(cv);
		int seq = cv.getAsInteger("seq");
		getContentResolver().update(FinanceDatabase.URI_REGISTER, cv, "_id=?", new String[] { "" + mRowId });
		mModify.append(mRowId).append(' ');
		writeSplits(FinanceDatabase.URI_SPLIT, seq);
		if (isTransfer()) {
			ContentValues pcv = new ContentValues(cv);
			pcv.put("to_account", mTransferAccount);
			pcv.put("from_account", cv.getAsInteger("to_account"));
			pcv.put("amount", getPeerAmount(cv.getAsLong("amount")));
			if (mPeerId != -1) {
				// The mirror keeps its own seq and cleared state.
				pcv.remove("seq");
				pcv.remove("clr_R");
				getContentResolver().update(FinanceDatabase.URI_REGISTER, pcv, "_id=?", new String[] { "" + mPeerId });
				mModify.append(mPeerId).append(' ');
			} else {
				int peerSeq = FinanceUtility.getNextRegisterSeq(getApplicationContext());
				pcv.put("seq", peerSeq);
				Uri uri = getContentResolver().insert(FinanceDatabase.URI_REGISTER, pcv);
				mAdd.append(uri.getLastPathSegment()).append(' ');
				getContentResolver().delete(FinanceDatabase.URI_TRANSACTION, "from_id=? or to_id=?",
						new String[] { "" + seq, "" + seq });
				ContentValues t = new ContentValues();
				t.put("from_id", seq);
				t.put("to_id", peerSeq);
				getContentResolver().insert(FinanceDatabase.URI_TRANSACTION, t);
				t.put("from_id", peerSeq);
				t.put("to_id", seq);
				getContentResolver().insert(FinanceDatabase.URI_TRANSACTION, t);
			}
		} else if (mPeerId != -1) {
			getContentResolver().delete(FinanceDatabase.URI_REGISTER, "_id=?", new String[] { "" + mPeerId });
			getContentResolver().delete(FinanceDatabase.URI_TRANSACTION, "from_id=? or to_id=?",
					new String[] { "" + seq, "" + seq });
			mRemove.append(mPeerId).append(' ');
		}
		return true;
	}

	/**
	 * Writes the schedule row (register fields dated time_next), its pattern row in the table of
	 * its recurring type (pattern_index = that row's _id), its split lines in
	 * finance_split_recurring, and sets its reminder.
	 */
	boolean saveSchedule() {
		int type = mCv.getAsInteger("recurring_type") & 0xF;
		ContentValues pattern = new ContentValues();
		for (RecordStruct rs : FinanceDatabase.getReccuringList(type))
			if (mPattern.containsKey(rs.m_name))
				pattern.put(rs.m_name, mPattern.getAsInteger(rs.m_name));
		if (pattern.size() == 0) {
			showToast(R.string.pls_edit_pattern);
			return false;
		}
		ContentValues cv = new ContentValues(mCv);
		fillRegister(cv);
		cv.put("time", cv.getAsLong("time_next"));
		long patternId = cv.getAsLong("pattern_index");
		Uri uri = FinanceDatabase.getRecurringPatternUri(type);
		if (mOldRecurringType == type && patternId >= 0) {
			getContentResolver().update(uri, pattern, "_id=?", new String[] { "" + patternId });
		} else {
			if (mOldRecurringType != -1)
				getContentResolver().delete(FinanceDatabase.getRecurringPatternUri(mOldRecurringType), "_id=?",
						new String[] { "" + patternId });
			patternId = Long.valueOf(getContentResolver().insert(uri, pattern).getLastPathSegment());
			cv.put("pattern_index", patternId);
		}
		int seq;
		if (mRowId >= 0) {
			seq = cv.getAsInteger("seq");
			getContentResolver().update(FinanceDatabase.URI_SCHEDULED_TRANSACTION, cv, "_id=?",
					new String[] { "" + mRowId });
		} else {
			Cursor c = getContentResolver().query(FinanceDatabase.URI_SCHEDULED_TRANSACTION,
					new String[] { "max(seq)" }, null, null, null);
			seq = c.moveToFirst() ? c.getInt(0) + 1 : 1;
			c.close();
			cv.put("seq", seq);
			mRowId = Long.valueOf(getContentResolver().insert(FinanceDatabase.URI_SCHEDULED_TRANSACTION, cv)
					.getLastPathSegment());
		}
		writeSplits(FinanceDatabase.URI_SPLIT_RECURRING, seq);
		FinanceUtility.setScheduledTransactionAlarm(cv, mRowId);
		return true;
	}

	void writeSplits(Uri uri, int seq) {
		getContentResolver().delete(uri, "register_seq=?", new String[] { "" + seq });
		if (!isSplit())
			return;
		for (ContentValues s : mSplitList) {
			ContentValues v = new ContentValues(s);
			v.put("register_seq", seq);
			v.put("from_account", -1);
			getContentResolver().insert(uri, v);
		}
	}

	/**
	 * Adds a payee at max(seq) + 1 with a filter row in every built-in report, as FinancePayeeView
	 * does, and returns its seq.
	 */
	int insertPayee(String name) {
		Cursor c = getContentResolver().query(FinanceDatabase.URI_PAYEE, new String[] { "max(seq)" }, null, null, null);
		int seq = c.moveToFirst() ? c.getInt(0) + 1 : 1;
		c.close();
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("seq", seq);
		getContentResolver().insert(FinanceDatabase.URI_PAYEE, cv);
		c = getContentResolver().query(FinanceDatabase.URI_REPORT, new String[] { "name" }, "w10=1", null, null);
		while (c.moveToNext()) {
			cv = new ContentValues();
			cv.put("name", c.getString(0));
			cv.put("type", "payee");
			cv.put("idx", seq);
			getContentResolver().insert(FinanceDatabase.URI_REPORT_FILTER, cv);
		}
		c.close();
		FinanceUtility.buildPayeeList();
		return seq;
	}

	/**
	 * Open accounts, plus the row's own account when that one is closed.
	 */
	void initAccountSpinner(int seq) {
		List<HashMap<String, String>> list = FinanceUtility.getAccountOpnedList();
		if (FinanceUtility.isAccountClosed(seq))
			for (HashMap<String, String> map : FinanceUtility.getAccountList())
				if (map.get("seq").equals("" + seq))
					list.add(map);
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.my_simple_spinner_item,
				new String[] { "name" }, new int[] { R.id.text1 });
		adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		mSpinnerAccount.setAdapter(adapter);
	}

	void initPayeeSpinner() {
		AnyPosFilterAdapter adapter = new AnyPosFilterAdapter(this, FinanceUtility.getPayeeList(),
				R.layout.my_simple_spinner_item, new String[] { "name" }, new int[] { R.id.text1 });
		adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		mSpinnerPayee.setAdapter(adapter);
	}

	void initClassSpinner() {
		AnyPosFilterAdapter adapter = new AnyPosFilterAdapter(this, FinanceUtility.getClassList(),
				R.layout.my_simple_spinner_item, new String[] { "name" }, new int[] { R.id.text1 });
		adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		mSpinnerClass.setAdapter(adapter);
	}

	void showToast(int resId) {
		Toast.makeText(this, getText(resId).toString(), Toast.LENGTH_SHORT).show();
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
		return true;
	}
}
