/*
 * Robolectric tests that start the program, enter a few expenses and check what the Reports and
 * Tools tabs show: the category report and its charts, copying, renaming, editing and deleting
 * reports, the PDF report, the monthly report alarm, statistics, the savings plan, the loan
 * calculator and the calendar. start must run first, because ma, which the query helpers use, is
 * set there; startWithExpenses then adds the Wallet account and three fixed expense rows that most
 * expected totals rest on. build records every screen it creates in screens, and closePdfScreens
 * destroys the PDF screens after each test. PDFs are produced by running FinanceReportService by
 * hand and reading back the file that its notification opens.
 */
package com.kevin.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
/** Reports, charts, the PDF report and the analysis tools, reached from the Reports and Tools tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportJobsTest.SleepingClock.class)
public class ReportJobsTest {

	/** SystemClock.sleep really sleeps, so the PDF screen's 200 ms service check does not spin. */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class SleepingClock extends ShadowPausedSystemClock {
		/**
		 * Replaces the shadow's sleep so the calling thread really waits for ms milliseconds.
		 */
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so that callers can still see the interruption.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Set by start(); intOf, count and category all query through its resolver, so they need
	 * start() to have run.
	 */
	Finance_androidActivity ma;
	/**
	 * seq of the Wallet account created by startWithExpenses.
	 */
	int wallet;
	/** _ids of the entered rows: food 12.5 three days ago, rent 300 and food 7.5 yesterday. */
	long[] rows;

	/** Starts the program and waits until its first-run set-up and tabs are done (slow on a loaded machine). */
	void start() throws Exception {
		// Up to 600 waits of 50 ms, about 30 seconds, for mUiInitialed before the assertion gives
		// up.
		ma = FinanceLauncher.startProgram();
		for (int i = 0; i < 600 && !ma.mUiInitialed; i++)
			FinanceLauncher.idle(50);
		assertTrue(ma.mUiInitialed);
	}

	/** Starts the program, adds the account "Wallet" through its editor and enters three expenses. */
	void startWithExpenses() throws Exception {
		start();
		wallet = newAccount("Wallet");
		// Food totals -20.00 (-200000) and all three total -320.00 (-3200000); several later
		// assertions rest on these numbers.
		rows = new long[] { enter(wallet, category(R.string.food), -12.5, daysAgo(3)),
				enter(wallet, category(R.string.rent), -300, daysAgo(1)),
				enter(wallet, category(R.string.food), -7.5, daysAgo(1)) };
		FinanceLauncher.idle(50);
	}

	int newAccount(String name) throws Exception {
		// The account is created through its own screen with an opening amount of 0, and its seq
		// is then looked up by name.
		Activity a = build(FinanceAccountNew.class, new Intent());
		((TextView) a.findViewById(R.id.acetName)).setText(name);
		((FinanceKeyboardEditText) a.findViewById(R.id.etInitialAmount)).setText("0");
		a.findViewById(R.id.btnOk).performClick();
		FinanceLauncher.idle(20);
		return intOf(FinanceDatabase.URI_ACCOUNT, "seq", "name=?", name);
	}

	int category(int nameId) {
		return intOf(FinanceDatabase.URI_CATEGORY, "seq", "name=?", ma.getString(nameId));
	}

	int intOf(Uri uri, String column, String where, String... args) {
		// Fails unless at least one row matches, then reads the first column as an int; that
		// column may be an expression such as max(seq).
		Cursor c = ma.getContentResolver().query(uri, new String[] { column }, where, args, null);
		assertTrue(c.moveToFirst());
		int v = c.getInt(0);
		c.close();
		return v;
	}

	int count(Uri uri, String where, String... args) {
		Cursor c = ma.getContentResolver().query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Enters a register row as the register editor stores it (amount in 1/10000). */
	long enter(int account, int category, double amount, long time) {
		// from_account -1 makes an ordinary entry rather than a transfer.
		return enter(account, -1, category, amount, time);
	}

	/** Enters a row; from is the other account of a transfer, or -1. */
	long enter(int account, int from, int category, double amount, long time) {
		ContentValues cv = new ContentValues();
		cv.put("to_account", account);
		cv.put("from_account", from);
		cv.put("category_id", category);
		cv.put("class_id", -1);
		cv.put("payee_idx", -1);
		// Rounds to 1/10000 units, e.g. -12.5 becomes -125000.
		cv.put("amount", Math.round(amount * 10000));
		cv.put("time", time);
		cv.put("w6", 0);
		// The next seq is one more than the largest in the register.
		cv.put("seq", intOf(FinanceDatabase.URI_REGISTER, "max(seq)", null) + 1);
		// The new row's _id is the last segment of the returned URI, and startWithExpenses keeps
		// it in rows.
		return Long.parseLong(ma.getContentResolver().insert(FinanceDatabase.URI_REGISTER, cv).getLastPathSegment());
	}

	static long daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -n);
		// Noon keeps the time well inside the day; minutes are zeroed while seconds and
		// milliseconds still come from now.
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		return c.getTimeInMillis();
	}

	List<ActivityController<?>> screens = new ArrayList<>();

	<T extends Activity> T build(Class<T> cls, Intent i) {
		// The intent is pointed at cls, and the main activity's theme is added unless the caller
		// set one already.
		i.setClass(RuntimeEnvironment.getApplication(), cls);
		if (!i.hasExtra("themeId"))
			i.putExtra("themeId", Finance_androidActivity.mThemeId);
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		// Recorded so the @After method can find and destroy the PDF screens.
		screens.add(c);
		return c.get();
	}

	/** Closes the PDF screens, whose service check runs until they are destroyed. */
	@After
	public void closePdfScreens() {
		// Only PDF screens are closed, through pause, stop and destroy in that order.
		for (ActivityController<?> c : screens)
			if (c.get() instanceof FinancePDFReportControl)
				c.pause().stop().destroy();
	}

	Activity tab(int n, String tag) throws Exception {
		// Tabs are switched through the static TabHost; tab activities are then fetched from the
		// local activity manager by tag.
		Finance_androidActivity.getTabHost().setCurrentTab(n);
		FinanceLauncher.idle(20);
		return (Activity) ma.getLocalActivityManager().getActivity(tag);
	}

	/** Opens the tool at row pos of the Tools tab and builds the screen it starts. */
	<T extends Activity> T tool(int pos, Class<T> cls) throws Exception {
		// Tab 3 is Tools; its rows are used as 0 plan, 1 loan, 2 statistics, 3 PDF report and 4
		// calendar.
		Activity tools = tab(3, "tab_tool");
		ListView lv = tools.findViewById(R.id.listView1);
		lv.performItemClick(null, pos, pos);
		Intent i = shadowOf(tools).getNextStartedActivity();
		// Fails unless the row started cls, then builds that screen from the same intent.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return build(cls, i);
	}

	/** Picks an entry of a DateSelector's quick-select menu, as a user does. */
	static void quickSelect(Activity a, int id, int item) {
		// imageView1 inside the selector opens its alert list; idling runs whatever the choice
		// posts.
		a.findViewById(id).findViewById(R.id.imageView1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the dialog's posted work finish before the test checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(ListView lv, int pos) {
		// A fresh view from the adapter, so rows can be read without the list being laid out.
		return lv.getAdapter().getView(pos, null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void categoryReportListsTheEnteredExpenses() throws Exception {
		startWithExpenses();
		Activity reports = tab(2, "tab_report");
		ExpandableListView groups = reports.findViewById(R.id.listView1);
		// Group 3 of the seven is the category report, and tapping its body starts the chart
		// screen.
		assertEquals(7, groups.getExpandableListAdapter().getGroupCount());
		View category = groups.getExpandableListAdapter().getGroupView(3, false, null, groups);
		assertEquals(ma.getString(R.string.report_category_name), text(category, R.id.text1));
		category.findViewById(R.id.body).performClick();
		Intent i = shadowOf(reports).getNextStartedActivity();
		FinanceReportCharts chart = build(FinanceReportCharts.class, i);

		chart.findViewById(R.id.imageButton4).performClick();
		quickSelect(chart, R.id.dateSelector1, 8);
		ListView list = chart.findViewById(R.id.listViewReport);
		// Two category rows, food and rent; the loop finds food, whose row sums -12.5 and -7.5 to
		// -200000.
		assertEquals(2, list.getAdapter().getCount());
		String food = FinanceUtility.getCompleteCategoryName(category(R.string.food));
		boolean found = false;
		for (int r = 0; r < 2; r++) {
			View v = row(list, r);
			if (text(v, R.id.tvItemCategory).equals(food)) {
				assertEquals(FinanceUtility.formatAmount(-200000), text(v, R.id.tvItemAmount));
				list.performItemClick(v, r, r);
				Intent viewer = shadowOf(chart).getNextStartedActivity();
				assertEquals(FinanceRegisterViewer.class.getName(), viewer.getComponent().getClassName());
				// The viewer gets the _ids of the two food rows in parentheses, the first and
				// third rows entered.
				assertEquals("(" + rows[0] + "," + rows[2] + ")", viewer.getStringExtra("idList"));
				found = true;
			}
		}
		assertTrue(found);
		assertEquals(FinanceUtility.formatAmount(-3200000), text(chart.findViewById(R.id.linearLayout3), R.id.tvExpenseAmount));

		// The report's _id comes with the intent; imageButton3 changes its chart_type from 1 to 8
		// and draws a chart in linearLayout3.
		long id = i.getLongExtra("report_index", -1);
		assertEquals(1, intOf(FinanceDatabase.URI_REPORT, "chart_type", "_id=" + id));
		chart.findViewById(R.id.imageButton3).performClick();
		assertEquals(8, intOf(FinanceDatabase.URI_REPORT, "chart_type", "_id=" + id));
		assertTrue(((ViewGroup) chart.findViewById(R.id.linearLayout3)).getChildAt(0) instanceof GraphicalView);

		Spinner kinds = chart.findViewById(R.id.spinner1);
		int[] buttons = { R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4 };
		int drawn = 0;
		// Tries every one of the seven kinds with each enabled button. Each click must leave
		// exactly one view in the area, and thirteen of those are charts.
		for (int p = 0; p < 7; p++) {
			kinds.setSelection(p);
			shadowOf(Looper.getMainLooper()).idle();
			for (int b : buttons) {
				if (chart.findViewById(b).isEnabled()) {
					chart.findViewById(b).performClick();
					ViewGroup area = chart.findViewById(R.id.linearLayout3);
					assertEquals(1, area.getChildCount());
					drawn += area.getChildAt(0) instanceof GraphicalView ? 1 : 0;
				}
			}
		}
		assertEquals(13, drawn);
	}

	/** Lays a list out on the screen so that its rows are real, attached views. */
	static void layout(View v) {
		// Fixed 480 × 1600 size, so enough rows exist for the indexes used later, up to row 9.
		for (int i = 0; i < 2; i++) {
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, 480, 1600);
		}
	}

	/** Long-presses a row of the report list and taps entry n of its menu (View, Copy, Edit, Rename, Delete). */
	static void reportMenu(FinanceReportView rv, View row, int n) {
		// The long click opens the popup in qa, and mTrack's child n is the entry tapped.
		row.performLongClick();
		rv.qa.mTrack.getChildAt(n).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void copyRenameFilterAndDeleteAReport() throws Exception {
		startWithExpenses();
		FinanceReportView rv = (FinanceReportView) tab(2, "tab_report");
		ExpandableListView groups = rv.findViewById(R.id.listView1);
		layout(groups);
		// The filter name and its row count are recorded so the copy can be compared with them.
		String original = rv.mGroup.get(3).get("filter_name");
		int filters = count(FinanceDatabase.URI_REPORT_FILTER, "name=?", original);
		reportMenu(rv, groups.getChildAt(3).findViewById(R.id.body), 1);

		// Copying adds an eighth report under group 3, labelled "Copy-" plus the original, with as
		// many filter rows saved under its own name.
		assertEquals(8, count(FinanceDatabase.URI_REPORT, null));
		assertEquals(1, rv.mChild.get(3).size());
		String copy = rv.mChild.get(3).get(0).get("name");
		assertEquals("Copy-" + original, rv.mChild.get(3).get(0).get("utf2"));
		assertEquals(filters, count(FinanceDatabase.URI_REPORT_FILTER, "name=?", copy));

		// button1 of group 3 is pressed and the list laid out again, so that the copy appears as
		// child view 4.
		groups.getChildAt(3).findViewById(R.id.button1).performClick();
		layout(groups);
		reportMenu(rv, groups.getChildAt(4), 3);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.editText1)).setText("Food only");
		((EditText) rename.findViewById(R.id.editText2)).setText("Without rent");
		ok(rename);
		// Renaming writes the two fields into utf2 and utf3 of the copy only.
		assertEquals(1, count(FinanceDatabase.URI_REPORT, "utf2='Food only' and utf3='Without rent' and name=?", copy));

		layout(groups);
		reportMenu(rv, groups.getChildAt(4), 2);
		Intent edit = shadowOf(rv).getNextStartedActivity();
		assertEquals(copy, edit.getStringExtra("report_name"));
		// The class is set again on the edit intent before the filter screen is built from it.
		edit.setClass(rv, FinanceReportFilter.class);
		ActivityController<FinanceReportFilter> fc = Robolectric.buildActivity(FinanceReportFilter.class, edit).setup();
		fc.get().mTabHost.setCurrentTab(2);
		ListView cats = fc.get().mLvCategory;
		int rent = category(R.string.rent);
		for (int p = 0; p < cats.getCount(); p++)
			if (((Map<?, ?>) cats.getItemAtPosition(p)).get("seq").equals("" + rent))
				cats.performItemClick(null, p, p);
		fc.pause();
		// The rent filter leaves the copy but stays on the original, so the two reports have
		// separate filter rows.
		assertEquals(0, count(FinanceDatabase.URI_REPORT_FILTER, "type='category' and name=? and idx=" + rent, copy));
		assertEquals(1, count(FinanceDatabase.URI_REPORT_FILTER, "type='category' and name=? and idx=" + rent, original));

		layout(groups);
		reportMenu(rv, groups.getChildAt(4), 0);
		FinanceReportCharts chart = build(FinanceReportCharts.class, shadowOf(rv).getNextStartedActivity());
		quickSelect(chart, R.id.dateSelector1, 8);
		ListView list = chart.findViewById(R.id.listViewReport);
		// With rent filtered out only the food row, -200000, remains.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(FinanceUtility.formatAmount(-200000), text(row(list, 0), R.id.tvItemAmount));

		layout(groups);
		reportMenu(rv, groups.getChildAt(4), 4);
		// Deleting asks for confirmation. It removes the report and the filter rows under its
		// name, and the group has no children left.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(7, count(FinanceDatabase.URI_REPORT, null));
		assertEquals(0, count(FinanceDatabase.URI_REPORT_FILTER, "name=?", copy));
		assertEquals(0, rv.mChild.get(3).size());
	}

	/** The strings a PDF file shows, each as "(text)": pdfjet writes them as hex strings into deflated page streams. */
	static String pdfText(byte[] b) throws Exception {
		// ISO-8859-1 maps each byte to one char, so offsets in raw are also offsets in b; 7 is the
		// length of "stream\n".
		String raw = new String(b, "ISO-8859-1");
		StringBuilder sb = new StringBuilder();
		for (int s = raw.indexOf("stream\n"); s >= 0; s = raw.indexOf("stream\n", s + 1)) {
			Inflater inf = new Inflater();
			inf.setInput(b, s + 7, b.length - s - 7);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			try {
				// The loop ends when inflate returns 0, at the end of the compressed stream or
				// when the input runs out.
				for (int n; (n = inf.inflate(buf)) > 0;)
					out.write(buf, 0, n);
			} catch (DataFormatException e) {
				continue; // not a deflated stream
			}
			Matcher m = Pattern.compile("<([0-9A-F]+)>").matcher(out.toString("ISO-8859-1"));
			while (m.find())
				sb.append('(').append(new String(new BigInteger(m.group(1), 16).toByteArray(), "ISO-8859-1").trim()).append(')');
		}
		return sb.toString();
	}

	/** Generates the report with the PDF screen's current choices, as its Generate button does; returns the PDF's text. */
	String generate(FinancePDFReportControl pc) throws Exception {
		pc.findViewById(R.id.button1).performClick();
		// The Generate button only starts the service, which is then built and run by hand with
		// the recorded intent.
		Intent service = shadowOf(pc).getNextStartedService();
		NotificationManager nm = (NotificationManager) pc.getSystemService(Context.NOTIFICATION_SERVICE);
		// Old notifications are cancelled first, so that notification 0 belongs to this run.
		nm.cancelAll();
		Robolectric.buildService(FinanceReportService.class, service).create().startCommand(0, 1);
		// Up to 600 waits of 100 ms, about a minute, for the service's running count to fall to 0.
		for (int i = 0; i < 600 && FinanceReportService.mRunningCount > 0; i++)
			FinanceLauncher.idle(100);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The notification opens the PDF file itself, which is read from disk and must begin with
		// "%PDF".
		byte[] b = Files.readAllBytes(new File(open.getData().getPath()).toPath());
		assertEquals("%PDF", new String(b, 0, 4, "ISO-8859-1"));
		return pdfText(b);
	}

	@Test
	public void pdfReportHoldsTheAccountsAndEachConfigurationItsSections() throws Exception {
		startWithExpenses();
		// A second account with a salary entry of +50 two days ago, so the PDF must list both
		// accounts.
		enter(newAccount("Savings Box"), category(R.string.salary), 50, daysAgo(2));
		FinancePDFReportControl pc = tool(3, FinancePDFReportControl.class);
		((Spinner) pc.findViewById(R.id.spinnerDurationType)).setSelection(2);
		quickSelect(pc, R.id.selector1, 8);
		String all = generate(pc);
		assertTrue(all.contains("(Wallet)") && all.contains("(Savings Box)"));
		assertTrue(all.contains("(Rent)"));

		pc.findViewById(R.id.ivAddConfig).performClick();
		// The new configuration is added asynchronously, so the test waits for a second list
		// entry; its id, as text, names the new filter rows.
		for (int i = 0; i < 400 && pc.mListData.size() < 2; i++)
			FinanceLauncher.idle(50);
		long id = Long.parseLong(pc.mListData.get(1).get("id"));
		assertTrue(count(FinanceDatabase.URI_PDF_REPORT_FILTER, "name=?", "" + id) > 0);
		ListView configs = pc.findViewById(R.id.listView1);
		((ViewGroup) row(configs, 1)).getChildAt(0).performClick();
		((ViewGroup) row(configs, 1)).getChildAt(3).performClick();
		ActivityController<FinancePDFConfig> cc = Robolectric.buildActivity(FinancePDFConfig.class,
				shadowOf(pc).getNextStartedActivity()).setup();
		// Clicks every checkbox except the account one, leaving only the account section, so flags
		// equals FLAG_ACCOUNT.
		for (CheckBox cb : cc.get().mCheckBoxs)
			if (cb != cc.get().mCbAccount)
				cb.performClick();
		cc.get().findViewById(R.id.button1).performClick();
		cc.pause();
		assertEquals(FinanceReportService.FLAG_ACCOUNT, intOf(FinanceDatabase.URI_PDF_REPORT, "flags", "_id=" + id));
		Intent filter = shadowOf(cc.get()).getNextStartedActivity();
		// The configuration screen opens the filter editor on the PDF filter table.
		assertEquals(FinanceReportFilter.TABLE_PDF_REPORT_FILTER, filter.getIntExtra(FinanceReportFilter.EXTRAS_TABLE_INDEX, 0));
		ActivityController<FinanceReportFilter> fc = Robolectric.buildActivity(FinanceReportFilter.class, filter).setup();
		ListView accountList = fc.get().mLvAccount;
		for (int p = 0; p < accountList.getCount(); p++)
			if ("Savings Box".equals(((Map<?, ?>) accountList.getItemAtPosition(p)).get("name")))
				accountList.performItemClick(null, p, p);
		fc.pause();
		String accounts = generate(pc);
		// Now only Wallet is listed, and Rent does not appear because only the account section is
		// left.
		assertTrue(accounts.contains("(Wallet)"));
		assertFalse(accounts.contains("(Savings Box)"));
		assertFalse(accounts.contains("(Rent)"));
	}

	@Test
	public void monthlyReportAlarmIsSetForTheFirstOfNextMonthAndRearmedByTheService() throws Exception {
		startWithExpenses();
		FinancePDFReportControl pc = tool(3, FinancePDFReportControl.class);
		CheckBox auto = pc.findViewById(R.id.checkBox1);
		assertTrue(auto.isChecked());
		// The PDF screen is the last controller built, and pausing it is what sets the alarm.
		ActivityController<?> c = screens.get(screens.size() - 1);
		c.pause();
		AlarmManager am = (AlarmManager) pc.getSystemService(Context.ALARM_SERVICE);
		Calendar next = Calendar.getInstance();
		// Lenient month overflow turns December into January of the next year; the expected time
		// is midnight on the first.
		next.set(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, 1, 0, 0, 0);
		next.set(Calendar.MILLISECOND, 0);
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(next.getTimeInMillis(), alarm.triggerAtTime);
		Intent fire = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(FinanceReportService.class.getName(), fire.getComponent().getClassName());

		c.resume();
		// Unchecking and pausing again removes the alarm and stores 0 in the auto-report setting.
		auto.performClick();
		c.pause();
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertEquals(0, FinanceUtility.getAutoGenReport());

		FinanceUtility.setAutoGenReport(1);
		// With the setting back at 1, running the service from the alarm's own intent sets the
		// same alarm again.
		Robolectric.buildService(FinanceReportService.class, fire).create().startCommand(0, 1);
		for (int i = 0; i < 600 && FinanceReportService.mRunningCount > 0; i++)
			FinanceLauncher.idle(100);
		assertEquals(next.getTimeInMillis(), shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void openAReportWrittenBefore() throws Exception {
		start();
		File pdf = new File(Environment.getExternalStorageDirectory() + "/kafinance/report/report-2024-01-31-10-00.pdf");
		Files.write(pdf.toPath(), "%PDF-1.5".getBytes());
		FinancePDFReportControl pc = tool(3, FinancePDFReportControl.class);
		pc.findViewById(R.id.button2).performClick();
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, files.getListView().getCount());
		shadowOf(files).clickOnItem(0);
		Intent view = shadowOf(pc).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent must point at that same file; canonical paths make the comparison
		// independent of how the path is written.
		assertEquals(pdf.getCanonicalFile(), new File(view.getData().getPath()).getCanonicalFile());
	}

	/** Picks the entry whose "seq" is seq in the spinner of a statistics row, as a user does. */
	static void pick(Spinner sp, int seq) {
		for (int p = 0; p < sp.getCount(); p++)
			if (((Map<?, ?>) sp.getItemAtPosition(p)).get("seq").equals("" + seq))
				sp.setSelection(p);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statisticsAnswerFromTheEnteredRows() throws Exception {
		startWithExpenses();
		FinanceManager fm = tool(2, FinanceManager.class);
		quickSelect(fm, R.id.dateSelector1, 8);
		ListView lv = fm.findViewById(R.id.listView1);
		layout(lv);
		// Row 9 is the category-sum query; after food is picked, clicking it shows -200000 in the
		// home currency.
		View sum = lv.getChildAt(9);
		assertEquals(fm.getString(R.string.sum_category), text(sum, R.id.text1));
		pick((Spinner) sum.findViewById(R.id.spinner1), category(R.string.food));
		lv.performItemClick(sum, 9, 9);
		assertEquals(FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), -200000),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Row 5 shows the largest expense: the message ends with rent's -300.00 and names rent's
		// category.
		lv.performItemClick(lv.getChildAt(5), 5, 5);
		String largest = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(largest, largest.endsWith("\n" + FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), -3000000)));
		assertTrue(largest, largest.contains(FinanceUtility.getCategoryStringBySeq(category(R.string.rent))));
	}

	@Test
	public void savingsPlanMeasuresTheBalanceAgainstTheTarget() throws Exception {
		startWithExpenses();
		// A salary entry of 1000 forty days back makes the balance 1000 - 320 = 680.
		enter(wallet, category(R.string.salary), 1000, daysAgo(40));
		FinancePlan plan = tool(0, FinancePlan.class);
		plan.findViewById(R.id.checkBox2).performClick();
		((FinanceKeyboardEditText) plan.findViewById(R.id.EditText01)).setText("2000");
		plan.findViewById(R.id.button1).performClick();
		String result = ((TextView) plan.findViewById(R.id.tvResult)).getText().toString();
		assertTrue(result, result.startsWith(plan.getString(R.string.string_current_balance) + FinanceUtility.formatAmount(6800000)));
		assertTrue(result, result.endsWith(plan.getString(R.string.insufficient) + ":" + FinanceUtility.formatAmount(13200000)));
		assertEquals(34, ((ProgressBar) plan.findViewById(R.id.progressBar1)).getProgress());
		assertTrue(((ViewGroup) plan.findViewById(R.id.linearLayout5)).getChildAt(0) instanceof GraphicalView);
	}

	@Test
	public void loanPaymentFollowsTheAnnuityFormula() throws Exception {
		start();
		FinanceLoanCal loan = tool(1, FinanceLoanCal.class);
		((FinanceKeyboardEditText) loan.findViewById(R.id.etLoanAmount)).setText("1500");
		((EditText) loan.findViewById(R.id.etLoanTerm)).setText("2");
		((Spinner) loan.findViewById(R.id.spinner2)).setSelection(1);
		((FinanceKeyboardEditText) loan.findViewById(R.id.etRate)).setText("6");
		for (int i = 0; i < 2; i++)
			loan.findViewById(R.id.btnCal).performClick();
		// Annuity payment P·r·f/(f−1) with f = (1+r)^24, about 66.48. Total interest is 24
		// payments minus 1500; both are cut to 1/10000 units by the cast.
		double r = 0.06 / 12, f = Math.pow(1 + r, 24), pay = 1500 * r * f / (f - 1);
		assertEquals(FinanceUtility.formatAmount((long) (pay * 10000)), text(loan.getWindow().getDecorView(), R.id.tvMonthlyPayment));
		assertEquals(FinanceUtility.formatAmount((long) ((pay * 24 - 1500) * 10000)), text(loan.getWindow().getDecorView(), R.id.tvTotalInterest));
		ListView schedule = loan.findViewById(R.id.linearLayoutResult).findViewById(R.id.listView1);
		assertEquals(24, schedule.getAdapter().getCount());
		// The first schedule row shows 1500 × 0.005 = 7.50 of interest.
		assertEquals(FinanceUtility.formatAmount(75000), text(row(schedule, 0), R.id.textView3));

		// With radio1 chosen, calculating again puts a chart into linearLayoutResult.
		loan.findViewById(R.id.radio1).performClick();
		loan.findViewById(R.id.btnCal).performClick();
		assertTrue(((ViewGroup) loan.findViewById(R.id.linearLayoutResult)).getChildAt(0) instanceof GraphicalView);
	}

	static Calendar day(int daysAgo) {
		Calendar c = Calendar.getInstance();
		// Start of the day that lies daysAgo days back, from noon of that day.
		c.setTimeInMillis(FinanceCalendarView.dayStart(daysAgo(daysAgo)));
		return c;
	}

	/** Taps a day on the calendar, going back a month first when the day is not shown. */
	static void tap(FinanceCalendar cal, Calendar day) {
		FinanceCalendarView v = cal.mCalendar;
		long index = -1;
		// The grid has 42 cells, 6 weeks of 7. A day outside it gets one press of imageView1 and
		// the index is worked out again.
		for (int i = 0; i < 2 && (index < 0 || index >= 42); i++) {
			if (i > 0)
				cal.findViewById(R.id.imageView1).performClick();
			// Days between the first cell and the target; rounding takes up a day of 23 or 25
			// hours.
			index = Math.round((FinanceCalendarView.dayStart(day.getTimeInMillis()) - v.firstCellDay().getTimeInMillis()) / 86400000.0);
		}
		layout(v);
		// The view is drawn once into a bitmap before the touch; the grid position and cell sizes
		// used below are read after that.
		v.draw(new Canvas(Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888)));
		// Cell centre from the index: index 9 is column 2, row 1.
		float x = v.mGridLeft + v.mCellW * (index % 7 + 0.5f), y = v.mGridTop + v.mCellH * (index / 7 + 0.5f);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void calendarMarksTheDaysSpentOn() throws Exception {
		startWithExpenses();
		// A transfer of 50 into Wallet from a new account today, which must not count as spending
		// on the calendar.
		enter(wallet, newAccount("Savings Box"), -1, 50, daysAgo(0));
		FinanceCalendar cal = tool(4, FinanceCalendar.class);
		FinanceCalendarView v = cal.mCalendar;
		assertEquals(FinanceUtility.formatAmount(-125000), v.dayData(day(3)).get("line1"));
		// Yesterday holds rent and food: -300 - 7.5 = -3075000.
		assertEquals(FinanceUtility.formatAmount(-3075000), v.dayData(day(1)).get("line1"));
		assertTrue(v.dayData(day(2)).isEmpty());
		Map<String, String> today = v.dayData(day(0));
		assertTrue(today == null || !today.containsKey("line1"));

		cal.findViewById(R.id.imageView5).performClick();
		Dialog marks = ShadowDialog.getLatestDialog();
		((EditText) marks.findViewById(R.id.EditText04)).setText("10");
		((EditText) marks.findViewById(R.id.EditText01)).setText("100");
		marks.findViewById(R.id.button1).performClick();
		// The marks 10 and 100 are kept in the preferences, and as limits in 1/10000 units: 100000
		// and 1000000.
		assertEquals(100f, FinanceUtility.getPreferences().getFloat(FinanceCalendarDialog.KEY_CALENDAR_MARK_4, -1), 0);
		assertEquals(Arrays.asList(100000L, 1000000L), cal.mMarkLimit);

		tap(cal, day(1));
		cal.findViewById(R.id.imageView2).performClick();
		Intent show = shadowOf(cal).getNextStartedActivity();
		assertEquals(FinanceRegisterViewer.class.getName(), show.getComponent().getClassName());
		// After yesterday is tapped, imageView2 opens the viewer on that day's two rows, rent and
		// the second food entry.
		assertEquals("(" + rows[1] + "," + rows[2] + ")", show.getStringExtra("idList"));
	}
}
