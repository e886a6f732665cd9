/*
 * Exercises the database menu's jobs (backup, CSV export, restore, imports from two outside
 * formats, cleaning) and Dropbox sync against a running Finance_androidActivity under Robolectric.
 * Helpers start the activity, open menu lines, press dialog buttons and poll until background work
 * settles. Jobs that replace the database make the activity finish and ask for a new start, which
 * restart() carries out. Sync tests keep their Dropbox files in a temporary folder named by the
 * "dropbox.stub.dir" system property, so what was uploaded can be read back from disk. Shared
 * preferences hold the sync revision and the modified flag.
 */
package com.kevin.finance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Backup, restore, import, cleaning and Dropbox sync, from the database menu and the options. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Controller and instance of the activity now on screen; start() and restart() replace both,
	 * so helpers always act on the newest one.
	 */
	ActivityController<Finance_androidActivity> ctl;
	Finance_androidActivity main;
	/**
	 * Folder on external storage where backups, CSV files and .fbak imports are written and then
	 * looked for.
	 */
	File sd;

	@Before
	public void setUp() throws Exception {
		// A fresh temporary folder per test, so no Dropbox file survives into the next test.
		System.setProperty("dropbox.stub.dir", tmp.newFolder().getPath());
		// The two static Dropbox client fields outlive a single test, so both are set back to null
		// before each test starts.
		Field api = Finance_androidActivity.class.getDeclaredField("mDropboxApi");
		api.setAccessible(true);
		api.set(null, null);
		DropBoxDialog.mApi = null;
		sd = new File(Environment.getExternalStorageDirectory(), "kafinance");
	}

	@After
	public void tearDown() {
		System.clearProperty("dropbox.stub.dir");
	}

	/**
	 * A null intent builds a plain launch; restart() passes the intent the old activity fired.
	 */
	void start(Intent i) {
		ctl = i == null ? Robolectric.buildActivity(Finance_androidActivity.class).setup()
				: Robolectric.buildActivity(Finance_androidActivity.class, i).setup();
		main = ctl.get();
	}

	/** Starts the program and waits for its tabs. */
	void startProgram() throws Exception {
		start(null);
		waitFor(() -> main.mUiInitialed);
	}

	/** Takes the restart the program asked for: the old screen goes away after the new one is up, as on a device. */
	void restart(boolean waitForTabs) throws Exception {
		// Jobs that replace the database first finish the activity, so this wait also shows that
		// the job went through.
		waitFor(() -> main.isFinishing());
		// getNextStartedActivity takes the intent off the queue, so a later call sees only newer
		// starts.
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Finance_androidActivity.class.getName(), i.getComponent().getClassName());
		ActivityController<Finance_androidActivity> old = ctl.pause();
		start(i);
		old.stop().destroy();
		// Callers pass false when a sync dialog must be answered before the tabs can come up.
		if (waitForTabs)
			waitFor(() -> main.mUiInitialed);
	}

	/**
	 * Polls up to 500 times, each round calling FinanceLauncher.idle(10), and stops early once the
	 * condition holds; the final assert fails the test if it never did.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			FinanceLauncher.idle(10);
		assertTrue(done.getAsBoolean());
	}

	/** Options menu "database" entry, then the given line of R.array.tool_options. */
	void databaseMenu(int which) {
		shadowOf(main).clickMenuItem(R.id.menuDatabase);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so the job has run by the time
		// this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pairs alternate column name and value, so their count must be even; an odd count makes
	 * pairs[i + 1] run past the end. Every value is stored as its String.valueOf text.
	 */
	void add(Uri uri, Object... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		main.getContentResolver().insert(uri, cv);
	}

	void addAccount(int seq, String name) {
		add(FinanceDatabase.URI_ACCOUNT, "seq", seq, "name", name, "type", 0, "status", 1, "currency_idx", 0,
				"initial_amount", 0, "time", System.currentTimeMillis());
	}

	void addRegister(int seq, String note, long amount) {
		add(FinanceDatabase.URI_REGISTER, "seq", seq, "note", note, "amount", amount, "to_account", 1,
				"from_account", -1, "category_id", -1, "class_id", -1, "payee_idx", -1, "time", System.currentTimeMillis());
	}

	/**
	 * Sorting by _id puts rows in insertion order, and each value comes back as a string, so
	 * amounts are compared as text.
	 */
	List<String> column(Uri uri, String col) {
		Cursor c = main.getContentResolver().query(uri, new String[] { col }, null, null, "_id asc");
		List<String> l = new ArrayList<String>();
		while (c.moveToNext())
			l.add(c.getString(0));
		c.close();
		return l;
	}

	SharedPreferences prefs() {
		return FinanceUtility.getPreferences();
	}

	/** Ticks "Dropbox sync" in the options (the sign-in stand-in answers at once) and returns to the program. */
	void dropboxOption(boolean on) {
		shadowOf(main).clickMenuItem(R.id.menuOptionMenu);
		Intent i = shadowOf(main).getNextStartedActivity();
		ActivityController<FinanceOptions> oc = Robolectric.buildActivity(FinanceOptions.class, i).setup();
		CheckBox cb = (CheckBox) oc.get().findViewById(R.id.cbDropboxSync);
		// Fails if the box already shows the wanted state, since a click would then turn it the
		// wrong way.
		assertEquals(!on, cb.isChecked());
		cb.performClick();
		oc.pause().resume();
		oc.get().findViewById(R.id.btnOk).performClick();
		// Hands the options screen's result code back to the main activity together with the
		// intent that opened it.
		shadowOf(main).receiveResult(i, shadowOf(oc.get()).getResultCode(), null);
		oc.pause().stop().destroy();
	}

	/**
	 * A change while sync is on is uploaded 5 s later; waits for the server revision it makes and for
	 * every sync thread (ticking the option starts one too) to end.
	 */
	void changeAndUpload(int seq, String note, int rev) throws Exception {
		addRegister(seq, note, 10000);
		// Seven seconds of main-looper time covers the 5 s upload delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		waitFor(() -> prefs().getInt(Finance_androidActivity.KEY_LOCAL_DB_VERSION, -1) == rev
				&& !FinanceLauncher.running(Finance_androidActivity.HandleDropboxSync.class));
		// Defaults to true, so a missing flag fails as well as one still set.
		assertFalse(prefs().getBoolean(Finance_androidActivity.KEY_DATABASE_MODIFIED, true));
	}

	@Test
	public void backUpByHandAndAutomaticallyThenRestore() throws Exception {
		startProgram();
		addAccount(1, "Cash");
		addRegister(1, "lunch", 123400);
		databaseMenu(0);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.editText1)).setText("before.db");
		ok(name);
		File backup = new File(sd, "before.db");
		// The file starts with the 15 bytes "SQLite format 3" that begin every SQLite database
		// file, so the backup is a database copy and not an export.
		assertEquals("SQLite format 3", new String(Arrays.copyOf(Files.readAllBytes(backup.toPath()), 15)));

		addRegister(2, "dinner", 50000);
		databaseMenu(2);
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("before.db", files.getListView().getAdapter().getItem(0));
		shadowOf(files).clickOnItem(0);
		restart(true);
		assertEquals(Arrays.asList("lunch"), column(FinanceDatabase.URI_REGISTER, "note"));
		// Besides the restored data, a file under FinanceUtility.defaultBackupFileName() is found
		// in the same folder afterwards.
		assertTrue(new File(sd, FinanceUtility.defaultBackupFileName()).isFile());
	}

	@Test
	public void restoreRefusesAFileThatIsNotADatabase() throws Exception {
		startProgram();
		addRegister(1, "lunch", 123400);
		Files.write(new File(sd, "notes.db").toPath(), "just text".getBytes());
		shadowOf(main).clickMenuItem(R.id.menuDatabase);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(6, menu.getListView().getCount()); // no cloud restore while sync is off
		shadowOf(menu).clickOnItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Lets any pending work run; the activity must not be finishing, so no restart was asked
		// for and the data is unchanged.
		FinanceLauncher.idle(0);
		assertFalse(main.isFinishing());
		assertEquals(Arrays.asList("lunch"), column(FinanceDatabase.URI_REGISTER, "note"));
	}

	@Test
	public void exportCsv() throws Exception {
		startProgram();
		addAccount(1, "Cash");
		addRegister(1, "lunch", 120000);
		addRegister(2, "bus", -50000);
		databaseMenu(1);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.editText1)).setText("rows.csv");
		ok(name);
		List<String> lines = Files.readAllLines(new File(sd, "rows.csv").toPath());
		// One header line plus one line per register row.
		assertEquals(3, lines.size());
		// Tab-separated columns with the note in quotes; the stored amount 120000 shows as 12 and
		// -50000 as -5, a factor of 10000.
		assertTrue(lines.get(1), lines.get(1).matches("Cash\t.+\t12\t\t\"lunch\"\t.+"));
		assertTrue(lines.get(2), lines.get(2).matches("Cash\t.+\t-5\t\t\"bus\"\t.+"));
	}

	@Test
	public void importCwMoneyDatabase() throws Exception {
		startProgram();
		// The import looks for CWMoney files under cwmoney/backup on external storage, so the test
		// database is built there with just the tables and columns the reader queries.
		File dir = new File(Environment.getExternalStorageDirectory(), "cwmoney/backup");
		dir.mkdirs();
		SQLiteDatabase cw = SQLiteDatabase.openOrCreateDatabase(new File(dir, "cw.sdb"), null);
		cw.execSQL("create table acc_table (_id integer, acctext text, accnote text, accinit integer, accrate text, accsort integer)");
		cw.execSQL("create table kind_table (_id integer, kindtext text, sort integer)");
		cw.execSQL("create table kinds_table (_id integer, kindid integer, kindstext text, sort integer)");
		cw.execSQL("create table in_kind_table (_id integer, kindtext text, sort integer)");
		cw.execSQL("create table in_kinds_table (_id integer, kindid integer, kindstext text, sort integer)");
		cw.execSQL("create table item_table (_id integer, itemtext text)");
		cw.execSQL("create table rec_table (_id integer, i_money integer, i_type integer, i_create text, i_account integer,"
				+ " i_item integer, i_remark text, i_rev1 integer, i_kind integer, i_kinds integer)");
		cw.execSQL("insert into acc_table values (7, 'Wallet', '', 100, '1', 0)");
		cw.execSQL("insert into kind_table values (3, 'Food', 0)");
		cw.execSQL("insert into kinds_table values (4, 3, 'Lunch', 0)");
		cw.execSQL("insert into item_table values (1, 'Work')");
		cw.execSQL("insert into rec_table values (1, 25, 1, '2014/03/07 12:00:00', 7, 1, 'noodles', 0, 3, 4)");
		// a record whose main category is gone is still imported
		cw.execSQL("insert into rec_table values (2, 8, 1, '2014/03/08 12:00:00', 7, 1, 'tea', 0, 9, 1)");
		cw.close();

		databaseMenu(4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		restart(true);
		assertEquals(Arrays.asList("Wallet"), column(FinanceDatabase.URI_ACCOUNT, "name"));
		Cursor c = main.getContentResolver().query(FinanceDatabase.URI_REGISTER, null, "note=?", new String[] { "noodles" }, null);
		assertTrue(c.moveToFirst());
		// CWMoney money 25 with i_type 1 becomes 25 × 10000 = 250000 and is stored negative,
		// -250000.
		assertEquals(-250000L, c.getLong(c.getColumnIndex("amount")));
		// The i_create text is parsed to the minute in local time, so 2014/03/07 12:00:00 matches
		// the same moment formatted without seconds.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").parse("2014/03/07 12:00").getTime(), c.getLong(c.getColumnIndex("time")));
		// i_kinds 4 maps to the subcategory "Lunch", and i_item 1 to the class "Work".
		assertEquals("Lunch", FinanceUtility.getCategoryStringBySeq(c.getInt(c.getColumnIndex("category_id"))));
		assertEquals("Work", FinanceUtility.getClassStringById(c.getInt(c.getColumnIndex("class_id"))));
		c.close();
		assertTrue(column(FinanceDatabase.URI_REGISTER, "note").contains("tea"));
	}

	@Test
	public void importBackupFile() throws Exception {
		startProgram();
		addAccount(1, "Old");
		// The .fbak content is built in little-endian order, and only the bytes written up to
		// position() are saved to old.fbak.
		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		b.put("TADF".getBytes()).putInt(0).putInt(0).put(new byte[245]);
		b.putInt(2).putInt(0).putInt(1).putInt(0).putInt(5).putInt(0).putInt(0);
		b.putInt(0).putInt(1);
		record(b, FinanceDatabase.account_list, Map.of("name", "Savings", "status", 1));
		b.putInt(9).putInt(0).putInt(4).putInt(0).putInt(3).putInt(2);
		record(b, FinanceDatabase.register_list, Map.of("note", "rent", "to_account", 0, "from_account", -1, "amount", 990000));
		record(b, FinanceDatabase.register_list, Map.of("note", "fee", "to_account", 0, "from_account", -1, "amount", -1234599));
		b.putInt(6).putInt(0).putInt(7).putInt(0).putInt(8).putInt(0);
		b.put(new byte[] { 0x16, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 }).putInt(0);
		Files.write(new File(sd, "old.fbak").toPath(), Arrays.copyOf(b.array(), b.position()));

		databaseMenu(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		restart(true);
		// The import replaces the database, so the account "Old" added first is gone and only the
		// imported "Savings" remains.
		assertEquals(Arrays.asList("Savings"), column(FinanceDatabase.URI_ACCOUNT, "name"));
		assertEquals(Arrays.asList("rent", "fee"), column(FinanceDatabase.URI_REGISTER, "note"));
		// amounts are rounded to whole cents, negative ones away from zero as well
		assertEquals(Arrays.asList("990000", "-1234600"), column(FinanceDatabase.URI_REGISTER, "amount"));
	}

	/** Writes one record of a .fbak section, field by field as FinanceBackupFileReader reads it. */
	static void record(ByteBuffer b, List<RecordStruct> fields, Map<String, Object> values) {
		// Each field type writes a fixed shape: 0 a short zero, 1 an int, 2 the value as a
		// sign-extended long split into high then low int, 3 and 4 fixed doubles, 5 the bytes ff
		// fe ff, a one-byte length and then the chars, 6 a single zero byte. For -1234599 type 2
		// writes high int -1 then low int -1234599; for 990000 it writes 0 then 990000.
		for (RecordStruct f : fields) {
			Object v = values.get(f.m_name);
			switch (f.m_type) {
			case 0: b.putShort((short) 0); break;
			case 1: b.putInt(v == null ? 0 : (Integer) v); break;
			case 2: long a = v == null ? 0 : (Integer) v; b.putInt((int) (a >> 32)).putInt((int) a); break;
			case 3: b.putDouble(41700); break;
			case 4: b.putDouble(1); break;
			case 5:
				// A missing string value is written as length 0 with no chars, and the length byte
				// limits strings to 255 chars.
				String s = v == null ? "" : (String) v;
				b.put((byte) 0xff).put((byte) 0xfe).put((byte) 0xff).put((byte) s.length());
				for (char ch : s.toCharArray())
					b.putChar(ch);
				break;
			case 6: b.put((byte) 0); break;
			}
		}
	}

	@Test
	public void cleanDatabaseKeepsTheTickedTables() throws Exception {
		startProgram();
		addAccount(1, "Cash");
		addRegister(1, "lunch", 123400);
		add(FinanceDatabase.URI_PAYEE, "seq", 1, "name", "Shop");
		int categories = column(FinanceDatabase.URI_CATEGORY, "name").size();
		databaseMenu(5);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) d.findViewById(R.id.checkBox1)).setChecked(true);
		ok(d);
		restart(true);
		assertEquals(0, column(FinanceDatabase.URI_REGISTER, "note").size());
		assertEquals(0, column(FinanceDatabase.URI_ACCOUNT, "name").size());
		assertEquals(0, column(FinanceDatabase.URI_PAYEE, "name").size());
		assertEquals(categories, column(FinanceDatabase.URI_CATEGORY, "name").size());
	}

	@Test
	public void syncUploadThenDownloadOnEmptiedDatabaseThenUnlink() throws Exception {
		startProgram();
		addAccount(1, "Cash");
		dropboxOption(true);
		assertTrue(FinanceUtility.getDropboxSync());
		changeAndUpload(1, "lunch", 1);
		// The upload lands as files/sync/kainfnace_sync.db under the Dropbox folder.
		assertTrue(new File(System.getProperty("dropbox.stub.dir"), "files/sync/kainfnace_sync.db").isFile());

		// Cleaning with no box ticked empties the database; on the next start sync offers the
		// server copy before the tabs appear, hence restart(false).
		databaseMenu(5);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		restart(false);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinanceDropboxSyncDialog);
		Dialog sync = ShadowDialog.getLatestDialog();
		// radio0 followed by button2 takes the server copy, which brings back "lunch" and revision
		// 1.
		sync.findViewById(R.id.radio0).performClick();
		sync.findViewById(R.id.button2).performClick();
		waitFor(() -> main.mUiInitialed);
		assertEquals(Arrays.asList("lunch"), column(FinanceDatabase.URI_REGISTER, "note"));
		assertEquals(1, prefs().getInt(Finance_androidActivity.KEY_LOCAL_DB_VERSION, -1));

		dropboxOption(false);
		assertFalse(FinanceUtility.getDropboxSync());
		// Turning sync off also unlinks the session and removes the stored key.
		assertFalse(Finance_androidActivity.getDropboxApi().getSession().isLinked());
		assertNull(prefs().getString(Finance_androidActivity.KEY_DROPBOX_KEY_NAME, null));
	}

	@Test
	public void whenBothCopiesChangedTheUserChoosesWhichToKeep() throws Exception {
		startProgram();
		addAccount(1, "Cash");
		dropboxOption(true);
		changeAndUpload(1, "lunch", 1);
		File db = main.getDatabasePath(FinanceContentProvider.DATABASE_NAME);
		File other = tmp.newFile();
		Files.write(other.toPath(), "another device".getBytes());
		// Overwriting the server file behind the activity's back, then changing the local
		// database, leaves both copies changed and brings up the sync dialog.
		Finance_androidActivity.getDropboxApi().putFileOverwriteRequest(Finance_androidActivity.DROPBOX_FULL_PATH,
				new FileInputStream(other), other.length(), null).upload();
		addRegister(2, "dinner", 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinanceDropboxSyncDialog);
		Dialog sync = ShadowDialog.getLatestDialog();
		// radio1 keeps the local copy; the wait for revision 3 counts one revision for the direct
		// upload and one for pushing the local copy, and the server file must then match the local
		// database byte for byte.
		sync.findViewById(R.id.radio1).performClick();
		sync.findViewById(R.id.button2).performClick();
		waitFor(() -> prefs().getInt(Finance_androidActivity.KEY_LOCAL_DB_VERSION, -1) == 3);
		assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(
				new File(System.getProperty("dropbox.stub.dir"), "files/sync/kainfnace_sync.db").toPath()));
	}

	@Test
	public void restoreAnOlderRevision() throws Exception {
		startProgram();
		addAccount(1, "Cash");
		dropboxOption(true);
		changeAndUpload(1, "lunch", 1);
		changeAndUpload(2, "dinner", 2);

		databaseMenu(6);
		Dialog revs = ShadowDialog.getLatestDialog();
		assertTrue(revs instanceof FinanceDropboxRevListDialog);
		ListView list = (ListView) revs.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		// Two revisions exist, but only one line is offered; restoring it brings back the data as
		// of the first upload.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// Clearing the latest dialog lets the next wait see only the confirmation that button1
		// opens.
		ShadowAlertDialog.reset();
		revs.findViewById(R.id.button1).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		restart(true);
		assertEquals(Arrays.asList("lunch"), column(FinanceDatabase.URI_REGISTER, "note"));
		// After the restore the local revision reads 3, past both uploads.
		assertEquals(3, prefs().getInt(Finance_androidActivity.KEY_LOCAL_DB_VERSION, -1));
	}

	@Test
	public void exportAndImportANamedFile() throws Exception {
		startProgram();
		addAccount(1, "Cash");
		addRegister(1, "lunch", 123400);
		// DropBoxDialog is started directly with isExport, so its result never reaches the main
		// activity by itself.
		DropBoxDialog export = Robolectric.buildActivity(DropBoxDialog.class, new Intent().putExtra("isExport", true)).setup().get();
		export.findViewById(R.id.button1).performClick();
		waitFor(() -> export.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(export).getResultCode());

		addRegister(2, "dinner", 50000);
		DropBoxDialog imp = Robolectric.buildActivity(DropBoxDialog.class, new Intent().putExtra("isExport", false)).setup().get();
		ListView list = (ListView) imp.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		// The exported file is listed under FinanceUtility.defaultBackupFileName(); each list
		// entry is a map whose "name" key holds the file name.
		assertEquals(FinanceUtility.defaultBackupFileName(), ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
		list.performItemClick(null, 0, 0);
		imp.findViewById(R.id.button1).performClick();
		waitFor(() -> imp.isFinishing());
		assertEquals(1, shadowOf(imp).getResultCode());
		// The dialog was not launched from the main activity, so its result code 1 is passed on by
		// hand with request code 2, which then makes the activity restart with the imported data.
		main.onActivityResult(2 /* REQ_CODE_DROPBOX */, 1, null);
		restart(true);
		assertEquals(Arrays.asList("lunch"), column(FinanceDatabase.URI_REGISTER, "note"));
	}
}
