/*
 * Converts a read-only source SQLite database of accounts, categories, items and records into this
 * app's finance schema. The result is built in a temporary database file, which is then copied
 * over the app's own database. The constructor stores the context, path and handler in static
 * fields and runs the whole import synchronously. importCWMoneyDb creates tables and default rows,
 * then calls the converters in a fixed order, because later steps look up ids in static
 * SparseIntArray maps that earlier ones fill. Progress and failures are posted to the handler as
 * Messages throughout.
 */
package com.kevin.finance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * Every member is static, so each new instance replaces the context, path, handler and lookup maps
 * that all the static methods read.
 */
public class CWMoneyDbReader {
    static Context mCtx;
    static Handler mHandler;
    /**
     * Path of the source database, which importCWMoneyDb opens read-only.
     */
    static String mPath;
    /**
     * Temporary file path where the new database is built before it is copied into the app's
     * database location.
     */
    static String mTmpDbPath;
    
    /**
     * mIncome and mExpense are keyed by source main category _id. Each value maps a source
     * subcategory _id to the seq given to the new subcategory row. convertCategory fills them and
     * convertRegister reads them.
     */
    static SparseArray<SparseIntArray> mIncome;
    static SparseArray<SparseIntArray> mExpense;
    /**
     * Last main step posted by sendProgressMessage; secondary updates and the constructor's error
     * path resend it.
     */
    static private int mLastMainProgress = 0;
    /**
     * Last secondary value posted, kept so that repeated values are not sent again.
     */
    static private int mLastSecProgress = 0;

    /**
     * Maps a source item _id to the new class seq; filled by convertClass.
     */
    static SparseIntArray mClassArray;
    /**
     * Maps a source account _id to the new account seq (cursor position + 1); filled by
     * convertAccount.
     */
    static SparseIntArray mAccountArray;
    /**
     * Maps a source main category _id to the idx of the new category row. Subcategories use that
     * idx as parent_idx and are skipped when their parent is missing from the map.
     */
    static SparseIntArray mExpenseCwId2Idx;
    static SparseIntArray mIncomeCwId2Idx;

    static final String TAG = "CWMoneyDbReader";
    /**
     * Table names in the source database; destination tables are named inline as finance_*.
     */
    static final String CW_TBL_ACC = "acc_table";
    static final String CW_TBL_EXPENSE_MAIN = "kind_table";
    static final String CW_TBL_EXPENSE_SUB = "kinds_table";
    static final String CW_TBL_INCOME_MAIN = "in_kind_table";
    static final String CW_TBL_INCOME_SUB = "in_kinds_table";
    static final String CW_TBL_ITEM = "item_table";
    static final String CW_TBL_REC = "rec_table";
    
    
    /**
     * Runs the full import before returning, so it blocks the calling thread for the whole
     * conversion. The temporary file only supplies a path: importCWMoneyDb opens it as a database
     * and copies it into the app's database path. The finally block then deletes it, whether or
     * not the import succeeded.
     */
    public CWMoneyDbReader(Context ctx, String path, Handler hd) {
        mCtx = ctx;
        mPath = path;
        mHandler = hd;
        mIncome = new SparseArray<SparseIntArray>();
        mExpense = new SparseArray<SparseIntArray>();
    
        File f = null;
        try {
            f = File.createTempFile("kafinance", "db");
            mTmpDbPath = f.getAbsolutePath();
            importCWMoneyDb();
        }
        catch (Exception e) {
            Log.e(TAG, "Error on create tmp db:" + e.toString());
            sendErrorMessage("Error:" + e.toString());
            sendProgressMessage(mLastMainProgress, "Finish!");
        }
        finally {
            if (f != null)
                f.delete();
        }
    }

