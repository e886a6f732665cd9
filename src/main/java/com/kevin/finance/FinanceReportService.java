/*
 * Builds a PDF finance report on a background thread and then posts a notification that opens the
 * finished file. onStart lets only one run proceed at a time, using a static counter guarded by a
 * semaphore. It also works out the report period, the report row id and the section bitmask from
 * the intent extras and the stored report row, then starts mTaskPdfGen. That runnable writes
 * sections in a fixed order into one FinancePDFReport; each section queries the register or
 * account providers through a WHERE clause built from the report's stored filter rows, and renders
 * its charts to PNG through temporary cache files. When automatic reports are enabled, it
 * schedules an alarm that restarts this service on the first of the next month.
 */
package com.kevin.finance;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.kevin.finance.FinancePDFReport.PNGImage;
import com.pdfjet.Align;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.achartengine.GraphicalView;

public class FinanceReportService extends Service {
	private NotificationManager mNM;
	static final String TAG = "FinanceService";
	/**
	 * Number of report runs in progress. onStart refuses a new run while this is 1 or more, and
	 * the worker decrements it just before stopSelf, so a run that never reaches its end keeps
	 * later starts blocked.
	 */
	static int mRunningCount = 0;
	/**
	 * Fair single-permit semaphore, static so every service instance shares it, serialising the
	 * check-and-increment of mRunningCount in onStart.
	 */
	private static Semaphore mLock = new Semaphore(1, true);

	public static final String EXTRAS_REPORT_ID = "id";
	/**
	 * Section bits stored in the flags column of a report row and tested against mControlFlag with
	 * getControlFlag; FLAG_ASSET and FLAG_ACCOUNT are checked inside generateAccountBalance rather
	 * than by the worker.
	 */
	public static final int FLAG_SUMMARY = 0x0001;
	public static final int FLAG_ASSET = 0x0002;
	public static final int FLAG_ACCOUNT = 0x0004;
	public static final int FLAG_BUDGET = 0x0008;
	public static final int FLAG_CATEGORY = 0x0010;
	public static final int FLAG_PAYEE = 0x0020;
	public static final int FLAG_CLASS = 0x0040;
	public static final int FLAG_LIST = 0x0080;
	public static final int FLAG_CALENDAR = 0x0100;

