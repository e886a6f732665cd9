/*
 * Drives the running program under Robolectric through the category, payee, class and currency
 * screens. Each test starts the app with FinanceLauncher.startProgram, opens a screen from the
 * options menu, and acts on its buttons, dialogs, list rows and QuickActions popup. It then checks
 * the outcome by querying the content provider directly. The helpers share the field main, whose
 * content resolver row, insert and rate use, so main must be set before they run. The last test
 * serves rate and quote pages from a local QuotePageServer fed by a temporary properties file.
 */
package com.kevin.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;

import pageserver.QuotePageServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Categories, payees, classes and currencies, each reached from the running program. */
@RunWith(RobolectricTestRunner.class)
public class MasterDataJobsTest {

	/**
	 * Set by fromMenu or by a test directly; row, insert and rate use its content resolver, so
	 * calling them before it is set throws a NullPointerException.
	 */
	Finance_androidActivity main;

	/** Starts the program and opens a screen of the options menu's View submenu. */
	<T extends Activity> ActivityController<T> fromMenu(int item, Class<T> cls) throws Exception {
		main = FinanceLauncher.startProgram();
		// clickMenuItem only records the started intent; next then checks which activity it names
		// and builds that activity.
		shadowOf(main).clickMenuItem(item);
		return next(main, cls);
	}

	/**
	 * Removes the most recent intent that from started, asserts that it targets cls, and runs the
	 * full setup with that same intent so the new screen sees its extras; if nothing was started,
	 * i is null and the assertion line throws.
	 */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	Cursor row(Uri uri, String sel, String... args) {
		Cursor c = main.getContentResolver().query(uri, null, sel, args, null);
		// The cursor is moved to its first row so callers can read columns at once; on an empty
		// result the move fails but getCount still works, which is how the tests check for 0 rows.
		c.moveToFirst();
		return c;
	}

	/** A row as the app's screens write it (seeding what another job makes). */
	void insert(Uri uri, Object... kv) {
		// kv alternates column names and values, and each value is stored as its toString text,
		// e.g. ("seq", 1) puts the string "1"; an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			cv.put((String) kv[i], kv[i + 1].toString());
		main.getContentResolver().insert(uri, cv);
	}

	/** The current rate of a currency (its one end_mark row). */
	double rate(int currency) {
		Cursor c = row(FinanceDatabase.URI_CURRENCY_HISTORY, "end_mark=1 and currency_idx=" + currency);
		// The count check also proves that exactly one history row of the currency carries
		// end_mark=1.
		assertEquals(1, c.getCount());
		return c.getDouble(c.getColumnIndex("rate"));
	}

