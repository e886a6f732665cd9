/*
 * Drives the program through Robolectric as a user would: tests launch the main activity, open the
 * options, Tools and catalogue screens from it, type into views and click, then check the result
 * in the preference file, the content provider tables, toasts, dialogs and the statics of
 * FinanceUtility and Finance_androidActivity. For each child screen, next records the started
 * intent in the shared field started and builds that activity, and answer later hands its result
 * back, so the two must be called in that order. row lays a list out at a fixed size so that tap,
 * hold, price and dragToEnd reach real row views. idle and repeated FinanceLauncher.idle calls let
 * posted messages and background work run before a check.
 */
package com.kevin.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Password and amount locks, options, shopping lists and the stuff catalogue. */
@RunWith(RobolectricTestRunner.class)
public class OptionsShoppingJobsTest {

	/** The option statics outlive a test; put them back to their defaults. */
	@After
	public void resetOptions() {
		// FinanceUtility keeps the options in statics that survive from one test to the next in
		// the same process; loading them from a preference file that no test here writes keeps one
		// test's theme, lock or separator choices from leaking into the next.
		FinanceUtility.loadOptions(RuntimeEnvironment.getApplication().getSharedPreferences("defaults", 0));
	}

	/** Starts the program as the launcher does; with wait it returns once the tabs are up. */
	static ActivityController<Finance_androidActivity> launch(boolean wait) throws Exception {
		// setup takes the activity through create, start and resume in one call.
		ActivityController<Finance_androidActivity> c = Robolectric.buildActivity(Finance_androidActivity.class).setup();
		// mUiInitialed is set once the tabs are built; the loop gives up after 300 rounds of ten
		// milliseconds rather than hanging, and nothing checks the flag afterwards, so a slow
		// start only shows up as a later failure. With wait false the loop is skipped, which the
		// password test needs because the prompt holds the tabs back.
		for (int i = 0; wait && i < 300 && !c.get().mUiInitialed; i++)
			FinanceLauncher.idle(10);
		// A last short idle lets messages posted during the start run.
		FinanceLauncher.idle(20);
		return c;
	}

	/** The main menu as the framework builds it when the user opens it. */
	static Menu menu(Finance_androidActivity a) {
		// A PopupMenu anchored on the main layout supplies a real Menu for onCreateOptionsMenu to
		// inflate into, so visibility and titles set there can be read back.
		Menu m = new PopupMenu(a, v(a, R.id.mainlayout)).getMenu();
		a.onCreateOptionsMenu(m);
		return m;
	}

	/** Opens the options from the main menu. */
	static FinanceOptions options(Finance_androidActivity a) {
		// clickMenuItem routes the item to the activity, which starts the options screen; next
		// then picks up that intent.
		shadowOf(a).clickMenuItem(R.id.menuOptionMenu);
		return next(a, FinanceOptions.class).get();
	}

	/**
	 * Shared by next and answer: the intent of the child activity built most recently, needed to
	 * route its result back to the request that started it.
	 */
	static Intent started;