    /**
     * The order of steps matters. createCategory inserts the INCOME and EXPENSE roots that
     * convertCategory parents to and counts past. createOpenBalancePayee and createHomeCurrency
     * insert the seq 0 rows that match payee_idx 0 and currency_idx 0 in convertAccount.
     * convertRegister reads the account, category and class maps filled by the three converters
     * before it. Main progress runs 0 to 5 across the steps.
     */
    static void importCWMoneyDb() {
        SQLiteDatabase mCw = SQLiteDatabase.openDatabase(mPath, 
                    null, SQLiteDatabase.OPEN_READONLY);
        
        SQLiteDatabase mFinance = SQLiteDatabase.openOrCreateDatabase(mTmpDbPath, null);
        int currentTask = 0;
        // Names the phase in the error message; a failure before the first assignment reports an
        // empty phase.
        String step = "";
        
        
        try {
            // Falls back to the current time if no record date parses; the value goes to
            // convertAccount as the account creation day.
            long StartTime = getMinDate(mCw);
            if (StartTime == Long.MAX_VALUE)
                StartTime = new Date().getTime();
            sendProgressMessage(currentTask++, "Create initial data..");
            FinanceContentProvider.DatabaseHelper.createTables(mFinance);
            createHomeCurrency(mFinance);
            createOpenBalancePayee(mFinance);
            createCategory(mFinance);
            createReports(mFinance);
            Log.d(TAG, "account");
            step = "convert account";
            sendProgressMessage(currentTask++, "Convert accounts..");
            convertAccount(mCw, mFinance, StartTime);

            sendProgressMessage(currentTask++, "Convert categories..");
            step = "convert category";
            Log.d(TAG, "category");
            convertCategory(mCw, mFinance);

            step = "convert class";
            sendProgressMessage(currentTask++, "Convert class..");
            Log.d(TAG, "class");
            convertClass(mCw, mFinance);

            step = "convert register";
            Log.d(TAG, "register");
            sendProgressMessage(currentTask++, "Convert registers..");
            convertRegister(mCw, mFinance);

            // Filters come last because they enumerate every account, category, payee and class
            // row already written.
            sendProgressMessage(currentTask++, "Create report filters..");
            createReportFilter(mFinance);
            
            // Stamps user version 11 on the new file before both handles are closed and the file
            // is copied.
            mFinance.setVersion(11);
            mCw.close();
            mFinance.close();
            // The copy runs only after both databases are closed, so the temporary file is
            // complete. A copy failure posts an error but still reaches Finish.
            try {
                FileInputStream fis = new FileInputStream(mTmpDbPath);
                // Overwrites the app's database file named DATABASE_NAME with the converted one.
                FileOutputStream fos = new FileOutputStream(mCtx.getDatabasePath(FinanceContentProvider.DATABASE_NAME));
                copyFile(fis, fos);
            }
            catch (Exception e) {
                Log.e(TAG, "ERROR:" + e.toString());
                sendErrorMessage("Error:" + e.toString() + " at copy database");
            }
        }
        catch (Exception e) {
            sendErrorMessage("Error:" + e.toString() + " at " + step);
            if (mCw.isOpen())
                mCw.close();
            if (mFinance.isOpen())
                mFinance.close();
        }
        // Posted on success and failure alike; after a complete run currentTask is 6 here.
        sendProgressMessage(currentTask++, "Finish!");
    }
    
    /**
     * Streams the data in 1024-byte chunks until read returns -1, then flushes and closes both
     * streams, so the caller must not use them afterwards.
     */
    private static void copyFile(InputStream is, OutputStream os) throws IOException {
        byte[] data = new byte[1024];
        while (true) {
            int len = is.read(data);
            if (len == -1)
                break;
            os.write(data, 0, len);
        }
        os.flush();
        os.close();
        is.close();
    }
    