	static String str(Cursor c, String col) {
		return c.getString(c.getColumnIndex(col));
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Presses the positive button of the dialog on screen after typing into its first field. */
	static void answer(String text) {
		// Takes the most recently created alert dialog, so this must follow the click that opens
		// it; editText1 is the field the screens read the name from.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText1)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work that the button posts run before the test queries the
		// database.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Position of the list row whose map has the given trimmed name. */
	static int pos(AdapterView<?> lv, String name) {
		// Each adapter item must be a HashMap with a "name" entry, and the name is trimmed before
		// the comparison; this works for a Spinner as well as a ListView.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (name.equals(((HashMap<?, ?>) lv.getAdapter().getItem(i)).get("name").toString().trim()))
				return i;
		}
		throw new AssertionError(name + " not listed");
	}

	/** The on-screen row view at a list position, scrolling it into view first. */
	static View rowView(ListView lv, int pos) {
		// Robolectric does not lay views out on its own, so the list is selected, measured and
		// laid out at 480x800 to create row views; the child index is the offset from the first
		// visible row, e.g. position 12 with first visible 10 gives child 2.
		lv.setSelection(pos);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	static void tap(ListView lv, int pos) {
		// performItemClick runs the list's item click listener with a real row view, position and
		// id, as a tap would.
		lv.performItemClick(rowView(lv, pos), pos, lv.getAdapter().getItemId(pos));
	}

	static void hold(ListView lv, int pos) {
		// The long-click listener is called directly; the tests then press entries of the screen's
		// qa popup.
		lv.getOnItemLongClickListener().onItemLongClick(lv, rowView(lv, pos), pos, lv.getAdapter().getItemId(pos));
	}

	static void touch(View v, int action, int x, int y) {
		// Down time, event time and meta state are all 0; the event is recycled after dispatch
		// because obtain takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Drags a row by its drag handle and lets it go at the bottom edge of another row. */
	static void drag(ListView lv, int from, int to) {
		// The handle's drawing rect is in the handle's own coordinates, so it is shifted into the
		// list's coordinates before its centre is used as the touch point.
		View h = rowView(lv, from).findViewById(R.id.drag_handle);
		Rect r = new Rect();
		h.getDrawingRect(r);
		lv.offsetDescendantRectToMyCoords(h, r);
		// The drop point is 2 pixels above the target row's bottom, which keeps it inside that row
		// at its lower edge.
		int y = lv.getChildAt(to - lv.getFirstVisiblePosition()).getBottom() - 2;
		// The gesture is one down, a single move straight to the drop point, and an up.
		touch(lv, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(lv, MotionEvent.ACTION_MOVE, r.centerX(), y);
		touch(lv, MotionEvent.ACTION_UP, r.centerX(), y);
	}

	int s2(String name) {
		// The custom-order part of the category test compares these values for two categories
		// before and after a drag and a reset.
		Cursor c = row(FinanceDatabase.URI_CATEGORY, "name=?", name);
		return c.getInt(c.getColumnIndex("s2"));
	}

	/** Taps the i-th entry of the row popup (QuickActions). */
	static void action(QuickActions qa, int i) {
		// mTrack holds the popup's entries in order; the tests use entry 1 to delete categories,
		// payees and classes, and on currencies 1 to rename, 2 to delete, 3 to set home and 4 to
		// open the chart.
		qa.mTrack.getChildAt(i).performClick();
	}

	@Test
	public void categoryAddMoveRenameDeleteAndOrder() throws Exception {
		ActivityController<FinanceCategoryView> cc = fromMenu(R.id.menuViewCategory, FinanceCategoryView.class);
		FinanceCategoryView cv = cc.get();
		cv.findViewById(R.id.btnNew).performClick();
		FinanceCategoryEditor ed = next(cv, FinanceCategoryEditor.class).get();
		// OK with an empty name must leave the editor open.
		ed.findViewById(R.id.btnOk).performClick();
		assertFalse(ed.isFinishing());
		type(ed, R.id.etName, "Pets");
		ed.findViewById(R.id.btnOk).performClick();
		assertTrue(ed.isFinishing());
		Cursor c = row(FinanceDatabase.URI_CATEGORY, "name=?", "Pets");
		// A category saved without touching the parent choice is expected to get parent_idx 1001
		// and w1 1.
		assertEquals(1001, c.getInt(c.getColumnIndex("parent_idx")));
		assertEquals(1, c.getInt(c.getColumnIndex("w1")));
		int seq = c.getInt(c.getColumnIndex("seq"));
		// Saving also writes 7 report filter rows keyed by the new seq, which the delete later
		// must remove.
		assertEquals(7, row(FinanceDatabase.URI_REPORT_FILTER, "type='category' and idx=" + seq).getCount());

		// the same name again is refused with a dialog
		cv.findViewById(R.id.btnNew).performClick();
		ed = next(cv, FinanceCategoryEditor.class).get();
		type(ed, R.id.etName, "Pets");
		ed.findViewById(R.id.btnOk).performClick();
		assertFalse(ed.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, row(FinanceDatabase.URI_CATEGORY, "name=?", "Pets").getCount());

		// the category picker offers it among the expense categories and answers its seq
		final Message[] picked = new Message[1];
		// The handler copies the message with Message.obtain(m) because Android recycles a message
		// once handleMessage returns; arg2 is expected to carry the picked seq.
		FinanceCategoryPickerDialog picker = new FinanceCategoryPickerDialog(cv, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				picked[0] = Message.obtain(m);
			}
		}, null);
		picker.show();
		// getPosBySeq finds the new seq's wheel position within the expense list, and the wheel's
		// item at that position must be named Pets.
		picker.mWvMain.setCurrentItem(picker.getPosBySeq(picker.mL1ExpenseList, seq));
		assertEquals("Pets", ((FinanceCategoryPickerDialog.MapArrayWheelAdapter) picker.mWvMain.getViewAdapter())
				.getItem(picker.mWvMain.getCurrentItem()).get("name").trim());
		picker.findViewById(R.id.button1).performClick();
		// Idling for a second lets any delayed message from the dialog reach the handler before
		// picked is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(seq, picked[0].arg2);

		// back on the list: tap the new row, rename it and move it under Food
		cc.pause().resume();
		ListView lv = (ListView) cv.findViewById(R.id.listView1);
		tap(lv, pos(lv, "Pets"));
		ed = next(cv, FinanceCategoryEditor.class).get();
		assertEquals("Pets", ((EditText) ed.findViewById(R.id.etName)).getText().toString());
		type(ed, R.id.etName, "Dogs");
		((RadioButton) ed.findViewById(R.id.radioSubCategory)).setChecked(true);
		Spinner sp = (Spinner) ed.findViewById(R.id.spinnerSubCategory);
		sp.setSelection(pos(sp, "Food"));
		ed.findViewById(R.id.btnOk).performClick();
		assertTrue(ed.isFinishing());
		c = row(FinanceDatabase.URI_CATEGORY, "seq=" + seq);
		assertEquals("Dogs", str(c, "name"));
		// Choosing Food as parent is expected to store parent_idx 20.
		assertEquals(20, c.getInt(c.getColumnIndex("parent_idx")));
		cc.pause().resume();
		// The rebuilt list marks the moved row with the level entry "1".
		assertEquals("1", ((HashMap<?, ?>) lv.getAdapter().getItem(pos(lv, "Dogs"))).get("level"));

		// delete: refused for a parent and for a category in use, then done
		hold(lv, pos(lv, "Food"));
		action(cv.qa, 1);
		// Food still has sub-categories, so deletion is refused with a toast of the warning text
		// followed by 4.
		assertEquals(main.getString(R.string.warn_category_delete_sub) + "4", ShadowToast.getTextOfLatestToast());
		// One register row that uses the category is enough to refuse its delete, and the toast
		// then ends in 1.
		insert(FinanceDatabase.URI_REGISTER, "to_account", 1, "from_account", -1, "amount", -10000, "category_id", seq);
		hold(lv, pos(lv, "Dogs"));
		action(cv.qa, 1);
		assertEquals(main.getString(R.string.warn_category_delete) + "1", ShadowToast.getTextOfLatestToast());
		assertEquals(1, row(FinanceDatabase.URI_CATEGORY, "seq=" + seq).getCount());
		// Clearing every register row lets the third attempt succeed, and the delete also removes
		// the category's report filter rows.
		main.getContentResolver().delete(FinanceDatabase.URI_REGISTER, null, null);
		hold(lv, pos(lv, "Dogs"));
		action(cv.qa, 1);
		assertEquals(0, row(FinanceDatabase.URI_CATEGORY, "seq=" + seq).getCount());
		assertEquals(0, row(FinanceDatabase.URI_REPORT_FILTER, "type='category' and idx=" + seq).getCount());

		// drag bounds: the last block runs to the list's end, and a top category below it is in none
		cc.pause().resume();
		// Taxi sits in the last block, so its range is expected to end at its own row, the end of
		// the list.
		assertEquals(pos(lv, "Taxi"), cv.getSubRange(pos(lv, "Taxi")).bottomRow);
		cv.findViewById(R.id.btnNew).performClick();
		ed = next(cv, FinanceCategoryEditor.class).get();
		type(ed, R.id.etName, "Travel");
		ed.findViewById(R.id.btnOk).performClick();
		cc.pause().resume();
		// A new top category lands right after Taxi, and getSubRange answers null for it because
		// it belongs to no block.
		assertEquals(pos(lv, "Taxi") + 1, pos(lv, "Travel"));
		assertNull(cv.getSubRange(pos(lv, "Travel")));

		// custom order: a top category dragged below Salary's block lands after its sub-categories
		cv.findViewById(R.id.btnUser).performClick();
		// In custom order Investment income starts at row 0; dragging it onto Over time must place
		// it after Salary's whole block, so Salary's s2 becomes the smaller.
		assertEquals(0, pos(lv, "Investment income"));
		drag(lv, 0, pos(lv, "Over time"));
		assertTrue(s2("Salary") < s2("Investment income"));
		assertEquals(pos(lv, "Over time") + 1, pos(lv, "Investment income"));
		cv.findViewById(R.id.btnResetSort).performClick();
		// After the reset is confirmed the list is not yet reordered, so the loop waits, for about
		// two seconds at most, until Investment income is back at row 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 200 && pos(lv, "Investment income") != 0; i++)
			FinanceLauncher.idle(10);
		assertTrue(s2("Investment income") < s2("Salary"));
	}

	@Test
	public void payeeAddRenameDelete() throws Exception {
		FinancePayeeView pv = fromMenu(R.id.menuViewPayee, FinancePayeeView.class).get();
		pv.findViewById(R.id.btnNew).performClick();
		// A name of spaces alone is refused, and no payee row is written.
		answer("  ");
		assertEquals(0, row(FinanceDatabase.URI_PAYEE, null).getCount());
		pv.findViewById(R.id.btnNew).performClick();
		answer("Grocer");
		Cursor c = row(FinanceDatabase.URI_PAYEE, "name=?", "Grocer");
		int seq = c.getInt(c.getColumnIndex("seq"));
		// The first payee in a fresh database gets seq 1.
		assertEquals(1, seq);
		assertEquals(7, row(FinanceDatabase.URI_REPORT_FILTER, "type='payee' and idx=" + seq).getCount());
		pv.findViewById(R.id.btnNew).performClick();
		answer("Grocer");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, row(FinanceDatabase.URI_PAYEE, null).getCount());
		// The register row refers to the payee, which the delete below must not block.
		insert(FinanceDatabase.URI_REGISTER, "to_account", 1, "from_account", -1, "amount", -10000, "payee_idx", seq);
		FinanceLauncher.idle(10);

		ListView lv = (ListView) pv.findViewById(R.id.listView1);
		tap(lv, 0);
		answer("Baker");
		assertEquals("Baker", str(row(FinanceDatabase.URI_PAYEE, "seq=" + seq), "name"));
		hold(lv, 0);
		action(pv.qa, 1);
		assertEquals(0, row(FinanceDatabase.URI_PAYEE, null).getCount());
		assertEquals(0, row(FinanceDatabase.URI_REPORT_FILTER, "type='payee' and idx=" + seq).getCount());
		// Deleting a payee in use is allowed; the register row stays, with payee_idx set to -1.
		assertEquals(1, row(FinanceDatabase.URI_REGISTER, "payee_idx=-1").getCount());
	}

	@Test
	public void classAddRenameDelete() throws Exception {
		FinanceClassView kv = fromMenu(R.id.menuViewClass, FinanceClassView.class).get();
		kv.findViewById(R.id.btnNew).performClick();
		answer("");
		assertEquals(0, row(FinanceDatabase.URI_CLASS, null).getCount());
		kv.findViewById(R.id.btnNew).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText2)).setText("Office work");
		answer("Work");
		Cursor c = row(FinanceDatabase.URI_CLASS, "name=?", "Work");
		int seq = c.getInt(c.getColumnIndex("seq"));
		assertEquals("Office work", str(c, "description"));
		assertEquals(7, row(FinanceDatabase.URI_REPORT_FILTER, "type='class' and idx=" + seq).getCount());
		kv.findViewById(R.id.btnNew).performClick();
		answer("Work");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, row(FinanceDatabase.URI_CLASS, null).getCount());
		insert(FinanceDatabase.URI_REGISTER, "to_account", 1, "from_account", -1, "amount", -10000, "class_id", seq);
		FinanceLauncher.idle(10);

		ListView lv = (ListView) kv.findViewById(R.id.listView1);
		tap(lv, 0);
		answer("Trips");
		assertEquals("Trips", str(row(FinanceDatabase.URI_CLASS, "seq=" + seq), "name"));
		hold(lv, 0);
		action(kv.qa, 1);
		assertEquals(0, row(FinanceDatabase.URI_CLASS, null).getCount());
		assertEquals(0, row(FinanceDatabase.URI_REPORT_FILTER, "type='class' and idx=" + seq).getCount());
		// As with payees, the class in use is deleted and the register row keeps class_id -1.
		assertEquals(1, row(FinanceDatabase.URI_REGISTER, "class_id=-1").getCount());
	}

	@Test
	public void currencyAddRenameDeleteAndSetHome() throws Exception {
		main = FinanceLauncher.startProgram();
		shadowOf(main).clickMenuItem(R.id.menuViewCurrency);
		// The peek leaves the for-result request in place and keeps it for the end of the test,
		// where the currency screen's result is handed back to main; next then removes it.
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		FinanceCurrencyView cv = next(main, FinanceCurrencyView.class).get();
		cv.findViewById(R.id.btnNew).performClick();
		FinanceCurrencyNew cn = next(cv, FinanceCurrencyNew.class).get();
		cn.findViewById(R.id.btnOk).performClick();
		assertFalse(cn.isFinishing());
		assertEquals("Name or symbol can't be empty", ShadowToast.getTextOfLatestToast());
		// Only the home currency row exists at this point.
		assertEquals(1, row(FinanceDatabase.URI_CURRENCY, null).getCount());

		// pick Gold from the list (currency_list.txt), then a rate: 0 leaves OK disabled
		cn.findViewById(R.id.btnSelect).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView list = (ListView) picker.findViewById(R.id.list);
		((EditText) picker.findViewById(R.id.editText)).setText("XAU");
		// Polls up to 100 times until the filtered list holds exactly one entry, the match for
		// XAU, before clicking it.
		for (int i = 0; i < 100 && list.getAdapter().getCount() != 1; i++)
			FinanceLauncher.idle(10);
		list.performItemClick(list, 0, 0);
		assertEquals("XAU", ((EditText) cn.findViewById(R.id.etCurrencyName)).getText().toString());
		FinanceKeyboardEditText rate = (FinanceKeyboardEditText) cn.findViewById(R.id.etForignToHome);
		rate.mEditText.requestFocus();
		rate.setText("0");
		// A rate of 0 must keep OK disabled, while 0.5 enables it.
		assertFalse(cn.findViewById(R.id.btnOk).isEnabled());
		rate.setText("0.5");
		assertTrue(cn.findViewById(R.id.btnOk).isEnabled());
		cn.findViewById(R.id.btnOk).performClick();
		assertTrue(cn.isFinishing());
		// The new currency's seq, 1, goes back to the caller in the "seq" extra.
		assertEquals(1, shadowOf(cn).getResultIntent().getIntExtra("seq", -1));
		Cursor c = row(FinanceDatabase.URI_CURRENCY, "seq=1");
		assertEquals("XAU", str(c, "name"));
		c = row(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx=1");
		assertEquals(1, c.getCount());
		assertEquals(0.5, c.getDouble(c.getColumnIndex("rate")), 0);
		assertEquals(1, c.getInt(c.getColumnIndex("end_mark")));
		insert(FinanceDatabase.URI_CURRENCY, "seq", 2, "name", "JPY", "symbol", "Y");
		// JPY is written directly with seq 2 and a current rate of 150, so it can later be deleted
		// without anything using it.
		insert(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx", 2, "time", -2208988800000L, "rate", 150, "end_mark", 1);
		FinanceLauncher.idle(10);

		// rename: a name in use is refused
		ListView lv = (ListView) cv.findViewById(R.id.listView1);
		// As the checks below show, list row 2 holds the currency with seq 1; renaming it to the
		// existing USD is refused with a toast.
		hold(lv, 2);
		action(cv.qa, 1);
		answer("USD");
		assertEquals(main.getString(R.string.input_empty_duplicate), ShadowToast.getTextOfLatestToast());
		assertEquals("XAU", str(row(FinanceDatabase.URI_CURRENCY, "seq=1"), "name"));
		hold(lv, 2);
		action(cv.qa, 1);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText2)).setText("oz");
		answer("GLD");
		assertEquals("oz", str(row(FinanceDatabase.URI_CURRENCY, "name='GLD'"), "symbol"));

		// delete: refused for the home currency and for one an account uses
		insert(FinanceDatabase.URI_ACCOUNT, "seq", 1, "name", "Vault", "currency_idx", 1, "status", 1);
		FinanceLauncher.idle(10);
		hold(lv, pos(lv, "USD"));
		action(cv.qa, 2);
		assertEquals(main.getString(R.string.warn_currency_delete_home), ShadowToast.getTextOfLatestToast());
		hold(lv, pos(lv, "GLD"));
		action(cv.qa, 2);
		assertEquals(main.getString(R.string.warn_currency_inuse) + "Vault", ShadowToast.getTextOfLatestToast());
		hold(lv, pos(lv, "JPY"));
		action(cv.qa, 2);
		// JPY is unused, so it is deleted together with all its history rows.
		assertEquals(2, row(FinanceDatabase.URI_CURRENCY, null).getCount());
		assertEquals(0, row(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx=2").getCount());

		// set home: every rate is rewritten against GLD and the program restarts
		hold(lv, pos(lv, "GLD"));
		action(cv.qa, 3);
		// Confirming set home makes GLD rate 1.0, and the old home USD becomes 1 / 0.5 = 2.0; the
		// screen also finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cv.isFinishing());
		assertEquals(1, FinanceUtility.getHomeCurrencyId());
		assertEquals(1.0, rate(1), 0);
		assertEquals(1, row(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx=1 and time=-2209161600000").getCount());
		assertEquals(2.0, rate(0), 0);
		// Handing the currency screen's result code to main makes it finish and start itself again
		// with a "restart reason" extra.
		shadowOf(main).receiveResult(request, shadowOf(cv).getResultCode(), null);
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(main).getNextStartedActivity().hasExtra("restart reason"));
	}

	@Test
	public void setHomeRewritesDatedRatesAgainstTheNewHome() throws Exception {
		main = FinanceLauncher.startProgram();
		long day = 86400000L, now = System.currentTimeMillis();
		insert(FinanceDatabase.URI_CURRENCY, "seq", 1, "name", "GLD", "symbol", "oz");
		insert(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx", 1, "time", -2208988800000L, "rate", 0.5, "end_mark", 0);
		// GLD's current rate is 0.4 dated yesterday and EUR's is 160 dated two days ago.
		insert(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx", 1, "time", now - day, "rate", 0.4, "end_mark", 1);
		insert(FinanceDatabase.URI_CURRENCY, "seq", 2, "name", "EUR", "symbol", "E");
		insert(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx", 2, "time", -2208988800000L, "rate", 150, "end_mark", 0);
		insert(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx", 2, "time", now - 2 * day, "rate", 160, "end_mark", 1);
		shadowOf(main).clickMenuItem(R.id.menuViewCurrency);
		FinanceCurrencyView cv = next(main, FinanceCurrencyView.class).get();
		ListView lv = (ListView) cv.findViewById(R.id.listView1);
		hold(lv, pos(lv, "GLD"));
		action(cv.qa, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// EUR against the new home is 160 / 0.4 = 400.
		assertEquals(400.0, rate(2), 1e-9);
		// The rewritten current EUR row is dated yesterday, the later of the two dates involved.
		Cursor c = row(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx=2 and end_mark=1 and time=" + (now - day));
		assertEquals(1, c.getCount());
		assertEquals(0, row(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx=0 and time=-2209161600000").getCount());
	}

	@Test
	public void rateHistoryAddEditDeleteAndChart() throws Exception {
		main = FinanceLauncher.startProgram();
		insert(FinanceDatabase.URI_CURRENCY, "seq", 1, "name", "XAU", "symbol", "oz");
		insert(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx", 1, "time", -2208988800000L, "rate", 0.5, "end_mark", 1);
		insert(FinanceDatabase.URI_ACCOUNT, "seq", 1, "name", "Vault", "currency_idx", 1, "status", 1);
		// A row with the same account on both sides and amount 1000000, dated three days ago,
		// gives Vault the holding the chart reports as 100.0.
		insert(FinanceDatabase.URI_REGISTER, "to_account", 1, "from_account", 1, "amount", 1000000, "time", System.currentTimeMillis() - 86400000L * 3);
		shadowOf(main).clickMenuItem(R.id.menuViewCurrency);
		FinanceCurrencyView cv = next(main, FinanceCurrencyView.class).get();
		ListView lv = (ListView) cv.findViewById(R.id.listView1);
		tap(lv, pos(lv, "XAU"));
		ActivityController<FinanceCurrencyHistoryView> hc = next(cv, FinanceCurrencyHistoryView.class);
		FinanceCurrencyHistoryView hv = hc.get();
		ListView hl = (ListView) hv.findViewById(R.id.listView1);
		assertEquals(1, hl.getAdapter().getCount());

		// a new rate dated today becomes the current one; a second one the same day replaces it
		for (String r : new String[] { "0.4", "0.45" }) {
			hv.findViewById(R.id.btnNew).performClick();
			FinanceCurrencyRateEditor re = next(hv, FinanceCurrencyRateEditor.class).get();
			((FinanceKeyboardEditText) re.findViewById(R.id.etForignToHome)).setText(r);
			re.findViewById(R.id.btnOk).performClick();
			assertTrue(re.isFinishing());
		}
		// Two rows in all, the initial one and today's, show that the second new rate replaced the
		// first.
		assertEquals(2, row(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx=1").getCount());
		assertEquals(0.45, rate(1), 0);
		assertEquals(0.45, FinanceUtility.getRate(1), 0);

		// edit today's rate from the list (newest first); the initial row offers no delete
		hc.pause().resume();
		// The history lists newest first, so row 0 is today's rate; editing it keeps the row count
		// at 2.
		tap(hl, 0);
		FinanceCurrencyRateEditor re = next(hv, FinanceCurrencyRateEditor.class).get();
		((FinanceKeyboardEditText) re.findViewById(R.id.etForignToHome)).setText("0.42");
		re.findViewById(R.id.btnOk).performClick();
		assertEquals(2, row(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx=1").getCount());
		assertEquals(0.42, rate(1), 0);
		hc.pause().resume();
		hold(hl, 1);
		// The initial row's popup has a single entry, so there is nothing to delete it with.
		assertEquals(1, hv.qa.mTrack.getChildCount());
		hold(hl, 0);
		action(hv.qa, 1);
		// Deleting today's row makes the initial 0.5 current again.
		assertEquals(0.5, rate(1), 0);
		assertEquals(1, row(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx=1").getCount());

		// the chart: the rate line, the holding and its figures; the home currency (no account) has only the rate
		hold(lv, pos(lv, "XAU"));
		action(cv.qa, 4);
		FinanceCurrencyChart ch = next(cv, FinanceCurrencyChart.class).get();
		TextView result = (TextView) ch.findViewById(R.id.tvResult);
		assertTrue(result.getText().toString(), result.getText().toString().contains("Holding: 100.0"));
		assertTrue(result.getText().toString().contains("Highest rate: 0.5000"));
		((RadioButton) ch.findViewById(R.id.radio0)).setChecked(true);
		// Checking radio0 is expected to show 2.0000, which is 1 / 0.5, as the highest rate.
		assertTrue(result.getText().toString().contains("Highest rate: 2.0000"));
		assertEquals(1, ((ViewGroup) ch.findViewById(R.id.linearLayout2)).getChildCount());
		hold(lv, pos(lv, "USD"));
		action(cv.qa, 4);
		ch = next(cv, FinanceCurrencyChart.class).get();
		// The home currency has no account, so only the rate figures appear, both 1.0000.
		assertEquals("Highest rate: 1.0000    Lowest rate: 1.0000\n", ((TextView) ch.findViewById(R.id.tvResult)).getText().toString());
		// an account whose holding never rose: no average
		insert(FinanceDatabase.URI_ACCOUNT, "seq", 2, "name", "Petty", "currency_idx", 0, "status", 1);
		// A zero amount keeps Petty's holding from ever rising, so no average is expected.
		insert(FinanceDatabase.URI_REGISTER, "to_account", 2, "from_account", 2, "amount", 0, "time", System.currentTimeMillis() - 86400000L);
		hold(lv, pos(lv, "USD"));
		action(cv.qa, 4);
		ch = next(cv, FinanceCurrencyChart.class).get();
		result = (TextView) ch.findViewById(R.id.tvResult);
		assertTrue(result.getText().toString(), result.getText().toString().contains("Holding: 0.0"));
		assertFalse(result.getText().toString().contains("Average"));
	}

	/** Pulls the account list down past its header and lets go, then waits for the update to end. */
	void pullDown(FinanceAccountView av) throws Exception {
		ListView lv = (ListView) av.findViewById(R.id.listView1);
		// The touch starts at the top of the list and moves down 50 pixels at a time, ten moves to
		// y 500, before it is released.
		touch(lv, MotionEvent.ACTION_DOWN, 50, 0);
		for (int y = 50; y <= 500; y += 50)
			touch(lv, MotionEvent.ACTION_MOVE, 50, y);
		touch(lv, MotionEvent.ACTION_UP, 50, 500);
		// mATask is expected to return to null when the update ends; the wait gives up after 200
		// rounds of about 20 ms.
		for (int i = 0; i < 200 && av.mATask != null; i++)
			FinanceLauncher.idle(20);
	}

	/** The rate and quote pages come from the local page server (stubs/pageserver), computed from a rates file. */
	@Test
	@Config(qualifiers = "zh-rTW")
	public void pullDownUpdatesRatesAndQuotesFromThePages() throws Exception {
		Path rates = Files.createTempFile("rates", ".properties");
		// The page server computes its pages from these values; stock 2330 matches account A2's
		// utf3, while A3's 9999 has no entry.
		Files.write(rates, "rate.USD=1\nrate.TWD=32\nstock.2330=600\n".getBytes());
		QuotePageServer server = new QuotePageServer(80, rates).start();
		try {
			main = FinanceLauncher.startProgram();
			// The zh-rTW qualifier is expected to make TWD the home currency.
			assertEquals("TWD", Finance_androidActivity.mHomeCurrencyCode);
			for (int seq = 1; seq <= 3; seq++) {
				// USD goes to a type 1 account, while TSMC and NONE go to type 5 accounts keyed by
				// utf3; every start rate is 0.5.
				insert(FinanceDatabase.URI_CURRENCY, "seq", seq, "name", new String[] { "USD", "TSMC", "NONE" }[seq - 1], "symbol", "$");
				insert(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx", seq, "time", -2208988800000L, "rate", 0.5, "end_mark", 1);
				insert(FinanceDatabase.URI_ACCOUNT, "seq", seq, "name", "A" + seq, "type", seq == 1 ? 1 : 5,
						"currency_idx", seq, "status", 1, "utf3", seq == 2 ? "2330" : "9999");
			}
			Finance_androidActivity.getTabHost().setCurrentTab(0);
			FinanceLauncher.idle(20);
			FinanceAccountView av = (FinanceAccountView) main.getLocalActivityManager().getActivity("tab_account");
			pullDown(av);
			// With the option still off, a pull leaves the rate at 0.5.
			assertEquals(0.5, rate(1), 0);

			// with the option on (Options screen), back on the Accounts tab
			FinanceUtility.setAllowPullDownInAccount(true);
			// Switching tabs away and back lets the Accounts tab take up the new option before the
			// next pull.
			Finance_androidActivity.getTabHost().setCurrentTab(1);
			Finance_androidActivity.getTabHost().setCurrentTab(0);
			FinanceLauncher.idle(20);
			pullDown(av);
			// USD against TWD is 1 / 32 from rate.TWD=32 and rate.USD=1, TSMC is 1 / 600 from
			// stock.2330, and NONE keeps 0.5 because 9999 has no quote.
			assertEquals(1 / 32.0, rate(1), 1e-12);
			assertEquals(1 / 600.0, rate(2), 1e-12);
			assertEquals(0.5, rate(3), 0);
			// Two rows, the initial one and today's, show that the update adds one dated row per
			// currency.
			assertEquals(2, row(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx=1").getCount());

			// a second update on the same day replaces today's rate
			Files.write(rates, "rate.USD=1\nrate.TWD=30\nstock.2330=600\n".getBytes());
			pullDown(av);
			// The same-day update replaces today's row, so the count stays at 2 and the rate
			// becomes 1 / 30.
			assertEquals(1 / 30.0, rate(1), 1e-12);
			assertEquals(2, row(FinanceDatabase.URI_CURRENCY_HISTORY, "currency_idx=1").getCount());

			// outside zh the other rate pages are read, the page being kept in external storage first
			Locale.setDefault(Locale.US);
			Files.write(rates, "rate.USD=1\nrate.TWD=25\nstock.2330=600\n".getBytes());
			pullDown(av);
			// With the US locale the other pages are read, and the rate becomes 1 / 25 from
			// rate.TWD=25.
			assertEquals(1 / 25.0, rate(1), 1e-12);
		} finally {
			// The finally block stops the server and deletes the temporary file even when an
			// assertion fails.
			server.stop();
			Files.delete(rates);
		}
	}
}