	/**
	 * mReportPath plus mReportName form the output PDF path; both are set in onStart and read
	 * later by the worker thread and showNotification.
	 */
	protected String mReportPath = "";
	protected String mReportName = "";
	/**
	 * Set to true by the worker when generation ends, whether it succeeded or failed; it is the
	 * exit condition of the polling loop in mTaskNotiAnimation.
	 */
	private boolean mGenDone = false;
	int mCounter = 0;
	/**
	 * Report period in epoch milliseconds. The register WHERE clause treats mStartTime as
	 * inclusive and mEndTime as exclusive, while the account balance subqueries include rows at
	 * exactly mEndTime.
	 */
	long mStartTime;
	long mEndTime;
	/**
	 * Id of the report row in URI_PDF_REPORT, or -1 when the intent carried none; it is also the
	 * value matched against the name column of filter rows and is passed on in the alarm intent.
	 */
	long mId;
	/**
	 * The default -1 has every bit set, so when no report row is found getControlFlag returns true
	 * for every section.
	 */
	int mControlFlag = -1;
	String mWhereString = "";
	/**
	 * Worker body: builds the whole PDF, posts the success notification, optionally re-arms the
	 * monthly alarm, then releases the running slot and stops the service.
	 */
	private Runnable mTaskPdfGen = new Runnable() {
		public void run() {
			long mTimeStart = new Date().getTime();
			boolean generated = false;

			try {
				// The chart and calendar views built by the generate methods are created on this
				// thread; preparing a Looper gives it the message queue that Android view and
				// handler construction can require.
				Looper.prepare();

				// Options handed to the FinancePDFReport constructor: the full output file name
				// and the logo image read from the app assets.
				HashMap<String, Object> hash = new HashMap<String, Object>();
				hash.put("filename", mReportPath + mReportName);
				PNGImage p = new PNGImage(getAssets().open("logo.png"));
				hash.put("logo", p);

				FinancePDFReport report = new FinancePDFReport(hash);

				// The call order here fixes the page order. Report info is always written, and
				// generateAccountBalance is always called because its tables are gated by
				// FLAG_ASSET and FLAG_ACCOUNT internally. For example, flags 0x0011 add only the
				// summary and the category pages.
				generateReportInfo(report);

				if ( getControlFlag(mControlFlag, FLAG_SUMMARY) == true )
				    generateSummary(report);

				generateAccountBalance(report);

				if ( getControlFlag(mControlFlag, FLAG_BUDGET) == true )
				    generateBudget(report);

				if ( getControlFlag(mControlFlag, FLAG_CATEGORY) == true )
				    generateCategory(report);

				if ( getControlFlag(mControlFlag, FLAG_PAYEE) == true )
				    generatePayee(report);

				if ( getControlFlag(mControlFlag, FLAG_CLASS) == true )
				    generateClass(report);

				if ( getControlFlag(mControlFlag, FLAG_LIST ) == true )
				    generateRegisterList(report);

				if ( getControlFlag(mControlFlag, FLAG_CALENDAR ) == true )
				    generateCalendar(report);

				// Reached only if no section threw; it finishes the document, and only then is
				// generated set so that the success notification is shown.
				report.close();
				generated = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			long mTimeStop = new Date().getTime();
			// Ends the notification animation loop if one is polling this flag.
			mGenDone = true;
			Log.d(TAG, "PDF generation takes " + (mTimeStop - mTimeStart)
					+ " ms");

			if (generated)
				showNotification(R.drawable.logo, getText(R.string.pdf_gen_done)
						.toString());

			// If auto_gen option is enabled, we need to setup alarm here
			if (FinanceUtility.getAutoGenReport() != 0) {
				Intent intent = new Intent(FinanceReportService.this,
						FinanceReportService.class);

				Date today = new Date();
				// The extras cover the month current at scheduling time. When the alarm fires on
				// the first of the following month, the next run therefore reports on the month
				// that has just ended, carrying the same report id.
				long start = FinanceUtility.getNMonthStart(today.getTime(), 0);
				long stop = FinanceUtility.getNMonthEnd(today.getTime(), 0);

				intent.putExtra("time_start", start);
				intent.putExtra("time_end", stop);
				intent.putExtra(EXTRAS_REPORT_ID, mId);

				// FLAG_UPDATE_CURRENT replaces the extras of the pending intent with the same
				// request code.
				PendingIntent sender = PendingIntent.getService(
						FinanceReportService.this, R.id.mainlayout, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am;
				am = (AlarmManager) getSystemService(ALARM_SERVICE);

				// The deprecated Date constructor normalises an overflowing month: when today is
				// in December, month index 12 becomes January 1st of the next year at local
				// midnight.
				Date nextTime = new Date(today.getYear(),
						today.getMonth() + 1, 1, 0, 0, 0);
				Log.d(TAG, "Next time is:" + nextTime.toString());
				// RTC_WAKEUP fires at that wall-clock time even if the device is asleep; setting
				// an alarm with an equal PendingIntent replaces any alarm already pending for it,
				// so at most one such alarm is pending.
				am.set(AlarmManager.RTC_WAKEUP, nextTime.getTime(), sender);
			}
			// Frees the single run slot taken in onStart; this must happen on every path through
			// the runnable, or later starts are all refused.
			mRunningCount--;
			stopSelf();
		}
	};

	/**
	 * Reposts a progress notification every 200 ms until mGenDone becomes true, then removes it.
	 */
	private Runnable mTaskNotiAnimation = new Runnable() {

		public void run() {
			int count = 0;
			while (mGenDone == false) {
				count++;
				// update notification icon
				SystemClock.sleep(200);

				Intent intent = new Intent(FinanceReportService.this,
						Finance_androidActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(
						FinanceReportService.this, 0, intent, 0);

				Notification notification = new Notification.Builder(FinanceReportService.this)
						.setSmallIcon(R.drawable.logo).setContentTitle("KA Finance")
						.setContentText("Creating Finance Report ...")
						.setContentIntent(contentIntent).build();
				// Reusing notification id 0 makes each post replace the previous one instead of
				// stacking; the completion notification uses a different id, so cancelling 0
				// leaves it in place.
				mNM.notify(0, notification);
				count %= 5;
			}

			mNM.cancel(0);
		}

	};

	/**
	 * Returning null means no client can bind; the service is only driven through start intents.
	 */
	public IBinder onBind(Intent arg0) {
		mCounter++;
		return null;
	}

	void buildAccount() {
		FinanceUtility.buildAccountList();
	}

	void buildPayee() {
		FinanceUtility.buildPayeeList();
	}

	void buildClass() {
		FinanceUtility.buildClassList();
	}
	
	void buildCurrencySymbol() {
		FinanceUtility.buildCurrencySymbolList();
	}

	void buildCurrencyHistory() {
		FinanceUtility.buildCurrencyHistoryList();
	}
	
	void buildCategory() {
		FinanceUtility.buildCategoryList();
	}

	void buildCategoryAccount() {
		FinanceUtility.buildCategoryAccountList();
	}

	/**
	 * Copies the installed package's version code and name into FinanceUtility; generateReportInfo
	 * prints the name. If the package lookup fails, it only logs and leaves the stored values
	 * unchanged.
	 */
	private void getCurrentVersion() {
		PackageManager packmag=getPackageManager();
		String packName=getPackageName();
		try {
		    PackageInfo info= packmag.getPackageInfo(packName, 0);
		    FinanceUtility.setVersionCode(info.versionCode);
		    FinanceUtility.setVersionName(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		    Log.e(TAG, "Can't get package information");
		}
	}
	

	/**
	 * Plain bitmask test: input 0x0018 with flag 0x0008 gives true, with flag 0x0010 also true,
	 * and with flag 0x0001 false.
	 */
	boolean getControlFlag(int input, int flag) {
		if ((input & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Fills FinanceUtility's lists of payees, classes, accounts, currency data and categories,
	 * which the generate methods later use to turn ids into names, currencies and rates.
	 */
	protected void buildDataSetList()
	{
		buildPayee();
		buildClass();
		buildAccount();
		buildCurrencySymbol();
		buildCurrencyHistory();
		buildCategory();
		buildCategoryAccount();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			// The counter check and increment happen under the semaphore so that two quick starts
			// cannot both see zero; the early return releases the permit before leaving.
			mLock.acquire();
			// A second start while a run is active is dropped: its intent, and any period or
			// report id it carries, is ignored.
			if (mRunningCount >= 1) {
				Log.w(TAG, "There have another service running!");
				mLock.release();
				return;
			}
			mRunningCount++;
			mLock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d(TAG, "Running count:" + mRunningCount);

		mReportPath = Environment.getExternalStorageDirectory()
				+ "/kafinance//report/";

		Date now = new Date();
		// getYear counts from 1900 and getMonth is zero-based, hence the +1900 and +1; the name
		// has minute resolution, so two runs within the same minute target the same file name.
		mReportName = String.format("report-%04d-%02d-%02d-%02d-%02d.pdf",
				now.getYear() + 1900, now.getMonth()+1, now.getDate(),
				now.getHours(), now.getMinutes());

		// When the main activity is not running, FinanceUtility has not been prepared. The service
		// then sets the context, loads the lookup lists, the home currency and the saved options
		// itself before any section runs.
		if (Finance_androidActivity.mAppIsRunning == false) {
			FinanceUtility.setContext(getApplicationContext());
			Log.d(TAG, "Background Service Mode");

			buildDataSetList();
			// get home currency
			Cursor cursor_homecurrency = getContentResolver().query(
					FinanceDatabase.URI_CURRENCY_HISTORY,
					new String[] { "currency_idx" }, "time=-2209161600000",
					null, null);
			// getInt is read only when the query returned a row; otherwise the home currency id
			// already held by FinanceUtility is kept.
			cursor_homecurrency.moveToFirst();
			if (cursor_homecurrency.getCount() > 0)
				FinanceUtility.setHomeCurrencyId(cursor_homecurrency.getInt(0));
			cursor_homecurrency.close();

		    SharedPreferences options = getSharedPreferences("FinanceAccountView", MODE_PRIVATE);
		    FinanceUtility.loadOptions(options);
		}

		getCurrentVersion();
		Log.d(TAG, "Service start..");

		// A null intent or an intent without extras falls back to an empty bundle, so the period
		// defaults to the current month and mId defaults to -1.
		Bundle bundle = (intent != null) ? intent.getExtras() : null;
		if (bundle == null)
			bundle = new Bundle();
		mStartTime = bundle.getLong("time_start", FinanceUtility
				.getNMonthStart((new Date()).getTime(), 0));
		mEndTime = bundle.getLong("time_end", FinanceUtility.getNMonthEnd(
				(new Date()).getTime(), 0));
		// With -1 the report lookup below is skipped and mControlFlag stays -1, so every section
		// is generated; the filter queries then match name=-1.
		mId = bundle.getLong(EXTRAS_REPORT_ID, -1);

		if( mId != -1 )
		{
			Cursor c = getContentResolver().query(FinanceDatabase.URI_PDF_REPORT, 
					                               null,
					                               "_id="+mId,
					                               null,
					                               null);
			// moveToFirst returning true already implies at least one row; the stored flags become
			// the section bitmask for this run.
			if( c.moveToFirst() == true && c.getCount() > 0 )
			{
				int p = c.getInt(c.getColumnIndex("flags"));
				mControlFlag = p;
			}
			c.close();
		}

		// mNM must be assigned before the worker starts, because the worker posts the completion
		// notification through it.
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Generation runs off the main thread, so onStart returns right away; the worker reads the
		// fields set above without further synchronisation.
		Thread thr = new Thread(null, mTaskPdfGen, "PDF Generation Thread");
		thr.start();

	}

	public void onDestroy() {
		super.onDestroy();
	}

	public boolean onUnbind(Intent intent) {
		Toast.makeText(FinanceReportService.this, "onUnbond",
				Toast.LENGTH_LONG).show();
		return super.onUnbind(intent);
	}

	/**
	 * Budget section: returns without writing anything when the period has no budgets. Otherwise
	 * it writes a flat, row-major table of five columns (header, one row per budget, then a totals
	 * row) plus one bar chart.
	 */
	void generateBudget(FinancePDFReport report) throws Exception {
		List<HashMap<String, String>> list = FinanceDataset.getBudgetList(
				getApplicationContext(), mStartTime, mEndTime);
		List<String> info;

		if (list.size() <= 0)
			return;

		// Column alignments passed to the report writer: the first column left, the other four right.
		int[] aligns = new int[] { Align.LEFT, Align.RIGHT, 
				Align.RIGHT, Align.RIGHT,
				Align.RIGHT };

		// Header cells; the writer is told the column count of 5, so every later row must add
		// exactly five cells.
		info = new ArrayList<String>();
		info.add(getText(R.string.string_name).toString());
		info.add(getText(R.string.budget).toString());
		info.add(getText(R.string.budget_used).toString());
		info.add(getText(R.string.budget_remains).toString());
		info.add(getText(R.string.percentage).toString());

		long budget = 0, used = 0;

		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> item = list.get(i);
			info.add(item.get("name"));
			info.add(item.get("budget"));
			info.add(item.get("used"));
			info.add(item.get("remains"));
			// Keeps only the text before the first '-' of the percent value and appends '%'; for
			// example "75-x" becomes "75%".
			info.add(item.get("percent").split("-")[0] + "%");

			// The raw columns are summed for the totals row. Long.valueOf throws on a null or
			// non-numeric value, and that aborts the whole report through the worker's catch.
			budget += Long.valueOf(item.get("budget_raw"));
			used += Long.valueOf(item.get("used_raw"));
		}

		info.add(getText(R.string.summation).toString());
		info.add(FinanceUtility.formatAmount(budget));
		info.add(FinanceUtility.formatAmount(used));
		info.add(FinanceUtility.formatAmount(budget - used));

		int percent = 0;
		// Integer percentage, truncated: budget 30000 and used 12345 give 1234500 / 30000 = 41,
		// shown as "41%". A zero budget shows "-" instead of dividing by zero.
		if (budget != 0)
			percent = (int) (used * 100 / budget);
		if (budget != 0)
			info.add(percent + "%");
		else
			info.add("-");

		PNGImage[] png = new PNGImage[1];
		View chartBudget = FinanceCharts.drawBudgetBarChart(
				getApplicationContext(), list);
		PNGImage p1 = saveGraphicalViewToImageFile(chartBudget, 500, 400);
		png[0] = p1;

		// Relative column widths, one per column; the longer name and percentage columns get more
		// room.
		float[] size = new float[] { 1.8f, 1.0f, 1.0f, 1.0f, 1.5f };
		report.writeBudget(getText(R.string.budget).toString(), info
				.toArray(new String[0]), png, size, aligns, 5, 0xFFFFFF);
	}

	/**
	 * Runs one register query (transfers included, sorted by time ascending) and scans it three
	 * times to build the income list, the expense list and the transfer list. Each list is a flat
	 * row-major cell list with a running row number as its first cell.
	 */
	void generateRegisterList(FinancePDFReport report) throws Exception {
		float[] size;
		List<String> info;

		size = new float[] { 0.4f, 1.0f, 1.0f, 1.0f, 0.8f, 1.0f, 1.0f, 1.0f };
		Cursor cursor = getContentResolver().query(
				FinanceDatabase.URI_REGISTER, null, buildWhereString(true),
				null, "time asc");

		// income list
		info = new ArrayList<String>();
		int count = 1;
		DateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
		info.add("#");
		info.add(getText(R.string.string_time).toString());
		info.add(getText(R.string.string_account).toString());
		info.add(getText(R.string.string_category).toString());
		info.add(getText(R.string.string_amount).toString());
		info.add(getText(R.string.string_payee).toString());
		info.add(getText(R.string.string_class).toString());
		info.add(getText(R.string.string_memo).toString());

		// Income rule: an uncategorised row with no source account and a positive amount, or any
		// row whose category is of income type. A zero amount lands in neither list.
		for (int position = 0; position < cursor.getCount(); position++) {

			cursor.moveToPosition(position);
			int category = cursor.getInt(cursor.getColumnIndex("category_id"));
			long amount = cursor.getLong(cursor.getColumnIndex("amount"));
			int from_account = cursor.getInt(cursor
					.getColumnIndex("from_account"));
			int to_account = cursor
					.getInt(cursor.getColumnIndex("to_account"));
			int w6 = cursor.getInt(cursor.getColumnIndex("w6"));

			// if have sub-categories,
			if (w6 > 0) {
				int seq = cursor.getInt(cursor.getColumnIndex("seq"));
				Cursor subCursor = getContentResolver().query(
						FinanceDatabase.URI_SPLIT, null,
						"register_seq=" + seq, null, null);

				for (int i = 0; i < subCursor.getCount(); i++) {
					subCursor.moveToPosition(i);
					category = subCursor.getInt(subCursor
							.getColumnIndex("category_id"));

					// A split line without a category is treated as income when the split line's
					// own amount is positive.
					amount = subCursor.getLong(subCursor
							.getColumnIndex("amount"));
					if (((category == -1) && (amount > 0))
							|| ((category != -1) && FinanceUtility
									.getCategoryType(category) == FinanceDatabase.TYPE_INCOME)) {
						info.add("" + count);
						info.add(formater.format(new Date(cursor.getLong(cursor
								.getColumnIndex("time")))));
						info.add(FinanceUtility.getAccountName(cursor
								.getInt(cursor.getColumnIndex("to_account"))));
						info
								.add(FinanceUtility
										.getCategoryStringBySeq(category));

						// The currency used to format the split amount is taken from the parent
						// row's to_account.
						info.add(FinanceUtility.formatAmount(FinanceUtility
								.getAccountCurrency(to_account), subCursor
								.getLong(subCursor.getColumnIndex("amount"))));
						info.add(FinanceUtility.getPayeeStringById(cursor
								.getInt(cursor.getColumnIndex("payee_idx"))));
						info.add(FinanceUtility.getClassStringById(subCursor
								.getInt(subCursor.getColumnIndex("class_id"))));
						info.add(cursor.getString(cursor
								.getColumnIndex("note")));

						count++;
					}
				}
				subCursor.close();
				continue;
			}

			// Row numbering counts only rows that pass the test, so the first cell is a 1-based
			// index within this list, not a position in the cursor.
			if (((category == -1) && (from_account == -1) && (amount > 0))
					|| ((category != -1) && (FinanceUtility
							.getCategoryType(category) == FinanceDatabase.TYPE_INCOME))) {

				info.add("" + count);
				info.add(formater.format(new Date(cursor.getLong(cursor
						.getColumnIndex("time")))));
				info.add(FinanceUtility.getAccountName(cursor.getInt(cursor
						.getColumnIndex("to_account"))));
				info.add(FinanceUtility.getCategoryStringBySeq(category));

				info.add(FinanceUtility.formatAmount(FinanceUtility
						.getAccountCurrency(to_account), cursor.getLong(cursor
						.getColumnIndex("amount"))));
				info.add(FinanceUtility.getPayeeStringById(cursor.getInt(cursor
						.getColumnIndex("payee_idx"))));

				info.add(FinanceUtility.getClassStringById(cursor.getInt(cursor
						.getColumnIndex("class_id"))));
				info.add(cursor.getString(cursor.getColumnIndex("note")));

				count++;

			}
		}

		report.writeIncomeExpenseDetail(getText(R.string.income_list)
				.toString(), info.toArray(new String[0]), size, 8,
				0xF0F8FF);

		// expense list

		info = new ArrayList<String>();
		// The expense list mirrors the income list with the sign and category type reversed; count
		// restarts at 1 and the same cursor is rewound position by position.
		count = 1;
		info.add("#");
		info.add(getText(R.string.string_time).toString());
		info.add(getText(R.string.string_account).toString());
		info.add(getText(R.string.string_category).toString());
		info.add(getText(R.string.string_amount).toString());
		info.add(getText(R.string.string_payee).toString());
		info.add(getText(R.string.string_class).toString());
		info.add(getText(R.string.string_memo).toString());

		for (int position = 0; position < cursor.getCount(); position++) {

			cursor.moveToPosition(position);
			int category = cursor.getInt(cursor.getColumnIndex("category_id"));
			long amount = cursor.getLong(cursor.getColumnIndex("amount"));
			int from_account = cursor.getInt(cursor
					.getColumnIndex("from_account"));
			int to_account = cursor
					.getInt(cursor.getColumnIndex("to_account"));
			int w6 = cursor.getInt(cursor.getColumnIndex("w6"));

			// if have sub-categories,
			if (w6 > 0) {
				int seq = cursor.getInt(cursor.getColumnIndex("seq"));
				Cursor subCursor = getContentResolver().query(
						FinanceDatabase.URI_SPLIT, null,
						"register_seq=" + seq, null, null);

				for (int i = 0; i < subCursor.getCount(); i++) {
					subCursor.moveToPosition(i);
					category = subCursor.getInt(subCursor
							.getColumnIndex("category_id"));
					// As in the income list, the split line's own amount is used for the sign
					// test.
					amount = subCursor.getLong(subCursor
							.getColumnIndex("amount"));

					if (((category == -1) && (amount < 0))
							|| ((category != -1) && FinanceUtility
									.getCategoryType(category) == FinanceDatabase.TYPE_EXPENSE)) {
						info.add("" + count);
						info.add(formater.format(new Date(cursor.getLong(cursor
								.getColumnIndex("time")))));
						info.add(FinanceUtility.getAccountName(cursor
								.getInt(cursor.getColumnIndex("to_account"))));
						info
								.add(FinanceUtility
										.getCategoryStringBySeq(category));

						info.add(FinanceUtility.formatAmount(FinanceUtility
								.getAccountCurrency(to_account), subCursor
								.getLong(subCursor.getColumnIndex("amount"))));
						info.add(FinanceUtility.getPayeeStringById(cursor
								.getInt(cursor.getColumnIndex("payee_idx"))));
						info.add(FinanceUtility.getClassStringById(subCursor
								.getInt(subCursor.getColumnIndex("class_id"))));
						info.add(cursor.getString(cursor
								.getColumnIndex("note")));

						count++;
					}
				}
				subCursor.close();
				continue;
			}
			// Expense rule: an uncategorised non-transfer row with a negative amount, or any row
			// whose category is of expense type.
			if (((category == -1) && (from_account == -1) && (amount < 0))
					|| ((category != -1) && (FinanceUtility
							.getCategoryType(category) == FinanceDatabase.TYPE_EXPENSE))) {

				info.add("" + count);
				info.add(formater.format(new Date(cursor.getLong(cursor
						.getColumnIndex("time")))));
				info.add(FinanceUtility.getAccountName(cursor.getInt(cursor
						.getColumnIndex("to_account"))));
				info.add(FinanceUtility.getCategoryStringBySeq(category));

				info.add(FinanceUtility.formatAmount(FinanceUtility
						.getAccountCurrency(to_account), cursor.getLong(cursor
						.getColumnIndex("amount"))));
				info.add(FinanceUtility.getPayeeStringById(cursor.getInt(cursor
						.getColumnIndex("payee_idx"))));

				info.add(FinanceUtility.getClassStringById(cursor.getInt(cursor
						.getColumnIndex("class_id"))));
				info.add(cursor.getString(cursor.getColumnIndex("note")));

				count++;

			}
		}

		report.writeIncomeExpenseDetail(getText(R.string.expense_list)
				.toString(), info.toArray(new String[0]), size, 8,
				0xFFE4E1);

		// transfer list
		info = new ArrayList<String>();
		// The transfer table has seven columns and a different width profile from the income and
		// expense tables.
		size = new float[] { 0.5f, 1.0f, 1.0f, 0.8f, 1.0f, 1.0f, 1.0f };
		count = 1;
		info.add("#");
		info.add(getText(R.string.string_time).toString());
		info.add(getText(R.string.trans_from).toString());
		info.add(getText(R.string.string_amount).toString());
		info.add(getText(R.string.trans_to).toString());
		info.add(getText(R.string.string_amount).toString());
		info.add(getText(R.string.string_memo).toString());

		for (int position = 0; position < cursor.getCount(); position++) {

			cursor.moveToPosition(position);
			int category = cursor.getInt(cursor.getColumnIndex("category_id"));
			long amount = cursor.getLong(cursor.getColumnIndex("amount"));
			int from_account = cursor.getInt(cursor
					.getColumnIndex("from_account"));
			int to_account = cursor
					.getInt(cursor.getColumnIndex("to_account"));

			// A transfer row is uncategorised, has a source account and differs from its own
			// destination. The code treats the row that follows as the other half of the pair, and
			// takes the second amount and its currency from it.
			if (category == -1 && from_account != -1
					&& to_account != from_account) {

				info.add("" + count);

				// DateFormat.format accepts a Number and reads it as epoch milliseconds, so the
				// raw long can be passed without wrapping it in a Date.
				info.add(formater.format(cursor.getLong(cursor
						.getColumnIndex("time"))));
				// The first row's to_account fills the column headed trans_from and its
				// from_account fills trans_to; the first amount is formatted in the currency of
				// to_account.
				info.add(FinanceUtility.getAccountName(to_account));

				info.add(FinanceUtility.formatAmount(FinanceUtility
						.getAccountCurrency(to_account), amount
				));
				info.add(FinanceUtility.getAccountName(from_account));
				String note = cursor.getString(cursor.getColumnIndex("note"));

				// With no row after this one there is nothing to pair with, so the scan ends.
				if (position + 1 >= cursor.getCount()) {
					Log.e(TAG, "Can't find peer transaction records");
					break;
				}
				cursor.moveToPosition(position + 1);
				amount = cursor.getLong(cursor.getColumnIndex("amount"));

				info.add(FinanceUtility.formatAmount(FinanceUtility
						.getAccountCurrency(cursor.getInt(cursor
								.getColumnIndex("to_account"))), amount));
				info.add(note);
				count++;
				// Skips the partner row so it is not examined as a transfer start of its own.
				position++;
			}
		}

		report.writeIncomeExpenseDetail(getText(R.string.trans_list)
				.toString(), info.toArray(new String[0]), size, 7,
				0xF5F5F5);

		cursor.close();
	}

	/**
	 * Class section: one non-transfer register query feeds two data sets from getExpenseDataSet
	 * keyed by class_id. The set built with 0 is written under the income title and the set built
	 * with 1 under the expense title, each with a bar chart and a pie chart, and only when the set
	 * is non-empty.
	 */
	void generateClass(FinancePDFReport report) throws Exception {
		List<String> info;
		Cursor cursor;
		cursor = getContentResolver().query(FinanceDatabase.URI_REGISTER, null,
				buildWhereString(false), null, null);
		info = new ArrayList<String>();
		List<Map.Entry<Integer, Long>> mSet = FinanceDataset.getExpenseDataSet(
				getApplicationContext(), "class_id", 0, cursor);

		info.add(getText(R.string.string_class).toString());
		info.add(getText(R.string.string_amount).toString());
		info.add(getText(R.string.percentage).toString());

		long sum = FinanceCharts.getSum(mSet);
		// A zero total is replaced by Long.MAX_VALUE so every percentage comes out as about 0.00%
		// instead of dividing by zero.
		if (sum == 0)
			sum = Long.MAX_VALUE;

		for (Map.Entry<Integer, Long> item : mSet) {
			String name = FinanceUtility.getClassStringById(item.getKey());
			info.add(name);
			info.add(FinanceUtility.formatAmount(FinanceUtility
					.getHomeCurrencyId(), item.getValue()
			));
			// The value is multiplied by 100 as a long, then divided as a float: 2500 out of 10000
			// gives 25.00%.
			info.add(String.format("%2.2f%%", (float) (item.getValue() * 100L) / sum));
		}
		PNGImage[] png = new PNGImage[2];
		View view = FinanceCharts.drawCategoryBarChart(
				getApplicationContext(), mSet, FinanceCharts.TYPE_CLASS);
		PNGImage p1 = saveGraphicalViewToImageFile(view, 400, 500);
		view = FinanceCharts.drawCategoryPieChart(getApplicationContext(),
				mSet, FinanceCharts.TYPE_CLASS);
		PNGImage p2 = saveGraphicalViewToImageFile(view, 400, 500);
		png[0] = p1;
		png[1] = p2;

		if (mSet.size() > 0)
			report.writeIncomeExpenseSummary(getText(
					R.string.class_summary_income).toString(), png, info
					.toArray(new String[0]), new float[] { 80, 60, 50 }, new int[] { Align.LEFT,
					Align.RIGHT, Align.RIGHT },
					3, 0xF0F8FF);

		// The same cursor is passed again for the second data set; it is closed only after both
		// halves are done.
		mSet = FinanceDataset.getExpenseDataSet(getApplicationContext(),
				"class_id", 1, cursor);
		sum = FinanceCharts.getSum(mSet);
		if (sum == 0)
			sum = Long.MAX_VALUE;

		info = new ArrayList<String>();
		info.add(getText(R.string.string_class).toString());
		info.add(getText(R.string.string_amount).toString());
		info.add(getText(R.string.percentage).toString());

		for (Map.Entry<Integer, Long> item : mSet) {
			String name = FinanceUtility.getClassStringById(item.getKey());
			info.add(name);
			info.add(FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), item.getValue()));
			// The absolute value is shown, so a negative amount or total still prints a positive
			// share: -2500 of 10000 gives -25, displayed as 25.00%.
			float percent = 100.0f * item.getValue() / sum;
			if (percent < 0)
				percent *= -1;
			info.add(String.format("%2.2f%%", percent));
		}

		view = FinanceCharts.drawCategoryBarChart(getApplicationContext(),
				mSet, FinanceCharts.TYPE_CLASS);
		p1 = saveGraphicalViewToImageFile(view, 400, 500);
		view = FinanceCharts.drawCategoryPieChart(getApplicationContext(),
				mSet, FinanceCharts.TYPE_CLASS);
		p2 = saveGraphicalViewToImageFile(view, 400, 500);
		png = new PNGImage[] { p1, p2 };

		if (mSet.size() > 0)
			report.writeIncomeExpenseSummary(getText(
					R.string.class_summary_expense).toString(), png, info
					.toArray(new String[0]), new float[] { 100, 60, 50 }, new int[] { Align.LEFT,
					Align.RIGHT, Align.RIGHT },
					3, 0xFFE4E1);

		cursor.close();
	}

	/**
	 * Payee section: the same two-part layout as generateClass, keyed by payee_idx, with names
	 * resolved through getPayeeStringById.
	 */
	void generatePayee(FinancePDFReport report) throws Exception {
		List<String> info;
		Cursor cursor;
		cursor = getContentResolver().query(FinanceDatabase.URI_REGISTER, null,
				buildWhereString(false), null, null);
		info = new ArrayList<String>();
		List<Map.Entry<Integer, Long>> mSet = FinanceDataset.getExpenseDataSet(
				getApplicationContext(), "payee_idx", 0, cursor);

		info.add(getText(R.string.string_payee).toString());
		info.add(getText(R.string.string_amount).toString());
		info.add(getText(R.string.percentage).toString());

		long sum = FinanceCharts.getSum(mSet);
		if (sum == 0)
			sum = Long.MAX_VALUE;

		for (Map.Entry<Integer, Long> item : mSet) {
			String name = FinanceUtility.getPayeeStringById(item.getKey());
			info.add(name);
			info.add(FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), item.getValue()));
			info.add(String.format("%2.2f%%", (float) (item.getValue() * 100L) / sum));
		}
		PNGImage[] png = new PNGImage[2];
		View view = FinanceCharts.drawCategoryBarChart(
				getApplicationContext(), mSet, FinanceCharts.TYPE_PAYEE);
		PNGImage p1 = saveGraphicalViewToImageFile(view, 400, 500);
		view = FinanceCharts.drawCategoryPieChart(getApplicationContext(),
				mSet, FinanceCharts.TYPE_PAYEE);
		PNGImage p2 = saveGraphicalViewToImageFile(view, 400, 500);
		png[0] = p1;
		png[1] = p2;

		if (mSet.size() > 0)
			report.writeIncomeExpenseSummary(getText(
					R.string.payee_summary_income).toString(), png, info
					.toArray(new String[0]), new float[] { 80, 60, 50 }, new int[] { Align.LEFT,
					Align.RIGHT, Align.RIGHT },
					3, 0xF0F8FF);

		mSet = FinanceDataset.getExpenseDataSet(getApplicationContext(),
				"payee_idx", 1, cursor);
		sum = FinanceCharts.getSum(mSet);
		if (sum == 0)
			sum = Long.MAX_VALUE;

		info = new ArrayList<String>();
		info.add(getText(R.string.string_payee).toString());
		info.add(getText(R.string.string_amount).toString());
		info.add(getText(R.string.percentage).toString());

		for (Map.Entry<Integer, Long> item : mSet) {
			String name = FinanceUtility.getPayeeStringById(item.getKey());
			info.add(name);
			info.add(FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), item.getValue()));
			float percent = 100.0f * item.getValue() / sum;
			if (percent < 0)
				percent *= -1;
			info.add(String.format("%2.2f%%", percent));
		}

		view = FinanceCharts.drawCategoryBarChart(getApplicationContext(),
				mSet, FinanceCharts.TYPE_PAYEE);
		p1 = saveGraphicalViewToImageFile(view, 400, 500);
		view = FinanceCharts.drawCategoryPieChart(getApplicationContext(),
				mSet, FinanceCharts.TYPE_PAYEE);
		p2 = saveGraphicalViewToImageFile(view, 400, 500);
		png = new PNGImage[] { p1, p2 };

		if (mSet.size() > 0)
			report.writeIncomeExpenseSummary(getText(
					R.string.payee_summary_expense).toString(), png, info
					.toArray(new String[0]), new float[] { 100, 60, 50 }, new int[] { Align.LEFT,
					Align.RIGHT, Align.RIGHT },
					3, 0xFFE4E1);

		cursor.close();
	}

