/*
 * Robolectric tests that drive the program from outside its tabs: home-screen widgets with their
 * configure screens and collection services, the calculator dialog and in-app keyboard, widget
 * click broadcasts, the report service, scheduled-transaction reminders, the about screen, the
 * rating prompt and tab flings. Each test starts the program through start or launch. Many then
 * enter data through the account screen or straight through the content provider, and read results
 * back from the widget manager shadow, notifications, alarms or the database. The field main, set
 * by start and launch, is what most helpers query through.
 */
package com.kevin.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** Home-screen widgets, the calculator and the outside callers. */
@RunWith(RobolectricTestRunner.class)
public class WidgetToolJobsTest {

	/**
	 * The latest started main activity, whose content resolver the helpers use, so start or launch
	 * must run before any of them.
	 */
	Finance_androidActivity main;

	Finance_androidActivity start() throws Exception {
		return main = FinanceLauncher.startProgram();
	}

	/** Starts the program with this intent (null: from the launcher), as FinanceLauncher does, keeping its controller. */
	ActivityController<Finance_androidActivity> launch(Intent i) throws Exception {
		// setup() runs the activity up to resumed. The loop then polls up to 300 rounds until the
		// activity reports its UI built. The controller is returned so tests can pause and resume
		// the same instance.
		ActivityController<Finance_androidActivity> c = Robolectric.buildActivity(Finance_androidActivity.class, i).setup();
		main = c.get();
		for (int n = 0; n < 300 && !main.mUiInitialed; n++)
			FinanceLauncher.idle(10);
		FinanceLauncher.idle(50);
		return c;
	}

	FinanceAccountNew accountNew() throws Exception {
		// Selects the account tab, taps its add button and builds the account screen from the
		// intent that tap started, because Robolectric does not start activities by itself.
		Finance_androidActivity.getTabHost().setCurrentTab(0);
		FinanceLauncher.idle(20);
		FinanceAccountView av = (FinanceAccountView) main.getLocalActivityManager().getActivity("tab_account");
		av.findViewById(R.id.imageButton2).performClick();
		return Robolectric.buildActivity(FinanceAccountNew.class, shadowOf(av).getNextStartedActivity()).setup().get();
	}

	/** Enters an account in the account screen and returns its seq. */
	int newAccount(String name, String amount) throws Exception {
		// The amount goes in as plain text. The returned seq is read from the account row with
		// that name, so names must be unique within a test.
		FinanceAccountNew an = accountNew();
		((AutoCompleteTextView) an.findViewById(R.id.acetName)).setText(name);
		((FinanceKeyboardEditText) an.findViewById(R.id.etInitialAmount)).setText(amount);
		an.findViewById(R.id.btnOk).performClick();
		FinanceLauncher.idle(20);
		return intOf(FinanceDatabase.URI_ACCOUNT, "seq", "name=?", name);
	}

	/**
	 * Asserts that the query finds a row, then returns the column of the first row; a null
	 * selection reads the first row of the whole table.
	 */
	int intOf(android.net.Uri uri, String col, String sel, String... args) {
		Cursor c = main.getContentResolver().query(uri, null, sel, args, null);
		assertTrue(c.moveToFirst());
		int v = c.getInt(c.getColumnIndex(col));
		c.close();
		return v;
	}

	/**
	 * Writes a register row straight through the provider, bypassing the editor: money goes into
	 * the account, from_account is -1, and the row gets the next register seq. In these tests
	 * negative amounts are spending; for example, -250000 shows on the expense widget as -25.
	 */
	void expense(int account, int category, long amount) {
		ContentValues cv = new ContentValues();
		cv.put("to_account", account);
		cv.put("from_account", -1);
		cv.put("category_id", category);
		cv.put("amount", amount);
		cv.put("time", System.currentTimeMillis());
		cv.put("seq", FinanceUtility.getNextRegisterSeq(main));
		main.getContentResolver().insert(FinanceDatabase.URI_REGISTER, cv);
	}

