/*
 * Describes the schema of a finance content provider: the provider authority, the table names, one
 * content URI per table, and each table's columns as ordered lists of RecordStruct name and
 * type-code pairs. The two row readers, getContentValues and getHashMap, walk one of those lists
 * against a Cursor positioned on a row. getContentValues yields typed ContentValues and getHashMap
 * yields strings, and both fill a default for each column the cursor lacks. A recurring type from
 * 0 to 3 selects both a pattern table URI (getRecurringPatternUri) and the matching field list
 * (getReccuringList). getRegisterFromRecurring copies the register-shaped part of a scheduled row
 * into register values, dated at that row's next time. Every member is static, so each list is one
 * instance shared by all callers.
 */
package com.kevin.finance;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static constants, lists and helpers; no instance state exists, so nothing here
 * depends on creating an object.
 */
public class
FinanceDatabase
{
    public static final String AUTHORITY              = "com.kevin.finance.provider";
    //Income type
    public static final int    TYPE_INCOME            = 0;
    //Expense type
    public static final int    TYPE_EXPENSE           = 1;

    public static final int DEFAULT_INCOME_CATEGORY_IDX  = 1000;
    public static final int DEFAULT_EXPENSE_CATEGORY_IDX = 1001;

    //Marks used for management of currency
    public static final long   CURRENCY_HOME_MARK     = -2209161600000L;
    public static final long   CURRENCY_GUEST_MARK    = -2208988800000L;

    /**
     * There are 27 table names; mTableList gathers all 27, and each URI_ constant reuses exactly
     * one of them as its path.
     */
    public static final String TABLE_ACCOUNT                 = "finance_account";
    public static final String TABLE_ASSOCIATE_REGISTER      = "finance_associate_register";
    public static final String TABLE_BUDGET                  = "finance_budget";
    public static final String TABLE_CATEGORY                = "finance_category";
    public static final String TABLE_CLASS                   = "finance_class";
    public static final String TABLE_CURRENCY                = "finance_currency";
    public static final String TABLE_CURRENCY_HISTORY        = "finance_currency_history";
    public static final String TABLE_MEMORIZED_TRANSACTION   = "finance_memorized_transaction";
    public static final String TABLE_PAYEE                   = "finance_payee";
    public static final String TABLE_PDF_REPORT              = "finance_pdf_report";
    public static final String TABLE_PDF_REPORT_FILTER       = "finance_pdf_report_filter";
    public static final String TABLE_RECURRING_DAILY         = "finance_recurring_daily";
    public static final String TABLE_RECURRING_MONTHLY       = "finance_recurring_monthly";
    public static final String TABLE_RECURRING_WEEKLY        = "finance_recurring_weekly";
    public static final String TABLE_RECURRING_YEARLY        = "finance_recurring_yearly";
    public static final String TABLE_REGISTER                = "finance_register";
    public static final String TABLE_REPORT                  = "finance_report";
    public static final String TABLE_REPORT_FILTER           = "finance_report_filter";
    public static final String TABLE_SCHEDULED_TRANSACTION   = "finance_scheduled_transaction";
    public static final String TABLE_SHOPLIST                = "finance_shoplist";
    public static final String TABLE_SPLIT                   = "finance_split";
    public static final String TABLE_SPLIT_MEMORIZED         = "finance_split_memorized";
    public static final String TABLE_SPLIT_RECURRING         = "finance_split_recurring";
    public static final String TABLE_STUFF                   = "finance_stuff";
    public static final String TABLE_STUFFLIST               = "finance_stufflist";
    public static final String TABLE_STUFF_HISTORY           = "finance_stuff_history";
    public static final String TABLE_TRANSACTION             = "finance_transaction";

    /**
     * One content URI per table, 27 in all, each built the same way, so renaming a table constant
     * changes its URI path too.
     */
    public static final Uri  URI_SPLIT               = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SPLIT);
    public static final Uri  URI_SPLIT_MEMORIZED     = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SPLIT_MEMORIZED);
    public static final Uri  URI_SPLIT_RECURRING     = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SPLIT_RECURRING);
    public static final Uri  URI_CLASS               = Uri.parse("content://" + AUTHORITY + "/" + TABLE_CLASS);
    public static final Uri  URI_CATEGORY            = Uri.parse("content://" + AUTHORITY + "/" + TABLE_CATEGORY);
    public static final Uri  URI_CURRENCY            = Uri.parse("content://" + AUTHORITY + "/" + TABLE_CURRENCY);
    public static final Uri  URI_CURRENCY_HISTORY    = Uri.parse("content://" + AUTHORITY + "/" + TABLE_CURRENCY_HISTORY);
    public static final Uri  URI_ACCOUNT             = Uri.parse("content://" + AUTHORITY + "/" + TABLE_ACCOUNT);
    public static final Uri  URI_PAYEE               = Uri.parse("content://" + AUTHORITY + "/" + TABLE_PAYEE);
    public static final Uri  URI_MEMORIZED_TRANSACTION   = Uri.parse("content://" + AUTHORITY + "/" + TABLE_MEMORIZED_TRANSACTION);
    public static final Uri  URI_REGISTER            = Uri.parse("content://" + AUTHORITY + "/" + TABLE_REGISTER);
    public static final Uri  URI_BUDGET      = Uri.parse("content://" + AUTHORITY + "/" + TABLE_BUDGET);
    public static final Uri  URI_TRANSACTION              = Uri.parse("content://" + AUTHORITY + "/" + TABLE_TRANSACTION);
    public static final Uri  URI_SCHEDULED_TRANSACTION = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SCHEDULED_TRANSACTION);
    public static final Uri  URI_REPORT               = Uri.parse("content://" + AUTHORITY + "/" + TABLE_REPORT);
    public static final Uri  URI_REPORT_FILTER   = Uri.parse("content://" + AUTHORITY + "/" + TABLE_REPORT_FILTER);
    public static final Uri  URI_ASSOCIATE_REGISTER      = Uri.parse("content://" + AUTHORITY + "/" + TABLE_ASSOCIATE_REGISTER);
    public static final Uri  URI_SHOPLIST      = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SHOPLIST);
    public static final Uri  URI_STUFFLIST      = Uri.parse("content://" + AUTHORITY + "/" + TABLE_STUFFLIST);
    public static final Uri  URI_STUFF      = Uri.parse("content://" + AUTHORITY + "/" + TABLE_STUFF);
    public static final Uri  URI_STUFF_HISTORY    = Uri.parse("content://" + AUTHORITY + "/" + TABLE_STUFF_HISTORY);
    public static final Uri  URI_RECURRING_DAILY =  Uri.parse("content://" + AUTHORITY + "/" + TABLE_RECURRING_DAILY);
    public static final Uri  URI_RECURRING_WEEKLY =  Uri.parse("content://" + AUTHORITY + "/" + TABLE_RECURRING_WEEKLY);
    public static final Uri  URI_RECURRING_MONTHLY =  Uri.parse("content://" + AUTHORITY + "/" + TABLE_RECURRING_MONTHLY);
    public static final Uri  URI_RECURRING_YEARLY =  Uri.parse("content://" + AUTHORITY + "/" + TABLE_RECURRING_YEARLY);
    public static final Uri  URI_PDF_REPORT =  Uri.parse("content://" + AUTHORITY + "/" + TABLE_PDF_REPORT);
    public static final Uri  URI_PDF_REPORT_FILTER =  Uri.parse("content://" + AUTHORITY + "/" + TABLE_PDF_REPORT_FILTER);

    /**
     * Ten distinct identifiers, 0 through 9; they are not positions in mUriList or mTableList,
     * since ID_ACCOUNT is 0 while index 0 of both lists is the class table.
     */
    public static final int   ID_ACCOUNT       = 0;
    public static final int   ID_CATEGORY      = 1;
    public static final int   ID_CLASS         = 2;
    public static final int   ID_REGISTER      = 3;
    public static final int   ID_MEMORIZED_TRANSACTION  = 4;
    public static final int   ID_CURRENCY      = 5;
    public static final int   ID_BUDGET        = 6;
    public static final int   ID_TRANSACTION        = 7;
    public static final int   ID_SCHEDULED_TRANSACTION = 8;
    public static final int   ID_PAYEE         = 9;

    /**
     * Maps a recurring type to its pattern table URI: 0 daily, 1 weekly, 2 monthly, 3 yearly. Any
     * other value, negative ones included, is logged and yields null, so a caller must check for
     * null before using the result. getReccuringList uses the same numbering, so type 2 gives
     * URI_RECURRING_MONTHLY here and recurring_monthly_pattern_list there.
     */
    public static Uri getRecurringPatternUri(int recurring_type)
    {
        // Starts as null so that the default branch, which assigns nothing, makes the method
        // return null.
        Uri uri = null;
        switch (recurring_type)
        {
        case 0: uri = URI_RECURRING_DAILY; break;
        case 1: uri = URI_RECURRING_WEEKLY; break;
        case 2: uri = URI_RECURRING_MONTHLY; break;
        case 3: uri = URI_RECURRING_YEARLY; break;
        default: Log.e("Finance", "Unknown URI index: " + recurring_type);
        }
        return uri;
    }
    
    /**
     * Twenty-three URIs are added once at class load by the instance initializer of an anonymous
     * ArrayList subclass. This list leaves out the split-memorized, split-recurring and both PDF
     * report URIs. From index 16 its order also differs from mTableList: 16 is URI_STUFF here but
     * TABLE_RECURRING_DAILY there, so an index into one list does not name the same table in the
     * other.
     */
    public static final List<Uri> mUriList = new ArrayList<Uri>()
    {
        // ArrayList is Serializable, so this anonymous subclass is a new serializable class and
        // declares its own version id.
        private static final long serialVersionUID = 1L;
        {
            add(URI_CLASS);
            add(URI_CATEGORY);
            add(URI_CURRENCY);
            add(URI_CURRENCY_HISTORY);
            add(URI_ACCOUNT);
            add(URI_PAYEE);
            add(URI_MEMORIZED_TRANSACTION);
            add(URI_REGISTER);
            add(URI_BUDGET);
            add(URI_TRANSACTION);
            add(URI_SCHEDULED_TRANSACTION);
            add(URI_REPORT);
            add(URI_REPORT_FILTER);
            add(URI_ASSOCIATE_REGISTER);
            add(URI_SHOPLIST);
            add(URI_STUFFLIST);
            add(URI_STUFF);
            add(URI_STUFF_HISTORY);
            add(URI_RECURRING_DAILY);
            add(URI_RECURRING_WEEKLY);
            add(URI_RECURRING_MONTHLY);
            add(URI_RECURRING_YEARLY);
            add(URI_SPLIT);
        }
    };

    /**
     * All 27 table names. The first 16 entries match mUriList position for position. After those,
     * the recurring tables come first, then the split and PDF tables that mUriList lacks, and the
     * two stuff tables move to the end.
     */
    public static final List<String> mTableList = new ArrayList<String>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(TABLE_CLASS);
            add(TABLE_CATEGORY);
            add(TABLE_CURRENCY);
            add(TABLE_CURRENCY_HISTORY);
            add(TABLE_ACCOUNT);
            add(TABLE_PAYEE);
            add(TABLE_MEMORIZED_TRANSACTION);
            add(TABLE_REGISTER);
            add(TABLE_BUDGET);
            add(TABLE_TRANSACTION);
            add(TABLE_SCHEDULED_TRANSACTION);
            add(TABLE_REPORT);
            add(TABLE_REPORT_FILTER);
            add(TABLE_ASSOCIATE_REGISTER);
            add(TABLE_SHOPLIST);
            add(TABLE_STUFFLIST);
            add(TABLE_RECURRING_DAILY);
            add(TABLE_RECURRING_WEEKLY);
            add(TABLE_RECURRING_MONTHLY);
            add(TABLE_RECURRING_YEARLY);
            add(TABLE_SPLIT);
            add(TABLE_SPLIT_MEMORIZED);
            add(TABLE_SPLIT_RECURRING);
            add(TABLE_PDF_REPORT);
            add(TABLE_PDF_REPORT_FILTER);
            add(TABLE_STUFF);
            add(TABLE_STUFF_HISTORY);
        }
    };
    
    /**
     * Log tag for the row helpers; getRecurringPatternUri writes the same literal instead of using
     * this constant.
     */
    private static final String TAG = "Finance";

    /**
     * Exact, case-sensitive linear search that returns on the first match; an empty array gives
     * false. The row helpers call it once per field, so reading a row costs fields times columns
     * string comparisons.
     */
    private static boolean checkElement(String [] list, String key)
    {
        for (int i=0; i < list.length; ++i)
            if (list[i].compareTo(key) == 0)
                return true;

        return false;
    }

    // Field type codes: 0 short, 1 int, 2 and 3 long, 4 double, 5 text, 6 int
    public static final List<RecordStruct> pdf_report_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            // From here on, each list pairs a column name with a type code. The row helpers walk a
            // list in order and choose a Cursor getter by that code, so an entry whose column the
            // cursor lacks still produces a default value.
            add(new RecordStruct("name", 1));
            add(new RecordStruct("flags", 1));
            add(new RecordStruct("w1", 1));
            add(new RecordStruct("w2", 1));
        }
    };

    /**
     * Seven fields; any seq column on the cursor is copied by the helpers separately, outside this
     * list.
     */
    public static final List<RecordStruct> split_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("w1", 1));
            add(new RecordStruct("amount", 2));
            add(new RecordStruct("category_id", 1));
            add(new RecordStruct("class_id", 1));
            add(new RecordStruct("from_account", 1));
            add(new RecordStruct("description", 5));
            add(new RecordStruct("register_seq", 1));
        }
    };

    /**
     * Ten fields; this rate and currency_history_list's rate are the only fields typed 4 in any
     * list.
     */
    public static final List<RecordStruct> associate_register_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("target_account", 1));
            add(new RecordStruct("target_category", 1));
            add(new RecordStruct("target_payee", 1));
            add(new RecordStruct("category_id", 1));
            add(new RecordStruct("account_from", 1));
            add(new RecordStruct("account_to", 1));
            add(new RecordStruct("payee_id", 1));
            add(new RecordStruct("type", 1));
            add(new RecordStruct("amount", 2));
            add(new RecordStruct("rate", 4));
        }
    };

    /**
     * Seven fields; idx and s2 use code 0, as do the idx fields of the category, currency,
     * account, payee, register and scheduled lists.
     */
    public static final List<RecordStruct> class_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;

        {
            add(new RecordStruct("description", 5));
            add(new RecordStruct("name", 5));
            add(new RecordStruct("id", 1));
            add(new RecordStruct("w2", 1));
            add(new RecordStruct("idx", 0));
            add(new RecordStruct("s2", 0));
            add(new RecordStruct("utf3", 5));
        }
    };
    
    /**
     * Twelve fields, with parent_idx beside idx, both code 0; getContentValues fills any the
     * cursor lacks with a zero or a single space, depending on the type.
     */
    public static final List<RecordStruct> category_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("w1", 1));
            add(new RecordStruct("w2", 1));
            add(new RecordStruct("parent_idx", 0));
            add(new RecordStruct("s2", 0));
            add(new RecordStruct("w3", 1));
            add(new RecordStruct("description", 5));
            add(new RecordStruct("name", 5));
            add(new RecordStruct("id", 1));
            add(new RecordStruct("w5", 1));
            add(new RecordStruct("idx", 0));
            add(new RecordStruct("s4", 0));
            add(new RecordStruct("utf3", 5));
        }
    };

    /**
     * Seven fields; name and symbol use code 5, his_num and w2 and w3 use code 1, and idx and s2
     * use code 0.
     */
    public static final List<RecordStruct> currency_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("name", 5));
            add(new RecordStruct("symbol", 5));
            add(new RecordStruct("his_num", 1));
            add(new RecordStruct("w2", 1));
            add(new RecordStruct("w3", 1));
            add(new RecordStruct("idx", 0));
            add(new RecordStruct("s2", 0));
        }
    };

    /**
     * Four fields; time uses code 3, like every time field in these lists, and rate uses code 4.
     */
    public static final List<RecordStruct> currency_history_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("currency_idx", 1));
            add(new RecordStruct("time", 3));
            add(new RecordStruct("rate", 4));
            add(new RecordStruct("end_mark", 1));
        }
    };
    
    /**
     * Thirty fields, the longest list after scheduled_transaction_list. Each key must match its
     * column name exactly, because checkElement compares case-sensitively and a mismatched key is
     * treated as an absent column and gets a default.
     */
    public static final List<RecordStruct> account_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("w1", 1));
            add(new RecordStruct("initial_amount", 2));
            add(new RecordStruct("w2", 1));
            add(new RecordStruct("w3", 1));
            add(new RecordStruct("w4", 1));
            add(new RecordStruct("descrption", 5));
            add(new RecordStruct("name", 5));
            add(new RecordStruct("type", 1));
            add(new RecordStruct("w6", 1));
            add(new RecordStruct("time", 3));
            add(new RecordStruct("currency_idx", 1));
            add(new RecordStruct("status", 1));
            add(new RecordStruct("w9", 1));
            add(new RecordStruct("idx", 0));
            add(new RecordStruct("s2", 0));
            add(new RecordStruct("w10", 1));
            add(new RecordStruct("w11", 1));
            add(new RecordStruct("w12", 1));
            add(new RecordStruct("w13", 1));
            add(new RecordStruct("w14", 1));
            add(new RecordStruct("w15", 1));
            add(new RecordStruct("w16", 1));
            add(new RecordStruct("utf3", 5));
            add(new RecordStruct("w17", 1));
            add(new RecordStruct("w18", 1));
            add(new RecordStruct("w19", 1));
            add(new RecordStruct("w20", 1));
            add(new RecordStruct("w21", 1));
            add(new RecordStruct("w22", 1));
            add(new RecordStruct("w23", 1));
        }
    };
    
    /**
     * Seven fields; the idx and s2 pair uses code 0 here as in class_list.
     */
    public static final List<RecordStruct> payee_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("name", 5));
            add(new RecordStruct("w1", 1));
            add(new RecordStruct("w2", 1));
            add(new RecordStruct("idx", 0));
            add(new RecordStruct("s2", 0));
            add(new RecordStruct("w3", 1));
            add(new RecordStruct("utf2", 5));
        }
    };
    
    /**
     * Register rows, 26 fields. scheduled_transaction_list ends with these same 26 fields in the
     * same order, which is why a scheduled row can supply every register column that
     * getRegisterFromRecurring copies.
     */
    public static final List<RecordStruct> register_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("clr_R", 1));
            add(new RecordStruct("w2", 1));
            add(new RecordStruct("s1", 0));
            add(new RecordStruct("amount", 2));
            add(new RecordStruct("to_account", 1));
            add(new RecordStruct("category_id", 1));
            add(new RecordStruct("class_id", 1));
            add(new RecordStruct("from_account", 1));
            add(new RecordStruct("utf1", 5));
            add(new RecordStruct("note", 5));
            add(new RecordStruct("ref", 5));
            add(new RecordStruct("utf4", 5));
            add(new RecordStruct("w5", 1));
            add(new RecordStruct("time", 3)); 
            add(new RecordStruct("w6", 1));
            add(new RecordStruct("w7", 1));
            add(new RecordStruct("idx", 0)); 
            add(new RecordStruct("s3", 0));
            add(new RecordStruct("payee_idx", 1));
            add(new RecordStruct("utf5", 5));
            add(new RecordStruct("w9", 1));
            add(new RecordStruct("w10", 1));
            add(new RecordStruct("w11", 1));
            add(new RecordStruct("w12", 1));
            add(new RecordStruct("w13", 1));
            add(new RecordStruct("utf6", 5));
        }
    };
    
    /**
     * One category_id, then twelve wm and month pairs numbered 1 to 12 with each month amount
     * typed 2, then w2 to w4: 28 fields in all.
     */
    public static final List<RecordStruct> budget_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("category_id", 1));
            add(new RecordStruct("wm1", 1));
            add(new RecordStruct("month1", 2));
            add(new RecordStruct("wm2", 1));
            add(new RecordStruct("month2", 2));
            add(new RecordStruct("wm3", 1));
            add(new RecordStruct("month3", 2));
            add(new RecordStruct("wm4", 1));
            add(new RecordStruct("month4", 2));
            add(new RecordStruct("wm5", 1));
            add(new RecordStruct("month5", 2));
            add(new RecordStruct("wm6", 1));
            add(new RecordStruct("month6", 2));
            add(new RecordStruct("wm7", 1));
            add(new RecordStruct("month7", 2));
            add(new RecordStruct("wm8", 1));
            add(new RecordStruct("month8", 2));
            add(new RecordStruct("wm9", 1));
            add(new RecordStruct("month9", 2));
            add(new RecordStruct("wm10", 1));
            add(new RecordStruct("month10", 2));
            add(new RecordStruct("wm11", 1));
            add(new RecordStruct("month11", 2));
            add(new RecordStruct("wm12", 1));
            add(new RecordStruct("month12", 2));
            add(new RecordStruct("w2", 1));
            add(new RecordStruct("w3", 1));
            add(new RecordStruct("w4", 1));
        }
    };

    /**
     * Only from_id and to_id; getHashMap still adds _id, and seq when present, from outside this
     * list.
     */
    public static final List<RecordStruct> transaction_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("from_id", 1));
            add(new RecordStruct("to_id", 1));
        }
    };

    /**
     * The four recurring pattern lists are chosen by getReccuringList for types 0 to 3. Daily,
     * monthly and yearly each start with a type field and weekly does not. Weekly alone gives
     * week_bitmap code 6, while daily gives it code 1.
     */
    public static final List<RecordStruct> recurring_daily_pattern_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("type", 1));
            add(new RecordStruct("n", 1));
            add(new RecordStruct("week_bitmap", 1));
        }
    };

    public static final List<RecordStruct> recurring_weekly_pattern_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("n", 1));
            add(new RecordStruct("week_bitmap", 6));
            add(new RecordStruct("w1", 1));
        }
    };

    public static final List<RecordStruct> recurring_monthly_pattern_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("type", 1));
            add(new RecordStruct("date_of_month", 1));
            add(new RecordStruct("date_n_month", 1));
            add(new RecordStruct("nth_week", 1));
            add(new RecordStruct("day_of_week", 1));
            add(new RecordStruct("week_n_month", 1));
            add(new RecordStruct("w1", 1));
        }
    };

    /**
     * Shares date_of_month, nth_week and day_of_week with the monthly list and adds month; the
     * monthly list instead has date_n_month and week_n_month.
     */
    public static final List<RecordStruct> recurring_yearly_pattern_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("type", 1));
            add(new RecordStruct("month", 1));
            add(new RecordStruct("date_of_month", 1));
            add(new RecordStruct("nth_week", 1));
            add(new RecordStruct("day_of_week", 1));
            add(new RecordStruct("week_month", 1));
            add(new RecordStruct("w1", 1));
        }
    };

    /**
     * Thirteen scheduling fields, automatic through schedule_pattern, followed by the full
     * 26-field register set, 39 fields in all. time_start, time_next and time_end use code 3 like
     * other times. time_next is the value getRegisterFromRecurring copies into a register row's
     * time.
     */
    public static final List<RecordStruct> scheduled_transaction_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("automatic", 1));
            add(new RecordStruct("remind", 1));
            add(new RecordStruct("s_w3", 1));
            add(new RecordStruct("time_start", 3));
            add(new RecordStruct("s_w4", 1));
            add(new RecordStruct("recurring_type", 1));
            add(new RecordStruct("pattern_index", 1));
            add(new RecordStruct("time_next", 3));
            add(new RecordStruct("end_type", 1));
            add(new RecordStruct("s_w5", 1));
            add(new RecordStruct("time_end", 3));
            add(new RecordStruct("recurring_count", 1));
            add(new RecordStruct("schedule_pattern", 5));
            add(new RecordStruct("clr_R", 1));
            add(new RecordStruct("w2", 1));
            add(new RecordStruct("s1", 0));
            add(new RecordStruct("amount", 2));
            add(new RecordStruct("to_account", 1));
            add(new RecordStruct("category_id", 1));
            add(new RecordStruct("class_id", 1));
            add(new RecordStruct("from_account", 1));
            add(new RecordStruct("utf1", 5));
            add(new RecordStruct("note", 5));
            add(new RecordStruct("ref", 5));
            add(new RecordStruct("utf4", 5));
            add(new RecordStruct("w5", 1));
            add(new RecordStruct("time", 3));
            add(new RecordStruct("w6", 1));
            add(new RecordStruct("w7", 1));
            add(new RecordStruct("idx", 0));
            add(new RecordStruct("s3", 0));
            add(new RecordStruct("payee_idx", 1));
            add(new RecordStruct("utf5", 5));
            add(new RecordStruct("w9", 1));
            add(new RecordStruct("w10", 1));
            add(new RecordStruct("w11", 1));
            add(new RecordStruct("w12", 1));
            add(new RecordStruct("w13", 1));
            add(new RecordStruct("utf6", 5));
        }
    };
    
    /**
     * Seventeen fields; start_time and end_time use code 3 and currency_idx uses code 1.
     */
    public static final List<RecordStruct> report_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("name", 5));
            add(new RecordStruct("w1", 1));
            add(new RecordStruct("w2", 1));
            add(new RecordStruct("w3", 1));
            add(new RecordStruct("start_time", 3));
            add(new RecordStruct("w4", 1));
            add(new RecordStruct("end_time", 3));
            add(new RecordStruct("w5", 1));
            add(new RecordStruct("w7", 1));
            add(new RecordStruct("currency_idx", 1));
            add(new RecordStruct("chart_type", 1));
            add(new RecordStruct("w10", 1));
            add(new RecordStruct("w11", 1));
            add(new RecordStruct("utf2", 5));
            add(new RecordStruct("utf3", 5));
            add(new RecordStruct("w12", 1));
            add(new RecordStruct("scheduled_trans", 1));
        }
    };

    /**
     * Here idx uses code 1 and type uses code 5, while the idx fields of every other list that has
     * one use code 0.
     */
    public static final List<RecordStruct> report_filter_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("name", 5));
            add(new RecordStruct("type", 5));
            add(new RecordStruct("idx", 1));
        }
    };

    /**
     * Ten fields; location is code 5 here and in stuff_list and stuff_history.
     */
    public static final List<RecordStruct> shop_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("name", 5));
            add(new RecordStruct("time", 3));
            add(new RecordStruct("account", 1));
            add(new RecordStruct("payee", 1));
            add(new RecordStruct("category", 1));
            add(new RecordStruct("class", 1));
            add(new RecordStruct("note", 5));
            add(new RecordStruct("pos", 1));
            add(new RecordStruct("close", 1));
            add(new RecordStruct("location", 5));
        }
    };

    /**
     * Seven fields, all code 1 except location.
     */
    public static final List<RecordStruct> stuff_list = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("shop_list_id", 1));
            add(new RecordStruct("stuff_id", 1));
            add(new RecordStruct("qty", 1));
            add(new RecordStruct("pos", 1));
            add(new RecordStruct("checked", 1));
            add(new RecordStruct("register_id", 1));
            add(new RecordStruct("location", 5));
        }
    };

    /**
     * Eleven fields; price uses code 2, the same code as amount fields elsewhere and as price in
     * stuff_history.
     */
    public static final List<RecordStruct> stuff = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("name", 5));
            add(new RecordStruct("barcode", 5));
            add(new RecordStruct("price", 2));
            add(new RecordStruct("unit", 1));
            add(new RecordStruct("display_unit", 1));
            add(new RecordStruct("size", 1));
            add(new RecordStruct("note", 5));
            add(new RecordStruct("category", 1));
            add(new RecordStruct("photo", 5));
            add(new RecordStruct("pos", 1));
            add(new RecordStruct("count", 1));
        }
    };

    /**
     * Four fields: a stuff_id, a code 2 price, a code 3 time and a code 5 location.
     */
    public static final List<RecordStruct> stuff_history = new ArrayList<RecordStruct>()
    {
        private static final long serialVersionUID = 1L;
        {
            add(new RecordStruct("stuff_id", 1));
            add(new RecordStruct("price", 2));
            add(new RecordStruct("time", 3));
            add(new RecordStruct("location", 5));
        }
    };

    /**
     * Copies the cursor's current row into ContentValues, one entry per list field, keyed by the
     * field name. A present column is read with the int, long, double or string getter its type
     * calls for. An absent one gets 0, 0L, 0.0 or a single space, so each field of a known type
     * always gets a key. An unknown type is logged and left out. The cursor must already sit on a
     * row, and _id is never copied. For example, reading split_list from a cursor without
     * description gives description a single space.
     */
    public static ContentValues getContentValues(Cursor c, final List<RecordStruct>list)
    {
        ContentValues cv = new ContentValues();
        // Column names are fetched once and then searched per field by checkElement.
        String [] columns = c.getColumnNames();

        // Walks the list in order; a name listed twice would be put twice, and the later put would
        // replace the earlier.
        for (int i=0; i < list.size(); ++i)
        {
            RecordStruct rs = list.get(i);
            if (checkElement(columns, rs.m_name))
            {
                switch(rs.m_type)
                {
                case RecordStruct.TYPE_SHORT:
                case RecordStruct.TYPE_WORD:
                case RecordStruct.TYPE_BYTE:
                    // One int getter serves all three small integer types.
                    cv.put(rs.m_name, c.getInt(c.getColumnIndex(rs.m_name)));
                    break;

                case RecordStruct.TYPE_AMOUNT:
                case RecordStruct.TYPE_TIME:
                    cv.put(rs.m_name, c.getLong(c.getColumnIndex(rs.m_name)));
                    break;

                case RecordStruct.TYPE_RATE:
                    cv.put(rs.m_name, c.getDouble(c.getColumnIndex(rs.m_name)));
                    break;

                case RecordStruct.TYPE_UTF:
                    cv.put(rs.m_name, c.getString(c.getColumnIndex(rs.m_name)));
                    break;

                default: Log.e(TAG, "Unknow m_type of RecordStruct:" + rs.m_type);
                }
            }
            else
            {
                // Defaults for absent columns. These differ from getHashMap's defaults, which are
                // -1 for integer types and 1 for rates.
                switch(rs.m_type)
                {
                case RecordStruct.TYPE_SHORT:
                case RecordStruct.TYPE_WORD:
                case RecordStruct.TYPE_BYTE:
                    cv.put(rs.m_name, 0);
                    break;

                case RecordStruct.TYPE_AMOUNT:
                case RecordStruct.TYPE_TIME:
                    cv.put(rs.m_name, 0l);
                    break;

                case RecordStruct.TYPE_RATE:
                    cv.put(rs.m_name, 0.0d);
                    break;

                case RecordStruct.TYPE_UTF:
                    cv.put(rs.m_name, " ");
                    break;
                default: Log.e(TAG, "Unknow m_type of RecordStruct:" + rs.m_type);
                }
            }
        }

        // seq is in no field list, so it is copied only when the cursor selected it;
        // getColumnIndex returns -1 otherwise.
        if (c.getColumnIndex("seq") != -1)
        {
            cv.put("seq", c.getInt(c.getColumnIndex("seq")));
        }

        return cv;
    }

    /**
     * Walks the list the same way as getContentValues, but every value becomes text, so an amount
     * of 1250 is stored as "1250". Absent columns get "-1" for the three integer types, "0" for
     * amounts and times, "1" for rates and a single space for text. A caller can therefore tell an
     * absent integer column from a stored 0, but cannot do so for amounts. _id is always added,
     * read with no presence check, so the cursor must include an _id column.
     */
    public static HashMap<String, String> getHashMap(Cursor c, final List<RecordStruct>list)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        String [] columns = c.getColumnNames();
        
        for (int i=0; i < list.size(); ++i)
        {
            RecordStruct rs = list.get(i);
            if (checkElement(columns, rs.m_name))
            {
                switch(rs.m_type)
                {
                case RecordStruct.TYPE_SHORT:
                case RecordStruct.TYPE_WORD:
                case RecordStruct.TYPE_BYTE:
                    map.put(rs.m_name, "" + c.getInt(c.getColumnIndex(rs.m_name)));
                    break;

                case RecordStruct.TYPE_AMOUNT:
                case RecordStruct.TYPE_TIME:
                    map.put(rs.m_name, "" + c.getLong(c.getColumnIndex(rs.m_name)));
                    break;

                case RecordStruct.TYPE_RATE:
                    map.put(rs.m_name, "" + c.getDouble(c.getColumnIndex(rs.m_name)));
                    break;

                case RecordStruct.TYPE_UTF:
                    map.put(rs.m_name, c.getString(c.getColumnIndex(rs.m_name)));
                    break;

                default: Log.e(TAG, "Unknow m_type of RecordStruct:" + rs.m_type);
                }
            }
            else
            {
                // A missing integer column maps to "-1" here but to 0 in getContentValues, so the
                // two readers disagree for the same absent column.
                switch(rs.m_type)
                {
                case RecordStruct.TYPE_SHORT:
                case RecordStruct.TYPE_WORD:
                case RecordStruct.TYPE_BYTE:
                    map.put(rs.m_name, "-1");
                    break;

                case RecordStruct.TYPE_AMOUNT:
                case RecordStruct.TYPE_TIME:
                    map.put(rs.m_name, "0");
                    break;

                case RecordStruct.TYPE_RATE:
                    map.put(rs.m_name, "1");
                    break;

                case RecordStruct.TYPE_UTF:
                    map.put(rs.m_name, " ");
                    break;
                default: Log.e(TAG, "Unknow m_type of RecordStruct:" +rs.m_type);
                }
            }
        }
        // Read as a long, so ids beyond the int range keep their full value in the text.
        map.put("_id", "" + c.getLong(c.getColumnIndex("_id")));
        if (c.getColumnIndex("seq") != -1)
        {
            map.put("seq", "" + c.getInt(c.getColumnIndex("seq")));
        }
        return map;
    }

    /**
     * Returns the shared pattern field list for type 0 daily, 1 weekly, 2 monthly or 3 yearly,
     * matching getRecurringPatternUri. Any other type is logged and returns null, and that null
     * must be checked before being passed to the row helpers, whose loops call size() on the list.
     * The result is the static instance itself, so changing it changes what every later caller
     * sees.
     */
    public static List<RecordStruct> getReccuringList(int type)
    {
        List<RecordStruct> list;

        switch (type)
        {
        case 0: list = FinanceDatabase.recurring_daily_pattern_list; break;
        case 1: list = recurring_weekly_pattern_list; break;
        case 2: list = recurring_monthly_pattern_list; break;
        case 3: list = recurring_yearly_pattern_list; break;
        default: 
            Log.e(TAG, "Unsupport type:" + type);
            list = null;
        }
        
        return list;
    }

    /**
     * Fills cv with eleven register keys taken from a scheduled or recurring row: ints, a long
     * amount, text note and ref, and time. time is taken from time_next, so the new register row
     * is dated at the scheduled occurrence. Keys missing from ct come back null from the getAs
     * calls and are put as null values. Other keys already in cv are left untouched, and fields
     * such as utf1, w5 and idx are not copied.
     */
    public static void getRegisterFromRecurring(ContentValues ct, ContentValues cv)
    {
        cv.put("clr_R", ct.getAsInteger("clr_R"));
        cv.put("amount", ct.getAsLong("amount"));
        cv.put("to_account", ct.getAsInteger("to_account"));
        cv.put("category_id", ct.getAsInteger("category_id"));
        cv.put("class_id", ct.getAsInteger("class_id"));
        cv.put("from_account", ct.getAsInteger("from_account"));
        cv.put("note", ct.getAsString("note"));
        cv.put("ref", ct.getAsString("ref"));
        cv.put("time", ct.getAsLong("time_next"));
        cv.put("w6", ct.getAsInteger("w6"));
        cv.put("payee_idx", ct.getAsInteger("payee_idx"));
    }

    /**
     * Does the same copy from the cursor's current row, with the same eleven keys and types as the
     * ContentValues overload. Every listed column, time_next included, must be in the cursor,
     * because getColumnIndex gives -1 for a missing column and that -1 is passed straight to the
     * getter.
     */
    public static void getRegisterFromRecurring(Cursor ct, ContentValues cv)
    {
        cv.put("clr_R", ct.getInt(ct.getColumnIndex("clr_R")));
        cv.put("amount", ct.getLong(ct.getColumnIndex("amount")));
        cv.put("to_account", ct.getInt(ct.getColumnIndex("to_account")));
        cv.put("category_id", ct.getInt(ct.getColumnIndex("category_id")));
        cv.put("class_id", ct.getInt(ct.getColumnIndex("class_id")));
        cv.put("from_account", ct.getInt(ct.getColumnIndex("from_account")));
        cv.put("note", ct.getString(ct.getColumnIndex("note")));
        cv.put("ref", ct.getString(ct.getColumnIndex("ref")));
        cv.put("time", ct.getLong(ct.getColumnIndex("time_next")));
        cv.put("w6", ct.getInt(ct.getColumnIndex("w6")));
        cv.put("payee_idx", ct.getInt(ct.getColumnIndex("payee_idx")));
    }
}
