/*
 * Robolectric tests that start the real program and reach budgets, scheduled transactions and
 * associated transactions through its menus, list long-presses and popup actions, then check the
 * rows the content provider holds. The next-time rules of FinanceUtility are also called directly
 * with fixed dates. fromMenu and next follow the intent the previous screen started and build that
 * activity, so each screen change is checked before the test goes on. q and l read rows straight
 * from the provider, while account, register and schedule insert rows the way the editors would.
 * fromMenu needs the field main, so tests that use it call FinanceLauncher.startProgram first.
 */
package com.kevin.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Budgets, scheduled and associated transactions, each reached from the running
 * program, and the next-time rules the schedules rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanningJobsTest {

	/**
	 * Main activity of the running program, set by the tests that start it; fromMenu clicks its
	 * menu, and the schedule test reads its dialogs and started activities.
	 */
	Finance_androidActivity main;

	/**
	 * Every insert, update and query in these tests goes through this resolver, so they reach the
	 * program's own provider and its side effects.
	 */
	static ContentResolver cr() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	<T extends Activity> ActivityController<T> fromMenu(int item, Class<T> cls) {
		// The menu click only records a started intent; next turns it into a live activity.
		shadowOf(main).clickMenuItem(item);
		return next(main, cls);
	}

	/**
	 * getNextStartedActivity takes the intent off the shadow's list, so a second call does not
	 * return it again. If nothing was started, i is null and the test fails here. setup() runs the
	 * activity through create, start and resume.
	 */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	/**
	 * Rows are ordered by _id and the cursor is moved to the first one, so l reads the earliest
	 * matching row. With no match moveToFirst returns false and a later l call throws. Callers
	 * that only need getCount ignore the position.
	 */
	static Cursor q(Uri uri, String sel) {
		Cursor c = cr().query(uri, null, sel, null, "_id asc");
		c.moveToFirst();
		return c;
	}

	/**
	 * getColumnIndex gives -1 for an unknown column and getLong then throws, so a misspelt column
	 * fails the test.
	 */
	static long l(Cursor c, String col) {
		return c.getLong(c.getColumnIndex(col));
	}

	/**
	 * Searches from the decor view so that views outside the content layout are found too.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void check(Activity a, int id) {
		((CompoundButton) a.findViewById(id)).setChecked(true);
	}

	/** Selects the spinner item whose "seq" is seq. */
	static void select(Spinner s, int seq) {
		// The adapter items must be maps whose "seq" is a String, because the int is turned into
		// text for the match. If no item matches, the selection stays as it was; if several match,
		// the last one wins.
		for (int i = 0; i < s.getCount(); i++)
			if (("" + seq).equals(((Map<?, ?>) s.getItemAtPosition(i)).get("seq")))
				s.setSelection(i);
	}

	/**
	 * Idling first lets the list create its row views; getChildAt counts from the first visible
	 * row. The listener is called directly with the row's adapter id, as a real long press would
	 * do.
	 */
	static void longPress(ListView list, int n) throws Exception {
		FinanceLauncher.idle(50);
		View row = list.getChildAt(n);
		list.getOnItemLongClickListener().onItemLongClick(list, row, n, list.getItemIdAtPosition(n));
	}

	/**
	 * item is the position of the entry inside the popup's track, and the popup must already be
	 * showing.
	 */
	static void quickAction(QuickActions qa, int item) {
		assertTrue(qa.window.isShowing());
		qa.mTrack.getChildAt(item).performClick();
	}

	/**
	 * clear() zeroes every field, so the result is local midnight. The month is zero-based, and
	 * the lenient Calendar rolls an overflowing day over into the next month, e.g. day(2025, 0,
	 * 34) is 3 February 2025.
	 */
	static long day(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m, d);
		return c.getTimeInMillis();
	}

	/**
	 * Midnight of today shifted by plusDays; the overflow rollover of day handles month and year
	 * ends.
	 */
	static long today(int plusDays) {
		Calendar c = Calendar.getInstance();
		return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + plusDays);
	}

	/**
	 * The new seq is the current row count plus one, which matches only while existing accounts
	 * are numbered 1..n. The first account created gets seq 1, and schedule books to that seq.
	 */
	static int account(String name) {
		int seq = q(FinanceDatabase.URI_ACCOUNT, null).getCount() + 1;
		ContentValues cv = new ContentValues();
		cv.put("seq", seq);
		cv.put("name", name);
		cv.put("type", 1);
		cv.put("currency_idx", 0);
		cv.put("status", 1);
		cr().insert(FinanceDatabase.URI_ACCOUNT, cv);
		return seq;
	}

	/**
	 * Amounts are in 1/10000 units, so -250000 is 25.00 spent. from_account -1 makes the row an
	 * ordinary entry rather than a transfer.
	 */
	static void register(int account, int category, long amount, long time) {
		ContentValues cv = new ContentValues();
		cv.put("seq", FinanceUtility.getNextRegisterSeq(RuntimeEnvironment.getApplication()));
		cv.put("to_account", account);
		cv.put("from_account", -1);
		cv.put("category_id", category);
		cv.put("amount", amount);
		cv.put("time", time);
		cr().insert(FinanceDatabase.URI_REGISTER, cv);
	}

	/** A default expense category (not the EXPENSE root). */
	static int expenseCategory() {
		// The earliest row with w1=1 other than the root named EXPENSE.
		Cursor c = q(FinanceDatabase.URI_CATEGORY, "w1=1 and name<>'EXPENSE'");
		return (int) l(c, "seq");
	}

	static int registerRows(long amount) {
		// Each schedule in a test uses its own amount, so counting rows by amount counts exactly
		// the rows that schedule entered.
		return q(FinanceDatabase.URI_REGISTER, "amount=" + amount).getCount();
	}

	/** A daily schedule (every n days) with its pattern row, as the register editor writes them. */
	static long schedule(int seq, int automatic, long timeNext, int n, int endType, long timeEnd, long amount) {
		// The daily pattern row is inserted first because the schedule row stores its _id in
		// pattern_index. time_start and time_next both start at timeNext, and to_account 1 needs
		// the account with seq 1 to exist. The schedule's _id is returned.
		ContentValues p = new ContentValues();
		p.put("type", 0);
		p.put("n", n);
		long pattern = ContentUris.parseId(cr().insert(FinanceDatabase.URI_RECURRING_DAILY, p));
		ContentValues cv = new ContentValues();
		cv.put("seq", seq);
		cv.put("automatic", automatic);
		cv.put("remind", 0);
		cv.put("recurring_type", 0);
		cv.put("pattern_index", pattern);
		cv.put("time_start", timeNext);
		cv.put("time_next", timeNext);
		cv.put("end_type", endType);
		cv.put("time_end", timeEnd);
		cv.put("amount", amount);
		cv.put("to_account", 1);
		cv.put("from_account", -1);
		cv.put("category_id", -1);
		cv.put("class_id", -1);
		cv.put("payee_idx", -1);
		cv.put("w6", 0);
		return ContentUris.parseId(cr().insert(FinanceDatabase.URI_SCHEDULED_TRANSACTION, cv));
	}

	/**
	 * A fresh query each time, because a cursor read earlier does not show later updates.
	 */
	static long timeNext(long id) {
		return l(q(FinanceDatabase.URI_SCHEDULED_TRANSACTION, "_id=" + id), "time_next");
	}

	@Test
	public void budgetAddEditDeleteWithProgress() throws Exception {
		main = FinanceLauncher.startProgram();
		int bank = account("Bank");
		int cat = expenseCategory();
		// The first budget screen is kept as bvc so it can later be paused and resumed to reload
		// its list.
		ActivityController<FinanceBudgetView> bvc = fromMenu(R.id.menuViewBudget, FinanceBudgetView.class);
		FinanceBudgetView bv = bvc.get();
		bv.findViewById(R.id.btnNew).performClick();
		FinanceBudgetEditor ed = next(bv, FinanceBudgetEditor.class).get();
		// spinner1 picks the category and et1 takes the yearly default; typing 100 stores 1000000
		// in each month field below.
		select((Spinner) ed.findViewById(R.id.spinner1), cat);
		type(ed, R.id.et1, "100");
		ed.findViewById(R.id.btnOk).performClick();
		Cursor b = q(FinanceDatabase.URI_BUDGET, null);
		assertEquals(1, b.getCount());
		assertEquals(cat, l(b, "category_id"));
		// w4 holds the position of spinner2 plus one: the default position 0 gives 1 here, and
		// position 5 gives 6 further down.
		assertEquals(1, l(b, "w4"));
		for (int m = 1; m <= 12; m++)
			assertEquals(1000000L, l(b, "month" + m));

		// 25 spent this month fills a quarter of the bar
		register(bank, cat, -250000, System.currentTimeMillis());
		// Pause and resume make the screen reload its list from the database.
		bvc.pause().resume();
		ListView list = (ListView) bv.findViewById(R.id.listView1);
		// A fresh row view from the adapter, so it reflects the reloaded data even if the list has
		// not been laid out.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(FinanceUtility.formatAmount(250000), text(row, R.id.tvUsed));
		ProgressBar bar = (ProgressBar) row.findViewById(R.id.progressBar1);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(Math.abs(bar.getProgress() - 25) <= 1);
		// a row at the first moment of the month counts as well
		long now = System.currentTimeMillis();
		// The second row is timed exactly at the month start, which must count as inside the
		// month. The total becomes 25 + 25 = 50.00, stored raw as 500000.
		register(bank, cat, -250000, FinanceUtility.getNMonthStart(now, 0));
		bvc.pause().resume();
		assertEquals(FinanceUtility.formatAmount(500000), text(list.getAdapter().getView(0, null, list), R.id.tvUsed));
		assertEquals("500000", FinanceDataset.getBudgetList(main, now, now).get(0).get("used_raw"));

		// month by month: the twelve fields come loaded, March is changed
		longPress(list, 0);
		quickAction(bv.qa, 0);
		ed = next(bv, FinanceBudgetEditor.class).get();
		((Spinner) ed.findViewById(R.id.spinner2)).setSelection(5);
		FinanceLauncher.idle(50);
		assertEquals(View.VISIBLE, ed.findViewById(R.id.ll6).getVisibility());
		assertEquals(FinanceUtility.formatAmount(1000000), text(ed, R.id.et12));
		// March becomes 50, i.e. 500000, while the other eleven months keep 1000000.
		type(ed, R.id.et3, "50");
		ed.findViewById(R.id.btnOk).performClick();
		b = q(FinanceDatabase.URI_BUDGET, null);
		assertEquals(6, l(b, "w4"));
		assertEquals(500000L, l(b, "month3"));
		assertEquals(1000000L, l(b, "month12"));

		bvc.pause().resume();
		// Popup entry 1 deletes the budget, and the list is empty with no further resume.
		longPress(list, 0);
		quickAction(bv.qa, 1);
		assertEquals(0, q(FinanceDatabase.URI_BUDGET, null).getCount());
		assertEquals(0, list.getCount());
	}

	/** Opens the review chart of the budget list's first row from its popup. */
	static FinanceBudgetReviewChart review(FinanceBudgetView bv) throws Exception {
		longPress((ListView) bv.findViewById(R.id.listView1), 0);
		quickAction(bv.qa, 2);
		return next(bv, FinanceBudgetReviewChart.class).get();
	}

	@Test
	public void budgetReviewChartKeepsMonthsWithoutSpending() throws Exception {
		main = FinanceLauncher.startProgram();
		int bank = account("Bank");
		int cat = expenseCategory();
		// The budget is written directly: every month is 100.00 with period setting w4 = 1.
		ContentValues cv = new ContentValues();
		cv.put("category_id", cat);
		cv.put("w2", 1);
		cv.put("w4", 1);
		for (int m = 1; m <= 12; m++)
			cv.put("month" + m, 1000000L);
		cr().insert(FinanceDatabase.URI_BUDGET, cv);
		Calendar c = Calendar.getInstance();
		// Three months back on the 15th, a day that every month has, so moving the month cannot
		// roll the date over.
		c.add(Calendar.MONTH, -3);
		c.set(Calendar.DAY_OF_MONTH, 15);
		register(bank, cat, -500000, c.getTimeInMillis());
		register(bank, cat, -1500000, System.currentTimeMillis());

		FinanceBudgetView bv = fromMenu(R.id.menuViewBudget, FinanceBudgetView.class).get();
		FinanceBudgetReviewChart rc = review(bv);
		assertEquals(1, ((ViewGroup) rc.findViewById(R.id.layoutChart)).getChildCount());
		// four months (two without spending) of 100: 50 + 0 + 0 + 150 is half the budget
		assertEquals(4, rc.mDataset.getSeriesAt(1).getItemCount());
		String result = text(rc, R.id.tvResult);
		assertTrue(result, result.contains("50.00%"));
		assertTrue(result, result.contains(rc.getString(R.string.budget_over) + 1));
		assertTrue(result, result.contains(rc.getString(R.string.budget_under) + 3));

		// by quarter and by year, with the last spending before the fourth quarter
		cr().delete(FinanceDatabase.URI_REGISTER, "category_id=" + cat, null);
		// set() changes only the date fields, so the time of day from c is kept.
		c.set(2025, Calendar.JANUARY, 10);
		register(bank, cat, -500000, c.getTimeInMillis());
		c.set(2025, Calendar.MAY, 10);
		register(bank, cat, -500000, c.getTimeInMillis());
		// The same values are written back with only w4 changed; the null selection updates every
		// budget row, and there is only one.
		cv.put("w4", 2);
		cr().update(FinanceDatabase.URI_BUDGET, cv, null, null);
		rc = review(bv);
		// With the rows on 10 January and 10 May 2025, setting w4 to 2 gives two points and
		// setting it to 5 gives one.
		assertEquals(2, rc.mDataset.getSeriesAt(1).getItemCount());
		cv.put("w4", 5);
		cr().update(FinanceDatabase.URI_BUDGET, cv, null, null);
		rc = review(bv);
		assertEquals(1, rc.mDataset.getSeriesAt(1).getItemCount());
	}

	@Test
	public void dueSchedulesAtStartThenEnterAllEnterNextAndSkip() throws Exception {
		// The rows are written before the program starts, so its start-up processing finds them
		// due. Each amount is distinct so registerRows can tell the schedules apart.
		account("Bank");
		long b = schedule(1, 0, today(-4), 7, 0, 0, -40000); // manual, left for "Enter all"
		long ended = schedule(2, 1, today(-3), 1, 1, today(-1), -30000);
		long a = schedule(3, 1, today(-2), 1, 0, 0, -10000);
		long d = schedule(4, 0, today(-1), 7, 0, 0, -70000); // manual, entered from the summary
		main = FinanceLauncher.startProgram();

		// automatic ones are entered up to today; the one that reached its end is removed
		assertEquals(3, registerRows(-10000));
		assertEquals(today(1), timeNext(a));
		// ended also enters three rows (today-3 to today-1). The next date is past time_end, so
		// the schedule and its pattern are deleted, leaving three of the four daily patterns.
		assertEquals(3, registerRows(-30000));
		assertEquals(0, q(FinanceDatabase.URI_SCHEDULED_TRANSACTION, "_id=" + ended).getCount());
		assertEquals(3, q(FinanceDatabase.URI_RECURRING_DAILY, null).getCount());
		// Manual schedules are never entered at start-up.
		assertEquals(0, registerRows(-40000) + registerRows(-70000));

		Dialog summary = null;
		// The start-up summary is found among all shown dialogs by its type, because other dialogs
		// may be shown after it.
		for (Dialog dlg : ShadowDialog.getShownDialogs())
			if (dlg instanceof FinanceRecurringListDialog)
				summary = dlg;
		ListView list = (ListView) summary.findViewById(R.id.listView1);
		// The summary shows eight entries and position 1 does not respond to clicks; position 7
		// opens the editor for d.
		assertEquals(8, list.getCount());
		assertFalse(list.getAdapter().isEnabled(1));
		list.performItemClick(null, 7, 7);
		FinanceRegisterEditor ed = next(main, FinanceRegisterEditor.class).get();
		ed.findViewById(R.id.button_ok).performClick();
		// Saving enters d at its due time, today-1, and moves time_next by the 7-day step to
		// today+6.
		assertEquals(today(-1), l(q(FinanceDatabase.URI_REGISTER, "amount=-70000"), "time"));
		assertEquals(today(6), timeNext(d));
		summary.findViewById(R.id.button2).performClick();

		// Schedule screen, newest first: d (+6), a (+1), b (-4, overdue)
		ActivityController<FinanceScheduleTransView> svc = fromMenu(R.id.menuViewSchedule, FinanceScheduleTransView.class);
		FinanceScheduleTransView sv = svc.get();
		ListView sl = (ListView) sv.findViewById(R.id.listView1);
		// Three schedules remain after ended was removed, listed by time_next from latest to
		// earliest.
		assertEquals(3, sl.getCount());
		longPress(sl, 2);
		quickAction(sv.qa, 2); // Enter all
		// Entering all due occurrences of b asks for confirmation in a dialog, and button1
		// confirms it.
		Dialog due = ShadowDialog.getLatestDialog();
		due.findViewById(R.id.button1).performClick();
		assertEquals(today(-4), l(q(FinanceDatabase.URI_REGISTER, "amount=-40000"), "time"));
		// b is entered at today-4 and moves one step of 7 days to today+3.
		assertEquals(today(3), timeNext(b));

		// now d (+6), b (+3), a (+1): enter a's next one, then skip the one after
		FinanceLauncher.idle(50);
		longPress(sl, 2);
		quickAction(sv.qa, 2); // Enter next
		// Entry 2 on a, which is not overdue, enters its next occurrence (the fourth row) and
		// advances it to today+2.
		assertEquals(4, registerRows(-10000));
		assertEquals(today(2), timeNext(a));
		longPress(sl, 2);
		quickAction(sv.qa, 3); // Skip
		// Skip moves time_next on by a day without entering a row.
		assertEquals(4, registerRows(-10000));
		assertEquals(today(3), timeNext(a));
	}

	@Test
	public void createMonthlyScheduleWithReminderEditAndDelete() throws Exception {
		main = FinanceLauncher.startProgram();
		account("Bank");
		ActivityController<FinanceScheduleTransView> svc = fromMenu(R.id.menuViewSchedule, FinanceScheduleTransView.class);
		FinanceScheduleTransView sv = svc.get();
		sv.findViewById(R.id.btnNew).performClick();
		FinanceRegisterEditor ed = next(sv, FinanceRegisterEditor.class).get();
		((FinanceKeyboardEditText) ed.findViewById(R.id.etAmount)).setText("40");
		// Without a recurrence pattern the editor does not save and stays open.
		ed.findViewById(R.id.button_ok).performClick(); // no pattern yet
		assertFalse(ed.isFinishing());

		// the second Saturday of every month from next January, three times, reminder at 9:30
		ed.findViewById(R.id.Button01).performClick();
		// The request intent is kept so that the pattern screen's result can be delivered against
		// it.
		Intent request = shadowOf(ed).getNextStartedActivity();
		FinanceRecurringPattern rp = Robolectric.buildActivity(FinanceRecurringPattern.class, request).setup().get();
		((TabHost) rp.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		check(rp, R.id.radioMonth1);
		((Spinner) rp.findViewById(R.id.spinnerMonth1)).setSelection(1);
		((Spinner) rp.findViewById(R.id.spinnerMonth2)).setSelection(9);
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		((FinanceDatePickerTextView) rp.findViewById(R.id.editText7)).setDateTime(day(year, Calendar.JANUARY, 1));
		// radioEnd0 with editText2 set to 3 ends after three occurrences, and checkBox9 with the
		// time picker adds a 9:30 reminder.
		check(rp, R.id.radioEnd0);
		type(rp, R.id.editText2, "3");
		check(rp, R.id.checkBox9);
		((TimePicker) rp.findViewById(R.id.timePicker1)).setHour(9);
		((TimePicker) rp.findViewById(R.id.timePicker1)).setMinute(30);
		rp.findViewById(R.id.button1).performClick();
		assertTrue(rp.isFinishing());
		// The result is delivered by hand, because Robolectric does not return it to the editor on
		// its own.
		shadowOf(ed).receiveResult(request, shadowOf(rp).getResultCode(), shadowOf(rp).getResultIntent());
		ed.findViewById(R.id.button_ok).performClick();
		assertTrue(ed.isFinishing());

		long first = secondSaturday(year, Calendar.JANUARY);
		Cursor s = q(FinanceDatabase.URI_SCHEDULED_TRANSACTION, null);
		assertEquals(1, s.getCount());
		// Typing 40 stores -400000, negative and in 1/10000 units.
		assertEquals(-400000L, l(s, "amount"));
		assertEquals(2, l(s, "recurring_type"));
		assertEquals(first, l(s, "time_next"));
		// The third occurrence, after January and February, is the second Saturday of March.
		assertEquals(secondSaturday(year, Calendar.MARCH), l(s, "time_end"));
		assertEquals(3, l(s, "recurring_count"));
		Cursor p = q(FinanceDatabase.URI_RECURRING_MONTHLY, "_id=" + l(s, "pattern_index"));
		assertEquals(1, p.getCount());
		// The pattern row keeps the spinner positions as they were chosen: 1 and 9.
		assertEquals(1, l(p, "nth_week"));
		assertEquals(9, l(p, "day_of_week"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		// 570 minutes is 9 × 60 + 30, so the reminder alarm fires at 9:30 on the first occurrence.
		assertEquals(first + 570 * 60000L, alarms.getNextScheduledAlarm().triggerAtTime);

		// listed, edited in place, deleted with its pattern
		svc.pause().resume();
		ListView list = (ListView) sv.findViewById(R.id.listView1);
		assertEquals(1, list.getCount());
		longPress(list, 0);
		quickAction(sv.qa, 0);
		ed = next(sv, FinanceRegisterEditor.class).get();
		((FinanceKeyboardEditText) ed.findViewById(R.id.etAmount)).setText("45");
		ed.findViewById(R.id.button_ok).performClick();
		s = q(FinanceDatabase.URI_SCHEDULED_TRANSACTION, null);
		// Editing changes the amount without recomputing time_next, and it updates the monthly
		// pattern row instead of adding another.
		assertEquals(-450000L, l(s, "amount"));
		assertEquals(first, l(s, "time_next"));
		assertEquals(1, q(FinanceDatabase.URI_RECURRING_MONTHLY, null).getCount());
		svc.pause().resume();
		longPress(list, 0);
		quickAction(sv.qa, 1);
		// Deleting the schedule also deletes its monthly pattern.
		assertEquals(0, q(FinanceDatabase.URI_SCHEDULED_TRANSACTION, null).getCount());
		assertEquals(0, q(FinanceDatabase.URI_RECURRING_MONTHLY, null).getCount());
	}

	/**
	 * Days 8 to 14 of a month hold the second of each weekday, so stepping forward from the 8th to
	 * the first Saturday finds it. For example, 8 January 2025 is a Wednesday, so the result is
	 * the 11th.
	 */
	static long secondSaturday(int year, int month) {
		Calendar c = Calendar.getInstance();
		// Starts at local midnight, which makes the result comparable with time_next.
		c.setTimeInMillis(day(year, month, 8));
		while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)
			c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	@Test
	public void associatedTransactionFollowsAMatchingEntry() throws Exception {
		main = FinanceLauncher.startProgram();
		int bank = account("Bank");
		int savings = account("Savings");
		ContentValues payee = new ContentValues();
		payee.put("name", "Shop");
		payee.put("seq", 1);
		// The payee gets seq 1, which the associated editor and the register editor then select
		// by.
		cr().insert(FinanceDatabase.URI_PAYEE, payee);

		// any transaction to Shop puts 10% of it aside on Savings
		ActivityController<FinanceAssociatedRegisterView> avc = fromMenu(R.id.menuViewAssociate, FinanceAssociatedRegisterView.class);
		FinanceAssociatedRegisterView av = avc.get();
		av.findViewById(R.id.btnNew).performClick();
		FinanceAssociatedRegisterEditor ae = next(av, FinanceAssociatedRegisterEditor.class).get();
		// cbPayee with payee seq 1 makes the rule match on payee. radioRate with 10 stores a rate
		// of 0.1, and category_id stays -1.
		check(ae, R.id.cbPayee);
		select((Spinner) ae.findViewById(R.id.spinner1), 1);
		select((Spinner) ae.findViewById(R.id.spinnerAccount), savings);
		check(ae, R.id.radioRate);
		type(ae, R.id.editText1, "10");
		ae.findViewById(R.id.button_ok).performClick();
		Cursor r = q(FinanceDatabase.URI_ASSOCIATE_REGISTER, null);
		assertEquals(1, r.getCount());
		assertEquals(1, l(r, "payee_id"));
		assertEquals(-1, l(r, "category_id"));
		assertEquals(savings, l(r, "target_account"));
		assertEquals(0.1, r.getDouble(r.getColumnIndex("rate")), 1e-9);
		avc.pause().resume();
		assertEquals(1, ((ListView) av.findViewById(R.id.listView1)).getCount());

		// 200 paid to Shop from the register tab, then 30 to nobody
		Finance_androidActivity.getTabHost().setCurrentTab(1);
		FinanceLauncher.idle(50);
		Activity rv = main.getLocalActivityManager().getActivity("tab_register");
		// Each pair is amount and payee seq; the second entry uses seq -1 instead of Shop.
		for (String[] entry : new String[][] { { "200", "1" }, { "30", "-1" } }) {
			rv.findViewById(R.id.imageButton2).performClick();
			FinanceRegisterEditor ed = next(rv, FinanceRegisterEditor.class).get();
			select((Spinner) ed.findViewById(R.id.spinnerAccount), bank);
			select((Spinner) ed.findViewById(R.id.spinnerPayee), Integer.parseInt(entry[1]));
			((FinanceKeyboardEditText) ed.findViewById(R.id.etAmount)).setText(entry[0]);
			ed.findViewById(R.id.button_ok).performClick();
		}
		// Both entries land on Bank, but only the Shop one adds an entry on Savings: 10% of
		// -2000000 is -200000, noted with the associate string.
		assertEquals(2, q(FinanceDatabase.URI_REGISTER, "to_account=" + bank).getCount());
		Cursor c = q(FinanceDatabase.URI_REGISTER, "to_account=" + savings);
		assertEquals(1, c.getCount());
		assertEquals(-200000L, l(c, "amount"));
		assertEquals(rv.getString(R.string.associate), c.getString(c.getColumnIndex("note")));
	}

	@Test
	public void nextTime_monthEndsAndTheDayBeforeTheStart() {
		// monthly on the 31st falls on the last day of shorter months
		long t = day(2025, Calendar.JANUARY, 31);
		// Month numbers are zero-based: the 31 January start gives 28 February, 31 March and 30
		// April.
		int[][] expected = { { 1, 28 }, { 2, 31 }, { 3, 30 } };
		for (int[] e : expected) {
			// The day is passed as 30 for the 31st, one less than the day of the month, as 14 for
			// the 15th shows below.
			t = FinanceUtility.calculateMonthly(t, true, 30, 1, 0, 0, 1);
			assertEquals(day(2025, e[0], e[1]), t);
		}
		// the pattern editor starts from the day before, which must not skip the start day
		assertEquals(day(2025, Calendar.MARCH, 15),
				FinanceUtility.calculateMonthly(day(2025, Calendar.MARCH, 14), true, 14, 1, 0, 0, 1));
		assertEquals(day(2025, Calendar.MARCH, 10),
				FinanceUtility.calculateYearly(day(2025, Calendar.MARCH, 9), true, 2, 9, 0, 0, 0));
		// every 3 days from the 20th, three times: the 20th, 23rd and 26th
		ContentValues content = new ContentValues();
		content.put("_id", 1);
		FinanceRecurringPattern rp = Robolectric.buildActivity(FinanceRecurringPattern.class,
				new Intent().putExtra("content", content).putExtra("pattern", new ContentValues())).setup().get();
		check(rp, R.id.radioDay0);
		type(rp, R.id.editText1, "3");
		((FinanceDatePickerTextView) rp.findViewById(R.id.editText7)).setDateTime(day(2025, Calendar.MARCH, 20));
		check(rp, R.id.radioEnd0);
		type(rp, R.id.editText2, "3");
		rp.findViewById(R.id.button1).performClick();
		ContentValues result = shadowOf(rp).getResultIntent().getParcelableExtra("result");
		assertEquals(day(2025, Calendar.MARCH, 20), (long) result.getAsLong("time_next"));
		// Three occurrences three days apart end on 20 + 2 × 3 = the 26th.
		assertEquals(day(2025, Calendar.MARCH, 26), (long) result.getAsLong("time_end"));
		// yearly on 29 February: the 28th in common years
		t = day(2024, Calendar.FEBRUARY, 28);
		// Starting the day before in a leap year gives 29 February 2024, then 28 February in 2025
		// and 2026.
		for (long e : new long[] { day(2024, 1, 29), day(2025, 1, 28), day(2026, 1, 28) }) {
			t = FinanceUtility.calculateYearly(t, true, 1, 28, 0, 0, 0);
			assertEquals(e, t);
		}
	}

	@Test
	public void nextTime_weekdayOfMonthAndEveryOtherWeek() {
		// the second Saturday (last entry of day_week_in_month) of each month
		long t = FinanceUtility.calculateMonthly(day(2024, Calendar.DECEMBER, 31), false, 0, 1, 1, 9, 1);
		assertEquals(day(2025, Calendar.JANUARY, 11), t);
		assertEquals(day(2025, Calendar.FEBRUARY, 8), FinanceUtility.calculateMonthly(t, false, 0, 1, 1, 9, 1));
		// a fifth Friday skips the months that have none
		assertEquals(day(2025, Calendar.MAY, 30),
				FinanceUtility.calculateMonthly(day(2025, Calendar.JANUARY, 31), false, 0, 1, 4, 8, 1));
		// the fourth Thursday of November, year after year
		assertEquals(day(2026, Calendar.NOVEMBER, 26),
				FinanceUtility.calculateYearly(day(2025, Calendar.NOVEMBER, 27), false, 0, 0, 10, 3, 7));
		// every other week on Sunday (5 January 2025 is one), counted from that Sunday
		assertEquals(day(2025, Calendar.JANUARY, 5), FinanceUtility.calculateWeekly(day(2025, 0, 4), 2, 1));
		assertEquals(day(2025, Calendar.JANUARY, 19), FinanceUtility.calculateWeekly(day(2025, 0, 5), 2, 1));
	}

	@Test
	public void schedule_skipPastTheEndDateRemovesScheduleAndPattern() {
		// No program is started here, so FinanceUtility is given the application context directly.
		FinanceUtility.setContext(RuntimeEnvironment.getApplication());
		account("Bank");
		// Every 10 days from 1 January 2030, ending on 15 January, so only the 1st and 11th fall
		// in range.
		long id = schedule(1, 1, day(2030, 0, 1), 10, 1, day(2030, 0, 15), -10000);
		Cursor c = q(FinanceDatabase.URI_SCHEDULED_TRANSACTION, "_id=" + id);
		assertEquals(2, FinanceUtility.getRecurringCount(c));
		// The first call advances to the 11th with one occurrence left and returns false, meaning
		// the schedule remains.
		assertFalse(FinanceUtility.updateNextTime(c));
		// A new query, since the old cursor still holds the values from before the update.
		c = q(FinanceDatabase.URI_SCHEDULED_TRANSACTION, "_id=" + id);
		assertEquals(day(2030, 0, 11), l(c, "time_next"));
		assertEquals(1, l(c, "recurring_count"));
		// The next step, the 21st, passes the end date, so true is returned and the schedule and
		// its pattern are deleted. Advancing never enters a register row.
		assertTrue(FinanceUtility.updateNextTime(c));
		assertEquals(0, q(FinanceDatabase.URI_SCHEDULED_TRANSACTION, null).getCount());
		assertEquals(0, q(FinanceDatabase.URI_RECURRING_DAILY, null).getCount());
		assertEquals(0, registerRows(-10000));
	}
}