	/**
	 * Category section: the same two-part layout keyed by category_id, except that both summaries
	 * are written even when their data set is empty.
	 */
	void generateCategory(FinancePDFReport report) throws Exception {
		List<String> info;
		Cursor cursor;
		cursor = getContentResolver().query(FinanceDatabase.URI_REGISTER, null,
				buildWhereString(false), null, null);
		info = new ArrayList<String>();
		List<Map.Entry<Integer, Long>> mSet = FinanceDataset.getExpenseDataSet(
				getApplicationContext(), "category_id", 0,
				cursor);

		info.add(getText(R.string.string_category).toString());
		info.add(getText(R.string.string_amount).toString());
		info.add(getText(R.string.percentage).toString());

		long sum = FinanceCharts.getSum(mSet);
		if (sum == 0)
			sum = Long.MAX_VALUE;

		for (Map.Entry<Integer, Long> item : mSet) {
			String name = FinanceUtility.getCategoryStringBySeq(item.getKey());
			info.add(name);
			info.add(FinanceUtility.formatAmount(FinanceUtility
					.getHomeCurrencyId(), item.getValue()
			));
			info.add(String.format("%2.2f%%", (float) (item.getValue() * 100L) / sum));
		}
		PNGImage[] png = new PNGImage[2];
		View view = FinanceCharts.drawCategoryBarChart(
				getApplicationContext(), mSet, FinanceCharts.TYPE_CATEGORY);
		PNGImage p1 = saveGraphicalViewToImageFile(view, 400, 500);
		view = FinanceCharts.drawCategoryPieChart(getApplicationContext(),
				mSet, FinanceCharts.TYPE_CATEGORY);
		PNGImage p2 = saveGraphicalViewToImageFile(view, 400, 500);
		png[0] = p1;
		png[1] = p2;

		report.writeIncomeExpenseSummary(getText(
				R.string.category_summary_income).toString(), png, info
				.toArray(new String[0]), new float[] { 80, 60, 50 }, new int[] { Align.LEFT,
				Align.RIGHT, Align.RIGHT },
				3, 0xF0F8FF);

		mSet = FinanceDataset.getExpenseDataSet(getApplicationContext(),
				"category_id", 1, cursor);
		sum = FinanceCharts.getSum(mSet);
		if (sum == 0)
			sum = Long.MAX_VALUE;

		info = new ArrayList<String>();
		info.add(getText(R.string.string_category).toString());
		info.add(getText(R.string.string_amount).toString());
		info.add(getText(R.string.percentage).toString());

		for (Map.Entry<Integer, Long> item : mSet) {
			String name = FinanceUtility.getCategoryStringBySeq(item.getKey());
			info.add(name);
			info.add(FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), item.getValue()));
			float percent = 100.0f * item.getValue() / sum;
			if (percent < 0)
				percent *= -1;
			info.add(String.format("%2.2f%%", percent));
		}

		view = FinanceCharts.drawCategoryBarChart(getApplicationContext(),
				mSet, FinanceCharts.TYPE_CATEGORY);
		p1 = saveGraphicalViewToImageFile(view, 400, 500);
		view = FinanceCharts.drawCategoryPieChart(getApplicationContext(),
				mSet, FinanceCharts.TYPE_CATEGORY);
		p2 = saveGraphicalViewToImageFile(view, 400, 500);
		png = new PNGImage[] { p1, p2 };

		report.writeIncomeExpenseSummary(getText(
				R.string.category_summary_expense).toString(), png, info
				.toArray(new String[0]), new float[] { 100, 60, 50 }, new int[] { Align.LEFT,
				Align.RIGHT, Align.RIGHT },
				3, 0xFFE4E1);

		cursor.close();
	}

	/**
	 * One calendar page per calendar month from the start month through the end month, stopping at
	 * the first month that begins in the future.
	 */
	void generateCalendar(FinancePDFReport report) throws Exception {
		Date dStart = new Date(mStartTime);
		Date dEnd = new Date(mEndTime);

		// Month count with both ends included: a start in November and an end in February of the
		// next year give 12 + (1 - 10) + 1 = 4 months.
		int monthCount = (dEnd.getYear() - dStart.getYear()) * 12;

		monthCount += (dEnd.getMonth() - dStart.getMonth()) + 1;

		for (int i = 0; i < monthCount; i++) {
			// Walks month indexes with wraparound. For a November start (index 10), i = 2 gives
			// month 0 in the following year.
			int month = (dStart.getMonth() + i) % 12;
			int year = dStart.getYear() + ((dStart.getMonth() + i) / 12);

			long monthStart = new Date(year, month, 1).getTime();
			if (monthStart > (new Date().getTime()))
				break;

			// Advances to the first day of the next month and subtracts 1 ms, so monthEnd is the
			// last millisecond of the current month; December rolls over into January of the next
			// year.
			year = year + ((month + 1) / 12);
			month = (month + 1) % 12;

			long monthEnd = new Date(year, month, 1).getTime() - 1;


			// getExpenseList supplies the per-day income and expense cells for this month, and the
			// calendar view is rendered to a 500x800 PNG.
			View view = FinanceCharts.DrawCalendarView(getApplicationContext(),
					getExpenseList(monthStart, monthEnd), monthStart, monthEnd);

			PNGImage p = saveViewToImageFile(view, 500, 800);
			report.drawImage(p);

		}
	}

	/**
	 * Account balance section. It queries each account with a subquery that sums register amounts
	 * up to mEndTime, and FinanceDataset splits the result into assets (index 0) and liabilities
	 * (index 1). Pages: an asset-allocation pie gated by FLAG_ASSET, then asset and liability
	 * tables gated by FLAG_ACCOUNT.
	 */
	void generateAccountBalance(FinancePDFReport report) throws Exception {
		// The account filter string either is empty or ends in " and ", so appending the time
		// clause always gives a valid condition.
		Cursor cursor = getContentResolver()
				.query(
						FinanceDatabase.URI_ACCOUNT,
						new String[] { "w1", "seq", "currency_idx",
								"type",
								"name",
								"(select sum(amount) from finance_register a1, finance_account a2 where a2.seq=a1.to_account and a2._id = finance_account._id and a1.time <= "
										+ mEndTime + " ) balance" },
						getAccountFilterStringForBalance()
								+ " time <=" + mEndTime, null, 
								"type asc");

		List<List<Map<String, Long>>> mSet = FinanceDataset
				.getAccountBalanceDataSet(cursor);
		cursor.close();

		List<String> info = new ArrayList<String>();

		List<Map<String, Long>> assets = mSet.get(0);
		List<Map<String, Long>> liabilities = mSet.get(1);

		// group asset balances by account type
		HashMap<Integer, Long> map = new HashMap<Integer, Long>();

		// Asset balances are summed per account type; total is the denominator for the allocation
		// percentages.
		long total = 0;
		for (int i = 0; i < assets.size(); i++) {
			Map<String, Long> item = assets.get(i);
			int type = item.get("type").intValue();
			long balance = item.get("rated_balance");
			total += balance;
			if (map.containsKey(type) == false)
				map.put(type, balance);
			else
				map.put(type, map.get(type) + balance);
		}

		String[] types = getResources().getStringArray(
				R.array.account_type_new);
		Set<Map.Entry<Integer, Long>> set = map.entrySet();
		for (Map.Entry<Integer, Long> entry : set) {
			// The account type value is used directly as an index into the account_type_new string
			// array.
			info.add(types[entry.getKey()]);
			info.add(FinanceUtility.formatAmount(entry.getValue()));
			// Share of all assets: 30000 of 120000 gives 25.00%.
			info.add(String.format("%2.2f%%", (float) (entry.getValue() * 100L) / total));
		}

		if (info.size() > 0 && getControlFlag(mControlFlag, FLAG_ASSET) == true) {
			View view = FinanceCharts.drawAccountTypePieChart(
					getApplicationContext(), map);

			PNGImage[] png = new PNGImage[1];
			PNGImage p1 = saveGraphicalViewToImageFile(view, 500, 500);
			png[0] = p1;

			report.writeAccountTypeBalance(getText(R.string.asset_allocation)
					.toString(), png, info.toArray(new String[0]), new float[] {
					80, 50, 30 }, 3, new int[] { Align.LEFT,
					Align.RIGHT, Align.RIGHT },
					0xF5FFFA);
		}

		// Widths for the four columns: account name, balance in the account's currency, rate, and
		// balance in the home currency.
		float[] size = new float[] { 100, 80, 50, 80 };

		// generate account balance summary
		info = new ArrayList<String>();
		if (assets.size() > 0 && getControlFlag(mControlFlag, FLAG_ACCOUNT) == true) {

			info.add(getText(R.string.account_name).toString());
			info.add(getText(R.string.account_currency).toString());
			info.add(getText(R.string.rate).toString());
			info.add(getText(R.string.home_currency).toString());

			for (int i = 0; i < assets.size(); i++) {
				Map<String, Long> item = assets.get(i);
				info.add(FinanceUtility.getAccountName(item.get("seq")
						.intValue()));
				int currency = item.get("currency_idx").intValue();
				info.add(FinanceUtility.formatAmount(currency, item.get("balance")));
				// Shows the reciprocal of the stored rate to two decimals; a stored rate of 0.5
				// prints "2.00".
				info.add(String.format("%.2f", 1.0 / FinanceUtility.getRate(currency)));
				info.add(FinanceUtility.formatAmount(FinanceUtility
						.getHomeCurrencyId(), item.get("rated_balance")));
			}

			View view = FinanceCharts.drawAccountBalancePieChart(
					getApplicationContext(), assets);

			PNGImage[] png = new PNGImage[1];
			PNGImage p1 = saveGraphicalViewToImageFile(view, 500, 500);
			png[0] = p1;

			report.writeAccountBalance(getText(R.string.string_account_balance)
					.toString(), png, info.toArray(new String[0]), size, 4,
					new int[] { Align.LEFT, Align.RIGHT, Align.RIGHT,
							Align.RIGHT }, 0xF0F8FF);
		}

		if (liabilities.size() > 0 && getControlFlag(mControlFlag, FLAG_ACCOUNT) == true) {

			info = new ArrayList<String>();
			info.add(getText(R.string.account_name).toString());
			info.add(getText(R.string.account_currency).toString());
			info.add(getText(R.string.rate).toString());
			info.add(getText(R.string.home_currency).toString());

			for (int i = 0; i < liabilities.size(); i++) {
				Map<String, Long> item = liabilities.get(i);
				info.add(FinanceUtility.getAccountName(item.get("seq")
						.intValue()));
				int currency = item.get("currency_idx").intValue();
				info.add(FinanceUtility.formatAmount(currency, item.get("balance")));
				info.add(String.format("%.2f", 1.0 / FinanceUtility.getRate(currency)));
				info.add(FinanceUtility.formatAmount(FinanceUtility
						.getHomeCurrencyId(), item.get("rated_balance")));
			}

			View view = FinanceCharts.drawAccountBalancePieChart(
					getApplicationContext(), liabilities);

			PNGImage[] png = new PNGImage[1];
			PNGImage p2 = saveGraphicalViewToImageFile(view, 500, 500);
			png[0] = p2;

			// The liability table has an empty title and its own background colour.
			report.writeAccountBalance("", png, info.toArray(new String[0]),
					size, 4, new int[] { Align.LEFT, Align.RIGHT, Align.RIGHT,
							Align.RIGHT }, 0xFFE4E1);
		}

	}

	/**
	 * Summary section. It builds the profit and loss data set for the charts and totals, a net
	 * worth across all accounts, and counts of income, expense and transfer rows, then writes them
	 * as a two-column label/value table beside an income and expense bar chart.
	 */
	void generateSummary(FinancePDFReport report) throws Exception {
		List<String> info = new ArrayList<String>();

		Cursor cursor = getContentResolver().query(
				FinanceDatabase.URI_REGISTER, null, buildWhereString(true),
				null, "time asc");
		HashMap<Integer, Object> map = FinanceDataset.getProfitLossDataSet(
				getApplicationContext(), cursor, mStartTime, mEndTime);
		cursor.close();

		// No WHERE clause: net worth includes every account regardless of the report's filters,
		// with balances summed up to mEndTime.
		cursor = getContentResolver()
				.query(
						FinanceDatabase.URI_ACCOUNT,
						new String[] {
								"currency_idx",
								"(select sum(amount) from finance_register a1, finance_account a2 where a2.seq=a1.to_account and a2._id = finance_account._id and a1.time <= "
										+ mEndTime + " ) balance" }, null,
						null, "type asc");

		long networth = 0;
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			int currency = cursor.getInt(0);
			long balance = cursor.getLong(1);

			// Each balance is divided by its currency rate before adding; with a rate of 0.5, a
			// balance of 10000 adds 20000. The compound assignment narrows the result back to
			// long.
			networth += (balance / FinanceUtility.getRate(currency));
		}
		cursor.close();

		int incomeCount = 0, expenseCount = 0, transCount = 0;
		cursor = getContentResolver().query(FinanceDatabase.URI_REGISTER, null,
				buildWhereString(true), null, "time asc");

		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			int category = cursor.getInt(cursor.getColumnIndex("category_id"));
			int from_account = cursor.getInt(cursor
					.getColumnIndex("from_account"));
			long amount = cursor.getLong(cursor.getColumnIndex("amount"));

			// A categorised row counts as income only for an income-type category and as expense
			// otherwise. An uncategorised row with a source account counts as a transfer, and the
			// rest count by sign, with zero counted as income.
			if (category != -1) {
				if (FinanceUtility.getCategoryType(category)
						== FinanceDatabase.TYPE_INCOME)
					incomeCount++;
				else
					expenseCount++;
			} else if (from_account != -1)
				transCount++;
			else {
				if (amount >= 0)
					incomeCount++;
				else
					expenseCount++;
			}
		}

		cursor.close();
		info.add(getText(R.string.income_count).toString());
		info.add("" + incomeCount);
		info.add(getText(R.string.expense_count).toString());
		info.add("" + expenseCount);
		info.add(getText(R.string.trans_count).toString());
		// Each transfer is stored as two register rows, so the row count is halved: 7 rows show as
		// 3.
		info.add("" + transCount / 2);

		info.add(getText(R.string.string_networth).toString());
		info.add(FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), networth));

		View view = FinanceCharts.drawIncomeExpenseBarChart(
				getApplicationContext(), map, mStartTime, mEndTime);
		PNGImage png = saveGraphicalViewToImageFile(view, 500, 500);

		// Inserting at indexes 0 to 5 pushes the count rows down. The final order is income,
		// expense, difference, income count, expense count, transfer count, net worth.
		info.add(0, getText(R.string.string_income).toString());
		// Keys 0, 1 and 2 of the profit and loss map hold lists whose first entry's "val" is the
		// period total for income, expense and difference.
		List<HashMap<String, Long>> al = (ArrayList<HashMap<String, Long>>) map
				.get(0);
		String val = FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), al.get(0).get("val"));
		info.add(1, val);

		info.add(2, getText(R.string.string_expense).toString());
		al = (ArrayList<HashMap<String, Long>>) map.get(1);
		val = FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), al.get(0).get("val"));
		info.add(3, val);

		info.add(4, getText(R.string.string_difference).toString());
		al = (ArrayList<HashMap<String, Long>>) map.get(2);
		val = FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), al.get(0).get("val"));
		info.add(5, val);

		String[] data = info.toArray(new String[0]);

		report.writeReportSummary(getText(R.string.report_summary).toString(),
				png, data, 2);
	}

	/**
	 * Writes a multi-line text block: a heading, the generation time, the report period formatted
	 * in the default locale, and the app version name set by getCurrentVersion.
	 */
	void generateReportInfo(FinancePDFReport report) throws Exception {
		DateFormat dateFormater = DateFormat.getDateInstance();

		String info = getText(R.string.report_information).toString() + "\n";
		info += getText(R.string.report_generate_time).toString() + " : "
				+ DateFormat.getDateTimeInstance().format(new Date()) + "\n";
		info += getText(R.string.report_duration).toString() + " : "
				+ dateFormater.format(new Date(mStartTime)) + " ~ "
				+ dateFormater.format(new Date(mEndTime)) + "\n";

		info += getText(R.string.app_name).toString() + " "
				+ getText(R.string.app_version).toString() + " : "
				+ FinanceUtility.getVersionName();

		report.writeReportInfo(info);
	}

	/**
	 * Builds one cell map per day boundary in timelist by walking the time-sorted rows once. Each
	 * boundary t takes every row not yet consumed whose time is before t. Negative amounts sum
	 * into line1 and positive amounts into line2, after conversion by the account rate.
	 */
	List<HashMap<String, String>> getExpenseList(long startTime, long endTime) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		boolean end = false;

		Cursor cursor = getContentResolver().query(
				FinanceDatabase.URI_REGISTER,
				null,
				buildWhereStringWithoutTime(false) + " and time>=" + startTime
						+ " and time <" + endTime, null, "time asc");
		List<Long> timelist = FinanceUtility.getDayList(startTime, endTime);
		// A period with no matching rows returns an empty list, so the calendar receives no day
		// cells.
		if (cursor.moveToFirst() == false) {
			cursor.close();
			return list;
		}

		for (int i = 0; i < timelist.size(); i++) {
			long t = timelist.get(i);
			long time = cursor.getLong(cursor.getColumnIndex("time"));
			long out = 0;
			long in = 0;
			HashMap<String, String> map = new HashMap<String, String>();
			do {
				if (time >= t)
					break;
				int account = cursor.getInt(cursor.getColumnIndex("to_account"));
				long amount = cursor.getLong(cursor.getColumnIndex("amount"));
				// The amount is converted with the account's rate, and the cast truncates the
				// fraction.
				amount = (long) (amount / FinanceUtility.getAccountRate(account));
				if (amount > 0)
					in += amount;
				else
					out += amount;

				// Once the last row is consumed, the current day's map is still added; then the
				// outer loop stops, so the list can be shorter than timelist.
				if (cursor.isLast()) {
					end = true;
					break;
				}
				cursor.moveToNext();
				time = cursor.getLong(cursor.getColumnIndex("time"));
			} while (true);
			// Zero sums leave the key absent, so a day with no movement gets an empty map.
			if (out != 0)
				map.put("line1", FinanceUtility.formatAmount(out));
			if (in != 0)
				map.put("line2", FinanceUtility.formatAmount(in));
			list.add(map);
			if (end == true)
				break;
		}
		cursor.close();

		return list;
	}

	/**
	 * Returns null if the asset cannot be opened or decoded, because the exception is swallowed.
	 */
	static public Bitmap getBitmapFromAsset(Context context, String strName) {
		AssetManager assetManager = context.getAssets();

		InputStream istr;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
		} catch (Exception e) {
		}

		return bitmap;
	}

	/**
	 * Posts an auto-cancelling notification whose tap fires ACTION_VIEW on the report file's file
	 * URI. It uses id R.id.account_view, separate from the id 0 used by the progress loop.
	 */
	private void showNotification(int icon, String msg) {
		File mFile = new File(mReportPath + mReportName);
		Uri uri = Uri.fromFile(mFile);

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);

		Notification notification = new Notification.Builder(this).setSmallIcon(icon)
				.setTicker(getText(R.string.pdf_gen_done)).setContentTitle("KA Finance")
				.setContentText(getText(R.string.click_me_open_pdf).toString() + " " + mReportName)
				.setContentIntent(contentIntent).build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNM.notify(R.id.account_view, notification);
	}

	/**
	 * Returns the absolute path of a new file in the cache directory, or the bare name "empty.png"
	 * if creating it fails.
	 */
	String createTempFile() {
		String tmpFile = "empty.png";
		try {
			File f = File.createTempFile("report", ".png", getCacheDir());
			tmpFile = f.getAbsolutePath();
		} catch (Exception e) {
			return tmpFile;
		}
		return tmpFile;
	}

	/**
	 * Renders an off-screen chart: it measures and lays the view out at exactly width by height,
	 * writes it as a PNG to a temporary file, builds the PNGImage from that file and deletes the
	 * file. A null view yields the empty.png asset instead; a failure while writing leaves the
	 * result null.
	 */
	public PNGImage saveGraphicalViewToImageFile(View view, int width,
			int height) {
		String path = "";
		PNGImage p = null;
		// The cast throws for a non-null view that is not a GraphicalView, and that exception
		// reaches the worker's catch.
		GraphicalView gv = (GraphicalView) view;
		if (gv != null) {
			path = createTempFile();
			int widthMS = View.MeasureSpec.makeMeasureSpec(width,
					View.MeasureSpec.EXACTLY);
			int heightMS = View.MeasureSpec.makeMeasureSpec(height,
					View.MeasureSpec.EXACTLY);

			// The view is never attached to a window, so it only gets a size if it is measured and
			// laid out here; the bitmap is then taken at that size.
			gv.measure(widthMS, heightMS);
			gv.layout(0, 0, gv.getMeasuredWidth(), gv.getMeasuredHeight());
			gv.repaint();

			try {
				FileOutputStream fos = new FileOutputStream(path);
				try {
					gv.toBitmap().compress(Bitmap.CompressFormat.PNG, 100,
							fos);
				} finally {
					fos.close();
				}
				// The PNGImage is built from the file before the temporary file is deleted below.
				p = new PNGImage(new FileInputStream(path));

			} catch (Exception e) {
				Log
						.e(TAG, "Can't chart to file!! " + e.toString()
						);
			}
			new File(path).delete();

		} else {
			try {
				p = new PNGImage(getAssets().open("empty.png"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return p;
	}

	/**
	 * Renders any ordinary view, such as the calendar, the same way but by drawing it into its own
	 * ARGB bitmap. Any failure while drawing or writing falls back to the empty.png asset.
	 */
	public PNGImage saveViewToImageFile(View view, int width, int height) {
		String path = "";
		PNGImage p = null;

		if (view != null) {
			path = createTempFile();
			int widthMS = View.MeasureSpec.makeMeasureSpec(width,
					View.MeasureSpec.EXACTLY);
			int heightMS = View.MeasureSpec.makeMeasureSpec(height,
					View.MeasureSpec.EXACTLY);

			view.measure(widthMS, heightMS);
			Log.d(TAG, "height:" + view.getMeasuredHeight() + " width:"
					+ view.getMeasuredWidth()
					);
			// Layout assigns the measured size to the view; without it getWidth and getHeight stay
			// 0, and createBitmap rejects a zero size.
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight()
					);
			Log.d(TAG, "height:" + view.getHeight() + " width:"
					+ view.getWidth()
					);
			view.invalidate();
			try {

				// Drawn into its own bitmap: the drawing cache is null when the picture is larger
				// than the screen.
				Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
				FileOutputStream fos = new FileOutputStream(path);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} finally {
					fos.close();
				}
				p = new PNGImage(new FileInputStream(path));

			} catch (Exception e) {
				Log.d(TAG, "Can't compress image due to "
						+ e.toString()
						);
				e.printStackTrace();
				try {
					p = new PNGImage(getAssets().open("empty.png"));
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				Log
						.e(TAG, "Can't chart to file!! " + e.toString()
						);
			}
			new File(path).delete();

		} else {
			Log
					.d(TAG, "Chart is null!"
					);
			try {
				p = new PNGImage(getAssets().open("empty.png"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return p;
	}

	// build filter for account
	String getAccountFilterString() {
		// Reads the account ids selected for this report and returns "to_account in (...) and ",
		// or "" when none are stored. The list is also cleared when its size equals the total
		// number of accounts, so a full selection adds no clause.
		Cursor cursor = getContentResolver().query(
				FinanceDatabase.URI_PDF_REPORT_FILTER, null,
				"name=" + mId + " and  type='account'", null, "idx asc");
		ArrayList<Integer> mFilterList = new ArrayList<Integer>();

		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			mFilterList.add(cursor.getInt(cursor.getColumnIndex("idx")));
		}
		cursor.close();

		cursor = getContentResolver().query(FinanceDatabase.URI_ACCOUNT, null,
				null, null, null);
		if (cursor.getCount() == mFilterList.size())
			mFilterList.clear();
		cursor.close();

		return buildStringFromList(mFilterList, "to_account");
	}

	/**
	 * Same selection as getAccountFilterString, but emitted against the seq column so it can
	 * filter the account table itself.
	 */
	String getAccountFilterStringForBalance() {
		Cursor cursor = getContentResolver().query(
				FinanceDatabase.URI_PDF_REPORT_FILTER, null,
				"name=" + mId + " and  type='account'", null, "idx asc");
		ArrayList<Integer> mFilterList = new ArrayList<Integer>();

		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			mFilterList.add(cursor.getInt(cursor.getColumnIndex("idx")));
		}
		cursor.close();

		cursor = getContentResolver().query(FinanceDatabase.URI_ACCOUNT, null,
				null, null, null);
		if (cursor.getCount() == mFilterList.size())
			mFilterList.clear();
		cursor.close();

		return buildStringFromList(mFilterList, "seq");
	}

	/**
	 * Builds a "transfer in (...) and " clause from the transfer filter rows. A full selection is
	 * detected by comparing against the number of accounts.
	 */
	String getTransferFilterString() {
		Cursor cursor = getContentResolver().query(
				FinanceDatabase.URI_PDF_REPORT_FILTER, null,
				"name=" + mId + " and  type='transfer'", null, "idx asc");
		ArrayList<Integer> mFilterList = new ArrayList<Integer>();

		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			mFilterList.add(cursor.getInt(cursor.getColumnIndex("idx")));
		}
		cursor.close();

		cursor = getContentResolver().query(FinanceDatabase.URI_ACCOUNT, null,
				null, null, null);
		if (cursor.getCount() == mFilterList.size())
			mFilterList.clear();
		cursor.close();

		return buildStringFromList(mFilterList, "transfer");
	}

	/**
	 * Category selection. The full-selection test counts subcategories (parent_idx<>0) plus one
	 * when -1 (uncategorised) is selected: 20 subcategories and a 21-entry list that includes -1
	 * means everything is selected, so no clause is added.
	 */
	String getCategoryFilterString() {
		Cursor cursor = getContentResolver().query(
				FinanceDatabase.URI_PDF_REPORT_FILTER, null,
				"name=" + mId + " and  type='category'", null, "idx asc");
		ArrayList<Integer> mFilterList = new ArrayList<Integer>();

		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			mFilterList.add(cursor.getInt(cursor.getColumnIndex("idx")));
		}
		cursor.close();

		cursor = getContentResolver().query(FinanceDatabase.URI_CATEGORY, null,
				"parent_idx<>0", null, null);

		int count = cursor.getCount();
		count += (mFilterList.contains(-1)) ? 1 : 0;

		if (count == mFilterList.size())
			mFilterList.clear();
		cursor.close();

		return buildCategoryStringFromList(mFilterList);
	}

	/**
	 * Payee selection, with the same full-selection test against the payee count plus one for -1.
	 */
	String getPayeeFilterString() {
		Cursor cursor = getContentResolver().query(
				FinanceDatabase.URI_PDF_REPORT_FILTER, null,
				"name=" + mId + " and  type='payee'", null, "idx asc");
		ArrayList<Integer> mFilterList = new ArrayList<Integer>();

		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			mFilterList.add(cursor.getInt(cursor.getColumnIndex("idx")));
		}
		cursor.close();

		cursor = getContentResolver().query(FinanceDatabase.URI_PAYEE, null,
				null, null, null);

		int count = cursor.getCount();
		count += (mFilterList.contains(-1)) ? 1 : 0;
		if (count == mFilterList.size())
			mFilterList.clear();
		cursor.close();

		return buildPayeeStringFromList(mFilterList);
	}

	/**
	 * Class selection, with the same full-selection test against the class count plus one for -1,
	 * emitted against class_id.
	 */
	String getClassFilterString() {
		Cursor cursor = getContentResolver().query(
				FinanceDatabase.URI_PDF_REPORT_FILTER, null,
				"name=" + mId + " and  type='class'", null, "idx asc");
		ArrayList<Integer> mFilterList = new ArrayList<Integer>();

		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			mFilterList.add(cursor.getInt(cursor.getColumnIndex("idx")));
		}
		cursor.close();

		cursor = getContentResolver().query(FinanceDatabase.URI_CLASS, null,
				null, null, null);

		int count = cursor.getCount();
		count += (mFilterList.contains(-1)) ? 1 : 0;
		if (count == mFilterList.size())
			mFilterList.clear();
		cursor.close();

		return buildStringFromList(mFilterList, "class_id");
	}

	/**
	 * Appends the report period to the filter conditions, start inclusive and end exclusive. For
	 * example "to_account in (3,5) " becomes "to_account in (3,5)  and time >=S and time <E".
	 */
	private String buildWhereString(boolean needTransfer) {
		String query = buildWhereStringWithoutTime(needTransfer);

		if (query.trim().length() == 0)
			query += " time >=" + mStartTime
					+ " and time <" + mEndTime;
		else
			query += " and time >=" + mStartTime
					+ " and time <" + mEndTime;

		return query;
	}

	/**
	 * Reads all filter rows for this report in one query, sorts their idx values into buckets by
	 * type, drops each bucket that covers everything, and joins the clauses. With needTransfer
	 * false it adds a condition that keeps only non-transfer rows.
	 */
	private String buildWhereStringWithoutTime(boolean needTransfer) {
		Cursor cursor = getContentResolver().query(
				FinanceDatabase.URI_PDF_REPORT_FILTER, null,
				new String("name=" + mId), null, null);

		cursor.moveToFirst();

		ArrayList<Integer> mFilterListAccount = new ArrayList<Integer>();
		ArrayList<Integer> mFilterListCategory = new ArrayList<Integer>();
		ArrayList<Integer> mFilterListClass = new ArrayList<Integer>();
		ArrayList<Integer> mFilterListPayee = new ArrayList<Integer>();
		ArrayList<Integer> mFilterListTransfer = new ArrayList<Integer>();

		// The loop is entered only when rows exist; it starts on the first row and breaks after
		// handling the last one.
		while (cursor.getCount() > 0) {
			String type = cursor.getString(cursor.getColumnIndex("type"));
			
			if (type.compareTo("account") == 0)
				mFilterListAccount
						.add(cursor.getInt(cursor.getColumnIndex("idx")));
			else if (type.compareTo("category") == 0)
				mFilterListCategory
						.add(cursor.getInt(cursor.getColumnIndex("idx")));
			else if (type.compareTo("class") == 0)
				mFilterListClass
						.add(cursor.getInt(cursor.getColumnIndex("idx")));
			else if (type.compareTo("payee") == 0)
				mFilterListPayee
						.add(cursor.getInt(cursor.getColumnIndex("idx")));
			else if (type.compareTo("transfer") == 0)
				mFilterListTransfer
						.add(cursor.getInt(cursor.getColumnIndex("idx")));
			else
				Log.e(TAG, "Error type:" + type);
			
			if (cursor.isLast() == true)
				break;
			cursor.moveToNext();
		}
		cursor.close();
		// end while loop

		// compare size, if have same size, clear list to save time
		cursor = getContentResolver().query(FinanceDatabase.URI_ACCOUNT, null,
				null, null, null);
		// Size comparisons detect a full selection only by count, so a bucket the same size as the
		// table is cleared and adds no clause.
		if (cursor.getCount() == mFilterListAccount.size())
			mFilterListAccount.clear();
		cursor.close();

		cursor = getContentResolver().query(FinanceDatabase.URI_CATEGORY, null,
				"parent_idx<>0", null, null);

		int count = cursor.getCount();
		count += (mFilterListCategory.contains(-1)) ? 1 : 0;
		Log.d(TAG, "count:" + count + " size:" + mFilterListCategory.size()
				);

		if (count == mFilterListCategory.size())
			mFilterListCategory.clear();
		cursor.close();

		cursor = getContentResolver().query(FinanceDatabase.URI_PAYEE, null,
				null, null, null);

		count = cursor.getCount();
		count += (mFilterListPayee.contains(-1)) ? 1 : 0;
		Log
				.d(TAG, "count:" + count + " size:" + mFilterListPayee.size()
				);

		if (count == mFilterListPayee.size())
			mFilterListPayee.clear();
		cursor.close();

		cursor = getContentResolver().query(FinanceDatabase.URI_CLASS, null,
				null, null, null);

		count = cursor.getCount();
		count += (mFilterListClass.contains(-1)) ? 1 : 0;
		Log
				.d(TAG, "count:" + count + " size:" + mFilterListClass.size()
				);

		if (count == mFilterListClass.size())
			mFilterListClass.clear();
		cursor.close();

		cursor = getContentResolver().query(FinanceDatabase.URI_ACCOUNT, null,
				null, null, null);

		if (cursor.getCount() == mFilterListTransfer.size())
			mFilterListTransfer.clear();
		cursor.close();

		// Every builder returns either "" or a clause ending in " and ", so the clauses can be
		// concatenated in any order.
		String query = "";
		query += buildStringFromList(mFilterListAccount, "to_account");
		query += buildCategoryStringFromList(mFilterListCategory);
		query += buildPayeeStringFromList(mFilterListPayee);
		query += buildStringFromList(mFilterListClass, "class_id");

		if (needTransfer == true) {
			query += buildStringFromList(mFilterListTransfer, "from_account");
		} else {
			// Without transfers, only rows with no source account are kept.
			query += " from_account=-1 and ";
		}

		// Cuts off the final "and " (4 characters): " from_account=-1 and " becomes "
		// from_account=-1 ". An empty query stays empty, and buildWhereString then emits the time
		// range alone.
		if (query.length() > 4)
			query = query.substring(0, query.length() - 4);
		Log.d(TAG, "Query condition:" + query);

		Log.d(TAG, "Start time:" + new Date(mStartTime).toString());
		Log.d(TAG, "End time:" + new Date(mEndTime).toString());

		return query;
	}

	/**
	 * Emits "column in (a,b) and ", or "" for an empty list. For from_account, -1 is also admitted
	 * so that non-transfer rows still match: [4,7] gives "from_account in (4,7, -1 ) and ".
	 */
	private String buildStringFromList(ArrayList<Integer> list,
			String columnName) {
		String string = "";
		Iterator iter;

		if (list.size() > 0) {
			string += columnName + " in (";
			iter = list.iterator();
			while (iter.hasNext()) {
				int val = ((Integer) iter.next()).intValue();
				string += val;
				string += ",";
			}
			// Drops the trailing comma left by the loop.
			string = string.substring(0, string.length() - 1);

			if (columnName.compareToIgnoreCase("from_account") == 0)
				string += ", -1 ";
			string += ") and ";
		}

		Log.d(TAG, "buildStringFromList:" + string
				);
		return string;
	}

	/**
	 * Emits "( category_id in (2,9 ) or w6 > 0) and ". Split rows always pass, because their
	 * categories live on the split lines, which the register lists examine separately.
	 */
	private String buildCategoryStringFromList(ArrayList<Integer> list) {
		String string = "";
		Iterator iter;

		if (list.size() > 0) {
			string += "( category_id in (";
			iter = list.iterator();
			while (iter.hasNext()) {
				int val = ((Integer) iter.next()).intValue();
				string += val;
				string += ",";
			}
			string = string.substring(0, string.length() - 1);
			string += " ) or w6 > 0";
			string += ") and ";
		}

		Log.d(TAG, "buildCategoryStringFromList:" + string
				);

		return string;
	}

	/**
	 * Builds the payee_idx clause. If any selected payee has a blank name, every payee with a
	 * blank name is added to the caller's list first, skipping duplicates.
	 */
	private String buildPayeeStringFromList(ArrayList<Integer> list) {
		String string = "";
		Iterator iter;

		// if a selected payee has an empty name, include every payee with an empty name
		List<HashMap<String, String>> payeeList = FinanceUtility.getPayeeList();
		// Named payees are skipped. The first blank-named one triggers a single expansion over the
		// whole payee list, and then the loop stops.
		for (int i = 0; i < list.size(); i++) {
			if (FinanceUtility.getPayeeStringById(list.get(i)).trim().equals(
					"") == false)
				continue;

			for (int j = 0; j < payeeList.size(); j++)
			{
				HashMap<String, String> item = payeeList.get(j);
				if( item.get("name").trim().compareTo("") == 0 )
				{
					int seq = Integer.valueOf(item.get("seq")); 
					if( list.contains(seq) == false )
						list.add(seq);
				}	
			}
			break;
		}

		if (list.size() > 0) {
			string += "payee_idx in (";
			iter = list.iterator();
			while (iter.hasNext()) {
				int val = ((Integer) iter.next()).intValue();
				string += val;
				string += ",";
			}
			string = string.substring(0, string.length() - 1);
			string += ") and ";
		}

		Log.d(TAG, "buildPayeeStringFromList:" + string
				);
		return string;
	}
}
