/*
 * Imports a binary finance backup into the app's content provider and reports progress to a
 * Handler. The constructor reads the whole file into a little-endian ByteBuffer, checks the
 * header, then calls one read method per section in a fixed order, all sharing the buffer's
 * position. Because that position is shared, a section cannot be decoded until every section
 * before it has been fully consumed. Each section starts with an int type tag and an int count;
 * its records are decoded field by field from the RecordStruct lists in FinanceDatabase and
 * inserted as they are parsed. Any exception ends the import with a failure message to the
 * handler.
 */
package com.kevin.finance;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FinanceBackupFileReader {
    private static final String TAG = "FinanceBackupfileReader";
    /**
     * Static so the static addTableEntry can insert split rows; it is set only by the constructor,
     * so the constructor must run before addTableEntry is used, and a later instance replaces it
     * for all.
     */
    static private ContentResolver mContentResolver = null;
    static final boolean DRY_RUN = false;
    /**
     * Receives both main-step and per-record progress messages, plus the failure message.
     */
    private Handler mHandler;
    /**
     * Main step index of the last message, reused as arg1 by per-record progress so the bar stays
     * on the current step.
     */
    private int mLastMainProgress = 0;
    /**
     * Last per-record value sent; it is not reset between sections, so it carries over from one
     * section to the next.
     */
    private int mLastSecProgress = 0;
    private Context mContext;
        
    /**
     * Parses the file and inserts its data during construction, so a new instance means a
     * completed, partial or failed import; with a null fname it sends only the first progress
     * message.
     */
    public FinanceBackupFileReader(Context context, String fname, Handler handler) throws Exception {
	mContext = context;
	mContentResolver = context.getContentResolver();
	mHandler = handler;
	int progress_idx = 0;
	FileInputStream is = null;

	sendProgressMessage(progress_idx++, "Reading header ...");
	if(null != fname) {
	    try {
		is = new FileInputStream(fname);
		// The whole file is loaded at once; on a short read, parsing is skipped and only a console
		// line is printed, so the handler gets neither a finish nor a failure message.
		final int fsize = (int)is.getChannel().size();
		System.out.println("File size" + fsize);
		final byte buffer[] = new byte[fsize];
		if(fsize != is.read(buffer)) {
		    System.out.println("Can't read whole file out");
		} else {
		    // All multi-byte fields in the file, including string characters, are decoded
		    // little-endian from here on.
		    ByteBuffer bb = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
		    // Consumes the fixed-size header so the buffer sits at the class section tag.
		    checkHeader(bb);
		    sendProgressMessage(progress_idx++, "Parsing Class entries ...");
		    System.out.println("=============================\nposition:" + bb.position() + "\n");
		    readClass(bb);
		    sendProgressMessage(progress_idx++, "Parsing Category entries ...");
		    System.out.println("=============================\nposition:" + bb.position() + "\n");
		    readCategory(bb);
		    sendProgressMessage(progress_idx++, "Parsing Currency entries ...");
		    System.out.println("=============================\nposition:" + bb.position() + "\n");
		    readCurrency(bb);
		    sendProgressMessage(progress_idx++, "Parsing Account entries ...");
		    System.out.println("=============================\nposition:" + bb.position() + "\n");
		    readAccount(bb);
		    sendProgressMessage(progress_idx++, "Parsing Payee entries ...");
		    System.out.println("=============================\nposition:" + bb.position() + "\n");
		    readPayee(bb);
		    // The register reader is called twice: first for memorized transactions, then for
		    // register transactions, each telling its kind by its own tag.
		    sendProgressMessage(progress_idx++, "Parsing Memoried Register entries ...");
		    System.out.println("=============================\nposition:" + bb.position() + "\n");
		    System.out.println("Memoried Transaction");
		    readRegister(bb);
		    sendProgressMessage(progress_idx++, "Parsing Register entries ...");
		    System.out.println("=============================\nposition:" + bb.position() + "\n");
		    System.out.println("Registered Transaction");
		    readRegister(bb);
		    sendProgressMessage(progress_idx++, "Parsing Budget entries ...");
		    System.out.println("=============================\nposition:" + bb.position() + "\n");
		    readBugdet(bb);
		    sendProgressMessage(progress_idx++, "Parsing Transaction entries ...");
		    System.out.println("=============================\nposition:" + bb.position() + "\n");
		    readTransaction(bb);
		    sendProgressMessage(progress_idx++, "Parsing Scheduled Transaction entries ...");
		    System.out.println("=============================\nposition:" + bb.position() + "\n");
		    readScheduledTransaction(bb);
		    sendProgressMessage(progress_idx++, "Parsing Report entries ...");
		    System.out.println("Parsing Report entires");
		    // scan forward until the 12-byte report header pattern is found
		    int i = 0;
		    // The pattern is 0x16 at index 0, 1 at index 8 and zero in the other ten bytes.
		    byte buf[] = new byte [12];
		    buf[0] = 0x16;
		    buf[8] = 1;
		    // Matches the 12-byte pattern one byte at a time; on a mismatch the scan restarts one
		    // byte after the start of the partial match, so overlapping candidates are re-tested.
		    // If the pattern never appears, bb.get() throws BufferUnderflowException,
		    // which the catch below reports.
		    do {
			if(buf[i] == bb.get()) {
			    i++;
			} else {
			    bb.position(bb.position() - i);
			    i = 0;
			}
		    } while(i<buf.length);
		    // The position is now just past the 12 matched bytes, where the report count begins.
		    System.out.println("Find report header at pos:" + bb.position());
		    readReport(bb);
		    sendProgressMessage(progress_idx++, "Report entries parsed");
		    sendProgressMessage(progress_idx++, "Parse finished!!");
		}
		
	    } catch (Exception e) {
		Log.e(TAG, "Exception:" + e.getMessage());
		e.printStackTrace();
		// Any failure in any section lands here and is sent as a single failure message.
		Message m = new Message();
		Bundle b = new Bundle();
		// Exceptions such as buffer underflow may carry no message, so the exception's own string
		// is used instead.
		if(e.getMessage() == null || e.getMessage().compareTo("") == 0) {
		    b.putString("info","Error! " + e.toString());		    
		} else {
		    b.putString("info","Error! " + e.getMessage());
		}
		m.what = Finance_androidActivity.MSG_READING_FBAK_FAIL;
		m.setData(b);
		mHandler.sendMessage(m);
	    } finally {
		// The stream is closed whether parsing succeeded, failed or the read was short.
		if (is != null) {
		    is.close();    
		}
	    }
	}
    }
    
    // The timestamp in the file is a Delphi TDateTime (days since 1899-12-30)
    static String getDate(double time) {
	// Example: time 25570.5 gives (1.5 * 86400 * 1000) = 129600000 ms; Date.toString renders it in
	// the device's default time zone.
	long t = (long)((time - 25569)*86400.0*1000.0);
        Date date = new Date(t);
        return date.toString();
    }    

    // Converts a TDateTime day count to milliseconds since 1970-01-01
    static long getTimeFromTDateTime(double time) {
	// Example: 25569.0 maps to 0 ms and 25570.0 to 86400000 ms; fractional days become the time of
	// day.
	long t = (long)((time - 25569)*86400.0*1000.0);
	return t;
    }
    
    static String getUTFArray(ByteBuffer bb) {
	char[] c_tmparray = null;
	// Each string starts with the three bytes FF FE FF; the && chain stops at the first
	// mismatching byte, so a bad marker consumes only one to three bytes.
	if(bb.get() == (byte)0xff &&
	   bb.get() == (byte)0xfe &&
	   bb.get() == (byte)0xff) {
	    int i,len;

	    // One length byte; 0xFF (read as -1) means the real length follows as a 16-bit short.
	    len = bb.get();
	    if(len==-1) {
		len=bb.getShort();
	    } else {
		// lengths above 127 come out negative from the signed byte
		if(len<0) {
		    // Example: length byte 0xC8 reads as -56 and becomes 200.
		    len+=256;
		}	    		
	    }

	    if(len!=0) {
		c_tmparray = new char[len];
		for(i=0;i<len;i++) {
		    // Each character is one 2-byte UTF-16 unit, so a length of N consumes 2*N bytes.
		    c_tmparray[i]=bb.getChar();
		}		
	    }
	} else {
	    System.out.format("Illegal UTF pattern at 0x%x %n", bb.position());
	}
	// A bad marker or a zero length yields a two-character string of NUL chars rather than null.
	if(c_tmparray == null) {
	    c_tmparray = new char[2];
	}
	String str = new String (c_tmparray);
	return str;
    }
  
    void checkHeader(ByteBuffer bb) throws Exception {
	// The file must start with these four exact bytes or a localized error is thrown.
	if(bb.get() != 0x54 ||
	   bb.get() != 0x41 ||
	   bb.get() != 0x44 ||
	   bb.get() != 0x46) {
	    throw new Exception(mContext.getText(R.string.fbak_header_nok).toString());
	}
	// In all, the header takes 4 + 4 + 4 + 245 = 257 bytes when no exception is thrown.
	bb.getInt();    // skipped
	int password_enabled = bb.getInt();
	if(password_enabled == 1) {
	    // Files with the password flag set to 1 are rejected before any data is inserted.
	    throw new Exception(mContext.getText(R.string.fbak_password_enabled).toString());
	}
	byte tmp[] = new byte [8+237];
	bb.get(tmp);
    }

    /**
     * Decodes only field i of datalist into values, so the scheduled-transaction reader can step
     * through fields one at a time and read extra data in between; i out of range reads nothing,
     * and it adds no seq.
     */
    private void addTableEntryAtN(ByteBuffer bb, String tablename, List<RecordStruct> datalist, ContentValues values
	    , int i, int seq) {
	if (i < datalist.size()) {
	    RecordStruct rs = datalist.get(i);
	    switch (rs.m_type) {
		case RecordStruct.TYPE_SHORT:
		values.put(rs.m_name, bb.getShort());
		break;
		case RecordStruct.TYPE_WORD:
		values.put(rs.m_name, bb.getInt());
		// For scheduled transactions the w6 value is a split count, and that many split records
		// follow inline right after it.
		if (rs.m_name.compareTo("w6") == 0 && tablename.compareTo("finance_scheduled_transaction") == 0) {
		    int count = values.getAsInteger(rs.m_name);
		    if (count == 0) {
			break;
		    }
		    for (int j = 0; j < count; j++) {
			ContentValues tmp_cv = new ContentValues();
			tmp_cv.put(FinanceDatabase.split_list.get(0).m_name, bb.getInt()); // [class ID]
			long part_low, part_high;
			// The amount is stored high word first, then low word.
			part_high = bb.getInt(); // [amount]
			part_low = bb.getInt();
			// Adding 2^32 undoes sign extension of the low word; e.g. high 0, low -1 becomes
			// 4294967295.
			if(part_low < 0) {
			    part_low += (1L<<32);
			}
			long val = (part_high << 32L) | part_low;
			//round the amount to . xx digit
			long mod_val = Math.abs(val % 100L);
			// Rounds away from zero to a multiple of 100 when the last two digits are 50-99: 12375
			// becomes 12400, -12375 becomes -12400, and 12320 stays unchanged.
			if (mod_val > 49) {
			    val += Long.signum(val) * (100L - mod_val);
			}
			tmp_cv.put(FinanceDatabase.split_list.get(1).m_name, (val)); // [amount]
			tmp_cv.put(FinanceDatabase.split_list.get(2).m_name, bb.getInt()); // [match type]
			tmp_cv.put(FinanceDatabase.split_list.get(3).m_name, bb.getInt()); // [matched register id]
			tmp_cv.put(FinanceDatabase.split_list.get(4).m_name, bb.getInt()); // [matched split id]
			tmp_cv.put(FinanceDatabase.split_list.get(5).m_name, getUTFArray(bb)); // [memo]
			tmp_cv.put(FinanceDatabase.split_list.get(6).m_name, seq); // [seq]
			// Splits are inserted as soon as they are read, and are tied to their parent only
			// through seq.
			if (tablename.compareTo("finance_scheduled_transaction") == 0) {
			    mContentResolver.insert(FinanceDatabase.URI_SPLIT_RECURRING, tmp_cv);
			}
		    }
		}
		break;
		case RecordStruct.TYPE_AMOUNT:
		long part_low, part_high;
		part_high = bb.getInt();
		part_low = bb.getInt();
		if(part_low < 0) {
		    part_low += (1L<<32);
		}
		// Same high/low merge and rounding as for split amounts; e.g. 9950 becomes 10000 while
		// 9949 is kept.
		long val = ((part_high << 32L) | part_low);
		long mod_val = Math.abs(val % 100L);
		if (mod_val > 49) {
		    val = (val + Long.signum(val) * (100L - mod_val));
		}
		values.put(rs.m_name, (val));
		break;
		case RecordStruct.TYPE_TIME:
		long tmp;
		// The stored double is a day count, converted here to epoch milliseconds.
		tmp = getTimeFromTDateTime(bb.getDouble());
		values.put(rs.m_name, tmp);
		break;
		case RecordStruct.TYPE_RATE:
		values.put(rs.m_name, bb.getDouble());
		break;
		case RecordStruct.TYPE_UTF:
		values.put(rs.m_name, getUTFArray(bb));
		break;
		case RecordStruct.TYPE_BYTE:
		values.put(rs.m_name, bb.get());
		break;
		default:
		break;
	    }		
	}
    }

    /**
     * Decodes one record laid out by rslist. Type codes: 0 short, 1 int, 2 64-bit split amount, 3
     * TDateTime as epoch ms, 4 double, 5 string, 6 byte. Every record gets the given seq.
     */
    private static ContentValues addTableEntry(ByteBuffer bb, String tablename, List<RecordStruct> rslist, int seq) {
	// Consumes exactly the bytes described by rslist, plus inline splits, leaving bb at the next
	// record.
	ContentValues values = new ContentValues();
	for(RecordStruct rs : rslist) {
	    switch(rs.m_type) {
		case RecordStruct.TYPE_SHORT:
		values.put(rs.m_name, bb.getShort());
		break;
		case RecordStruct.TYPE_WORD:
		values.put(rs.m_name, bb.getInt());
		// In register and memorized tables, w6 holds a split count, and the splits follow
		// immediately in the stream.
		if (rs.m_name.compareTo("w6") == 0 &&
			(tablename.compareTo("finance_register") == 0 || tablename.compareTo("finance_memorized_transaction") == 0)) {

		    int count = values.getAsInteger(rs.m_name);
		    if (count == 0) {
			break;
		    }
		    for (int j = 0; j < count; j++) {
			ContentValues tmp_cv = new ContentValues();
			tmp_cv.put(FinanceDatabase.split_list.get(0).m_name, bb.getInt()); // [class ID]
			long part_low, part_high;
			part_high = bb.getInt(); // [amount]
			part_low = bb.getInt();
			if(part_low < 0) {
			    part_low += (1L<<32);
			}
			long val = (part_high << 32L) | part_low;
			//round the amount to . xx digit
			long mod_val = Math.abs(val % 100L);
			if (mod_val > 49) {
			    val += Long.signum(val) * (100L - mod_val);
			}
			tmp_cv.put(FinanceDatabase.split_list.get(1).m_name, (val)); // [amount]
			tmp_cv.put(FinanceDatabase.split_list.get(2).m_name, bb.getInt()); // [match type]
			tmp_cv.put(FinanceDatabase.split_list.get(3).m_name, bb.getInt()); // [matched register id]
			tmp_cv.put(FinanceDatabase.split_list.get(4).m_name, bb.getInt()); // [matched split id]
			tmp_cv.put(FinanceDatabase.split_list.get(5).m_name, getUTFArray(bb)); // [memo]
			tmp_cv.put(FinanceDatabase.split_list.get(6).m_name, seq); // [seq]
			// Splits reach the provider before the caller inserts their parent row, and carry the
			// parent's seq.
			if (tablename.compareTo("finance_register") == 0) {
			    mContentResolver.insert(FinanceDatabase.URI_SPLIT, tmp_cv);    
			} else if (tablename.compareTo("finance_memorized_transaction") == 0) {
			    mContentResolver.insert(FinanceDatabase.URI_SPLIT_MEMORIZED, tmp_cv);
			}
		    }
		}
		break;
		case RecordStruct.TYPE_AMOUNT:
		long part_low, part_high;
		part_high = bb.getInt();
		part_low = bb.getInt();
		if(part_low < 0) {
		    part_low += (1L<<32);
		}
		long val = ((part_high << 32L) | part_low);
		// Example: -150 % 100 is -50, abs 50 > 49, so it becomes -150 + (-1)(50) = -200.
		long mod_val = Math.abs(val % 100L);
		if (mod_val > 49) {
		    val = val + Long.signum(val) * (100L - mod_val);
		}
		values.put(rs.m_name, (val));
		break;
		case RecordStruct.TYPE_TIME:
		long tmp;
		tmp = getTimeFromTDateTime(bb.getDouble());
		values.put(rs.m_name, tmp);
		break;
		case RecordStruct.TYPE_RATE:
		values.put(rs.m_name, bb.getDouble());
		break;
		case RecordStruct.TYPE_UTF:
		values.put(rs.m_name, getUTFArray(bb));
		break;
		case RecordStruct.TYPE_BYTE:
		values.put(rs.m_name, bb.get());
		break;
		default:
		break;
	    }
	    // Re-put on every field; only the final value matters, and it is the caller's record
	    // index.
	    values.put("seq", seq);
	}
	return values;
    }
    
    void readClass(ByteBuffer bb) throws Exception {
	// Tag 2 marks the class section; a different value throws with the position just after the
	// tag.
	int type = bb.getInt();
	if(type != 2) {
	    System.out.println("Wrong class header!");
	    throw new Exception("Wrong class header at " + bb.position());
	}
	int class_num = bb.getInt();
        System.out.println("Class number:" + class_num);
	int i;
	// Each record's seq is its index within the section.
	Uri tmp_uri = Uri.parse("content://com.kevin.finance.provider/finance_class");
	for (i=0; i< class_num; i++) {
	    ContentValues values = addTableEntry(bb, "finance_class", FinanceDatabase.class_list, i);
	    sendSecondaryProgress(class_num, i);	    
	    mContentResolver.insert(tmp_uri, values);
	}
    }

    void readCategory(ByteBuffer bb) throws Exception {
	int type = bb.getInt();
	if(type != 1) {
	    System.out.println("Wrong category header!");
	    throw new Exception("Wrong category header at " + bb.position());
	}
	int category_num = bb.getInt();
        System.out.println("Category number:" + category_num);

	int i;
	Uri tmp_uri = Uri.parse("content://com.kevin.finance.provider/finance_category");
	for (i=0; i< category_num; i++) {
	    sendSecondaryProgress(category_num, i);
	    ContentValues values = addTableEntry(bb, "finance_category", FinanceDatabase.category_list, i);
	    mContentResolver.insert(tmp_uri, values);
	}		
    }

    /**
     * Currencies are read by hand because each record holds a variable-length history list.
     */
    void readCurrency(ByteBuffer bb) throws Exception {
	int type = bb.getInt();
	if(type != 5) {
	    System.out.println("Wrong currency header!");
	    throw new Exception("Wrong currency header at " + bb.position());
	}
	int currency_num = bb.getInt();
        System.out.println("Currency number:" + currency_num);
	int i,j;
	for (i=0; i< currency_num; i++) {
	    ContentValues values = new ContentValues();
	    sendSecondaryProgress(currency_num, i);
	    // Name and symbol come first as marked strings.
	    String currencyname = new String(getUTFArray(bb));
	    values.put(FinanceDatabase.currency_list.get(0).m_name, currencyname);
	    String currency_symbol = new String(getUTFArray(bb));
	    values.put(FinanceDatabase.currency_list.get(1).m_name, currency_symbol);	    
	    int history_number = bb.getInt();
	    System.out.println("history number:" + history_number);
	    values.put(FinanceDatabase.currency_list.get(2).m_name, history_number);
	    int flag = bb.getInt();
	    values.put(FinanceDatabase.currency_list.get(3).m_name, flag);
	    ContentValues tmp_value;
	    List<ContentValues> mylist = new ArrayList<ContentValues>();
	    // Each history entry is a TDateTime, a double rate and an int flag, 20 bytes in all.
	    for (j = 0; j < history_number; j++) {
		tmp_value = new ContentValues();
		tmp_value.put(FinanceDatabase.currency_history_list.get(1).m_name, getTimeFromTDateTime(bb.getDouble()));
		tmp_value.put(FinanceDatabase.currency_history_list.get(2).m_name, bb.getDouble());
		flag = bb.getInt();
		if (history_number == 1 && flag == 0) {
		    //we assume that if there is only one history entry, and the effective date is 0, it is first one.
		    //the end flag should then be a non zero value, so use 1
		    flag = 1;
		}
		tmp_value.put(FinanceDatabase.currency_history_list.get(3).m_name, flag);
		tmp_value.put("seq", j);
		mylist.add(tmp_value);
	    }
	    // After the history come one int and two shorts.
	    values.put(FinanceDatabase.currency_list.get(4).m_name, bb.getInt());
	    int tmp = bb.getShort();
	    values.put(FinanceDatabase.currency_list.get(5).m_name, tmp);
	    values.put(FinanceDatabase.currency_list.get(6).m_name, bb.getShort());
	    values.put("seq", i);
	    // The currency row is inserted before its history rows.
	    mContentResolver.insert(FinanceDatabase.URI_CURRENCY, values);
	    for (ContentValues c: mylist) {
		// History rows are linked to their currency by its index i, written into the first history
		// column.
		c.put(FinanceDatabase.currency_history_list.get(0).m_name, i);
		mContentResolver.insert(FinanceDatabase.URI_CURRENCY_HISTORY, c);
	    }
	}
	// The int after the last currency is consumed so the buffer reaches the account tag.
	int last_currency_id = bb.getInt();
    }

    /**
     * Tag 0 marks the account section.
     */
    void readAccount(ByteBuffer bb) throws Exception {
	int type = bb.getInt();
	if(type != 0) {
	    System.out.println("Wrong account header!");
	    throw new Exception("Wrong account header at " + bb.position());
	}
	int account_num = bb.getInt();
        System.out.println("Account number:" + account_num);
	int i;
	Uri tmp_uri = Uri.parse("content://com.kevin.finance.provider/finance_account");
	for (i=0; i< account_num; i++) {
	    sendSecondaryProgress(account_num, i);
	    ContentValues values = addTableEntry(bb, "finance_account", FinanceDatabase.account_list, i);
	    mContentResolver.insert(tmp_uri, values);
	}
    }
    
    /**
     * Tag 9 marks the payee section.
     */
    void readPayee(ByteBuffer bb) throws Exception {
	int type = bb.getInt();
	if(type != 9) {
	    System.out.println("Wrong payee header!");
	    throw new Exception("Wrong payee header at " + bb.position());
	}
	int payee_num = bb.getInt();
        System.out.println("Payee number:" + payee_num);
	int i;
	Uri tmp_uri = Uri.parse("content://com.kevin.finance.provider/finance_payee");
	for (i=0; i< payee_num; i++) {
	    sendSecondaryProgress(payee_num, i);
	    ContentValues values = addTableEntry(bb, "finance_payee", FinanceDatabase.payee_list, i);
	    mContentResolver.insert(tmp_uri, values);
	}
    }

    void readRegister(ByteBuffer bb) throws Exception {
	int type = bb.getInt();
	// Tag 4 is memorized and tag 3 is register; either tag is accepted on either call.
	if(type != 4 && type != 3) {
	    System.out.println("Wrong register header!!");
	    throw new Exception("Wrong register header at " + bb.position());
	}
	int register_num = bb.getInt();
        System.out.println("Transaction number:" + register_num);	
	int i;
	Uri tmp_uri;
	if(type == 4) {
	    // Memorized transaction
	    tmp_uri = Uri.parse("content://com.kevin.finance.provider/finance_memorized_transaction");
	} else {
	    // Register transaction
	    tmp_uri = Uri.parse("content://com.kevin.finance.provider/finance_register");
	}
	// Splits inside each record are inserted by addTableEntry before the record itself.
	for (i=0; i< register_num; i++) {
	    ContentValues values = new ContentValues();
	    sendSecondaryProgress(register_num, i);	    
	    if(type == 4) {
		values = addTableEntry(bb, "finance_memorized_transaction", 
			FinanceDatabase.register_list, i);
	    } else {
		values = addTableEntry(bb, "finance_register", 
			FinanceDatabase.register_list, i);		
	    }
	    mContentResolver.insert(tmp_uri, values);
	}
    }

    /**
     * Tag 6 marks the budget section.
     */
    void readBugdet(ByteBuffer bb) throws Exception {
	int type = bb.getInt();
	if(type != 6) {
	    System.out.println("Wrong budget header!! " + bb.position());
	    throw new Exception("Wrong budget header at " + bb.position());
	}
	int budget_num = bb.getInt();
        System.out.println("Budget number:" + budget_num);
	int i;
	Uri tmp_uri = Uri.parse("content://com.kevin.finance.provider/finance_budget");
	for (i=0; i< budget_num; i++) {
	    sendSecondaryProgress(budget_num, i);
	    ContentValues values = addTableEntry(bb, "finance_budget", FinanceDatabase.budget_list, i);
	    mContentResolver.insert(tmp_uri, values);
	}
    }
    
    /**
     * Tag 7 marks the transaction section.
     */
    void readTransaction(ByteBuffer bb) throws Exception {
	int type = bb.getInt();
	if(type != 7) {
	    System.out.println("Wrong transaction header!");
	    throw new Exception("Wrong transaction header at " + bb.position());
	}
	int transaction_num = bb.getInt();
        System.out.println("Transaction number:" + transaction_num);
       	int i;
	Uri tmp_uri = Uri.parse("content://com.kevin.finance.provider/finance_transaction");
	for (i=0; i< transaction_num; i++) {
	    sendSecondaryProgress(transaction_num, i);
	    ContentValues values = addTableEntry(bb, "finance_transaction", FinanceDatabase.transaction_list, i);
	    mContentResolver.insert(tmp_uri, values);
	}
    }

    void readScheduledTransaction(ByteBuffer bb) throws Exception {
	int retry = 100;

	// Reads ints until tag 8, moving in 4-byte steps; the tag is accepted anywhere within the
	// first 101 ints.
	while(bb.getInt() != 8) {
	    if(retry-- == 0) {
		break;
	    }
	}
	// retry drops below zero only after the 101st non-matching int; finding the tag on that read
	// leaves it at 0.
	if(retry < 0) {
	    System.out.println("Wrong scheduled transaction header!");
	    throw new Exception("Wrong scheduled transaction header!");
	}

	int scheduled_transaction_num = bb.getInt();
        System.out.println("Scheduled Transaction number:" + scheduled_transaction_num);
	// A record needs at least one byte, so a count above the remaining bytes shows a misread
	// before the array is allocated.
	if(scheduled_transaction_num < 0 || scheduled_transaction_num > bb.remaining()) {
	    System.out.println("Wrong scheduled transaction number!");
	    throw new Exception("Wrong scheduled transaction number at " + bb.position());
	}
       	int i,j,seq;
	// Scheduled rows are collected and inserted together at the end, while their recurring
	// patterns and splits go in right away.
	ContentValues scheduledRows[] = new ContentValues[scheduled_transaction_num];

	for (i=0; i< scheduled_transaction_num; i++) {
	    sendSecondaryProgress(scheduled_transaction_num, i);
	    seq = i;
	    ContentValues values = new ContentValues();
	    for(j=0;j<FinanceDatabase.scheduled_transaction_list.size();j++) {
		// Fields are decoded one at a time so a pattern block can be read right after
		// recurring_type.
		addTableEntryAtN(bb, "finance_scheduled_transaction", FinanceDatabase.scheduled_transaction_list, values, j,
			seq);
		// after update recurring type, add recurring pattern.
		if(FinanceDatabase.scheduled_transaction_list.get(j).m_name.compareTo("recurring_type")==0) {
		    // Only the low four bits choose the pattern kind.
		    int recurring_type = values.getAsInteger("recurring_type")&0xf;
		    // skip one item which we already added
		    Uri recurring_pattern_uri = Uri.EMPTY;
		    ContentValues cvtmp = new ContentValues();
		    if (recurring_type > 16) {
			recurring_type &= 0xf;
		    }
		    // Type values 0 to 3 select daily, weekly, monthly and yearly patterns, each with its
		    // own field list.
		    switch (recurring_type) {
			case 0:
			recurring_pattern_uri = FinanceDatabase.URI_RECURRING_DAILY;
			cvtmp = addTableEntry(bb, "", FinanceDatabase.recurring_daily_pattern_list, i);
			break;
			case 1:
			recurring_pattern_uri = FinanceDatabase.URI_RECURRING_WEEKLY;
			cvtmp = addTableEntry(bb, "", FinanceDatabase.recurring_weekly_pattern_list, i);
			break;
			case 2:
			recurring_pattern_uri = FinanceDatabase.URI_RECURRING_MONTHLY;
			cvtmp = addTableEntry(bb, "", FinanceDatabase.recurring_monthly_pattern_list, i);
			break;
			case 3:
			recurring_pattern_uri = FinanceDatabase.URI_RECURRING_YEARLY;
			cvtmp = addTableEntry(bb, "", FinanceDatabase.recurring_yearly_pattern_list, i);
			break;
			default:
			System.out.println("Error! Unknown recurring pattern type!" + recurring_type);
			// Returning here skips the bulk insert, so no scheduled rows from this section are
			// stored, though patterns and splits already inserted remain.
			return;
		    }
		    // The new pattern row's id, taken from the returned Uri's last segment, links the
		    // scheduled row to it.
		    values.put("pattern_index", Long.valueOf(mContentResolver.insert(recurring_pattern_uri, cvtmp).getLastPathSegment()));
		    // With the loop's own increment, this moves past the field that follows
		    // recurring_type, so that field is not decoded.
		    j++;		    
		}
	    }
	    values.put("seq", seq);
	    scheduledRows[i] = values;
	}
	Uri tmp_uri = Uri.parse("content://com.kevin.finance.provider/finance_scheduled_transaction");
	// All scheduled rows are inserted in one bulkInsert.
	mContentResolver.bulkInsert(tmp_uri, scheduledRows);
    }

    void createFilter(ByteBuffer bb, int type, int filter_number, String report_name) throws Exception {
	// A report filter block holds filter_number ints of ids; unknown types read past them without
	// storing them.
	if (filter_number == 0) {
	    return;
	}

	String filter_type_tmp;
	// Filter type codes from the file are mapped to the names stored with each filter row.
	switch (type) {
	    case 2:
	    filter_type_tmp = "account";
	    break;
	    case 3:
	    filter_type_tmp = "category";
	    break;
	    /* case 4 is Class in file , it should be mapped to class in our database */
	    case 4:
	    filter_type_tmp = "class";
	    break;
	    case 5:
	    filter_type_tmp = "transfer";
	    break;
	    /* case 7 is Payee in file , it should be mapped to payee in our database */
	    case 7:
	    filter_type_tmp = "payee";
	    break;
	    default:
	    System.out.println("Error! no id for " + type);
	    // The ids are read and dropped so the buffer stays aligned for the next filter slot.
	    for(int i=0;i<filter_number;i++) bb.getInt();
	    return;
	}
	// Each id becomes its own row keyed by report name, so reports with the same name share
	// filters.
	for(int i=0;i<filter_number;i++) {
	    ContentValues cv = new ContentValues();
	    cv.put(FinanceDatabase.report_filter_list.get(0).m_name, report_name);
	    cv.put(FinanceDatabase.report_filter_list.get(1).m_name, filter_type_tmp);
	    cv.put(FinanceDatabase.report_filter_list.get(2).m_name, bb.getInt());
	    mContentResolver.insert(FinanceDatabase.URI_REPORT_FILTER, cv);
	}
    }

    void readReport(ByteBuffer bb) throws Exception {
	int i,j;

	// The count comes right after the 12-byte pattern found by the constructor's scan.
	int report_number = bb.getInt();
        System.out.println("Report number:" + report_number);
	for (i = 0;i < report_number; i++) {
	    sendSecondaryProgress(report_number, i);
	    ContentValues values = new ContentValues();
	    String report_name = getUTFArray(bb); //report name
	    values.put(FinanceDatabase.report_list.get(0).m_name, report_name);
	    values.put(FinanceDatabase.report_list.get(1).m_name, bb.getInt()); //report type
	    values.put(FinanceDatabase.report_list.get(2).m_name, bb.getInt()); // start by
	    values.put(FinanceDatabase.report_list.get(3).m_name, bb.getInt()); // next by
	    values.put(FinanceDatabase.report_list.get(4).m_name, getTimeFromTDateTime(bb.getDouble())); // start day
	    values.put(FinanceDatabase.report_list.get(5).m_name, bb.getInt()); // start number
	    values.put(FinanceDatabase.report_list.get(6).m_name, getTimeFromTDateTime(bb.getDouble())); // end day
	    values.put(FinanceDatabase.report_list.get(7).m_name, bb.getInt()); // end number
	    // Every report has six filter slots; each starts with a type int.
	    for(j=0;j<6;j++) {
		int filter_type = bb.getInt();
		// Types 0 and 1 have no count or ids after them, so only the type int is consumed.
		if (filter_type == 1 || filter_type == 0) {
		    continue;
		}
		int filter_number = bb.getInt();
		createFilter(bb, filter_type, filter_number, report_name);
	    }

	    int x7,x8,x9,x10,x11;

	    // Five more ints follow the filters and are stored in order into report columns 8 to 12.
	    x7 = bb.getInt();
	    x8 = bb.getInt();
	    x9 = bb.getInt();
	    x10 = bb.getInt();
	    x11 = bb.getInt();

	    values.put(FinanceDatabase.report_list.get(8).m_name, x7);
	    values.put(FinanceDatabase.report_list.get(9).m_name, x8);	    
	    values.put(FinanceDatabase.report_list.get(10).m_name, x9); 
	    values.put(FinanceDatabase.report_list.get(11).m_name, x10); 
	    values.put(FinanceDatabase.report_list.get(12).m_name, x11); 
	    // Two marked strings and an int follow; the last field is read only if present.
	    values.put(FinanceDatabase.report_list.get(13).m_name, getUTFArray(bb)); 
	    values.put(FinanceDatabase.report_list.get(14).m_name, getUTFArray(bb));

	    values.put(FinanceDatabase.report_list.get(15).m_name, bb.getInt());

	    values.put("seq", i);
	    // older files have no value here; the next byte is already 0xFF
	    if(bb.get(bb.position()) == -1) {
		// FF == -1 old version
		Log.d(TAG, "old version");
	    } else {
		values.put(FinanceDatabase.report_list.get(16).m_name, bb.getInt());
	    }	   
	    mContentResolver.insert(FinanceDatabase.URI_REPORT, values);
	}
    }

    /**
     * Starts a new main step: arg1 is the step index and arg2 is 0 for the per-record bar.
     */
    private void sendProgressMessage(int idx, String string) {
	Message m = new Message();
	Bundle b = new Bundle();
	b.putString("info", string);
	m.what = Finance_androidActivity.MSG_PROGRESS_READING_FBAK;
	m.arg1 = idx;
	// Saved so later per-record messages report under this step.
	mLastMainProgress = idx;
	m.arg2 = 0;
	m.setData(b);
	mHandler.sendMessage(m);
    }

    private void sendSecondaryProgress(int number_of_transactions, int position) {
	Message m = new Message();
        // A one-record section sends nothing, which also avoids dividing by zero below.
        if(number_of_transactions == 1) {
        } else {
            // Scales position over count-1, so the last record reaches MAX_PROGRESS_SPB; e.g. 11
            // records, position 5 gives MAX_PROGRESS_SPB*5/10, half of it.
            int cur_progress_sec = (position*Finance_androidActivity.MAX_PROGRESS_SPB)/(number_of_transactions-1);
            // A message is sent only when the scaled value changes, which limits handler traffic
            // on large sections.
            if(mLastSecProgress != cur_progress_sec) {
                mLastSecProgress = cur_progress_sec;
                m.what = Finance_androidActivity.MSG_PROGRESS_READING_FBAK;
                m.arg1 = mLastMainProgress;
                m.arg2 = cur_progress_sec;
                Bundle b = new Bundle();
                b.putString("info","");
                m.setData(b);
                mHandler.sendMessage(m);
            }
        }	
    }
}