	/** Builds the activity that from has just started, checking its class. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the intent off the shadow's queue, so a second call for the
		// same start returns null.
		started = shadowOf(from).getNextStartedActivity();
		// Fails here if another screen was started, or throws if none was.
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup();
	}

	/** Hands the result of the activity last built by next back to from. */
	static void answer(Activity from, Activity to) {
		// The child must have called finish, otherwise its result code and intent are not final.
		assertTrue(to.isFinishing());
		// receiveResult matches started against the parent's request, so onActivityResult runs
		// with the code and data the child set.
		shadowOf(from).receiveResult(started, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	/**
	 * Generic so callers assign to the view type they need without a cast.
	 */
	static <T extends View> T v(Activity a, int id) {
		return a.findViewById(id);
	}

	static SharedPreferences prefs() {
		// The program stores its options in this file under keys prefixed "Options-", which the
		// tests read to check what was saved.
		return RuntimeEnvironment.getApplication().getSharedPreferences("FinanceAccountView", 0);
	}

	static AlertDialog dialogWith(int message) {
		// Matches on a string resource's text rather than taking the latest dialog, because other
		// dialogs may have been shown after the wanted one.
		String text = RuntimeEnvironment.getApplication().getString(message);
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()
					&& text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		// No showing alert dialog carries that message.
		return null;
	}

	/**
	 * Sets a password in the options, then launches again three times: a wrong password keeps the
	 * main layout hidden and ends the activity once the error is acknowledged, a launch with an
	 * account_id extra is held behind the prompt too, and the right password brings up the four
	 * tabs.
	 */
	@Test
	public void passwordLockRefusesAWrongPasswordAndOpensWithTheRightOne() throws Exception {
		ActivityController<Finance_androidActivity> first = launch(true);
		FinanceOptions options = options(first.get());
		// A click rather than setChecked, so the checkbox's listener runs as it would for the
		// user.
		v(options, R.id.cbPassProtect).performClick();
		((EditText) v(options, R.id.etPassword)).setText("abc");
		v(options, R.id.btnOk).performClick();
		// The option holds this hex string rather than the typed text itself.
		assertEquals("a9d6c8324dd7c13bf798e82164c14c0bfe27f39f", prefs().getString("Options-password", ""));
		answer(first.get(), options);
		// The first instance is torn down so the next launch reads the stored password afresh.
		first.pause().stop().destroy();

		// wait is false: the tabs stay down until the password is answered, so waiting for them
		// would only burn all 300 rounds.
		ActivityController<Finance_androidActivity> wrong = launch(false);
		assertEquals(View.GONE, v(wrong.get(), R.id.mainlayout).getVisibility());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.editText1)).setText("abd");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FinanceLauncher.idle(20);
		// Found by its message, because the password prompt may still be among the shown dialogs.
		dialogWith(R.string.wrong_password).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FinanceLauncher.idle(10);
		// The activity finishes only after the error dialog is acknowledged.
		assertTrue(wrong.get().isFinishing());
		assertEquals(View.GONE, v(wrong.get(), R.id.mainlayout).getVisibility());

		// an account widget's launch carries an extra and is asked too
		ActivityController<Finance_androidActivity> widget = Robolectric.buildActivity(Finance_androidActivity.class,
				new Intent().putExtra("account_id", 1)).setup();
		assertEquals(View.GONE, v(widget.get(), R.id.mainlayout).getVisibility());
		widget.pause().stop().destroy();

		ActivityController<Finance_androidActivity> right = launch(false);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.editText1)).setText("abc");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The same bounded wait as launch, begun only after the correct password is submitted.
		for (int i = 0; i < 300 && !right.get().mUiInitialed; i++)
			FinanceLauncher.idle(10);
		assertFalse(right.get().isFinishing());
		assertEquals(View.VISIBLE, v(right.get(), R.id.mainlayout).getVisibility());
		assertEquals(4, Finance_androidActivity.getTabHost().getTabWidget().getTabCount());
	}

	@Test
	public void amountLockHidesAmountsUntilTheThreeDigitCodeIsDialled() throws Exception {
		ActivityController<Finance_androidActivity> main = launch(true);
		Finance_androidActivity a = main.get();
		FinanceOptions options = options(a);
		v(options, R.id.cbAmountLock).performClick();
		((EditText) v(options, R.id.etAmountLock)).setText("12");
		v(options, R.id.btnOk).performClick();
		assertFalse(options.isFinishing());
		((EditText) v(options, R.id.etAmountLock)).setText("123");
		v(options, R.id.btnOk).performClick();
		answer(a, options);
		assertEquals("123", prefs().getString("Options-amount lock password", ""));
		// Pausing and resuming makes the main activity apply the new options, including the lock
		// menu item.
		main.pause().resume();

		Menu m = menu(a);
		MenuItem lockItem = m.findItem(R.id.menuAmountLock);
		assertTrue(lockItem.isVisible());
		assertEquals("lock", lockItem.getTitle());
		// The first selection locks straight away without asking for a code.
		a.onOptionsItemSelected(lockItem);
		assertTrue(FinanceUtility.getAmountLockState());
		assertEquals("unlock", lockItem.getTitle());

		// the old default code 928 no longer opens it, the code set in the options does
		String[] answers = { a.getString(R.string.password_wrong), a.getString(R.string.password_correct) };
		// One row per attempt, one digit per wheel: 9-2-8 must fail, then the code just saved,
		// 1-2-3, must succeed.
		int[][] codes = { { 9, 2, 8 }, { 1, 2, 3 } };
		for (int i = 0; i < 2; i++) {
			// With the lock on, the item opens the wheel dialog instead of toggling.
			a.onOptionsItemSelected(lockItem);
			Dialog lock = ShadowDialog.getLatestDialog();
			int[] wheels = { R.id.wheelView1, R.id.wheelView2, R.id.wheelView3 };
			for (int w = 0; w < 3; w++)
				((WheelView) lock.findViewById(wheels[w])).setCurrentItem(codes[i][w]);
			lock.findViewById(R.id.button1).performClick();
			assertFalse(lock.isShowing());
			assertEquals(answers[i], ShadowToast.getTextOfLatestToast());
			// After the wrong code (i = 0) the amounts stay locked; after the right one (i = 1)
			// they are open.
			assertEquals(i == 0, FinanceUtility.getAmountLockState());
		}

		// the screen goes off: the amounts are locked again when the program comes back
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The broadcast is delivered through the main looper, so it must run before the resume.
		FinanceLauncher.idle(10);
		main.pause().resume();
		assertTrue(FinanceUtility.getAmountLockState());
		// The lock and its state reach the preference file on pause, so they are read only after
		// it.
		main.pause();
		assertTrue(prefs().getBoolean("Options-amount lock", false));
		assertTrue(prefs().getBoolean("Options-amount lock state", false));
	}

	/** Adds an account row as FinanceAccountNew writes it (status 1 open, 3 closed); returns its seq. */
	static int account(Activity a, String name, int status) throws Exception {
		// seq is the current row count plus one, so it follows the existing rows only while their
		// seqs run 1 to n without gaps.
		Cursor c = a.getContentResolver().query(FinanceDatabase.URI_ACCOUNT, null, null, null, null);
		int seq = c.getCount() + 1;
		c.close();
		ContentValues cv = new ContentValues();
		cv.put("seq", seq);
		cv.put("name", name);
		cv.put("type", 0);
		cv.put("currency_idx", 0);
		cv.put("status", status);
		// One day in the past, so the account predates anything dated today.
		cv.put("time", System.currentTimeMillis() - 86400000L);
		a.getContentResolver().insert(FinanceDatabase.URI_ACCOUNT, cv);
		// Gives work triggered by the insert time to settle before the caller counts rows.
		idle(150);
		return seq;
	}

	/** Lets worker threads run, then runs the main looper's messages due in the next ms milliseconds. */
	static void idle(long ms) throws InterruptedException {
		// Real sleep is capped at 50 ms to keep tests quick while worker threads progress; the
		// main looper's simulated clock is then advanced by the full amount, so idle(150) sleeps
		// 50 ms and runs messages due within 150 ms.
		Thread.sleep(Math.min(ms, 50));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Rows of a tab's list, the tab being shown afresh. */
	static int listCount(Finance_androidActivity a, int tab) throws Exception {
		// Switching to the next tab and back makes the tab's activity show again so its list
		// reloads with current options; a tab at index tab + 1 must exist.
		Finance_androidActivity.getTabHost().setCurrentTab(tab + 1);
		Finance_androidActivity.getTabHost().setCurrentTab(tab);
		idle(50);
		// Tabs are child activities of the local activity manager, found by the current tab's tag.
		Activity t = a.getLocalActivityManager().getActivity(Finance_androidActivity.getTabHost().getCurrentTabTag());
		return ((ListView) t.findViewById(R.id.listView1)).getCount();
	}

	/** Opens the shopping lists from the Tools tab (its sixth line). */
	static ActivityController<FinanceShopListView> shopLists(Finance_androidActivity a) throws Exception {
		// Index 3 is the Tools tab; row 5 of its list starts the shopping lists screen.
		Finance_androidActivity.getTabHost().setCurrentTab(3);
		idle(50);
		Activity tools = a.getLocalActivityManager().getActivity(Finance_androidActivity.getTabHost().getCurrentTabTag());
		tap(v(tools, R.id.listView1), 5);
		return next(tools, FinanceShopListView.class);
	}

	/** The on-screen row view at a list position, after laying the list out. */
	static View row(ListView lv, int pos) {
		// Nothing is drawn on its own under Robolectric, so the list is measured and laid out at
		// 480 by 800 to create its row views.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		// Child indexes start at the first visible position; a position below the 800-pixel height
		// gives null.
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	static void tap(ListView lv, int pos) {
		// performItemClick goes through the list's item click listener with the real row view, as
		// a tap does.
		lv.performItemClick(row(lv, pos), pos, lv.getAdapter().getItemId(pos));
	}

	static void hold(ListView lv, int pos) {
		// ListView has no public way to long-click an item, so the listener is called directly
		// with the arguments the framework would pass.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, pos), pos, lv.getAdapter().getItemId(pos));
	}

	/** Taps the i-th entry of a row popup. */
	static void action(QuickActions qa, int i) {
		// Fails if the popup from the last tap or hold is not up.
		assertTrue(qa.window.isShowing());
		// mTrack holds the popup's entries in order; in these tests a shopping list's entry 1
		// copies, 2 edits, 3 renames and 4 deletes, while an item's entry 2 undoes its posting.
		qa.mTrack.getChildAt(i).performClick();
	}

	/**
	 * Changes hiding of closed accounts, the separators, currency, auto backup, the register click
	 * action and the date separator, then checks the accounts tab, amount and date formatting and
	 * the saved preferences.
	 */
	@Test
	public void numberAndListOptionsChangeTheScreensAfterOk() throws Exception {
		ActivityController<Finance_androidActivity> main = launch(true);
		Finance_androidActivity a = main.get();
		account(a, "Wallet", 1);
		account(a, "Old bank", 3);
		// Baseline row count of the accounts tab while both accounts show.
		int shown = listCount(a, 0);
		// Amounts are stored scaled by ten thousand: 12345670000 is 1,234,567, here with the
		// default thousands separator and no decimals.
		assertEquals("1,234,567", FinanceUtility.formatAmount(12345670000L));

		FinanceOptions o = options(a);
		((CheckBox) v(o, R.id.cbHideClosed)).setChecked(true);
		((CheckBox) v(o, R.id.cbShowSeperator)).setChecked(false);
		((CheckBox) v(o, R.id.cbShowDecimalSeparator)).setChecked(true);
		((CheckBox) v(o, R.id.cbShowCurrency)).setChecked(true);
		((CheckBox) v(o, R.id.cbAutoBackup)).setChecked(false);
		// Unticking auto backup hides its count field at once, before OK.
		assertEquals(View.GONE, v(o, R.id.layoutAutoBackupNum).getVisibility());
		((Spinner) v(o, R.id.spinnerDefAct)).setSelection(0);
		((EditText) v(o, R.id.editText1)).setText("-");
		v(o, R.id.btnOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(o).getResultCode());
		answer(a, o);
		// The main activity picks up new options on resume; the extra idle lets the tabs reload.
		main.pause().resume();
		idle(100);

		// The closed account drops out, one row fewer than the baseline.
		assertEquals(shown - 1, listCount(a, 0));
		// The same stored value now has no thousands separator and two decimals.
		assertEquals("1234567.00", FinanceUtility.formatAmount(12345670000L));
		// The two-argument form now puts some text before the amount, joined by one space, and
		// that text does not itself start with a space.
		assertTrue(FinanceUtility.formatAmount(0, 12345670000L).endsWith(" 1234567.00"));
		assertFalse(FinanceUtility.formatAmount(0, 12345670000L).startsWith(" "));
		assertEquals(0, FinanceUtility.getDefActRegView());
		// The chosen separator is used when dates are formatted.
		assertTrue(FinanceUtility.longToDateString(System.currentTimeMillis()).contains("-"));
		// the options reached the preference file when the program was paused
		assertTrue(prefs().getBoolean("Options-hide closed account", false));
		// Each default passed to the getter here is the opposite of the expected value, so a
		// missing key fails the check.
		assertFalse(prefs().getBoolean("Options-Show 1000 separator", true));
		assertFalse(prefs().getBoolean("Options-auto backup", true));
		// With auto backup off, no backup file is written under kafinance on external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "kafinance/" + FinanceUtility.defaultBackupFileName()).exists());
		assertEquals(0, prefs().getInt("Options-single click action in register", 1));
		assertEquals("-", prefs().getString("Options-date separator", ""));
	}

	/**
	 * Changes theme, font size, orientation, the frequent tab and long click, accepts the restart
	 * the options ask for, then checks the new instance.
	 */
	@Test
	public void themeFontOrientationLongClickAndFifthTabApplyAfterTheRestart() throws Exception {
		ActivityController<Finance_androidActivity> main = launch(true);
		Finance_androidActivity a = main.get();
		// A shopping list row is inserted directly so the Tools screen has a row to tap at the
		// end.
		ContentValues cv = new ContentValues();
		cv.put("name", "Weekly");
		cv.put("pos", 1);
		a.getContentResolver().insert(FinanceDatabase.URI_SHOPLIST, cv);

		FinanceOptions o = options(a);
		((Spinner) v(o, R.id.spinnerTheme)).setSelection(FinanceUtility.THEME_BLACK);
		((Spinner) v(o, R.id.spinnerFontSize)).setSelection(FinanceUtility.FONT_BIGGER);
		((Spinner) v(o, R.id.SpinnerOrient)).setSelection(1);
		((Spinner) v(o, R.id.spinnerFreqTab)).setSelection(8);
		((CheckBox) v(o, R.id.cbEnableLongClick)).setChecked(false);
		// Turning long click off disables the register click action spinner, already before OK.
		assertFalse(v(o, R.id.spinnerDefAct).isEnabled());
		v(o, R.id.btnOk).performClick();
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		// Theme and font changes need a restart, which the options confirm with this dialog.
		assertEquals(o.getString(R.string.confirm_font_change_auto_restart), shadowOf(restart).getMessage().toString());
		restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		// After this result the main activity finishes and starts a fresh instance of itself.
		assertEquals(1, shadowOf(o).getResultCode());
		answer(a, o);
		assertTrue(a.isFinishing());

		Intent again = shadowOf(a).getNextStartedActivity();
		// The restart intent carries a reason extra, and the new instance is built from that same
		// intent.
		assertTrue(again.hasExtra("restart reason"));
		ActivityController<Finance_androidActivity> next = Robolectric.buildActivity(Finance_androidActivity.class, again).setup();
		Finance_androidActivity b = next.get();
		for (int i = 0; i < 300 && !b.mUiInitialed; i++)
			FinanceLauncher.idle(10);
		// Black theme with the bigger font maps to this style, kept in a static.
		assertEquals(R.style.Dark_BiggerFont, Finance_androidActivity.mThemeId);
		// Orientation position 1 gives landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, b.getRequestedOrientation());
		// The frequent-tab choice at position 8 adds a fifth tab to the usual four.
		assertEquals(5, Finance_androidActivity.getTabHost().getTabWidget().getTabCount());
		assertFalse(menu(b).getItem(1).getSubMenu().findItem(R.id.menuViewStuff).isVisible());

		// without the long-click option a tap on a list row opens its menu instead of the list
		FinanceShopListView lists = shopLists(b).get();
		// Without long click, a tap shows the row's popup and starts no activity.
		tap(v(lists, R.id.listView1), 0);
		assertTrue(lists.qa.window.isShowing());
		assertNull(shadowOf(lists).getNextStartedActivity());
	}

	/** The column of the rows of a table, in the given order. */
	static List<String> column(Uri uri, String col, String where, String order) {
		// Queried with no projection, so col must be a column of the table; values come back as
		// strings, such as "-50000".
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, order);
		List<String> l = new ArrayList<String>();
		while (c.moveToNext())
			l.add(c.getString(c.getColumnIndex(col)));
		c.close();
		return l;
	}

	static void touch(View v, int action, int x, int y) {
		// Down and event times are both 0; the event is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Drags a row by its drag handle and lets it go over the last row. */
	static void dragToEnd(ListView lv, int from) {
		// The gesture must begin on the row's drag handle; its rectangle is turned into list
		// coordinates so the down event lands in its centre.
		View h = row(lv, from).findViewById(R.id.drag_handle);
		Rect r = new Rect();
		h.getDrawingRect(r);
		lv.offsetDescendantRectToMyCoords(h, r);
		// Two pixels above the bottom of the last visible row, so the drop falls inside that row
		// rather than on its edge.
		int y = lv.getChildAt(lv.getChildCount() - 1).getBottom() - 2;
		// Down, one move and up form a single drag; x stays on the handle's centre throughout.
		touch(lv, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(lv, MotionEvent.ACTION_MOVE, r.centerX(), y);
		touch(lv, MotionEvent.ACTION_UP, r.centerX(), y);
	}

	@Test
	public void shoppingListsAreCreatedOpenedCopiedRenamedEditedReorderedAndDeleted() throws Exception {
		Finance_androidActivity a = launch(true).get();
		int wallet = account(a, "Wallet", 1);
		ActivityController<FinanceShopListView> lc = shopLists(a);
		FinanceShopListView lists = lc.get();
		EditText name = v(lists, R.id.editName);
		// "Weekly" is added, the empty name gets a generated one, and the repeated "Weekly" is
		// refused with a toast.
		for (String n : new String[] { "Weekly", "", "Weekly" }) {
			name.setText(n);
			v(lists, R.id.imageView1).performClick();
			idle(150);
		}
		assertEquals(lists.getString(R.string.input_empty_duplicate), ShadowToast.getTextOfLatestToast());
		// The generated name is the shop list string followed by " 0".
		String second = lists.getString(R.string.shop_list) + " 0";
		assertEquals(Arrays.asList("Weekly", second), column(FinanceDatabase.URI_SHOPLIST, "name", null, "pos asc"));
		// New lists take positions after the existing ones, starting from 1.
		assertEquals(Arrays.asList("1", "2"), column(FinanceDatabase.URI_SHOPLIST, "pos", null, "pos asc"));

		// a tap opens the list, where an item goes on it
		ListView lv = v(lists, R.id.listView1);
		// With long click on by default, a tap opens the list's items rather than the popup.
		tap(lv, 0);
		ActivityController<FinanceStuffList> items = next(lists, FinanceStuffList.class);
		((EditText) v(items.get(), R.id.editText1)).setText("Milk");
		v(items.get(), R.id.imageView1).performClick();
		idle(50);
		// The item screen is torn down and the lists resumed so the rows are current before the
		// next hold.
		items.pause().stop().destroy();
		lc.pause().resume();

		// copy: the new list has the same item
		hold(lv, 0);
		// Entry 1 copies the held list together with its items.
		action(lists.qa, 1);
		idle(150);
		// The copy's _id, used to check its items now and again after it is deleted.
		String copyId = column(FinanceDatabase.URI_SHOPLIST, "_id", "name='Copy Weekly'", null).get(0);
		assertEquals(1, column(FinanceDatabase.URI_STUFFLIST, "stuff_id", "shop_list_id=" + copyId, null).size());

		// rename: a name another list has is refused, a new one is taken
		for (String n : new String[] { second, "Monthly" }) {
			hold(lv, 0);
			action(lists.qa, 3);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) d.findViewById(R.id.editText1)).setText(n);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(150);
		}
		// On rename the refusal shows as a dialog, unlike the toast on creation.
		assertNotNull(dialogWith(R.string.input_empty_duplicate));
		// By _id, the rename kept Weekly's row in its place.
		List<String> names = column(FinanceDatabase.URI_SHOPLIST, "name", null, "_id asc");
		assertEquals(Arrays.asList("Monthly", second, "Copy Weekly"), names);

		// edit: account, closed and the place where it is, from the location manager
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// A GPS fix is simulated and fine location granted so the editor can take the current
		// place.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.03);
		here.setLongitude(121.56);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		hold(lv, 0);
		action(lists.qa, 2);
		ActivityController<FinanceShopListEditor> edit = next(lists, FinanceShopListEditor.class);
		// Gives the editor time to load the location and the accounts.
		idle(150);
		assertEquals("Monthly", ((EditText) v(edit.get(), R.id.editText1)).getText().toString());
		((CheckBox) v(edit.get(), R.id.checkBox1)).setChecked(true);
		v(edit.get(), R.id.imageView1).performClick();
		// The editor saves on pause; the location is written as "latitude,longitude" and the
		// account as the wallet's seq.
		edit.pause();
		String monthly = "name='Monthly'";
		assertEquals("25.03,121.56", column(FinanceDatabase.URI_SHOPLIST, "location", monthly, null).get(0));
		assertEquals("1", column(FinanceDatabase.URI_SHOPLIST, "close", monthly, null).get(0));
		assertEquals("" + wallet, column(FinanceDatabase.URI_SHOPLIST, "account", monthly, null).get(0));
		// reopened and only the note changed: the place stays
		hold(lv, 0);
		action(lists.qa, 2);
		edit = next(lists, FinanceShopListEditor.class);
		// Opening again without touching the place must keep the stored location rather than
		// overwrite it.
		idle(150);
		((EditText) v(edit.get(), R.id.editText2)).setText("market");
		edit.pause();
		assertEquals("market", column(FinanceDatabase.URI_SHOPLIST, "note", monthly, null).get(0));
		assertEquals("25.03,121.56", column(FinanceDatabase.URI_SHOPLIST, "location", monthly, null).get(0));

		// reorder: the first list dragged to the end
		lc.pause().resume();
		// Lowest pos first with ties broken by _id, matching the order the list shows.
		String first = column(FinanceDatabase.URI_SHOPLIST, "name", null, "pos asc, _id asc").get(0);
		dragToEnd(lv, 0);
		idle(50);
		List<String> order = column(FinanceDatabase.URI_SHOPLIST, "name", null, "pos asc");
		// Dropping on the last row moves it to the end, and pos is renumbered 0, 1, 2 with no gap.
		assertEquals(first, order.get(2));
		assertEquals(Arrays.asList("0", "1", "2"), column(FinanceDatabase.URI_SHOPLIST, "pos", null, "pos asc"));

		// delete the copy and its item
		hold(lv, order.indexOf("Copy Weekly"));
		// Entry 4 deletes after a confirmation, taking the copy's items with it.
		action(lists.qa, 4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(150);
		assertEquals(2, column(FinanceDatabase.URI_SHOPLIST, "name", null, null).size());
		assertEquals(0, column(FinanceDatabase.URI_STUFFLIST, "stuff_id", "shop_list_id=" + copyId, null).size());
		assertEquals(2, lv.getCount());
	}

	/** Types a price into the amount field of a list row, as the user does, and leaves the field. */
	static void price(ListView lv, int pos, String text) {
		// performClick must give the field focus, as asserted, before the text goes in; focus is
		// then cleared as when the user moves on.
		EditText amount = row(lv, pos).findViewById(R.id.etAmount);
		amount.performClick();
		assertTrue(amount.hasFocus());
		amount.setText(text);
		amount.clearFocus();
	}

	/** Answers the account/payee/class question of a posting with the first account. */
	static void postWithFirstAccount(FinanceStuffList list, int button) throws Exception {
		// button1 posts one register row per checked item, button2 posts them as one split
		// transaction.
		v(list, button).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// The posting asks for account, payee and class in this dialog before writing anything.
		assertTrue(ask instanceof FinanceStuffSettingDialog);
		idle(20);
		((Spinner) ask.findViewById(R.id.spinner1)).setSelection(0);
		ask.findViewById(R.id.button1).performClick();
		idle(50);
	}

	/**
	 * Adds two items to a new list, prices them, raises Milk's quantity, checks both and posts
	 * them, then undoes Milk and posts it again as a split.
	 */
	@Test
	public void aShoppingListWithTwoItemsPostsThemToTheRegister() throws Exception {
		Finance_androidActivity a = launch(true).get();
		int wallet = account(a, "Wallet", 1);
		FinanceShopListView lists = shopLists(a).get();
		((EditText) v(lists, R.id.editName)).setText("Weekly");
		v(lists, R.id.imageView1).performClick();
		idle(150);
		tap(v(lists, R.id.listView1), 0);
		ActivityController<FinanceStuffList> c = next(lists, FinanceStuffList.class);
		FinanceStuffList list = c.get();
		for (String n : new String[] { "Milk", "Bread", "Milk" }) {
			((EditText) v(list, R.id.editText1)).setText(n);
			v(list, R.id.imageView1).performClick();
			idle(50);
		}
		// The repeated Milk is refused with a toast, leaving two items.
		assertEquals(list.getString(R.string.item_exist), ShadowToast.getTextOfLatestToast());
		ListView lv = v(list, R.id.listView1);
		assertEquals(2, lv.getCount());
		price(lv, 0, "2.5");
		price(lv, 1, "1.2");
		// ivAdd raises row 0's quantity by one, to 2.
		row(lv, 0).findViewById(R.id.ivAdd).performClick();
		idle(50);
		// The register bar stays hidden while no item is checked.
		assertEquals(View.GONE, v(list, R.id.linearLayoutRegister).getVisibility());
		row(lv, 0).findViewById(R.id.checkBox1).performClick();
		row(lv, 1).findViewById(R.id.checkBox1).performClick();
		idle(50);
		// Checked total: 2.5 × 2 + 1.2 = 6.2, which the default format shows as 6.
		assertEquals(list.getString(R.string.string_total) + ":6", ((TextView) v(list, R.id.tvTotal)).getText().toString());
		assertEquals(View.VISIBLE, v(list, R.id.linearLayoutRegister).getVisibility());

		// one register row an item: price times quantity, named after the item, and its price kept
		postWithFirstAccount(list, R.id.button1);
		// Negative and scaled by ten thousand: Milk 2.5 × 2 = 5 gives -50000, Bread 1.2 × 1 gives
		// -12000.
		assertEquals(Arrays.asList("-50000", "-12000"), column(FinanceDatabase.URI_REGISTER, "amount", "to_account=" + wallet, "_id asc"));
		assertEquals(Arrays.asList("Milk", "Bread"), column(FinanceDatabase.URI_REGISTER, "note", "to_account=" + wallet, "_id asc"));
		// History keeps the unit price, 2.5 as 25000, not the line total.
		assertEquals(Arrays.asList("25000", "12000"), column(FinanceDatabase.URI_STUFF_HISTORY, "price", null, "_id asc"));
		assertEquals(View.GONE, v(list, R.id.linearLayoutRegister).getVisibility());

		// undo the milk and post it again as one split transaction
		hold(lv, 0);
		// An item's entry 2 undoes its posting, deleting Milk's register row and leaving Bread's.
		action(list.qa, 2);
		assertEquals(Arrays.asList("Bread"), column(FinanceDatabase.URI_REGISTER, "note", "to_account=" + wallet, null));
		postWithFirstAccount(list, R.id.button2);
		// w6=1 marks the register row written as a split transaction.
		String split = "to_account=" + wallet + " and w6=1";
		assertEquals(Arrays.asList("-50000"), column(FinanceDatabase.URI_REGISTER, "amount", split, null));
		String seq = column(FinanceDatabase.URI_REGISTER, "seq", split, null).get(0);
		// The split rows point at the register row through its seq.
		assertEquals(Arrays.asList("-50000"), column(FinanceDatabase.URI_SPLIT, "amount", "register_seq=" + seq, null));
		// Pausing saves the item list; afterwards no item has register_id -1.
		c.pause();
		assertFalse(column(FinanceDatabase.URI_STUFFLIST, "register_id", null, null).contains("-1"));
	}

	@Test
	public void itemCategoryFromTheEditorShowsItsYearlyBudgetAndIsBooked() throws Exception {
		Finance_androidActivity a = launch(true).get();
		int wallet = account(a, "Wallet", 1);
		// Category 20 serves as the food category; the budget and the register row both point at
		// it.
		int food = 20;
		ContentValues cv = new ContentValues();
		cv.put("category_id", food);
		cv.put("w2", 1);
		cv.put("w4", 5);                                               // yearly
		// Twelve months of 1000000, that is 100 each, for 1,200 a year.
		for (int m = 1; m <= 12; m++)
			cv.put("month" + m, 1000000L);
		a.getContentResolver().insert(FinanceDatabase.URI_BUDGET, cv);
		Calendar jan = Calendar.getInstance();
		// January 1 at 01:00 of the current year, so the spending falls inside this year's budget.
		jan.set(jan.get(Calendar.YEAR), Calendar.JANUARY, 1, 1, 0, 0);
		cv = new ContentValues();
		cv.put("seq", 1);
		cv.put("to_account", wallet);
		cv.put("from_account", -1);
		// 50 already spent, as a negative amount.
		cv.put("amount", -500000L);
		cv.put("category_id", food);
		cv.put("time", jan.getTimeInMillis());
		a.getContentResolver().insert(FinanceDatabase.URI_REGISTER, cv);

		FinanceShopListView lists = shopLists(a).get();
		// The name field is empty, so the new list gets a generated name.
		v(lists, R.id.imageView1).performClick();
		idle(150);
		tap(v(lists, R.id.listView1), 0);
		ActivityController<FinanceStuffList> c = next(lists, FinanceStuffList.class);
		((EditText) v(c.get(), R.id.editText1)).setText("Milk");
		v(c.get(), R.id.imageView1).performClick();
		idle(50);
		ListView lv = v(c.get(), R.id.listView1);
		// An item without a category shows no budget bar.
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.linearlayoutBudget).getVisibility());

		// a tap opens the item in the catalogue editor, where it gets its price and category
		tap(lv, 0);
		FinanceStuffEditor ed = next(c.get(), FinanceStuffEditor.class).get();
		assertEquals(View.VISIBLE, v(ed, R.id.linearLayoutGps).getVisibility());
		((EditText) v(ed, R.id.editText2).findViewById(R.id.clearableEdit1)).setText("2");
		Spinner cat = v(ed, R.id.spinner1);
		// Category rows are maps whose "seq" is the category id as a string; the loop selects
		// food's row.
		for (int i = 0; i < cat.getCount(); i++)
			if (((Map<?, ?>) cat.getItemAtPosition(i)).get("seq").equals("" + food))
				cat.setSelection(i);
		// Back saves the item and leaves the editor; resuming the list shows the change.
		ed.onBackPressed();
		c.pause().resume();

		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.linearlayoutBudget).getVisibility());
		// Spent over yearly budget: 500000 and 12 × 1000000, scaled down, give 50 of 1,200.
		assertEquals("50/1,200", ((TextView) row(lv, 0).findViewById(R.id.textView1)).getText().toString());
		row(lv, 0).findViewById(R.id.checkBox1).performClick();
		idle(50);
		postWithFirstAccount(c.get(), R.id.button1);
		assertEquals(Arrays.asList("" + food), column(FinanceDatabase.URI_REGISTER, "category_id", "note='Milk'", null));
		// Price 2 at quantity 1 posts -20000, booked under the item's category.
		assertEquals(Arrays.asList("-20000"), column(FinanceDatabase.URI_REGISTER, "amount", "note='Milk'", null));
	}

	@Test
	public void stuffCatalogueWithUnitsBarcodeAndPriceHistory() throws Exception {
		Finance_androidActivity a = launch(true).get();
		shadowOf(a).clickMenuItem(R.id.menuViewStuff);
		ActivityController<FinanceStuffView> vc = next(a, FinanceStuffView.class);
		FinanceStuffView view = vc.get();
		v(view, R.id.btnNew).performClick();
		FinanceStuffEditor ed = next(view, FinanceStuffEditor.class).get();
		// Price history is disabled for an item not yet saved.
		assertFalse(v(ed, R.id.imageView7).isEnabled());
		((EditText) v(ed, R.id.etName)).setText("Milk");
		((EditText) v(ed, R.id.editText2).findViewById(R.id.clearableEdit1)).setText("30");
		((EditText) v(ed, R.id.EditText08).findViewById(R.id.clearableEdit1)).setText("2");
		((Spinner) v(ed, R.id.spinner2)).setSelection(2);          // litre
		// Choosing litre refills the display unit spinner, which needs the looper to run.
		idle(10);
		Spinner display = v(ed, R.id.spinner3);
		assertEquals(8, display.getCount());                           // the volume units only
		display.setSelection(0);                                       // per ml
		idle(10);
		// Price per display unit: 30 for 2 litres is 30 / 2000 ml = 0.015.
		assertEquals("0.015", ((TextView) v(ed, R.id.textView1)).getText().toString());

		// the barcode comes from the scanner app through the ZXing integration
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner());
		v(ed, R.id.imageView2).performClick();
		Intent scan = shadowOf(ed).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// The scanner's answer comes back in the SCAN_RESULT extra and fills the barcode field.
		shadowOf(ed).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4710088"));
		assertEquals("4710088", ((EditText) v(ed, R.id.EditText09)).getText().toString());
		ed.onBackPressed();
		assertTrue(ed.isFinishing());
		// Price 30 is stored scaled as 300000; the litre and per-ml choices are stored as units 3
		// and 2.
		assertEquals(Arrays.asList("300000"), column(FinanceDatabase.URI_STUFF, "price", "name='Milk'", null));
		assertEquals(Arrays.asList("3"), column(FinanceDatabase.URI_STUFF, "unit", "name='Milk'", null));
		assertEquals(Arrays.asList("2"), column(FinanceDatabase.URI_STUFF, "display_unit", "name='Milk'", null));
		assertEquals(Arrays.asList("4710088"), column(FinanceDatabase.URI_STUFF, "barcode", "name='Milk'", null));

		// three purchases at different prices, the oldest where the map can find it
		int id = Integer.parseInt(column(FinanceDatabase.URI_STUFF, "_id", "name='Milk'", null).get(0));
		long day = 86400000L, now = System.currentTimeMillis();
		// Price and time pairs, oldest first; only the 28 bought three days ago carries a place.
		long[][] bought = { { 280000, now - 3 * day }, { 350000, now - 2 * day }, { 300000, now - day } };
		for (long[] b : bought) {
			ContentValues cv = new ContentValues();
			cv.put("stuff_id", id);
			cv.put("price", b[0]);
			cv.put("time", b[1]);
			cv.put("location", b[0] == 280000 ? "25.03,121.56" : "");
			a.getContentResolver().insert(FinanceDatabase.URI_STUFF_HISTORY, cv);
		}
		// Resuming reloads the catalogue so the history rows count.
		vc.pause().resume();
		ListView lv = v(view, R.id.listView1);
		tap(lv, 0);
		ed = next(view, FinanceStuffEditor.class).get();
		assertEquals("Milk", ((EditText) v(ed, R.id.etName)).getText().toString());
		v(ed, R.id.imageView7).performClick();
		FinanceStuffHistory history = next(ed, FinanceStuffHistory.class).get();
		ListView hl = v(history, R.id.listView1);
		// The history lists newest first: 30, 35, 28.
		assertEquals(3, hl.getCount());
		String[] prices = { "30", "35", "28" };
		// 35 is the highest of the three and 28 the lowest; the newest, 30, carries no mark.
		String[] marks = { "none", "high", "low" };
		for (int i = 0; i < 3; i++) {
			assertEquals(prices[i], ((TextView) row(hl, i).findViewById(R.id.textView2)).getText().toString());
			assertEquals(marks[i], history.mList.get(i).get("mark"));
		}
		// Row 2 is the oldest purchase, the one with a place; its map icon opens a geo URI with
		// the coordinates as both point and query.
		row(hl, 2).findViewById(R.id.imageView2).performClick();
		assertEquals("geo:25.03,121.56?q=25.03,121.56", shadowOf(history).getNextStartedActivity().getData().toString());
	}

	/**
	 * Describes the scanner activity that the scan intent resolves to.
	 */
	static ResolveInfo scanner() {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		return ri;
	}
}
