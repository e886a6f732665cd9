/*
 * Robolectric tests that drive the running program through its own screens. Each test seeds
 * accounts, currencies and register rows straight through the content provider, then clicks views,
 * long-presses rows and picks popup items. It catches each started activity with next and builds
 * it from that intent, then checks the database rows and list contents. idle advances both the
 * worker threads and the paused main looper, and register screens are read only after registerList
 * has waited for their sorting thread. The amounts show that 1 unit entered is stored as 10000.
 */
package com.kevin.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.Date;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts and transactions, each reached from the running program. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Null until tab or account first starts the program; tests that call euro first start it
	 * themselves, since euro writes through main.
	 */
	Finance_androidActivity main;

	/** Lets worker threads run, then runs the main looper's messages due in the next ms milliseconds. */
	static void idle(long ms) throws InterruptedException {
		// Sleeps between 20 and 50 ms of real time so worker threads can run (150 gives 50, 0
		// gives 20), then runs the main-thread messages due within ms.
		Thread.sleep(Math.max(20, Math.min(ms, 50)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the program and returns the activity of tab 0 (Accounts) or 1 (Registers). */
	Activity tab(int n) throws Exception {
		if (main == null)
			main = FinanceLauncher.startProgram();
		Finance_androidActivity.getTabHost().setCurrentTab(n);
		idle(50);
		// Tab 0 is registered as "tab_account" and tab 1 as "tab_register".
		Activity a = main.getLocalActivityManager().getActivity(n == 0 ? "tab_account" : "tab_register");
		// Robolectric's own getParent() answers from its shadow, which the tab host does not set.
		shadowOf(a).setParent(main);
		return a;
	}

	/** Builds the activity that from has just started, checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity consumes the intent, so each started activity can be built only
		// once; activities started from the Registers tab are recorded on main, which is why those
		// tests pass main here.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	Cursor query(Uri uri, String sel) {
		// Rows come in _id order and the cursor starts on the first one, so l reads the earliest
		// matching row.
		Cursor c = main.getContentResolver().query(uri, null, sel, null, "_id asc");
		c.moveToFirst();
		return c;
	}

	static long l(Cursor c, String col) {
		return c.getLong(c.getColumnIndex(col));
	}

	/** Adds an account with its opening balance row, as FinanceAccountNew writes them; returns its seq. */
	int account(String name, int currency, long amount) throws Exception {
		if (main == null)
			main = FinanceLauncher.startProgram();
		Cursor c = query(FinanceDatabase.URI_ACCOUNT, null);
		// The next seq is the account count plus one, which holds only while seqs run from 1
		// without gaps.
		int seq = c.getCount() + 1;
		ContentValues cv = new ContentValues();
		cv.put("seq", seq);
		cv.put("name", name);
		cv.put("type", 1);
		cv.put("currency_idx", currency);
		cv.put("status", 1);
		// Dated one day back, so the opening balance falls before today; the pinned-period test
		// relies on this.
		cv.put("time", new Date().getTime() - 86400000L);
		main.getContentResolver().insert(FinanceDatabase.URI_ACCOUNT, cv);
		// The opening balance is a row whose to and from accounts are both the new account, with
		// category −1.
		register(seq, seq, amount, -1, cv.getAsLong("time"));
		idle(150);
		return seq;
	}

	/** A register row dated early today. */
	void register(int to, int from, long amount, int category) {
		// One second past the start of today, so the row falls inside today's period.
		register(to, from, amount, category, FinanceUtility.getNDayStart(new Date().getTime(), 0) + 1000);
	}

	void register(int to, int from, long amount, int category, long time) {
		ContentValues cv = new ContentValues();
		cv.put("seq", FinanceUtility.getNextRegisterSeq(main));
		cv.put("to_account", to);
		cv.put("from_account", from);
		cv.put("amount", amount);
		cv.put("category_id", category);
		cv.put("class_id", -1);
		cv.put("payee_idx", -1);
		cv.put("clr_R", 0);
		cv.put("time", time);
		main.getContentResolver().insert(FinanceDatabase.URI_REGISTER, cv);
	}

	/** A second currency, EUR, with 0.5 EUR to one unit of the home currency. */
	int euro() {
		ContentValues cv = new ContentValues();
		cv.put("name", "EUR");
		cv.put("symbol", "E");
		cv.put("his_num", 1);
		// The currency takes index 1, and its rate history row starts ten days back so the rate
		// applies to every row the tests write.
		cv.put("seq", 1);
		main.getContentResolver().insert(FinanceDatabase.URI_CURRENCY, cv);
		cv = new ContentValues();
		cv.put("currency_idx", 1);
		cv.put("time", new Date().getTime() - 10 * 86400000L);
		cv.put("rate", 0.5);
		cv.put("end_mark", 1);
		main.getContentResolver().insert(FinanceDatabase.URI_CURRENCY_HISTORY, cv);
		return 1;
	}

	long balance(int seq) {
		Cursor c = main.getContentResolver().query(FinanceDatabase.URI_REGISTER, new String[] { "sum(amount)" },
				"to_account=" + seq, null, null);
		c.moveToFirst();
		return c.getLong(0);
	}

	/** Long-presses data row n (1 = first, after the pull-down header) of a list. */
	static void longPress(ListView list, int n) throws Exception {
		// A row past the last visible one is first scrolled into view, because only visible rows
		// exist as children.
		if (n > list.getLastVisiblePosition()) {
			list.setSelection(n);
			idle(50);
		}
		View row = list.getChildAt(n - list.getFirstVisiblePosition());
		assertNotNull(row);
		list.getOnItemLongClickListener().onItemLongClick(list, row, n, list.getItemIdAtPosition(n));
	}

	static void quickAction(QuickActions qa, int item) {
		assertTrue(qa.window.isShowing());
		// Items are addressed by their index in the strip. The accounts popup uses 1 edit, 2
		// delete, 3 update balance and 4 new transaction. The registers popup uses 0 PDF, 1 edit,
		// 2 delete and 3 copy.
		qa.mTrack.getChildAt(item).performClick();
	}

	/** Picks type (0 expense, 1 income, 2 transfer) and main item on the category wheel the editor opens. */
	static void pickCategory(FinanceRegisterEditor ed, int type, int main) throws Exception {
		ed.findViewById(R.id.llCategory).performClick();
		// The latest dialog is the category wheel that the click just opened; button1 confirms the
		// choice.
		Dialog d = ShadowDialog.getLatestDialog();
		((WheelView) d.findViewById(R.id.wheelViewType)).setCurrentItem(type);
		((WheelView) d.findViewById(R.id.wheelViewMain)).setCurrentItem(main);
		d.findViewById(R.id.button1).performClick();
		idle(150);
	}

	static void amount(Activity a, int id, String text) {
		((FinanceKeyboardEditText) a.findViewById(id)).setText(text);
	}

	/** Waits for the register screen's worker thread and returns its list. */
	static ListView registerList(Activity rv) throws Exception {
		// The screen's worker holds this semaphore while it sorts, so no permit means a reload is
		// still running.
		java.util.concurrent.Semaphore sorting = rv instanceof FinanceRegisterView ? ((FinanceRegisterView) rv).available
				: ((FinanceRegisterViewer) rv).available;
		ListView list = (ListView) rv.findViewById(R.id.lvRegisterList);
		// Waits at most 150 rounds for an adapter, a free permit and the activity no longer marked
		// running.
		for (int i = 0; i < 150 && (list.getAdapter() == null || sorting.availablePermits() == 0
				|| FinanceLauncher.running(rv.getClass())); i++)
			idle(20);
		idle(100);
		return list;
	}

	/** The list position of the register row with this _id. */
	static int rowOf(ListView list, long id) {
		// Position 0 is the pull-down header, and _id is compared as a string because the row maps
		// hold strings.
		for (int i = 1; i < list.getCount(); i++)
			if (((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("_id").equals("" + id))
				return i;
		throw new AssertionError("no row " + id);
	}

	@Test
	public void createAccount_refusesBlankAndDuplicateNames() throws Exception {
		Activity av = tab(0);
		av.findViewById(R.id.imageButton2).performClick();
		FinanceAccountNew an = next(av, FinanceAccountNew.class);
		// OK starts disabled; a name of spaces clicked through still writes no account.
		assertFalse(an.findViewById(R.id.btnOk).isEnabled());
		((EditText) an.findViewById(R.id.acetName)).setText("  ");
		an.findViewById(R.id.btnOk).performClick();
		assertEquals(0, query(FinanceDatabase.URI_ACCOUNT, null).getCount());

		((EditText) an.findViewById(R.id.acetName)).setText(" Cash ");
		// The name is stored trimmed as "Cash", and 100 entered becomes an opening row of 1000000
		// with payee "Open balance".
		amount(an, R.id.etInitialAmount, "100");
		((EditText) an.findViewById(R.id.etDesc)).setText("wallet");
		an.findViewById(R.id.btnOk).performClick();
		assertTrue(an.isFinishing());
		Cursor c = query(FinanceDatabase.URI_ACCOUNT, "name='Cash'");
		assertEquals(1, c.getCount());
		assertEquals(1, l(c, "status"));
		assertEquals("wallet", c.getString(c.getColumnIndex("descrption")));
		int seq = (int) l(c, "seq");
		c = query(FinanceDatabase.URI_REGISTER, "to_account=" + seq);
		assertEquals(1, c.getCount());
		assertEquals(1000000L, l(c, "amount"));
		assertEquals(seq, l(c, "from_account"));
		Cursor p = query(FinanceDatabase.URI_PAYEE, "seq=" + l(c, "payee_idx"));
		assertEquals("Open balance", p.getString(p.getColumnIndex("name")));

		// the same name again is refused
		av.findViewById(R.id.imageButton2).performClick();
		// A second "Cash" leaves the editor open and the account count at one.
		an = next(av, FinanceAccountNew.class);
		((EditText) an.findViewById(R.id.acetName)).setText("Cash");
		amount(an, R.id.etInitialAmount, "5");
		an.findViewById(R.id.btnOk).performClick();
		assertFalse(an.isFinishing());
		assertEquals(1, query(FinanceDatabase.URI_ACCOUNT, null).getCount());
	}

	@Test
	public void editCloseAndDeleteAccountFromRowMenu() throws Exception {
		int seq = account("Bank", 0, 500000);
		int other = account("Card", 0, 0);
		register(seq, -1, -20000, 5);
		// account writes no initial_amount, so it is set directly to check that the edit keeps it.
		ContentValues initial = new ContentValues();
		initial.put("initial_amount", 500000L);
		main.getContentResolver().update(FinanceDatabase.URI_ACCOUNT, initial, "seq=" + seq, null);
		FinanceAccountView av = (FinanceAccountView) tab(0);
		ListView list = (ListView) av.findViewById(R.id.listView1);
		// One header row and two accounts.
		assertEquals(3, list.getCount());
		longPress(list, 1); // "Bank" sorts first
		quickAction(av.qa, 1);
		FinanceAccountNew an = next(av, FinanceAccountNew.class);
		EditText name = (EditText) an.findViewById(R.id.acetName);
		assertEquals("Bank", name.getText().toString());
		name.setText("Savings");
		((CheckBox) an.findViewById(R.id.cbHideClosed)).setChecked(true);
		// With the hide-closed box checked, the status goes from 1 to 3, while the time stays on
		// yesterday's day and the balance is 500000 − 20000.
		an.findViewById(R.id.btnOk).performClick();
		Cursor c = query(FinanceDatabase.URI_ACCOUNT, "seq=" + seq);
		assertEquals("Savings", c.getString(c.getColumnIndex("name")));
		assertEquals(3, l(c, "status"));
		assertEquals(500000L, l(c, "initial_amount"));
		assertEquals(FinanceUtility.getNDayStart(new Date().getTime(), -1), FinanceUtility.getNDayStart(l(c, "time"), 0));
		assertEquals(480000L, balance(seq));

		// Waits for the list to reload; renamed to "Savings", the account now sorts after "Card".
		idle(200);
		longPress(list, 1); // "Card" now sorts first
		quickAction(av.qa, 2);
		// Deleting "Card" removes its opening row too, while both of Bank's rows remain.
		assertEquals(0, query(FinanceDatabase.URI_ACCOUNT, "seq=" + other).getCount());
		assertEquals(0, query(FinanceDatabase.URI_REGISTER, "to_account=" + other).getCount());
		assertEquals(2, query(FinanceDatabase.URI_REGISTER, "to_account=" + seq).getCount());
	}

	@Test
	public void newTransactionFromAccountRowMenuMovesBalance() throws Exception {
		int seq = account("Bank", 0, 1000000);
		FinanceAccountView av = (FinanceAccountView) tab(0);
		ListView list = (ListView) av.findViewById(R.id.listView1);
		longPress(list, 1);
		quickAction(av.qa, 4);
		FinanceRegisterEditor ed = next(av, FinanceRegisterEditor.class);
		// "25" under an expense category becomes −250000, which leaves 1000000 − 250000 = 750000.
		amount(ed, R.id.etAmount, "25");
		ed.findViewById(R.id.btnNewPayee).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText1)).setText("Grocer");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pickCategory(ed, 0, 1);
		ed.findViewById(R.id.button_ok).performClick();
		assertTrue(ed.isFinishing());

		Cursor c = query(FinanceDatabase.URI_REGISTER, "to_account=" + seq + " and from_account=-1");
		assertEquals(1, c.getCount());
		assertEquals(-250000L, l(c, "amount"));
		Cursor p = query(FinanceDatabase.URI_PAYEE, "name='Grocer'");
		assertEquals(l(p, "seq"), l(c, "payee_idx"));
		String category = FinanceUtility.getCompleteCategoryName((int) l(c, "category_id"));
		assertEquals(category, ((TextView) ed.findViewById(R.id.tvCategory)).getText().toString());
		assertTrue(l(c, "category_id") >= 0);
		assertEquals(750000L, balance(seq));
		// After the reload, the account row shows the new balance.
		idle(200);
		View row = list.getChildAt(1);
		assertEquals(FinanceUtility.formatAmount(0, 750000L),
				((TextView) row.findViewById(R.id.text_balance)).getText().toString());
	}

	@Test
	public void incomeFromRegistersTabShowsInItsList() throws Exception {
		int seq = account("Bank", 0, 1000000);
		FinanceRegisterView rv = (FinanceRegisterView) tab(1);
		ListView list = registerList(rv);
		// One header row and the opening balance.
		assertEquals(2, list.getCount()); // header and the opening balance
		rv.findViewById(R.id.imageButton2).performClick();
		// Peeked, not consumed, so next can still build the editor and receiveResult can still be
		// given the request.
		Intent started = shadowOf(main).peekNextStartedActivity();
		FinanceRegisterEditor ed = next(main, FinanceRegisterEditor.class);
		amount(ed, R.id.etAmount, "40");
		((ToggleButton) ed.findViewById(R.id.toggleButton1)).setChecked(true);
		((EditText) ed.findViewById(R.id.etRef)).setText("17");
		((EditText) ed.findViewById(R.id.etMemo)).setText("refund");
		// The toggle and the income type make the row positive: 40 entered becomes 400000.
		pickCategory(ed, 1, 0);
		ed.findViewById(R.id.button_ok).performClick();
		Cursor c = query(FinanceDatabase.URI_REGISTER, "note='refund'");
		assertEquals(seq, l(c, "to_account"));
		assertEquals(-1, l(c, "from_account"));
		assertEquals(400000L, l(c, "amount"));
		assertEquals("17", c.getString(c.getColumnIndex("ref")));
		assertEquals(FinanceDatabase.TYPE_INCOME, FinanceUtility.getCategoryType((int) l(c, "category_id")));
		Intent result = shadowOf(ed).getResultIntent();
		// The result's "add" extra carries the new row's _id.
		assertEquals("" + l(c, "_id"), result.getStringExtra("add").trim());

		// Handing the result back makes the list reload with the new row.
		shadowOf(rv).receiveResult(started, Activity.RESULT_OK, result);
		list = registerList(rv);
		assertEquals(3, list.getCount());
	}

	@Test
	public void transferAcrossCurrenciesWritesBothSides() throws Exception {
		// Started first because euro writes through main.
		main = FinanceLauncher.startProgram();
		int eur = euro();
		int home = account("Bank", 0, 1000000);
		int away = account("Euro cash", eur, 0);
		FinanceAccountView av = (FinanceAccountView) tab(0);
		longPress((ListView) av.findViewById(R.id.listView1), 1);
		quickAction(av.qa, 4);
		FinanceRegisterEditor ed = next(av, FinanceRegisterEditor.class);
		amount(ed, R.id.etAmount, "100");
		// On the transfer wheel, item 1 is "Euro cash", and a second currency makes the exchange
		// panel visible.
		pickCategory(ed, 2, 1); // the accounts wheel: Bank, Euro cash
		assertEquals("[Euro cash]", ((TextView) ed.findViewById(R.id.tvCategory)).getText().toString());
		assertTrue(ed.findViewById(R.id.linearLayout14).isShown());
		ed.findViewById(R.id.button_ok).performClick();

		Cursor a = query(FinanceDatabase.URI_REGISTER, "to_account=" + home + " and from_account=" + away);
		Cursor b = query(FinanceDatabase.URI_REGISTER, "to_account=" + away + " and from_account=" + home);
		// 100 leaves Bank as −1000000 and arrives as 500000 at rate 0.5, on two consecutive seqs
		// linked by one transaction row of the two in all.
		assertEquals(-1000000L, l(a, "amount"));
		assertEquals(500000L, l(b, "amount"));
		assertEquals(-1, l(a, "category_id"));
		assertEquals(l(a, "seq") + 1, l(b, "seq"));
		Cursor t = query(FinanceDatabase.URI_TRANSACTION, "from_id=" + l(a, "seq") + " and to_id=" + l(b, "seq"));
		assertEquals(1, t.getCount());
		assertEquals(2, query(FinanceDatabase.URI_TRANSACTION, null).getCount());

		// a transfer to the row's own account is refused
		longPress((ListView) av.findViewById(R.id.listView1), 1);
		// Item 0 on the wheel is Bank itself, so the save is refused and the editor stays open.
		quickAction(av.qa, 4);
		ed = next(av, FinanceRegisterEditor.class);
		amount(ed, R.id.etAmount, "1");
		pickCategory(ed, 2, 0);
		ed.findViewById(R.id.button_ok).performClick();
		assertFalse(ed.isFinishing());
	}

	@Test
	public void splitTransactionAcrossCategories() throws Exception {
		int seq = account("Bank", 0, 1000000);
		FinanceAccountView av = (FinanceAccountView) tab(0);
		longPress((ListView) av.findViewById(R.id.listView1), 1);
		quickAction(av.qa, 4);
		FinanceRegisterEditor ed = next(av, FinanceRegisterEditor.class);
		amount(ed, R.id.etAmount, "60");
		// Turning on split opens the split editor with the expense amount, 60 entered as −600000.
		ed.findViewById(R.id.cbEnableSplit).performClick();
		Intent started = shadowOf(av).peekNextStartedActivity();
		FinanceSplitEditor se = next(av, FinanceSplitEditor.class);
		assertEquals(-600000L, started.getLongExtra("transAmount", 0));
		// Two taps add two split rows; button4 gives each half, 30 entered as −300000.
		se.findViewById(R.id.imageView1).performClick();
		se.findViewById(R.id.imageView1).performClick();
		idle(100);
		se.findViewById(R.id.button4).performClick(); // distribute: 30 and 30
		idle(100);
		ListView rows = (ListView) se.findViewById(R.id.listView1);
		assertEquals(2, rows.getChildCount());
		((Spinner) rows.getChildAt(0).findViewById(R.id.spinnerCategory)).setSelection(2);
		((Spinner) rows.getChildAt(1).findViewById(R.id.spinnerCategory)).setSelection(3);
		// After both categories are picked, nothing is left to assign, so the remainder shows 0.
		idle(100);
		assertEquals(FinanceUtility.formatAmount(0L), ((TextView) se.findViewById(R.id.tvRemainder)).getText().toString());
		se.findViewById(R.id.button1).performClick();
		shadowOf(ed).receiveResult(started, Activity.RESULT_OK, shadowOf(se).getResultIntent());
		assertEquals(2, ((android.view.ViewGroup) ed.findViewById(R.id.llSplitList)).getChildCount());
		ed.findViewById(R.id.button_ok).performClick();

		Cursor c = query(FinanceDatabase.URI_REGISTER, "to_account=" + seq + " and from_account=-1");
		assertEquals(-600000L, l(c, "amount"));
		// The parent row keeps the full amount, gets category −1 and w6 = 2, and its two split
		// rows follow in the chosen category positions.
		assertEquals(2, l(c, "w6"));
		assertEquals(-1, l(c, "category_id"));
		Cursor s = query(FinanceDatabase.URI_SPLIT, "register_seq=" + l(c, "seq"));
		assertEquals(2, s.getCount());
		assertEquals(-300000L, l(s, "amount"));
		assertEquals(FinanceUtility.getCategorySeqByPos(2), l(s, "category_id"));
		s.moveToNext();
		assertEquals(FinanceUtility.getCategorySeqByPos(3), l(s, "category_id"));
	}

	@Test
	public void registerOfOneAccountSortedAndFiltered() throws Exception {
		int bank = account("Bank", 0, 1000000);
		account("Card", 0, -200000);
		// Bank ends at 1000000 − 50000 − 20000 = 930000; adding Card's −200000 gives 730000 for
		// all accounts.
		register(bank, -1, -50000, 5);
		register(bank, -1, -20000, 6);
		// a tap on the account opens its register on the Registers tab
		ListView accounts = (ListView) tab(0).findViewById(R.id.listView1);
		// Tapping Bank's row switches to the Registers tab with that account selected.
		accounts.performItemClick(accounts.getChildAt(1), 1, accounts.getItemIdAtPosition(1));
		idle(100);
		assertEquals(1, Finance_androidActivity.getTabHost().getCurrentTab());
		FinanceRegisterView rv = (FinanceRegisterView) main.getLocalActivityManager().getActivity("tab_register");
		ListView list = registerList(rv);
		// One header row and Bank's three rows; all accounts adds Card's opening row for five.
		assertEquals(4, list.getCount());
		TextView ending = (TextView) rv.findViewById(R.id.register_ending_balance);
		assertEquals(FinanceUtility.formatAmountWithSymbol(0, 930000), ending.getText().toString());
		((Spinner) rv.findViewById(R.id.spinner1)).setSelection(0); // all accounts
		idle(50);
		list = registerList(rv);
		assertEquals(5, list.getCount());
		assertEquals(FinanceUtility.formatAmountWithSymbol(0, 730000), ending.getText().toString());

		((Spinner) rv.findViewById(R.id.spinner2)).setSelection(4); // by amount, ascending
		// Sort choice 4 orders by amount ascending, so Card's −200000 comes first; imageButton1
		// reverses the order to put 1000000 first.
		idle(50);
		list = registerList(rv);
		assertEquals("-200000", ((java.util.Map<?, ?>) list.getItemAtPosition(1)).get("amount_unformatted"));
		rv.findViewById(R.id.imageButton1).performClick(); // descending
		list = registerList(rv);
		assertEquals("1000000", ((java.util.Map<?, ?>) list.getItemAtPosition(1)).get("amount_unformatted"));

		((EditText) rv.findViewById(R.id.editText1)).setText(FinanceUtility.getCategoryStringBySeq(6));
		// Filtering by the name of category 6 keeps only the −20000 row; the ending balance is
		// updated about a second later, hence the 1100 ms wait.
		for (int i = 0; i < 100 && list.getCount() != 2; i++)
			idle(0); // the filter's own thread
		idle(1100); // then the summary of what it kept
		assertEquals(2, list.getCount());
		assertEquals(FinanceUtility.formatAmountWithSymbol(0, -20000), ending.getText().toString());

		// the same rows by their ids, as the calendar and the report charts open them
		Cursor c = query(FinanceDatabase.URI_REGISTER, "category_id>=0");
		// Builds an idList "(a,b)" from the two categorised rows, whose sum is −50000 − 20000 =
		// −70000.
		String ids = "(" + l(c, "_id") + ",";
		c.moveToNext();
		Intent i = new Intent(main, FinanceRegisterViewer.class).putExtra("idList", ids + l(c, "_id") + ")");
		FinanceRegisterViewer viewer = Robolectric.buildActivity(FinanceRegisterViewer.class, i).setup().get();
		list = registerList(viewer);
		assertEquals(3, list.getCount());
		assertEquals(FinanceUtility.formatAmountWithSymbol(0, -70000),
				((TextView) viewer.findViewById(R.id.register_ending_balance)).getText().toString());
		longPress(list, 1);
		// Dialog item 2 deletes the row, leaving the header and one row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // delete
		list = registerList(viewer);
		assertEquals(2, list.getCount());
	}

	@Test
	public void pinnedPeriodIsAppliedWhenRegistersOpen() throws Exception {
		main = FinanceLauncher.startProgram();
		// Pin state 0 makes the Registers screen open already pinned to a period, shown by
		// LinearLayoutS1 being selected.
		main.getSharedPreferences("FinanceAccountView", 0).edit().putInt("Register-pin state", 0).commit();
		int bank = account("Bank", 0, 1000000); // opened yesterday
		register(bank, -1, -50000, 5); // today
		FinanceRegisterView rv = (FinanceRegisterView) tab(1);
		ListView list = registerList(rv);
		assertTrue(rv.findViewById(R.id.LinearLayoutS1).isSelected());
		// Only today's expense is listed; yesterday's opening row lies outside the period.
		assertEquals(2, list.getCount());
		// editing the day's first row keeps the balance carried in from before the day
		longPress(list, 1);
		quickAction(rv.qa, 1);
		Intent started = shadowOf(main).peekNextStartedActivity();
		FinanceRegisterEditor ed = next(main, FinanceRegisterEditor.class);
		amount(ed, R.id.etAmount, "8");
		ed.findViewById(R.id.button_ok).performClick();
		shadowOf(rv).receiveResult(started, Activity.RESULT_OK, shadowOf(ed).getResultIntent());
		list = registerList(rv);
		// The balance carries the earlier 1000000 into the day: 1000000 − 80000 = 920000.
		assertEquals("920000", ((java.util.Map<?, ?>) list.getItemAtPosition(1)).get("balance"));
		// Unpinning shows every day again, so the opening row returns.
		rv.findViewById(R.id.LinearLayoutS1).performClick(); // unpinned: every day
		list = registerList(rv);
		assertEquals(3, list.getCount());
	}

	@Test
	public void editCopyDeleteAndPdfOfTransactions() throws Exception {
		int bank = account("Bank", 0, 1000000);
		int card = account("Card", 0, 0);
		register(bank, -1, -50000, 5);
		ContentValues t = new ContentValues();
		t.put("seq", FinanceUtility.getNextRegisterSeq(main));
		t.put("to_account", bank);
		t.put("from_account", card);
		t.put("amount", -100000L);
		t.put("category_id", -1);
		t.put("payee_idx", -1);
		t.put("time", new Date().getTime() - 60000);
		main.getContentResolver().insert(FinanceDatabase.URI_REGISTER, t);
		// Only the Bank side was inserted, so createTransaction, given a copy of the values, must
		// add the Card side: six rows means a header, two openings, the expense and both transfer
		// sides.
		FinanceUtility.createTransaction(new ContentValues(t));
		Cursor e = query(FinanceDatabase.URI_REGISTER, "category_id=5");
		long expense = l(e, "_id");
		FinanceRegisterView rv = (FinanceRegisterView) tab(1);
		ListView list = registerList(rv);
		assertEquals(6, list.getCount());

		// edit: the amount of the expense becomes 8
		longPress(list, rowOf(list, expense));
		quickAction(rv.qa, 1);
		Intent started = shadowOf(main).peekNextStartedActivity();
		FinanceRegisterEditor ed = next(main, FinanceRegisterEditor.class);
		// The editor shows the amount without its sign.
		assertEquals(FinanceUtility.formatAmount(50000L), ((FinanceKeyboardEditText) ed.findViewById(R.id.etAmount)).getText());
		amount(ed, R.id.etAmount, "8");
		ed.findViewById(R.id.button_ok).performClick();
		assertEquals(-80000L, l(query(FinanceDatabase.URI_REGISTER, "_id=" + expense), "amount"));
		shadowOf(rv).receiveResult(started, Activity.RESULT_OK, shadowOf(ed).getResultIntent());
		list = registerList(rv);
		assertEquals("-80000", ((java.util.Map<?, ?>) list.getItemAtPosition(rowOf(list, expense))).get("amount_unformatted"));

		// copy: a new row at the next seq, one second after the day's last row
		Cursor max = main.getContentResolver().query(FinanceDatabase.URI_REGISTER, new String[] { "max(seq)", "max(time)" }, null, null, null);
		max.moveToFirst();
		longPress(list, rowOf(list, expense));
		// Item 3 copies the row to max(seq) + 1, dated one second after the latest time.
		quickAction(rv.qa, 3);
		Cursor copy = query(FinanceDatabase.URI_REGISTER, "seq=" + (max.getLong(0) + 1));
		assertEquals(-80000L, l(copy, "amount"));
		assertEquals(max.getLong(1) + 1000, l(copy, "time"));
		list = registerList(rv);
		assertEquals(7, list.getCount());

		// delete one side of the transfer: refused while the other side is a split, then both sides and their links go
		long transfer = l(query(FinanceDatabase.URI_REGISTER, "to_account=" + card + " and from_account=" + bank), "_id");
		// Marking the Bank side as a split (w6 = 2) makes deleting the Card side show a toast, and
		// both transaction rows survive.
		ContentValues split = new ContentValues();
		split.put("w6", 2);
		main.getContentResolver().update(FinanceDatabase.URI_REGISTER, split, "to_account=" + bank + " and from_account=" + card, null);
		longPress(list, rowOf(list, transfer));
		quickAction(rv.qa, 2);
		assertEquals(main.getText(R.string.warn_delete_split_transaction), ShadowToast.getTextOfLatestToast());
		assertEquals(2, query(FinanceDatabase.URI_TRANSACTION, null).getCount());
		split.put("w6", 0);
		main.getContentResolver().update(FinanceDatabase.URI_REGISTER, split, "to_account=" + bank + " and from_account=" + card, null);
		// The popup is dismissed before the next long press.
		rv.qa.window.dismiss();
		longPress(list, rowOf(list, transfer));
		quickAction(rv.qa, 2);
		// Openings have equal to and from accounts, so this counts only transfer sides, of which
		// none remain.
		assertEquals(0, query(FinanceDatabase.URI_REGISTER, "from_account>=0 and from_account<>to_account").getCount());
		assertEquals(0, query(FinanceDatabase.URI_TRANSACTION, null).getCount());
		list = registerList(rv);
		assertEquals(5, list.getCount());

		// view as PDF
		longPress(list, rowOf(list, expense));
		// Item 0 writes a PDF file and opens it with ACTION_VIEW; its first four bytes are
		// checked.
		quickAction(rv.qa, 0);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		byte[] head = new byte[4];
		try (java.io.FileInputStream in = new java.io.FileInputStream(view.getData().getPath())) {
			assertEquals(4, in.read(head));
		}
		assertEquals("%PDF", new String(head, "US-ASCII"));
	}

	@Test
	public void updateAccountToItsActualBalance() throws Exception {
		int seq = account("Bank", 0, 1000000);
		FinanceAccountView av = (FinanceAccountView) tab(0);
		longPress((ListView) av.findViewById(R.id.listView1), 1);
		// Item 3 opens the balance update; 150 against 100 gives a difference of 500000, written
		// as an "Account adjustment" row.
		quickAction(av.qa, 3);
		FinanceUpdateBalance ub = next(av, FinanceUpdateBalance.class);
		assertEquals(FinanceUtility.formatAmount(1000000L), ((FinanceKeyboardEditText) ub.findViewById(R.id.etAmount)).getText());
		amount(ub, R.id.etAmount, "150");
		assertEquals(FinanceUtility.formatAmount(500000L), ((TextView) ub.findViewById(R.id.tvDifferenceValue)).getText().toString());
		ub.findViewById(R.id.button_ok).performClick();
		Cursor c = query(FinanceDatabase.URI_REGISTER, "to_account=" + seq + " and from_account=-1");
		assertEquals(500000L, l(c, "amount"));
		Cursor p = query(FinanceDatabase.URI_PAYEE, "seq=" + l(c, "payee_idx"));
		assertEquals("Account adjustment", p.getString(p.getColumnIndex("name")));
		assertEquals(1500000L, balance(seq));
	}

	@Test
	public void balancesAndNetWorthInHomeCurrency() throws Exception {
		main = FinanceLauncher.startProgram();
		int eur = euro();
		account("Bank", 0, 1000000);
		int cash = account("Euro cash", eur, 500000);
		ContentValues cv = new ContentValues();
		// Type 0 makes "Euro cash" a different account type from Bank, whose type is 1.
		cv.put("type", 0);
		main.getContentResolver().update(FinanceDatabase.URI_ACCOUNT, cv, "seq=" + cash, null);
		FinanceAccountView av = (FinanceAccountView) tab(0);
		idle(200);
		ListView list = (ListView) av.findViewById(R.id.listView1);
		assertEquals(3, list.getCount());
		TextView networth = (TextView) av.findViewById(R.id.current_balance);
		// Net worth converts each account to home currency: 1000000 + 500000 / 0.5 = 2000000.
		assertEquals(FinanceUtility.formatAmountWithSymbol(0, 2000000), networth.getText().toString());
		View euroRow = list.getChildAt(2);
		assertEquals(FinanceUtility.formatAmount(eur, 500000), ((TextView) euroRow.findViewById(R.id.text_balance)).getText().toString());
		assertEquals(FinanceUtility.formatAmountWithSymbol(0, 1000000), ((TextView) euroRow.findViewById(R.id.tvHomeAmount)).getText().toString());

		((Spinner) av.findViewById(R.id.spinner1)).setSelection(2); // bank accounts only
		// Spinner choice 2 keeps bank accounts only, so the list holds the header and Bank alone.
		idle(200);
		assertEquals(2, list.getCount());
		assertEquals(FinanceUtility.formatAmountWithSymbol(0, 1000000), networth.getText().toString());
	}

	@Test
	public void customSortByDraggingAnAccount() throws Exception {
		int a = account("Alpha", 0, 0);
		int b = account("Beta", 0, 0);
		int c = account("Gamma", 0, 0);
		FinanceAccountView av = (FinanceAccountView) tab(0);
		View customSort = av.findViewById(R.id.ImageButton3);
		((Spinner) av.findViewById(R.id.spinner2)).setSelection(4);
		// Sort choice 4 is the custom order, the one that shows the custom-sort button.
		idle(100);
		assertEquals(View.VISIBLE, customSort.getVisibility());
		customSort.performClick();
		FinanceAccountSort sort = next(av, FinanceAccountSort.class);
		idle(100);
		ListView list = (ListView) sort.findViewById(R.id.listView1);
		assertEquals(3, list.getChildCount());
		View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
		// Drags Alpha's handle from the first row to the middle of the third, giving the order
		// Beta 0, Gamma 1, Alpha 2 in s2.
		int x = handle.getWidth() / 2, y = list.getChildAt(0).getTop() + handle.getHeight() / 2;
		int y2 = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y2, 0));
		idle(100);
		assertEquals(2, l(query(FinanceDatabase.URI_ACCOUNT, "seq=" + a), "s2"));
		assertEquals(0, l(query(FinanceDatabase.URI_ACCOUNT, "seq=" + b), "s2"));
		assertEquals(1, l(query(FinanceDatabase.URI_ACCOUNT, "seq=" + c), "s2"));
		assertEquals("Beta", ((TextView) list.getChildAt(0).findViewById(R.id.tvMsg)).getText().toString());
	}
}
