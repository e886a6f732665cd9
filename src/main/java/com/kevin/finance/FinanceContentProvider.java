/*
 * Exposes a local SQLite finance database to other components through a content URI whose first
 * path segment names the table. The nested helper builds every table from the column lists in
 * FinanceDatabase on first install and walks the version steps on upgrade or downgrade. Insert,
 * update and delete each write through that helper, notify content observers, and then request a
 * broadcast. Those broadcast requests go through a Handler, so a burst of writes produces a single
 * delayed broadcast instead of one per write.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class FinanceContentProvider extends ContentProvider {
	private static final String TAG = "FinanceContentProvider";
	public static final String DATABASE_NAME = "finance.db";
	public static final String DATABASE_FULL_NAME = "/data/data/com.kevin.finance/databases/finance.db";
	/**
	 * Raising this number makes the helper run onUpgrade on existing databases, so each new value
	 * needs a matching oldVersion block there; fresh installs skip onUpgrade and get the current
	 * schema from createTables.
	 */
	public static final int DATABASE_VERSION = 11;

	/**
	 * Stays null until onCreate runs, so the CRUD methods depend on the framework calling onCreate
	 * before any of them.
	 */
	private DatabaseHelper mOpenHelper = null;

	/**
	 * The constructor only records the name and version; SQLiteOpenHelper opens the file on the
	 * first getReadableDatabase or getWritableDatabase call and chooses between onCreate,
	 * onUpgrade and onDowngrade at that point.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Log.d(TAG, "DatabaseHelper DATABASE_VERSION:" + DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "FinanceContentProvider created!!");
			createTables(db);
		}
		
		/**
		 * Creates the full current schema in one pass. Several tables share one column list: the
		 * memorized and register tables both use register_list, the three split tables use
		 * split_list, and both report filter tables use report_filter_list.
		 */
		public static void createTables(SQLiteDatabase db) {
			
			createSqliteTable(db, "finance_class", FinanceDatabase.class_list);
			createSqliteTable(db, "finance_category", FinanceDatabase.category_list);
			createSqliteTable(db, "finance_currency", FinanceDatabase.currency_list);
			createSqliteTable(db, "finance_currency_history", FinanceDatabase.currency_history_list);
			createSqliteTable(db, "finance_account", FinanceDatabase.account_list);
			createSqliteTable(db, "finance_payee", FinanceDatabase.payee_list);
			createSqliteTable(db, "finance_memorized_transaction", FinanceDatabase.register_list);
			createSqliteTable(db, "finance_register", FinanceDatabase.register_list);
			createSqliteTable(db, "finance_budget", FinanceDatabase.budget_list);
			createSqliteTable(db, "finance_transaction", FinanceDatabase.transaction_list);
			createSqliteTable(db, "finance_scheduled_transaction", FinanceDatabase.scheduled_transaction_list);
			createSqliteTable(db, "finance_report", FinanceDatabase.report_list);
			createSqliteTable(db, "finance_report_filter", FinanceDatabase.report_filter_list);
			createSqliteTable(db, "finance_associate_register", FinanceDatabase.associate_register_list);
			createSqliteTable(db, "finance_shoplist", FinanceDatabase.shop_list);
			createSqliteTable(db, "finance_stufflist", FinanceDatabase.stuff_list);
			createSqliteTable(db, "finance_recurring_daily", FinanceDatabase.recurring_daily_pattern_list);
			createSqliteTable(db, "finance_recurring_weekly", FinanceDatabase.recurring_weekly_pattern_list);
			createSqliteTable(db, "finance_recurring_monthly", FinanceDatabase.recurring_monthly_pattern_list);
			createSqliteTable(db, "finance_recurring_yearly", FinanceDatabase.recurring_yearly_pattern_list);
			
			createSqliteTable(db, "finance_split", FinanceDatabase.split_list);
			createSqliteTable(db, "finance_split_memorized", FinanceDatabase.split_list);
			createSqliteTable(db, "finance_split_recurring", FinanceDatabase.split_list);
			createSqliteTable(db, "finance_pdf_report", FinanceDatabase.pdf_report_list);
			createSqliteTable(db, "finance_pdf_report_filter", FinanceDatabase.report_filter_list);
			createSqliteTable(db, "finance_stuff", FinanceDatabase.stuff);
			createSqliteTable(db, "finance_stuff_history", FinanceDatabase.stuff_history);
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "performing downgrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
			if(oldVersion==9 && newVersion==8 ) {
				db.execSQL("drop table if exists finance_stuff;");
			}
			
			if(oldVersion==8 && newVersion==7 ) {
				db.execSQL("drop table if exists finance_pdf_report;");
				db.execSQL("drop table if exists finance_pdf_report_filter;");
			}
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			Log.d(TAG, "FinanceContentProivder onUpgrade");
			
			if(oldVersion<2) {
				createSqliteTable(db, "finance_associate_register", FinanceDatabase.associate_register_list);
			}
			
			if( oldVersion<3 ) {
				createSqliteTable(db, "finance_shoplist", FinanceDatabase.shop_list);
				createSqliteTable(db, "finance_stufflist", FinanceDatabase.stuff_list);
			}
			
			// Dropping before recreating discards any rows in these scheduling tables, because the
			// plain create statement would fail on a table that already exists.
			if( oldVersion<5 ) {
				db.execSQL("drop table if exists finance_scheduled_transaction;");
				db.execSQL("drop table if exists finance_recurring_daily;");
				db.execSQL("drop table if exists finance_recurring_weekly;");
				db.execSQL("drop table if exists finance_recurring_monthly;");
				db.execSQL("drop table if exists finance_recurring_yearly;");
				
				createSqliteTable(db, "finance_scheduled_transaction", FinanceDatabase.scheduled_transaction_list);
				createSqliteTable(db, "finance_recurring_daily", FinanceDatabase.recurring_daily_pattern_list);
				createSqliteTable(db, "finance_recurring_weekly", FinanceDatabase.recurring_weekly_pattern_list);
				createSqliteTable(db, "finance_recurring_monthly", FinanceDatabase.recurring_monthly_pattern_list);
				createSqliteTable(db, "finance_recurring_yearly", FinanceDatabase.recurring_yearly_pattern_list);
			}
			if( oldVersion<6 ) {

				createSqliteTable(db, "finance_split", FinanceDatabase.split_list);
			}

			if( oldVersion<7 ) {

				createSqliteTable(db, "finance_split_memorized", FinanceDatabase.split_list);
				createSqliteTable(db, "finance_split_recurring", FinanceDatabase.split_list);
			}
			if( oldVersion<8 ) {
				Log.d(TAG, "upgrade to 8");
				createSqliteTable(db, "finance_pdf_report", FinanceDatabase.pdf_report_list);
				createSqliteTable(db, "finance_pdf_report_filter", FinanceDatabase.report_filter_list);
			}

			if( oldVersion<9 ) {
				Log.d(TAG, "upgrade to 9");
				db.execSQL("drop table if exists finance_shoplist;");
				db.execSQL("drop table if exists finance_stufflist;");
				db.execSQL("drop table if exists finance_stuff;");
				db.execSQL("drop table if exists finance_stuff_history;");

				createSqliteTable(db, "finance_shoplist", FinanceDatabase.shop_list);
				createSqliteTable(db, "finance_stufflist", FinanceDatabase.stuff_list);
				createSqliteTable(db, "finance_stuff", FinanceDatabase.stuff);
				createSqliteTable(db, "finance_stuff_history", FinanceDatabase.stuff_history);
			}
			// Starts at list index 9, so only shop_list entries from the tenth onward are checked
			// and added; earlier entries are assumed to exist since version 3.
			if( oldVersion<10 ) {
				alterSqliteTable(db, "finance_shoplist", FinanceDatabase.shop_list, 9);
			}
			// Uses the if-not-exists form because databases that passed through the <8 step
			// already have this table, and a plain create would throw there.
			if( oldVersion<11 ) {
				createSqliteTableIfNotExist(db, "finance_pdf_report_filter", FinanceDatabase.report_filter_list);
			}
		}

		/**
		 * Builds a statement shaped like "create table T(_id INTEGER PRIMARY KEY,a INTEGER,b TEXT,
		 * seq INTEGER );", which always puts _id first and seq last around the listed columns.
		 * Each listed column adds its name plus a type with a trailing comma. Short, word, amount
		 * and byte map to INTEGER, UTF to TEXT, time to NUMERIC and rate to FLOAT; any other type
		 * is only logged. It throws if the table already exists.
		 */
		public static void createSqliteTable(SQLiteDatabase db,
				String table_name, List<RecordStruct> list) {
			String create_stat = "create table " + table_name
					+ "(_id INTEGER PRIMARY KEY,";
			for (RecordStruct rs : list) {
				create_stat += rs.m_name;
				switch (rs.m_type) {
				case RecordStruct.TYPE_SHORT:
				case RecordStruct.TYPE_WORD:
				case RecordStruct.TYPE_AMOUNT:
				case RecordStruct.TYPE_BYTE:
					create_stat += " INTEGER,";
					break;
				case RecordStruct.TYPE_UTF:
					create_stat += " TEXT,";
					break;
				case RecordStruct.TYPE_TIME:
					create_stat += " NUMERIC,";
					break;
				case RecordStruct.TYPE_RATE:
					create_stat += " FLOAT,";
					break;
				default:
					Log.e(TAG, "Error type!" + rs.m_type);
				}
			}
			create_stat += " seq INTEGER );";

			db.execSQL(create_stat);
		}
		
		/**
		 * Builds the same statement as createSqliteTable but with "if not exists", so running it
		 * against an existing table leaves that table and its rows unchanged.
		 */
		public static void createSqliteTableIfNotExist(SQLiteDatabase db,
				String table_name, List<RecordStruct> list) {
			String create_stat = "create table if not exists " + table_name
					+ "(_id INTEGER PRIMARY KEY,";
			for (RecordStruct rs : list) {
				create_stat += rs.m_name;
				switch (rs.m_type) {
				case RecordStruct.TYPE_SHORT:
				case RecordStruct.TYPE_WORD:
				case RecordStruct.TYPE_AMOUNT:
				case RecordStruct.TYPE_BYTE:
					create_stat += " INTEGER,";
					break;
				case RecordStruct.TYPE_UTF:
					create_stat += " TEXT,";
					break;
				case RecordStruct.TYPE_TIME:
					create_stat += " NUMERIC,";
					break;
				case RecordStruct.TYPE_RATE:
					create_stat += " FLOAT,";
					break;
				default:
					Log.e(TAG, "Error type!" + rs.m_type);
				}
			}
			create_stat += " seq INTEGER );";

			db.execSQL(create_stat);
		}
		
		private void alterSqliteTable(SQLiteDatabase db,
				String table_name, List<RecordStruct> list, int startPos) {
			Log.d(TAG, "alterSqliteTable! " + table_name);
			String alter_stat;
			// The table is queried only to read its column names from the cursor; getColumnIndex
			// returns -1 for a name the table lacks.
			Cursor c = db.query(table_name, null, null, null, null, null, null);
			if( c != null ) {
				// add every column from startPos on that the table does not have yet
				for( int i = startPos; i < list.size(); i++ ) {
					RecordStruct rs = list.get(i);
					if( c.getColumnIndex(rs.m_name) == -1 ) {
						Log.d(TAG, "alter column " + rs.m_name);
						alter_stat = "alter table " + table_name;
						alter_stat += " add column " + rs.m_name;
						switch (rs.m_type) {
						case RecordStruct.TYPE_SHORT:
						case RecordStruct.TYPE_WORD:
						case RecordStruct.TYPE_AMOUNT:
						case RecordStruct.TYPE_BYTE:
							alter_stat += " INTEGER";
							break;
						case RecordStruct.TYPE_UTF:
							alter_stat += " TEXT";
							break;
						case RecordStruct.TYPE_TIME:
							alter_stat += " NUMERIC";
							break;
						case RecordStruct.TYPE_RATE:
							alter_stat += " FLOAT";
							break;
						default:
							Log.e(TAG, "Error type!" + rs.m_type);
						}
						alter_stat += ";";
						db.execSQL(alter_stat);
					}
				}
				
			}
			
			c.close();
		}

	}

	static final int MSG_DATABASE_CHANGED = 0;
	static final int MSG_DELAY = 1000;

	/**
	 * Only logs corruption and takes no other action.
	 */
	@SuppressLint("NewApi")
	class ErrorHandler implements DatabaseErrorHandler {

		@Override
		public void onCorruption(SQLiteDatabase dbObj) {
			Log.e(TAG, "Database Corruption!!");

		}

	}

	/**
	 * Runs on the thread whose Looper was current when the provider was constructed. When the
	 * delayed message arrives, it sends one app-wide broadcast for all writes since the last one.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DATABASE_CHANGED:
				Intent act = new Intent();
				act.setAction("com.kevin.finance.DATABASE_CHANGED");
				getContext().sendBroadcast(act);

				break;
			}
		}

	};

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		List<String> paths = uri.getPathSegments();
		int rows = 0;

		if (paths.size() > 0) {
			if (FinanceDatabase.mTableList.indexOf(paths.get(0)) >= 0) {
				SQLiteDatabase db = mOpenHelper.getWritableDatabase();
				String table = paths.get(0);

				rows = db.delete(table, selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				sendBroadcast(uri.toString() + "[selection]:" + selection);
			}
		}

		return rows;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> paths = uri.getPathSegments();
		Uri row_uri = null;

		if (paths.size() > 0 && FinanceDatabase.mTableList.indexOf(paths.get(0)) >= 0) {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			String table = paths.get(0);

			// The empty string is passed as the null-column hack, which SQLite uses only when
			// values is empty.
			long row = db.insert(table, "", values);
			if (row > 0) {

				row_uri = ContentUris.withAppendedId(
						Uri.parse("content://com.kevin.finance.provider/"
								+ table), row);

				getContext().getContentResolver().notifyChange(row_uri,
						null);
				sendBroadcast(uri.toString() + " CV:" + values.toString());
			} else {
				Log.e(TAG, "no match table for " + table);
			}

		} else {
			Log.e(TAG, "Unknown table name " + uri);
		}

		return row_uri;

	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper; the database is not opened until the first query or write
		// asks for it.
		mOpenHelper = new DatabaseHelper(getContext());
		Log.d(TAG, "FinanceContentProvider onCreate!");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Returns null when the table query throws, so callers must handle a null cursor.
		Cursor c = null;
		List<String> paths = uri.getPathSegments();

		if (paths.size() > 0 && FinanceDatabase.mTableList.indexOf(paths.get(0)) >= 0) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			String table = paths.get(0);
			qb.setTables(table);
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();

			try {
				c = qb.query(db, projection, selection, selectionArgs,
						null, null, sortOrder);

				// Registers the request URI so that the notifyChange calls in delete and update on
				// the same URI make observers of this cursor reload.
				c.setNotificationUri(getContext().getContentResolver(), uri);
			} catch (Exception e) {
				Log.e(TAG, "Error");
				c = null;
			}
		} else {
			// a first path segment that is no known table is run as raw SQL
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			String query = uri.getPathSegments().get(0);
			Log.d(TAG, "Perform raw query: " + query);
			c = db.rawQuery(query, null);
		}

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		List<String> paths = uri.getPathSegments();
		int rows = 0;

		if (paths.size() > 0) {
			if (FinanceDatabase.mTableList.indexOf(paths.get(0)) >= 0) {
				SQLiteDatabase db = mOpenHelper.getWritableDatabase();
				String table = paths.get(0);

				rows = db.update(table, values, selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				sendBroadcast(uri.toString() + "[selection]:" + selection
						+ " CV:" + values.toString());
			}
		}

		return rows;
	}

	/**
	 * The info argument is not passed to the broadcast. Each call cancels any pending message and
	 * reposts it with a 1000 ms delay, so writes at 0, 400 and 900 ms give one broadcast at about
	 * 1900 ms.
	 */
	void sendBroadcast(String info) {

		// coalesce changes into a single delayed broadcast
		mHandler.removeMessages(MSG_DATABASE_CHANGED);
		mHandler.sendEmptyMessageDelayed(MSG_DATABASE_CHANGED, MSG_DELAY);
	}

}