	/** The rows that the widget's collection service gives, as the host binds it: the texts of each row of its factory. */
	List<String> rows(Class<? extends RemoteViewsService> service, int widgetId) {
		// The widget id travels in the intent as a host would pass it, and the same intent goes
		// both to building the service and to onGetViewFactory.
		Intent i = new Intent(main, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(service, i).create().get().onGetViewFactory(i);
		// onCreate runs before getCount, as a host calls it. Each RemoteViews row is then inflated
		// into a throwaway FrameLayout so its texts can be read.
		f.onCreate();
		List<String> out = new ArrayList<String>();
		for (int r = 0; r < f.getCount(); r++) {
			View v = f.getViewAt(r).apply(main, new FrameLayout(main));
			StringBuilder sb = new StringBuilder();
			texts(v, sb);
			out.add(sb.toString().trim());
		}
		return out;
	}

	static void texts(View v, StringBuilder sb) {
		// Depth-first over the view tree: visible TextViews add their text, progress bars add
		// "N%", and groups recurse whatever their own visibility. TextView is tested first, so a
		// hidden TextView adds nothing. A budget row thus reads as the category name followed by
		// 25%.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append(' ');
		else if (v instanceof ProgressBar)
			sb.append(((ProgressBar) v).getProgress()).append("% ");
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	@Test
	public void accountWidgetsListTheEnteredAccounts() throws Exception {
		start();
		newAccount("Cash", "100");
		newAccount("Card", "-30");
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(main));
		// Two widgets over the same accounts: the stack one is then limited by its configure
		// screen, while the list one shows every account.
		int stack = wm.createWidget(WidgetAccountProvider.class, R.layout.widget_account_layout);
		int list = wm.createWidget(WidgetListProvider.class, R.layout.widget_list_layout);

		// the stack widget is configured to show only Cash
		WidgetAccountConfigure cfg = Robolectric.buildActivity(WidgetAccountConfigure.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, stack)).setup().get();
		ListView lv = cfg.findViewById(R.id.listView1);
		// Both accounts are offered and Cash stays checked without any action, so the test only
		// unchecks the Card row.
		assertEquals(2, lv.getCount());
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getAdapter().getItem(i).toString().contains("Card"))
				lv.setItemChecked(i, false);
		// OK must finish the configure activity, and the idle lets the widget update it triggers
		// run.
		cfg.findViewById(R.id.button1).performClick();
		assertTrue(cfg.isFinishing());
		FinanceLauncher.idle(10);