    /**
     * Builds finance_report_filter rows for every report. The account rows come first, then the
     * same accounts again with type transfer, then the category, payee and class lists, each of
     * those three preceded by an idx -1 row. mValues is reused throughout, so the type and idx set
     * here carry into each insertAllReport call, which adds name. Secondary progress steps from 0
     * to 5 out of 5.
     */
    static void createReportFilter (SQLiteDatabase db) {
        Cursor c;
        sendSecondaryProgress(5, 0);
        
        ContentValues mValues = new ContentValues();
        c = db.query(
                "finance_account", new String[] { "seq" },
                null, null, null, null, null);
        mValues.put("type", "account");

        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            mValues.put("idx", c.getInt(0));
            insertAllReport(mValues, false, false, db);
        }
        c.close();
        
        
        sendSecondaryProgress(5, 1);
        // The account seqs are queried again for the transfer filters.
        c = db.query(
                "finance_account", new String[] { "seq" },
                null, null, null, null, null);
        mValues.put("type", "transfer");

        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            mValues.put("idx", c.getInt(0));
            insertAllReport(mValues, false, false, db);
        }
        c.close();
        
        sendSecondaryProgress(5, 2);
        mValues.put("type", "category");
        // The idx -1 row goes in before the individual categories; insertAllReport skips it for
        // the report with w1 4.
        mValues.put("idx", -1);
        insertAllReport(mValues, true, false, db);
        c = db.query(
                "finance_category", new String[] { "seq", "w1" },
                null, null, null, null, null);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            mValues.put("idx", c.getInt(0));
            // w1 is 1 for expense categories, so isExpense is true only for those.
            insertAllReport(mValues, true, (c.getInt(1)!=0), db);
        }
        c.close();
        
        sendSecondaryProgress(5, 3);
        mValues.put("type", "payee");
        mValues.put("idx", -1);
        insertAllReport(mValues, false, false, db);
        c = db.query(
                "finance_payee", new String[] { "seq" },
                null, null, null, null, null);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            mValues.put("idx", c.getInt(0));
            insertAllReport(mValues, false, false, db);
        }
        c.close();
        
        
        sendSecondaryProgress(5, 4);
        mValues.put("type", "class");
        mValues.put("idx", -1);
        insertAllReport(mValues, false, false, db);
        c = db.query(
                "finance_class", new String[] { "seq" },
                null, null, null, null, null);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            mValues.put("idx", c.getInt(0));
            insertAllReport(mValues, false, false, db);
        }
        c.close();
        
        sendSecondaryProgress(5, 5);
    }
    
    /**
     * Inserts one copy of v for each finance_report row in w1 order, setting name to that report's
     * name. v keeps the last name afterwards, so callers must set type and idx before each call.
     */
    static void insertAllReport (ContentValues v, boolean isCategory, boolean isExpense, SQLiteDatabase db) {
        Cursor c = db.query("finance_report",
                new String[] { "name", "w1" },
                null, null, null, null, "w1 asc");
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            v.put("name", c.getString(0));
            // Report type 4 only gets filters for expense categories other than the "all" entry
            if (c.getInt(1) == 4 && ((isCategory && isExpense == false) || isCategory && v.getAsInteger("idx")==-1)) {
                }
            else {
                // Every report, including w1 4, gets a row for non-category types and for expense
                // categories with a real idx. Example: an income category row (isExpense false) is
                // inserted only for w1 1 to 3 and 5 to 7.
                db.insert("finance_report_filter", null, v);
            }
        }
        c.close();
    }
    
    
    /**
     * Inserts seven reports from the name/description pairs below. Pair i goes to name and utf3,
     * with w1 and w11 both set to i+1 and seq set to i, so w1 runs from 1 to 7. The fourth pair,
     * the category report, gets w1 4, which insertAllReport treats specially. start_time and
     * end_time both take the current time.
     */
    static void createReports(SQLiteDatabase db) {
        String[] mReportNameDesc = new String[] {
                    mCtx.getText(R.string.report_networth_name).toString(),
                    mCtx.getText(R.string.report_networth_desc).toString(),
                    
                    mCtx.getText(R.string.report_account_balance_name).toString(),
                    mCtx.getText(R.string.report_account_balance_desc).toString(),
                    
                    mCtx.getText(R.string.report_profit_loss_name).toString(),
                    mCtx.getText(R.string.report_profit_loss_desc).toString(),
                    
                    mCtx.getText(R.string.report_category_name).toString(),
                    mCtx.getText(R.string.report_category_desc).toString(),
                    
                    mCtx.getText(R.string.report_class_name).toString(),
                    mCtx.getText(R.string.report_class_desc).toString(),
                    
                    mCtx.getText(R.string.report_payee_name).toString(),
                    mCtx.getText(R.string.report_payee_desc).toString(),
                    
                    mCtx.getText(R.string.report_income_expense_name).toString(),
                    mCtx.getText(R.string.report_income_expense_desc).toString()
                    };
        
        for (int i = 0; i < mReportNameDesc.length / 2; i++) {
            ContentValues mValues = new ContentValues();
            
            mValues.put("name", mReportNameDesc[i * 2]);
            mValues.put("utf3", mReportNameDesc[i * 2 + 1]);
            mValues.put("w1", i+1);
            mValues.put("w2", 1);
            mValues.put("w3", 0);
            mValues.put("start_time", new Date().getTime());
            mValues.put("w4", 0);
            mValues.put("end_time", new Date().getTime());
            mValues.put("w5", 1);
            mValues.put("w7", 6);
            mValues.put("currency_idx", 0);
            mValues.put("chart_type", 1);
            mValues.put("w10", 1);
            mValues.put("w11", i+1);
            mValues.put("w12", 0);
            mValues.put("scheduled_trans", 0);
            
            
            mValues.put("seq", i);
            db.insert("finance_report", null, mValues);
        }
    }
    
    /**
     * Returns one above the largest seq in table tbn; when the cursor has no row, mNextSeq stays 0
     * and the result is 1. It is re-queried per call, so it sees rows inserted earlier in the same
     * run.
     */
    static int getNextSeq(String tbn, SQLiteDatabase db) {
        int mNextSeq = 0;
        Cursor c = db.query(tbn, new String[] { "max(seq)" },
                null, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            mNextSeq = c.getInt(0);
        }
        if (c != null)
            c.close();
        return mNextSeq + 1;
    }
    
    /**
     * Converts each source record, in creation-time order, into finance_register rows. A plain
     * record becomes one row whose category comes from mIncome or mExpense. A transfer consumes
     * two source rows and becomes two linked register rows plus two finance_transaction rows.
     */
    static void convertRegister(SQLiteDatabase cw, SQLiteDatabase af) {
        Cursor c = cw.query(CW_TBL_REC, null, null, null,null,null, "i_create asc");
        if (c != null) {
            if (c.moveToFirst()) {
                int count = c.getCount();
                long amount;
                long transferamount;
                int type;
                int account;
                int kind;
                int kinds;
                long createTime;
                boolean isTransfer;
                
                // i is also advanced inside the loop for transfers, so one iteration may consume
                // two source records.
                for (int i = 0; i < count; i++) {
                    sendSecondaryProgress(count, i);
                    // Queried on every iteration, so a transfer that used mSeqnum and mSeqnum + 1
                    // pushes the next record's seq past both.
                    int mSeqnum = getNextSeq("finance_register", af);
                    
                    String mCreate = null;
                    int idx;
                    c.moveToPosition(i);
                    ContentValues values = new ContentValues();
                    // The source amount is read as an int and scaled by 10000 into a long, and
                    // i_type 1 makes it negative. Example: i_money 25 with i_type 1 gives -250000.
                    amount = c.getInt(c.getColumnIndex("i_money")) * 10000L;
                    type = c.getInt(c.getColumnIndex("i_type"));
                    if (type == 1)
                        amount *= -1;

                    // "HH" is the 0–23 hour field. If the text fails to parse, the record keeps
                    // the current time.
                    SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    createTime = new Date().getTime();
                    try {
                        mCreate = c.getString(c.getColumnIndex("i_create"));
                        Date d = f.parse(mCreate);
                        createTime = d.getTime();
                        }
                    catch (Exception e) {
                        Log.e(TAG, "Error:" + e.toString());
                    }
                    
                    values.put("amount", amount);
                    values.put("time", createTime);
                    account = c.getInt(c.getColumnIndex("i_account"));
                    // An i_item with no converted class maps to 0, the SparseIntArray default.
                    values.put("class_id", mClassArray.get(c.getInt(c.getColumnIndex("i_item"))));
                    values.put("seq", mSeqnum);
                    // Every converted record gets payee_idx -1, unlike the opening-balance rows
                    // from convertAccount, which use 0.
                    values.put("payee_idx", -1);
                    values.put("note", c.getString(c.getColumnIndex("i_remark")));
                    // i_rev1 equal to 1 marks the first of the two rows of a transfer.
                    isTransfer = (c.getInt(c.getColumnIndex("i_rev1")) == 1);
                    // to_account is the current row's account for plain and transfer records
                    // alike; an unknown account maps to 0.
                    values.put("to_account", mAccountArray.get(account));
                    
                    if (isTransfer) {
                        // A transfer is stored as two consecutive rows; the next row is the other side
                        i ++;
                        c.moveToPosition(i);
                        // The second row's i_type is not read. Its amount is negated only when the
                        // first amount is positive. Example: a first row with i_type 1 and i_money
                        // 100 gives -1000000, and a second row with i_money 100 then stays
                        // 1000000.
                        transferamount = c.getInt(c.getColumnIndex("i_money")) * 10000L;
                        if (amount > 0)
                            transferamount *= -1;
                        
                        values.put("from_account", mAccountArray.get(c.getInt(c.getColumnIndex("i_account"))));
                        values.put("category_id", -1);
                        
                        // pair copies every field and then swaps the two accounts, so each side of
                        // the transfer records the other side's account as from_account.
                        ContentValues pair = new ContentValues(values);

                        
                        pair.put("amount", transferamount);
                        pair.put("to_account", values.getAsInteger("from_account"));
                        pair.put("from_account", values.getAsInteger("to_account"));
                        pair.put("category_id", -1);
                        pair.put("seq", mSeqnum + 1);
                        af.insert("finance_register", null, pair);
                        
                        // The two finance_transaction rows link the seqs in both directions, from
                        // mSeqnum to mSeqnum + 1 and back.
                        ContentValues mTrans = new ContentValues();
                        mTrans.put("from_id", mSeqnum);
                        mTrans.put("to_id", mSeqnum + 1);
                        af.insert("finance_transaction", null, mTrans);
                        mTrans.put("from_id", mSeqnum + 1);
                        mTrans.put("to_id", mSeqnum);
                        af.insert("finance_transaction", null, mTrans);
                    }
                    else {
                        // kind and kinds are looked up in the maps built by convertCategory. An
                        // unknown main category or subcategory maps to 0.
                        kind = c.getInt(c.getColumnIndex("i_kind"));
                        kinds = c.getInt(c.getColumnIndex("i_kinds"));
                        if (type == 1) {
                            // Type 1 records look in the expense map and all other types in the
                            // income map. The value found is the subcategory seq stored by
                            // convertCategory.
                            idx = mExpense.get(kind, new SparseIntArray()).get(kinds);
                        }
                        else {
                            idx = mIncome.get(kind, new SparseIntArray()).get(kinds);
                        }
                        values.put("from_account", -1);
                        values.put("category_id", idx);
                    }
                    
                    // For a transfer this inserts the first side, with seq mSeqnum, after its pair
                    // has already been inserted.
                    af.insert("finance_register", null, values);
                }
            }
        }
        c.close();
    }
    
    /**
     * Copies source categories in four passes: income mains, income subs, expense mains, expense
     * subs. Each sub pass can therefore find its parent in the id-to-idx map filled just before
     * it. Every inserted row takes max(seq)+1 and max(idx)+1 from finance_category, re-queried per
     * row, so both grow by one with each insert. Mains become children of the default income or
     * expense idx.
     */
    static void convertCategory(SQLiteDatabase mCw, SQLiteDatabase af) {
        int cwid,cwpidx;
        String name;
        long amount;
        boolean isExpense;
        
        mIncomeCwId2Idx = new SparseIntArray();
        mExpenseCwId2Idx = new SparseIntArray();
        
        Cursor c;
        ContentValues mValues;
        sendSecondaryProgress(4, 0);

        c = mCw.query(CW_TBL_INCOME_MAIN, null, null, null, null, null, null);
        
        
        if (c != null) {
            if (c.moveToFirst()) {
                for(int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    Cursor nextSeqC = af.query("finance_category", 
                            new String[] { "max(seq)", "max(idx)" }, null,null,null,null,null);
                    nextSeqC.moveToFirst();
                    // Example: with only the INCOME and EXPENSE roots present (seq 0 and 1), the
                    // first income main gets seq 2.
                    int seqnum = nextSeqC.getInt(0) + 1;
                    int idx = nextSeqC.getInt(1) + 1;
                    nextSeqC.close();
                    
                    name = c.getString(c.getColumnIndex("kindtext"));
                    isExpense = false;
                    
                    mValues = new ContentValues();
                    mValues.put("parent_idx", FinanceDatabase.DEFAULT_INCOME_CATEGORY_IDX);
                    mValues.put("name", name);
                    mValues.put("seq", seqnum);
                    mValues.put("w1", isExpense?1:0);
                    mValues.put("idx", idx);
                    mValues.put("s2", c.getInt(c.getColumnIndex("sort")));
                    
                    af.insert("finance_category", 
                            null, mValues);
                    
                    // If premoney can't be read, amount stays 0, and a zero amount creates no
                    // budget.
                    amount = 0;
                    try {
                        amount = c.getInt(c.getColumnIndex("premoney")) * 10000L;
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Error:" + e.toString());
                    }
                    if (amount != 0) {
                        // Main-category budgets pass true for includeSubcat and subcategory
                        // budgets pass false. The budget's category_id is the new row's seq.
                        createBudget(af, seqnum, amount, true);
                    }
                    
                    cwid = c.getInt(c.getColumnIndex("_id"));
                    SparseIntArray subid = new SparseIntArray();
                    // An empty sub map is registered for each main, even one without
                    // subcategories, and income subcategories add their entries to it later.
                    mIncome.put(cwid, subid);
                    mIncomeCwId2Idx.put(cwid, idx);
                }
            }
        }
        c.close();
        sendSecondaryProgress(4, 1);
        
                c = mCw.query(CW_TBL_INCOME_SUB, null, null, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        for(int i = 0; i < c.getCount(); i++) {
                            c.moveToPosition(i);
                            
                            Cursor nextSeqC = af.query("finance_category", 
                                    new String[] { "max(seq)", "max(idx)" }, null,null,null,null,null);
                            nextSeqC.moveToFirst();
                            int seqnum = nextSeqC.getInt(0) + 1;
                            int idx = nextSeqC.getInt(1) + 1;
                            nextSeqC.close();

                            name = c.getString(c.getColumnIndex("kindstext"));
                            isExpense = false;
                            
                            cwpidx = c.getInt(c.getColumnIndex("kindid"));
                            // An income subcategory whose kindid names no converted income main is
                            // skipped and gets no entry in mIncome.
                            if (mIncomeCwId2Idx.indexOfKey(cwpidx) < 0)
                                continue;
                            
                            cwid = c.getInt(c.getColumnIndex("_id"));
                            
                            mValues = new ContentValues();
                            mValues.put("parent_idx", mIncomeCwId2Idx.get(cwpidx));
                            mValues.put("name", name);
                            mValues.put("seq", seqnum);
                            mValues.put("w1", isExpense?1:0);
                            mValues.put("idx", idx);
                            mValues.put("s2", c.getInt(c.getColumnIndex("sort")));
                            
                            af.insert("finance_category", 
                                    null, mValues);
                            
                            amount = 0;
                            try {
                                amount = c.getInt(c.getColumnIndex("premoney")) * 10000L;
                            }
                            catch (Exception e) {
                                Log.e(TAG, "Error:" + e.toString());
                            }
                            if (amount != 0) {
                                createBudget(af, seqnum, amount, false);
                            }

                            SparseIntArray subid = mIncome.get(cwpidx);
                            // The sub map stores the seq, not the idx; convertRegister writes it
                            // as category_id.
                            subid.put(cwid, seqnum);
                            }
                        }
                    }
                c.close();
                sendSecondaryProgress(4, 2);
                
                
                c = mCw.query(CW_TBL_EXPENSE_MAIN, null, null, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        for(int i = 0; i < c.getCount(); i++) {
                            c.moveToPosition(i);
                            
                            Cursor nextSeqC = af.query("finance_category", 
                                    new String[] { "max(seq)", "max(idx)" }, null,null,null,null,null);
                            nextSeqC.moveToFirst();
                            int seqnum = nextSeqC.getInt(0) + 1;
                            int idx = nextSeqC.getInt(1) + 1;
                            nextSeqC.close();
                            
                            name = c.getString(c.getColumnIndex("kindtext"));
                            isExpense = true;
                            
                            mValues = new ContentValues();
                            mValues.put("parent_idx", FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX);
                            mValues.put("name", name);
                            mValues.put("seq", seqnum);
                            mValues.put("w1", isExpense?1:0);
                            mValues.put("idx", idx);
                            mValues.put("s2", c.getInt(c.getColumnIndex("sort")));
                            
                            af.insert("finance_category", 
                                    null, mValues);
                            
                            amount = 0;
                            try {
                                amount = c.getInt(c.getColumnIndex("premoney")) * 10000L;
                            }
                            catch (Exception e) {
                                Log.e(TAG, "Error:" + e.toString());
                            }
                            if (amount != 0) {
                                createBudget(af, seqnum, amount, true);
                            }

                            cwid = c.getInt(c.getColumnIndex("_id"));
                            
                            SparseIntArray subid = new SparseIntArray();
                            mExpense.put(cwid, subid);
                            mExpenseCwId2Idx.put(cwid, idx);
                        }
                    }
                }
                c.close();
                sendSecondaryProgress(4, 3);

                c = mCw.query(CW_TBL_EXPENSE_SUB, null, null, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        for(int i = 0; i < c.getCount(); i++) {
                            c.moveToPosition(i);
                            Cursor nextSeqC = af.query("finance_category", 
                                    new String[] { "max(seq)", "max(idx)" }, null,null,null,null,null);
                            nextSeqC.moveToFirst();
                            int seqnum = nextSeqC.getInt(0) + 1;
                            int idx = nextSeqC.getInt(1) + 1;
                            nextSeqC.close();
                            
                            name = c.getString(c.getColumnIndex("kindstext"));
                            isExpense = true;
                            
                            cwpidx = c.getInt(c.getColumnIndex("kindid"));
                            cwid = c.getInt(c.getColumnIndex("_id"));

                            // Expense subcategories with an unknown parent are skipped in the same
                            // way. Because seq and idx are re-read from the table, a skipped row
                            // consumes neither.
                            if (mExpenseCwId2Idx.indexOfKey(cwpidx) >= 0) {
                                mValues = new ContentValues();
                                mValues.put("parent_idx", mExpenseCwId2Idx.get(cwpidx));
                                mValues.put("name", name);
                                mValues.put("seq", seqnum);
                                mValues.put("w1", isExpense?1:0);
                                mValues.put("idx", idx);
                                mValues.put("s2", c.getInt(c.getColumnIndex("sort")));
                                
                                af.insert("finance_category", 
                                        null, mValues);
                                
                                amount = 0;
                                try {
                                    amount = c.getInt(c.getColumnIndex("premoney")) * 10000L;
                                }
                                catch (Exception e) {
                                    Log.e(TAG, "Error:" + e.toString());
                                }
                                if (amount != 0) {
                                    createBudget(af, seqnum, amount, false);
                                }

                                SparseIntArray subid = mExpense.get(cwpidx);
                                subid.put(cwid, seqnum);
                            }
                            }
                        }
                    }
                c.close();
                sendSecondaryProgress(4, 4);
            }
    
    /**
     * Writes one finance_budget row with the same amount in month1 through month12. w2 is 3 when
     * includeSubcat is true and 1 otherwise, and w4 is 1. Example: premoney 50 puts 500000 in each
     * of the twelve months.
     */
    static void createBudget(SQLiteDatabase af, int catIdx, long amount, boolean includeSubcat) {
        ContentValues v = new ContentValues();
        v.put("category_id", catIdx);
        v.put("w4", 1);
        for (int i = 1; i <= 12; i++) {
            v.put("month" + i, amount);
        }
        v.put("w2", 
                    includeSubcat?3:1);
        af.insert("finance_budget", null, v);
    }
    
    
    /**
     * Inserts the two root categories at seq 0 and 1 with the default income and expense idx
     * values. mValues is reused, so the second row keeps parent_idx 0.
     */
    static void createCategory(SQLiteDatabase af) {
        ContentValues mValues = new ContentValues();
        mValues.put("parent_idx", 0);
        mValues.put("name", "INCOME");
        mValues.put("seq", 0);
        mValues.put("w1", 0);
        mValues.put("idx", FinanceDatabase.DEFAULT_INCOME_CATEGORY_IDX);
        af.insert("finance_category", null, mValues);
        mValues.put("name", "EXPENSE");
        mValues.put("seq", 1);
        mValues.put("w1", 1);
        mValues.put("idx", FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX);
        af.insert("finance_category", null, mValues);
    }
    
    /**
     * Copies each source item into finance_class, numbering seq from one above the current
     * maximum. The source _id to seq mapping is kept in mClassArray for convertRegister.
     */
    static void convertClass(SQLiteDatabase cw, SQLiteDatabase af) {
        String name;
        
        Cursor c;
        ContentValues values;
        mClassArray = new SparseIntArray();
        
        c = cw.query(CW_TBL_ITEM, null, null, null, null, null, null);
        
        int seqNum = 0;
        
        Cursor c2 = af.query("finance_class", 
                new String[] { "max(seq)" }, null,null,null,null,null);
        if (c2 != null) {
            if (c2.moveToFirst()) {
                seqNum = c2.getInt(0) + 1;
            }
        }
        c2.close();
        
        if (c != null) {
            if (c.moveToFirst()) {
                int count = c.getCount();
                for(int i = 0; i < count; i++) {
                    sendSecondaryProgress(count, i);
                    
                    c.moveToPosition(i);
                    name = c.getString(c.getColumnIndex("itemtext"));
                    values = new ContentValues();
                    values.put("name", name);
                    values.put("seq", seqNum);
                    // seqNum advances locally instead of being re-queried for each row.
                    mClassArray.put(c.getInt(c.getColumnIndex("_id")), seqNum);
                    seqNum ++;
                    af.insert("finance_class", null, values);
                }
            }
        }
        c.close();
    }
    
    /**
     * Returns the earliest parseable i_create time in the records table. It returns Long.MAX_VALUE
     * when the table is empty or no value parses; unparseable rows are logged and skipped.
     */
    static long getMinDate(SQLiteDatabase cw) {
        Cursor c;
        String mCreate;
        long startTime = Long.MAX_VALUE;
        c = cw.query(CW_TBL_REC, null, null, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                for(int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    mCreate = c.getString(c.getColumnIndex("i_create"));
                    SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    try {
                        Date d = f.parse(mCreate);
                        if (startTime > d.getTime())
                            startTime = d.getTime();
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Can't convert date string to Date!" + e.toString());
                    }
                }
            }
        }
        c.close();
        return startTime;
    }
    
    /**
     * The open-balance payee takes seq 0, which the opening register rows from convertAccount
     * reference through payee_idx 0.
     */
    static void createOpenBalancePayee(SQLiteDatabase af) {
        String name = mCtx.getText(R.string.string_open_balance).toString();
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("seq", 0);
        af.insert("finance_payee", null, v);
    }

    /**
     * Creates the home currency at seq 0 with a single history row of rate 1, marked with
     * CURRENCY_HOME_MARK. Currency.getInstance throws for a locale whose country has no supported
     * currency, and that case falls back to the US currency.
     */
    static void createHomeCurrency(SQLiteDatabase af) {
        ContentValues v = new ContentValues();
        Currency currency;
        try {
            currency = Currency.getInstance(FinanceUtility.getDisplayLocale());
        }
        catch (Exception e) {
            currency = Currency.getInstance(Locale.US);
         }
        
        String mHomeCurrencyCode = currency.getCurrencyCode();
        Log.d(TAG, "Home Currency Code:" + mHomeCurrencyCode);
        String mHomeCurrencySym = currency.getSymbol();
        v.put("name", mHomeCurrencyCode);
        v.put("symbol", mHomeCurrencySym);
        v.put("his_num", 1);
        v.put("seq", 0);
        af.insert("finance_currency", null, v);
        
        ContentValues nv = new ContentValues();
        nv.put("currency_idx", 0);
        nv.put("time", FinanceDatabase.CURRENCY_HOME_MARK);
        final double rate = 1;
        nv.put("rate", rate);
        nv.put("end_mark", 1);
        af.insert("finance_currency_history", null, nv);
    }
    
    
    /**
     * Inserts one finance_account per source account, numbered i+1 in cursor order. Each account
     * also gets an opening register row with the initial amount, and both from_account and
     * to_account set to that number. All accounts share one creation time, computed once from
     * startTime by FinanceUtility.getNDayStart with offset 0.
     */
    static void convertAccount(SQLiteDatabase cw, SQLiteDatabase af, long startTime) {
        Cursor c;
        long initSum;
        String name, desc;
        long createdTime;
        
        mAccountArray = new SparseIntArray();
        
        c = cw.query(CW_TBL_ACC, null, null, null, null, null, null);
        
        createdTime = FinanceUtility.getNDayStart(startTime, 0);
        
        if (c != null) {
            int count = c.getCount();
            for(int i = 0; i < count; i++) {
                sendSecondaryProgress(count, i);
                
                ContentValues values = new ContentValues();
                c.moveToPosition(i);
                // accinit is scaled by 10000 like the other amounts; example: accinit 300 gives
                // 3000000.
                initSum = c.getInt(c.getColumnIndex("accinit")) * 10000L;
                name = c.getString(c.getColumnIndex("acctext"));
                desc = c.getString(c.getColumnIndex("accnote"));
                values.put("name", name);
                values.put("initial_amount", initSum);
                values.put("descrption", desc);
                values.put("time", createdTime);
                values.put("type", 0);
                values.put("status", 1);
                values.put("seq", i+1);
                // mAccountArray maps the source _id to the same i+1 value, so convertRegister can
                // translate i_account.
                mAccountArray.put(c.getInt(c.getColumnIndex("_id")), i+1);
                
                // accrate is stored as text and parsed, so non-numeric text throws and aborts the
                // import at the convert account step. A rate of exactly 1 keeps currency_idx 0.
                // Any other rate creates a new currency for this account, even when an earlier
                // account used the same rate.
                Double accrate = Double.valueOf(c.getString(c.getColumnIndex("accrate")));
                
                int currencyidx = 0;
                if (accrate != 1) {
                    currencyidx = createCurrency(af, accrate);
                }
                
                values.put("currency_idx", currencyidx);
                values.put("s2", c.getInt(c.getColumnIndex("accsort")));
                af.insert("finance_account", null, values);
                
                ContentValues regV = new ContentValues();
                regV.put("amount", initSum);
                regV.put("time", createdTime);
                // payee_idx 0 matches the open-balance payee inserted with seq 0; this register
                // row has no seq value set.
                regV.put("payee_idx", 0);
                regV.put("from_account", i+1);
                regV.put("to_account", i+1);
                regV.put("category_id", -1);
                regV.put("class_id", -1);
                af.insert("finance_register", null, regV);
            }
        }
        c.close();
    }

    /**
     * Adds a currency numbered one above the largest currency seq, plus a history row whose rate
     * is the inverse of the source rate. Returns the new seq for the account's currency_idx.
     * Example: with only the home currency present, the new one gets seq 1 and a name made of the
     * localized currency string plus -1, and accrate 0.25 stores rate 4.0.
     */
    static int createCurrency(SQLiteDatabase af, double rate) {
        Cursor c = af.query("finance_currency", 
                new String[] { "max(seq)" }, null,null,null,null,null);
        int seqnum = 1;
        if (c != null) {
            if (c.moveToFirst()) {
                seqnum = c.getInt(0) + 1;
                String curname = mCtx.getText(R.string.string_currency).toString() + "-" + seqnum;
                
                ContentValues v = new ContentValues();
                v.put("name", curname);
                v.put("symbol", curname);
                v.put("his_num", 1);
                v.put("seq", seqnum);
                af.insert("finance_currency", null, v);
                
                ContentValues nv = new ContentValues();
                nv.put("currency_idx", seqnum);
                nv.put("rate", 1/rate);
                nv.put("time", FinanceDatabase.CURRENCY_GUEST_MARK);
                nv.put("end_mark", 1);
                af.insert("finance_currency_history", null, nv);
            }
        }
        
        c.close();
        return seqnum;
    }
    
    
    
    /**
     * Posts a main progress step with arg2 0 and the info text. The step is recorded so that later
     * secondary updates keep it in arg1.
     */
    private static void sendProgressMessage(int progress, String info) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("info", info);
        msg.what = Finance_androidActivity.MSG_PROGRESS_IMPORT_CW;
        msg.arg1 = progress;
        mLastMainProgress = progress;
        msg.arg2 = 0;
        msg.setData(data);
        mHandler.sendMessage(msg);
    }
    
    /**
     * Posts a failure message carrying the text. It does not stop anything, and every caller posts
     * a Finish progress message afterwards.
     */
    private static void sendErrorMessage(String info) {
        Message msg = new Message();
        msg.what = Finance_androidActivity.MSG_IMPORT_CW_FAIL;
        Bundle data = new Bundle();
        data.putString("info", info);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }
    
    /**
     * Converts progress out of total into a share of MAX_PROGRESS_CW using integer division, and
     * posts it only when it differs from the last value sent. A total of 0 posts nothing. Example:
     * total 4 and progress 2 give half of MAX_PROGRESS_CW. Because mLastSecProgress persists
     * across phases, a new phase whose first value equals the previous phase's last value is not
     * posted.
     */
    private static void sendSecondaryProgress(int total, int progress) {
        Message msg = new Message();
        if (total != 0) {
            int percent = progress * Finance_androidActivity.MAX_PROGRESS_CW / total;
            if (mLastSecProgress != percent) {
                mLastSecProgress = percent;
                msg.what = Finance_androidActivity.MSG_PROGRESS_IMPORT_CW;
                msg.arg1 = mLastMainProgress;
                msg.arg2 = percent;
                Bundle data = new Bundle();
                data.putString("info", "");
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }
    }
}