		assertNotNull(wm.getViewFor(stack).findViewById(R.id.stack_view));
		// Rows read as "name balance" in entry order, with the initial amounts 100 and -30 as
		// typed.
		assertEquals("[Cash 100]", rows(WidgetAccountService.class, stack).toString());
		assertNotNull(wm.getViewFor(list).findViewById(R.id.widget_list));
		assertEquals("[Cash 100, Card -30]", rows(WidgetListService.class, list).toString());
	}

	int expenseCategory() {
		// Returns the seq of the first category row with w1=1 and a parent_idx other than -1, so
		// repeated calls within a test give the same category.
		return intOf(FinanceDatabase.URI_CATEGORY, "seq", "w1=1 and parent_idx<>-1");
	}

	@Test
	public void expenseWidgetShowsThisMonthsExpense() throws Exception {
		start();
		int cash = newAccount("Cash", "100");
		// One negative and one positive row: the widget total of -25 counts only the -250000, not
		// the 400000.
		expense(cash, expenseCategory(), -250000L);
		expense(cash, expenseCategory(), 400000L);
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(main));
		int id = wm.createWidget(WidgetExpenseProvider.class, R.layout.widget_expense_layout);
		// the widget host's periodic update (handed to this receiver only: Robolectric would pass it to every provider)
		new WidgetExpenseProvider().onReceive(main.getApplicationContext(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		assertEquals("-25", ((TextView) wm.getViewFor(id).findViewById(R.id.amount)).getText().toString());
	}

	@Test
	public void budgetWidgetShowsTheMonthsUse() throws Exception {
		start();
		int cash = newAccount("Cash", "100");
		int cat = expenseCategory();
		// The same 1000000 budget goes into all twelve month columns, so the result does not
		// depend on the month the test runs in; w4 is set to 1 as given.
		ContentValues b = new ContentValues();
		b.put("category_id", cat);
		for (int m = 1; m <= 12; m++)
			b.put("month" + m, 1000000L);
		b.put("w4", 1);
		main.getContentResolver().insert(FinanceDatabase.URI_BUDGET, b);
		expense(cash, cat, -250000L);
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(main));
		int id = wm.createWidget(WidgetBudgetProvider.class, R.layout.widget_budget_layout);
		WidgetBudgetConfigure cfg = Robolectric.buildActivity(WidgetBudgetConfigure.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// OK with the default choice stores the selection under "widget budget pref <id>" as the
		// budget row's _id in parentheses.
		cfg.findViewById(R.id.button1).performClick();
		FinanceLauncher.idle(10);
		assertEquals("(" + intOf(FinanceDatabase.URI_BUDGET, "_id", null) + ")",
				main.getSharedPreferences("FinanceAccountView", 0).getString("widget budget pref " + id, null));
		// Spending 250000 of a 1000000 budget gives 25%, which the row's progress bar shows next
		// to the category name.
		assertEquals("[" + FinanceUtility.getCategoryStringBySeq(cat) + " 25%]", rows(WidgetBudgetService.class, id).toString());
	}

	/** Taps the keys of the app's keyboard that carry these characters. */
	static void press(KeyboardView kv, String keys) {
		// For each character, every key whose first code equals it gets a down and an up event at
		// its centre 10 ms apart, so the keyboard sees a tap. Characters without a key are
		// skipped.
		for (char ch : keys.toCharArray())
			for (Keyboard.Key k : kv.getKeyboard().getKeys())
				if (k.codes[0] == ch) {
					long t = SystemClock.uptimeMillis();
					int x = k.x + k.width / 2, y = k.y + k.height / 2;
					kv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					kv.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
				}
	}

	@Test
	public void calculatorAndAppKeyboardEvaluateWhatIsTyped() throws Exception {
		start();
		// The home item opens the calculator dialog; it is opened a second time below so the
		// second sum starts from a fresh display.
		shadowOf(main).clickMenuItem(android.R.id.home);
		FinanceLauncher.idle(10);
		CalculatorDialog d = (CalculatorDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		press((KeyboardView) d.findViewById(R.id.keyboard_calculator), "2+3*4=");
		// 2+3*4 gives 14, not 20, because multiplication is applied before addition.
		assertEquals("14", ((TextView) d.findViewById(R.id.textView1)).getText().toString());
		d.dismiss();
		shadowOf(main).clickMenuItem(android.R.id.home);
		FinanceLauncher.idle(10);
		d = (CalculatorDialog) ShadowDialog.getLatestDialog();
		press((KeyboardView) d.findViewById(R.id.keyboard_calculator), "0.05*2=");
		// 0.05*2 must print as 0.1, with no trailing floating-point digits.
		assertEquals("0.1", ((TextView) d.findViewById(R.id.textView1)).getText().toString());

		// the amount field of a new account, typed on the app's keyboard
		FinanceAccountNew an = accountNew();
		((AutoCompleteTextView) an.findViewById(R.id.acetName)).setText("Calc");
		FinanceKeyboardEditText amount = an.findViewById(R.id.etInitialAmount);
		KeyboardView kv = amount.findViewById(R.id.keyboard_calculator);
		// Tapping the field shows the keyboard held inside the FinanceKeyboardEditText.
		amount.findViewById(R.id.clearableEdit1).performClick();
		assertEquals(View.VISIBLE, kv.getVisibility());
		press(kv, "25*4-8=");
		an.findViewById(R.id.btnOk).performClick();
		int seq = intOf(FinanceDatabase.URI_ACCOUNT, "seq", "name=?", "Calc");
		// 25*4-8 gives 92, stored as 920000 in the account's register row, so amounts are kept at
		// 10000 times their shown value.
		assertEquals(920000, intOf(FinanceDatabase.URI_REGISTER, "amount", "to_account=" + seq));
	}

	@Test
	public void widgetRowOpensTheAccountRegister() throws Exception {
		ActivityController<Finance_androidActivity> first = launch(null);
		newAccount("Cash", "100");
		int card = newAccount("Card", "-30");
		Finance_androidActivity.getTabHost().setCurrentTab(0);
		// the host merges the row's fill-in (account_seq) into the provider's click template
		main.sendBroadcast(new Intent(main, WidgetListProvider.class).setAction(WidgetAccountProvider.CLICK_ACTION)
				.putExtra("account_seq", card));
		FinanceLauncher.idle(10);
		// The click broadcast starts the main activity again. The first instance is paused before
		// relaunching with that intent.
		Intent open = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(Finance_androidActivity.class.getName(), open.getComponent().getClassName());
		first.pause();
		ActivityController<Finance_androidActivity> again = launch(open);
		// The relaunch lands on the register tab (index 1) with Card chosen in its account
		// spinner.
		assertEquals(1, Finance_androidActivity.getTabHost().getCurrentTab());
		FinanceRegisterView rv = (FinanceRegisterView) main.getLocalActivityManager().getActivity("tab_register");
		assertTrue(((android.widget.Spinner) rv.findViewById(R.id.spinner1)).getSelectedItem().toString().contains("Card"));
		// the request is used once: a later resume keeps the tab the user went to
		Finance_androidActivity.getTabHost().setCurrentTab(0);
		again.pause().resume();
		assertEquals(0, Finance_androidActivity.getTabHost().getCurrentTab());

		// the stack widget's add button starts a new transaction of that account
		main.sendBroadcast(new Intent(main, WidgetAccountProvider.class).setAction(WidgetAccountProvider.CLICK_ACTION)
				.putExtra(WidgetAccountProvider.ACTION_TYPE, 1).putExtra("account_seq", card));
		FinanceLauncher.idle(10);
		Intent add = shadowOf(main.getApplication()).getNextStartedActivity();
		// ACTION_TYPE 1 opens the register editor for Card. rowId must be -1 explicitly, since the
		// default here is 0, so the editor sees a new transaction rather than an existing row.
		assertEquals(FinanceRegisterEditor.class.getName(), add.getComponent().getClassName());
		assertEquals(card, add.getIntExtra("account_id", -1));
		assertEquals(-1L, add.getLongExtra("rowId", 0));
	}

	@Test
	public void reportServiceStartedByIntentWritesAndSchedules() throws Exception {
		start();
		ContentValues cv = new ContentValues();
		cv.put("name", "Monthly");
		cv.put("flags", FinanceReportService.FLAG_SUMMARY);
		// The report configuration is inserted first. Its id, taken from the last path segment of
		// the returned URI, ties together the service run and the next alarm.
		long id = Long.parseLong(main.getContentResolver().insert(FinanceDatabase.URI_PDF_REPORT, cv).getLastPathSegment());
		long now = System.currentTimeMillis();
		Intent i = new Intent(main, FinanceReportService.class).putExtra("time_start", FinanceUtility.getNMonthStart(now, -1))
				.putExtra("time_end", FinanceUtility.getNMonthEnd(now, -1)).putExtra(FinanceReportService.EXTRAS_REPORT_ID, id);
		// mControlFlag must equal the stored row's flags, since the intent carries only the id and
		// the time range. The loop then waits up to 500 rounds for mRunningCount to fall to 0.
		FinanceReportService svc = Robolectric.buildService(FinanceReportService.class, i).create().startCommand(0, 1).get();
		assertEquals(FinanceReportService.FLAG_SUMMARY, svc.mControlFlag);
		assertEquals(FinanceUtility.getNMonthStart(now, -1), svc.mStartTime);
		for (int n = 0; n < 500 && FinanceReportService.mRunningCount > 0; n++)
			FinanceLauncher.idle(20);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(note.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(svc.mReportName));
		// The file at mReportPath plus mReportName must exist with content, and the notification
		// text names it.
		assertTrue(new java.io.File(svc.mReportPath + svc.mReportName).length() > 0);
		// the next monthly run of the same configuration
		AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		Intent next = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(id, next.getLongExtra(FinanceReportService.EXTRAS_REPORT_ID, 0));
	}

	@Test
	public void reminderShowsTheDueTransaction() throws Exception {
		start();
		int cash = newAccount("Cash", "100");
		int cat = expenseCategory();
		// A scheduled transaction as ContentValues, never inserted here: remind is 1 and time_next
		// is one hour (3600000 ms) ahead, with the other columns set as given.
		ContentValues cv = new ContentValues();
		cv.put("payee_idx", -1);
		cv.put("from_account", -1);
		cv.put("w6", 0);
		cv.put("category_id", cat);
		cv.put("amount", -250000L);
		cv.put("to_account", cash);
		cv.put("remind", 1);
		cv.put("s_w3", 0);
		cv.put("time_next", System.currentTimeMillis() + 3600000L);
		FinanceUtility.setScheduledTransactionAlarm(cv, 3);
		AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// The alarm's saved intent is delivered by hand to ShowNotification, as the alarm would.
		Intent due = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		ShowNotification sn = Robolectric.buildActivity(ShowNotification.class, due).create().get();
		// ShowNotification finishes right after create, leaving a notification whose text holds
		// the amount -25, the account name and the category.
		assertTrue(sn.isFinishing());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		String text = shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.contains("-25") && text.contains("Cash") && text.contains(FinanceUtility.getCategoryStringBySeq(cat)));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		start();
		shadowOf(main).clickMenuItem(R.id.menuAbout);
		// FinanceAbout is built from the intent the menu item started, since Robolectric starts
		// nothing by itself.
		Intent i = shadowOf(main).getNextStartedActivity();
		FinanceAbout about = Robolectric.buildActivity(FinanceAbout.class, i).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.text_version)).getText().toString().endsWith("1.0"));
	}

	static AlertDialog rateDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing alert dialog whose message contains "rate" counts, so any other alert
		// dialog reads as null.
		return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains("rate") ? d : null;
	}

	@Test
	public void appRaterAsksAfterLaunchesAndDaysAndKeepsNever() throws Exception {
		ActivityController<Finance_androidActivity> c = launch(null);
		SharedPreferences p = main.getSharedPreferences("apprater", 0);
		// Four days back (4 × 86400000 ms), written as the first-launch time whenever the day
		// condition should hold.
		long daysAgo = System.currentTimeMillis() - 4 * 86400000L;
		p.edit().putLong(AppRater.KEY_FIRST_LAUNCH, daysAgo).commit();
		// Counting the start as one launch and each resume as one more, this loop brings the count
		// to LAUNCHES_UNTIL_PROMPT - 1.
		for (int n = 2; n < AppRater.LAUNCHES_UNTIL_PROMPT; n++)
			c.pause().resume();
		assertNull(rateDialog()); // days passed, launches not yet
		p.edit().putLong(AppRater.KEY_FIRST_LAUNCH, System.currentTimeMillis()).commit();
		c.pause().resume();
		assertNull(rateDialog()); // launches counted, days not yet
		p.edit().putLong(AppRater.KEY_FIRST_LAUNCH, daysAgo).commit();
		c.pause().resume();
		AlertDialog d = rateDialog();
		assertNotNull(d);
		// The negative button stores KEY_DONT_SHOW. reset clears the remembered dialog, so any
		// dialog found afterwards would be a new one.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		FinanceLauncher.idle(10);
		ShadowAlertDialog.reset();
		c.pause().resume();
		assertNull(rateDialog());
		assertTrue(p.getBoolean(AppRater.KEY_DONT_SHOW, false));
	}

	@Test
	public void flingSwitchesTheTab() throws Exception {
		start();
		Finance_androidActivity.getTabHost().setCurrentTab(0);
		FinanceLauncher.idle(20);
		View list = main.getLocalActivityManager().getActivity(Finance_androidActivity.getTabHost().getCurrentTabTag()).findViewById(R.id.listView1);
		long t = SystemClock.uptimeMillis();
		// A leftward swipe of 300 px over 40 ms, with small vertical drift, on the account list
		// must move from tab 0 to tab 1. The loop waits up to 100 rounds for the switch.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 105, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 110, 0));
		for (int i = 0; i < 100 && Finance_androidActivity.getTabHost().getCurrentTab() == 0; i++)
			FinanceLauncher.idle(10);
		assertEquals(1, Finance_androidActivity.getTabHost().getCurrentTab());
	}
}
