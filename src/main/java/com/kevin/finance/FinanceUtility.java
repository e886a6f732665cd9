package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.mobeta.android.dslv.DragSortController;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Extends Activity, yet every member used by callers is static and reaches the platform through
 * mCtx; the ALARM_SERVICE constant used in setScheduledTransactionAlarm is the Context constant
 * inherited this way.
 */
public class FinanceUtility extends Activity
{
  private static final String TAG = "FinanceUtility";
  /**
   * URL pieces for the rate scrapers. getCurrencyRate joins QUERY_HEAD, the foreign code,
   * QUERY_MIDDLE and the home code. getCurrencyRateUS joins QUERY_HEAD_US, the foreign code, the
   * home code and QUERY_END_US, with nothing between the two codes.
   */
  private static final String YAHOO_CURRENCY_QUERY_HEAD = "http://tw.money.yahoo.com/currency_exc_result?amt=1&from=";
  private static final String YAHOO_CURRENCY_QUERY_HEAD_US = "http://finance.yahoo.com/q?s=";
  private static final String YAHOO_CURRENCY_QUERY_MIDDLE = "&to=";
  private static final String YAHOO_CURRENCY_QUERY_END_US = "%3dx&ql=1";
  private static final String YAHOO_STOCK_QUERY = "http://tw.stock.yahoo.com/q/q?s=";
  /**
   * Name of the private SharedPreferences file that getPreferences opens; buildAccountList and
   * buildCategoryAccountList read the account sort keys from it.
   */
  public static final String PREFERENCES_FILE = "FinanceAccountView";
  public static final String KEY_LAST_VERSION_CODE = "last version code";
  /**
   * Shared context for every content-resolver query and insert below; null until setContext and
   * again after reinitialDatasets.
   */
  private static Context mCtx = null;
  private static int mSelectedAccountId;
  private static boolean mWithSeperator;
  /**
   * 24 * 60 * 60 * 1000 ms. The day and week helpers add multiples of it and then rebuild a Date
   * from year, month and day, which snaps the result to local midnight.
   */
  public static final long MILIS_IN_DAY = 86400000L;
  private static boolean mShowCurrencySymbol;
  private static boolean mShowDecimalSeparator;
  private static boolean mHideNumberMode = false;
  private static boolean mIsHideClosedAccount;
  private static boolean mIsShowNetworthPercent;
  private static boolean mIsLongClickShowMenu;
  private static int mDefaultActRegView;
  private static int mFreqTabPos;
  private static boolean mAllowPullDownInAccount;
  private static boolean mAllowPullDownInRegister;
  private static boolean mIsShowAccountRegisterNumbers;
  /**
   * Fair binary semaphores, one per cache: a build method holds its lock while it replaces the
   * cache fields, and some getters take the same lock around their copy.
   */
  private static Semaphore mCategoryLock = new Semaphore(1, true);
  private static Semaphore mCategoryAccountLock = new Semaphore(1, true);
  private static Semaphore mPayeeLock = new Semaphore(1, true);
  private static Semaphore mClassLock = new Semaphore(1, true);
  private static Semaphore mAccountLock = new Semaphore(1, true);
  private static Semaphore mCurrencyLock = new Semaphore(1, true);
  private static Semaphore mCurrencyHisLock = new Semaphore(1, true);
  /**
   * Stay -1 until a category build finds rows named INCOME and EXPENSE; getCategoryIncomeIndex and
   * getCategoryExpenseIndex trigger a build while the value is -1. These are idx values, the keys
   * of the parent links, not seq values.
   */
  private static int mCategoryExpenseIndex = -1;
  private static int mCategoryIncomeIndex = -1;
  public static final int TYPE_INCOME = 0;
  public static final int TYPE_EXPENSE = 1;
  /**
   * mIs2DigitYear is only stored and saved here; the date patterns in use come from DATE_FORMAT
   * through mDateFormat, an index into that array.
   */
  private static boolean mIs2DigitYear = true;
  private static int mDateFormat = 0; // Default as yy/MM/dd
  private static boolean mPasswordProtect = false;
  private static boolean mAutoBackup = true;
  private static int mAutoGenReport;
  private static int mAutoBackNum;
  public static final String DEFAULT_DATE_SEPARATOR = "/";
  /**
   * Keyed by category seq; the value is the row's w1 column, compared against TYPE_INCOME and
   * TYPE_EXPENSE by getCategoryType.
   */
  private static HashMap<Integer, Integer> mCategoryTypeMap = null;
  /**
   * Keyed by account seq, holding the account's type column.
   */
  private static HashMap<Integer, Integer> mAccountTypeMap = null;
  /**
   * Category seq to raw name, without the indentation added to the names in mCategoryList.
   */
  private static HashMap<Integer, String> mCategoryMap = null;
  private static HashMap<Integer, String> mPayeeMap = null;
  private static HashMap<Integer, String> mClassMap = null;
  private static HashMap<Integer, String> mAccountMap = null;

  /**
   * Every category idx maps to its parent idx; the placeholder idx -1 maps to 0.
   */
  private static HashMap<Integer, Integer> mCategoryParentIdxMap = null; // Child->Parent

  /**
   * These two maps are inverses over the rows of the last category build, plus -1 mapped to -1 for
   * the empty placeholder.
   */
  private static HashMap<Integer, Integer> mCategoryIdxSeqMap = null; // <Key:idx, Value:seq>
  private static HashMap<Integer, Integer> mCategorySeqIdxMap = null; // <Key:seq, Value:idx>
  public static final int CATEGORY_TYPE_CATEGORY = 0;
  public static final int CATEGORY_TYPE_TRANSFER = 1;
  /**
   * Row maps with String values, shaped for SimpleAdapter. Account maps hold name, seq and
   * currency_idx; mAccountOpenedList shares the same map objects for rows whose status is 1.
   */
  private static List<HashMap<String, String>> mAccountList = null;
  private static List<HashMap<String, String>> mAccountOpenedList = null;
  /**
   * Category rows in tree order with indented names and an empty placeholder at position 0;
   * mTopCategoryList holds only the rows whose parent is the INCOME or EXPENSE root.
   */
  private static List<HashMap<String, String>> mCategoryList = null;
  private static List<HashMap<String, String>> mTopCategoryList = null;

  /**
   * Categories followed by every account as a bracketed transfer entry, with the same empty
   * placeholder at position 0.
   */
  private static List<HashMap<String, String>> mCategoryAccountList = null;
  private static List<HashMap<String, String>> mPayeeList = null;
  private static List<HashMap<String, String>> mClassList = null;
  private static List<HashMap<String, String>> mCurrencySymbolList = null;
  /**
   * For each currency, its history rows in ascending time; each row is a map whose "time" and
   * "rate" entries are stored as Double.
   */
  private static HashMap<Integer, List<Map<String, Double>>> mCurrencyHistoryList = null; // <currencyIdx, List<rates>>
  /**
   * Rate of the latest history row for each currency, because rows arrive sorted by time and later
   * rows overwrite earlier ones.
   */
  private static HashMap<Integer, Double> mCurrencyRateList = null;
  private static HashMap<Integer, String> mCurrencySymbolMap = null;
  private static HashMap<Integer, String> mCurrencyNameMap = null;
  private static HashMap<Integer, Boolean> mAccountClosedMap = null;
  /**
   * Transaction links grouped by from_id, each holding the to_id values of its linked rows.
   */
  private static HashMap<Integer, List<Integer>> mTransactionMap = null;
  /**
   * Stuff id to price and stuff id to name, each built once on demand from the stuff table.
   */
  private static SparseArray<Long> mStuffPriceArray = null;
  private static SparseArray<String> mStuffNameArray = null;
  private static int mHomeCurrencyId = 0;
  private static float mDisplayDensity = 0f;
  private static int mDisplayWidth = 0;
  private static int mDisplayHeight = 0;
  private static boolean mUseAppKeyboard;
  private static boolean mShowSubBalance;
  private static int mDisplayLang = 0;
  private static boolean mCustomSortPayee = false;
  private static boolean mCustomSortCategory = false;
  private static boolean mCustomSortClass = false;
  private static boolean mDropboxSyncEnable = false;
  private static String mDateSeparator;
  private static long mArchieveEndDate = 0;
  private static boolean mAmountLockEnable = false;
  private static boolean mAmountLockState = false;

  private static int mVersionCode = 0;
  private static String mVersionName;
  private static int mScreenOrientation = 0;

  public static final int THEME_WHITE = 0;
  public static final int THEME_BLACK = 1;
  public static final int FONT_BIGGER = 0;
  public static final int FONT_NORMAL = 1;
  public static final int FONT_SMALLER = 2;
  private static int mFontSize;
  private static int mThemeType = THEME_WHITE;

  /**
   * Entry 0 means no limit; the other entries cap the row count shown.
   */
  public static final int[] MAX_SHOW_NUMBER =
    {Integer.MAX_VALUE, 250, 500, 1000, 2000};

  // Currency codes
  private static HashMap<String, String> mCurrencyCodeToCountry = null;
  /**
   * Currency code to country name and code to symbol, filled by buildCurrencyCodeMap from the JDK
   * locales and then from the currency_list.txt asset.
   */
  private static HashMap<String, String> mCurrencyCodeToSymbol = null;

  // Common Configuration Setting.
  public static final String KEY_OPTION_HIDE_CLOSED = "Options-hide closed account";
  /**
   * These strings are the names stored in the preference file, so changing one makes loadOptions
   * fall back to its default for existing users.
   */
  public static final String KEY_OPTION_SHOW_CURRENCY = "Options-Show Currency";
  public static final String KEY_OPTION_SHOW_DECIMAL_SEPARATOR = "Options-Show decimal separator";
  public static final String KEY_OPTION_SHOW_GROUP_SEPARATOR = "Options-Show 1000 separator";
  public static final String KEY_OPTION_SHOW_NETWORTH_PERCENT = "Options-show networth percent";
  public static final String KEY_OPTION_LONG_CLICK_SHOW_MENU = "Options-long click show menu";
  public static final String KEY_OPTION_SIGNLE_CLICK_DEFAULT_ACT_REG = "Options-single click action in register";
  public static final String KEY_OPTION_FREQ_TAB = "Options-frequently tab";
  public static final String KEY_OPTION_ALLOW_PULL_DOWN_IN_ACCOUNT = "Options-allow pull down in account";
  public static final String KEY_OPTION_ALLOW_PULL_DOWN_IN_REGISTER = "Options-allow pull down in register";
  public static final String KEY_OPTION_DISPLAY_2_DIGIT_YEAR = "Options-display 2 digit year";
  public static final String KEY_OPTION_TIME_FORMAT = "Options-time format";
  public static final String KEY_OPTION_PASSWORD = "Options-password";
  public static final String KEY_OPTION_PASSWORD_PROTECT = "Options-password protect";
  public static final String KEY_OPTION_AUTO_BACKUP = "Options-auto backup";
  public static final String KEY_OPTION_SHOW_REGISTER_NUMBER = "Options-show register number";
  public static final String KEY_OPTION_CUSTOM_SORT_PAYEE = "Options-custom sort payee";
  public static final String KEY_OPTION_CUSTOM_SORT_CATEGORY = "Options-custom sort category";
  public static final String KEY_OPTION_CUSTOM_SORT_CLASS = "Options-custom sort class";
  public static final String KEY_OPTION_DROPBOX_SYNC = "Options-dropbox sync";
  public static final String KEY_OPTION_DATE_SEPARATOR = "Options-date separator";
  public static final String KEY_OPTION_ARCHIEVE_END_DATE = "Options-archieve end date";
  public static final String KEY_OPTION_AMOUNT_LOCK_ENABLE = "Options-amount lock";
  public static final String KEY_OPTION_AMOUNT_LOCK_STATE = "Options-amount lock state";
  public static final String KEY_OPTION_AMOUNT_LOCK_PASSWORD = "Options-amount lock password";

  // UI Related Settings.
  public static final String KEY_OPTION_DISPLAY_LANGUAGE = "Options-display language";
  public static final String KEY_OPTION_USE_APP_KEYBOARD = "Options-use app keyboard";
  public static final String KEY_OPTION_FONT_SIZE = "Options-font size";
  public static final String KEY_OPTION_THEME = "Options-theme";
  public static final String KEY_OPTION_SHOW_SUB_BALANCE = "Options-show sub balance";
  public static final String KEY_OPTION_SCREEN_ORIENTATION = "Options-screen orientation";

  // Automatically Generate Report
  public static final String KEY_OPTION_AUTO_GEN_REPORT = "Options-automatic generate report";

  // Number Of Automatically Backup kept.
  public static final String KEY_OPTION_AUTO_BACKUP_NUMBER = "Options-auto backup number";

  // Definition
  public static final int CHART_TITLE_TEXT_SIZE = 21;
  public static final int CHART_LABEL_TEXT_SIZE = 18;
  public static final int CHART_AXIS_TEXT_SIZE = 18;
  public static final int CHART_VALUE_TEXT_SIZE = 18;
  public static final int CHART_LEGEND_TEXT_SIZE = 18;

  /**
   * Reads every transaction link ordered by from_id and groups the to_id values under their
   * from_id, so each list keeps the cursor order.
   */
  public static void buildTransactionMap()
  {
    if (mCtx != null)
    {
      Cursor c = mCtx.getContentResolver().
        query(FinanceDatabase.URI_TRANSACTION, null, null, null, "from_id asc");
      mTransactionMap = new HashMap<Integer, List<Integer>>();
      for (int i = 0; i < c.getCount(); ++i)
      {
        c.moveToPosition(i);
        int from_id = c.getInt(c.getColumnIndex("from_id"));
        int to_id = c.getInt(c.getColumnIndex("to_id"));
        if (mTransactionMap.containsKey(from_id))
        {
          List<Integer> l = mTransactionMap.get(from_id);
          l.add(to_id);
          mTransactionMap.put(from_id, l);
        }
        else
        {
          List<Integer> l = new ArrayList<Integer>();
          l.add(to_id);
          mTransactionMap.put(from_id, l);
        }  
      } 
      c.close();
    }
    else
    {
      Log.e(TAG, "mCtx is null!!");
    }
  }
  
  /**
   * Copies each stored option into its static field, supplying the default when a key is missing;
   * the defaults given here are the values a fresh install sees.
   */
  public static void loadOptions(SharedPreferences prefs)
  {
    boolean flag = prefs.getBoolean(KEY_OPTION_HIDE_CLOSED, false); 
    setHideCloasedAccount(flag);
    setShowCurrencySymbol(prefs.getBoolean(KEY_OPTION_SHOW_CURRENCY, false));
    setShowGroupSeperator(prefs.getBoolean(KEY_OPTION_SHOW_GROUP_SEPARATOR, true));
    setShowDecimalSeparator(prefs.getBoolean(KEY_OPTION_SHOW_DECIMAL_SEPARATOR, false));
    setLongClickShowMenu(prefs.getBoolean(KEY_OPTION_LONG_CLICK_SHOW_MENU, true));
    // setDefActRegView accepts only 0 or 1 and turns any other stored value into 1.
    setDefActRegView(prefs.getInt(KEY_OPTION_SIGNLE_CLICK_DEFAULT_ACT_REG, 1));
    setFreqTab(prefs.getInt(KEY_OPTION_FREQ_TAB, 0));
    setShowNetworthPercent(prefs.getBoolean(KEY_OPTION_SHOW_NETWORTH_PERCENT, false));
    setAllowPullDownInAccount(prefs.getBoolean(KEY_OPTION_ALLOW_PULL_DOWN_IN_ACCOUNT, false));
    setAllowPullDownInRegister(prefs.getBoolean(
      KEY_OPTION_ALLOW_PULL_DOWN_IN_REGISTER, true));
    setYear2Digits(prefs.getBoolean(KEY_OPTION_DISPLAY_2_DIGIT_YEAR, true));
    setDateFormat(prefs.getInt(KEY_OPTION_TIME_FORMAT, 0));
    setPassProtect(prefs.getBoolean(KEY_OPTION_PASSWORD_PROTECT, false));
    setAutoBackup(prefs.getBoolean(KEY_OPTION_AUTO_BACKUP, true));
    setShowRegisterNumbers(prefs.getBoolean(KEY_OPTION_SHOW_REGISTER_NUMBER, false));
    setFontSize(prefs.getInt(KEY_OPTION_FONT_SIZE, FONT_NORMAL));
    setThemeType(prefs.getInt(KEY_OPTION_THEME, THEME_WHITE));
    setAutoGenReport(prefs.getInt(KEY_OPTION_AUTO_GEN_REPORT, 1));
    setAutoBackupCount(prefs.getInt(KEY_OPTION_AUTO_BACKUP_NUMBER, 0));
    setUseAppKeyboard(prefs.getBoolean(KEY_OPTION_USE_APP_KEYBOARD, true));
    setShowSubBalance(prefs.getBoolean(KEY_OPTION_SHOW_SUB_BALANCE, true));
    int selection = 0;
    // Picks the default display language by matching the system locale's three-letter language
    // code against mSupportLanguage. Both Chinese entries share one language code, so for Chinese
    // the country must match too: a system locale of zh_CN skips TRADITIONAL_CHINESE and selects
    // index 2. With no match the default stays 0, English.
    for (int i = 0; i < mSupportLanguage.length; i++)
    {
      Locale l = mSupportLanguage[i];
      if (l.getISO3Language().compareTo(Locale.getDefault().getISO3Language()) == 0)
      {
        if (l.getISO3Language().compareTo(Locale.CHINESE.getISO3Language()) == 0)
        {
          if (l.getISO3Country().compareTo(Locale.getDefault().getISO3Country()) == 0)
          {
            selection = i;
            break;
          }
        }
        else
        {
          selection = i;
          break;
        }
      }
    }
    // The computed selection is only the fallback; a stored language choice wins.
    setDisplayLang(prefs.getInt(KEY_OPTION_DISPLAY_LANGUAGE, selection));
    setCustomSortPayee(prefs.getBoolean(KEY_OPTION_CUSTOM_SORT_PAYEE, false));
    setCustomSortCategory(prefs.getBoolean(KEY_OPTION_CUSTOM_SORT_CATEGORY, false));
    setCustomSortClass(prefs.getBoolean(KEY_OPTION_CUSTOM_SORT_CLASS, false));
    setDropboxSync(prefs.getBoolean(KEY_OPTION_DROPBOX_SYNC, false));
    // setDateSeparator keeps only the first character of the stored string.
    setDateSeparator(prefs.getString(KEY_OPTION_DATE_SEPARATOR, DEFAULT_DATE_SEPARATOR));
    setArchieveEndDate(prefs.getLong(KEY_OPTION_ARCHIEVE_END_DATE, 0));
    setAmountLockEnable(prefs.getBoolean(KEY_OPTION_AMOUNT_LOCK_ENABLE, false));
    setAmountLockState(prefs.getBoolean(KEY_OPTION_AMOUNT_LOCK_STATE, false));
    setScreenOrientation(prefs.getInt(KEY_OPTION_SCREEN_ORIENTATION, 0));
  }

  /**
   * Writes every option that loadOptions reads, taking the values from the static fields. The
   * editor is neither committed nor applied here, so the caller must do that.
   */
  public static void saveOptions(SharedPreferences.Editor e)
  {
    e.putBoolean(KEY_OPTION_HIDE_CLOSED, getHideClosedAccount());
    e.putBoolean(KEY_OPTION_SHOW_CURRENCY, getShowCurrencySymbol());
    e.putBoolean(KEY_OPTION_SHOW_DECIMAL_SEPARATOR, getShowDecimalSeparator());
    e.putBoolean(KEY_OPTION_SHOW_GROUP_SEPARATOR, getShowGroupSeperator());
    e.putBoolean(KEY_OPTION_SHOW_NETWORTH_PERCENT, getShowNetworthPercent());
    e.putBoolean(KEY_OPTION_ALLOW_PULL_DOWN_IN_ACCOUNT, getAllowPullDownInAccount());
    e.putBoolean(KEY_OPTION_ALLOW_PULL_DOWN_IN_REGISTER, getAllowPullDownInRegister());
    e.putBoolean(KEY_OPTION_DISPLAY_2_DIGIT_YEAR, getYear2Digits());
    e.putInt(KEY_OPTION_TIME_FORMAT, getDateFormat());
    e.putBoolean(KEY_OPTION_PASSWORD_PROTECT, getPassProtect());
    e.putBoolean(KEY_OPTION_AUTO_BACKUP, getAutoBackup());
    e.putBoolean(KEY_OPTION_SHOW_REGISTER_NUMBER, getShowRegisterNumbers());
    e.putInt(KEY_OPTION_FONT_SIZE, getFontSize());
    e.putInt(KEY_OPTION_THEME, getThemeType());
    e.putBoolean(KEY_OPTION_LONG_CLICK_SHOW_MENU, getLongClickShowMenu());
    e.putInt(KEY_OPTION_SIGNLE_CLICK_DEFAULT_ACT_REG, getDefActRegView());
    e.putInt(KEY_OPTION_FREQ_TAB, getFreqTab());
    e.putInt(KEY_OPTION_AUTO_GEN_REPORT, getAutoGenReport());
    e.putInt(KEY_OPTION_AUTO_BACKUP_NUMBER, getAutoBackupCount());
    e.putBoolean(KEY_OPTION_USE_APP_KEYBOARD, getUseAppKeyboard());
    e.putBoolean(KEY_OPTION_SHOW_SUB_BALANCE, getShowSubBalance());
    e.putInt(KEY_OPTION_DISPLAY_LANGUAGE, getDisplayLang());
    e.putBoolean(KEY_OPTION_CUSTOM_SORT_PAYEE, getCustomSortPayee());
    e.putBoolean(KEY_OPTION_CUSTOM_SORT_CATEGORY, getCustomSortCategory());
    e.putBoolean(KEY_OPTION_CUSTOM_SORT_CLASS, getCustomSortClass());
    e.putBoolean(KEY_OPTION_DROPBOX_SYNC, getDropboxSync());
    e.putString(KEY_OPTION_DATE_SEPARATOR, getDateSeparator());
    e.putLong(KEY_OPTION_ARCHIEVE_END_DATE, getArchieveEndDate());
    e.putBoolean(KEY_OPTION_AMOUNT_LOCK_ENABLE, getAmountLockEnable());
    e.putBoolean(KEY_OPTION_AMOUNT_LOCK_STATE, getAmountLockState());
    e.putInt(KEY_OPTION_SCREEN_ORIENTATION, getScreenOrientation());
  }

  /**
   * The count is stored as given; nothing here clamps it.
   */
  public static void setAutoBackupCount(int num)
  {
    mAutoBackNum = num; 
  }
  
  public static int getAutoBackupCount()
  {
    return mAutoBackNum;
  }
  
  public static void setAutoGenReport(int type) { mAutoGenReport = type; }

  public static int getAutoGenReport() { return mAutoGenReport; }

  public static void setHomeCurrencyId(int id) { mHomeCurrencyId = id; }

  public static int getHomeCurrencyId() { return mHomeCurrencyId; }

  public static void setVersionCode(int version) { mVersionCode = version; }

  public static int getVersionCode() { return mVersionCode; }

  public static void setVersionName(String name) { mVersionName = name; }

  public static final String getVersionName() { return mVersionName; }

  /**
   * The context is kept statically as passed, until reinitialDatasets sets it back to null.
   */
  public static void setContext(Context ctx) { mCtx = ctx; }

  public static Context getContext() { return mCtx; }

  public static void setDisplayWidth(int width) { mDisplayWidth = width; }

  public static int getDisplayWidth() { return mDisplayWidth; }

  public static void setDisplayHeight(int height) { mDisplayHeight = height; }

  public static int getDisplayHeight() { return mDisplayHeight; } 

  public static void setFreqTab(int pos){ mFreqTabPos = pos; }

  public static int getFreqTab() { return mFreqTabPos; }

  /**
   * Returns the 20-byte SHA-1 digest. Encoding as ISO-8859-1 gives one byte per character, so
   * text.length() equals the byte count passed to update; characters outside Latin-1 are encoded
   * as the charset's replacement byte.
   */
  public static byte[] SHA1(String text)
    throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    MessageDigest md;
    md = MessageDigest.getInstance("SHA-1");
    md.update(text.getBytes("iso-8859-1"), 0, text.length());
    byte[] sha = md.digest();
    return sha;
  }

  /**
   * Produces two lowercase hex digits per byte, high nibble first, so a 20-byte digest becomes 40
   * characters.
   */
  public static String convertToHex(byte[] data)
  {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < data.length; i++)
    {
      // A negative byte is sign-extended before the shift, and the 0x0F mask keeps only the high
      // nibble: 0xAF gives 0xA, printed as 'a'.
      int halfbyte = (data[i] >>> 4) & 0x0F;
      int two_halfs = 0;
      do
      {
        if ((halfbyte >= 0) && (halfbyte <= 9))
          buf.append((char) ('0' + halfbyte));
        else
          buf.append((char) ('a' + (halfbyte - 10)));
        // The second pass of the do-while prints the low nibble; two_halfs runs the body exactly
        // twice, so 0xAF becomes "af".
        halfbyte = data[i] & 0x0F;
      } while (two_halfs++ < 1);
    }
    return buf.toString();
  }

  public static void setAutoBackup(boolean flag) { mAutoBackup = flag; }
 
  public static boolean getAutoBackup() { return mAutoBackup; }

  public static void setPassProtect(boolean flag) { mPasswordProtect = flag; }

  public static boolean getPassProtect() { return mPasswordProtect; }

  public static void setYear2Digits(boolean flag) { mIs2DigitYear = flag; }

  public static boolean getYear2Digits() { return mIs2DigitYear; }

  /**
   * Returns false when no context is set or no network is active; connecting counts as online.
   */
  public static boolean isOnline()
  {
    boolean online = false;
    if (mCtx != null)
    {
      ConnectivityManager cm =
        (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
      online = (cm.getActiveNetworkInfo() != null) &&
        cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
    return online;
  }

  /**
   * Date.getYear counts from 1900, and new Date(y, 0, 1) is local midnight on 1 January. time == 0
   * means now; for example, n = -1 gives 1 January of the previous year.
   */
  public static long getNYearStart(long time, int n)
  {
    Date d;
    if (time == 0) d = new Date();
    else d = new Date(time);
    int y = d.getYear() + n;
    Date ms = new Date(y, 0, 1);
    return ms.getTime();
  }

  /**
   * One millisecond before 1 January of year n + 1, which is the last instant of year n.
   */
  public static long getNYearEnd(long time, int n)
  {
    Date d;
    if (time == 0) d = new Date();
    else d = new Date(time);
    int y = d.getYear() + n + 1;
    Date ms = new Date(y, 0, 1);
    return (ms.getTime() - 1);
  }

  /**
   * m is the first month of the current quarter, and the result is one millisecond before the
   * first month after quarter n. From May (month 4) with n = 0: m = 3 and 0 + 3 + 3 = 6, giving 1
   * July minus 1 ms, the end of June. From November with n = 1: 3 + 9 + 3 = 15 adds a year with m
   * = 3, giving the end of March next year.
   */
  public static long getNQuarterEnd(long time, int n)
  {
    Date d;
    if (time == 0) d = new Date();
    else d = new Date(time);
    int y = d.getYear();
    int m = (d.getMonth() / 3) * 3;
    if (n >= 0)
    {
      y += ((n * 3) + m + 3) / 12;
      m = ((n * 3) + m + 3) % 12;
    }
    else
    {
      // With n < 0 the month is first computed unwrapped and then folded upward by whole years:
      // February with n = -1 gives m = -3 + 0 + 3 = 0, so the result is just before 1 January, the
      // end of the previous quarter.
      m = n * 3 + m + 3;
      while (m < 0)
      {
        m += 12;
        y--;
      }
    }
    Date ms = new Date(y, m, 1);
    return (ms.getTime() - 1);
  }

  /**
   * Start of the quarter n quarters away; time == 0 means now. From February with n = -1: m = 0 -
   * 3 = -3 becomes 9 and the year drops by one, giving 1 October of the previous year.
   */
  public static long getNQuarterStart(long time, int n)
  {
    Date d;
    if (time == 0) d = new Date();
    else  d = new Date(time);
    int y = d.getYear();
    int m = (d.getMonth() / 3) * 3;
    if (n >= 0)
    {
      y += ((n * 3) + m) / 12;
      m = ((n * 3) + m) % 12;
    }
    else
    {
      m = m + n * 3;
      while (m < 0)
      {
        m += 12;
        y--;
      }
    }
    Date ms = new Date(y, m, 1);
    return ms.getTime();
  }

  /**
   * First day of the month n months away, at local midnight. From January with n = -2: m = -2
   * becomes 10 and the year drops by one, giving 1 November of the previous year.
   */
  public static long getNMonthStart(long time, int n)
  {
    Date d;
    if (time == 0) d = new Date();
    else  d = new Date(time);
    int y = d.getYear();
    int m = d.getMonth();
    if (n >= 0)
    {
      y += (m + n) / 12;
      m = (m + n) % 12;
    }
    else
    {
      m = m + n;
      while (m < 0)
      {
        m += 12;
        y--;
      }
    }
    Date ms = new Date(y, m, 1);
    return ms.getTime();
  }

  /**
   * One millisecond before the first day of month n + 1. From December (11) with n = 0: 12 wraps
   * to January of the next year, so the result is the last instant of December.
   */
  public static long getNMonthEnd(long time, int n)
  {
    Date d;
    if (time == 0) d = new Date();
    else  d = new Date(time);
    int y = d.getYear();
    int m = d.getMonth();
    if (n >= 0)
    {
      y += (m + n + 1) / 12;
      m = (m + n + 1) % 12;
    }
    else
    {
      m = m + n + 1;
      if (m < 0)
      {
        m += 12;
        y--;
      }
    }
    Date ms = new Date(y, m, 1);
    return (ms.getTime() - 1);
  }

  /**
   * Start of the Sunday-based week n weeks away, truncated to local midnight. time == 0 means
   * now.
   */
  public static long getNWeekStart(long time, int n)
  {
    Date d;
    if (time == 0) d = new Date();
    else  d = new Date(time);
    int day_diff = d.getDay();
    // Date.getDay is 0 for Sunday, so subtracting day_diff days lands on that week's Sunday. From
    // a Wednesday with n = 0, the time moves back three days and is then truncated to midnight.
    long result = (n * 7 * MILIS_IN_DAY + d.getTime()) - (day_diff * MILIS_IN_DAY);

    Date d1 = new Date(result);
    return new Date(d1.getYear(), d1.getMonth(), d1.getDate()).getTime();
  }

  public static long getNWeekEnd(long time, int n)
  {
    // One millisecond before the next week's Sunday midnight.
    return (getNWeekStart(time, n + 1) - 1);
  }

  /**
   * Local midnight of the day n days away. time == 0 counts from now.
   */
  public static long getNDayStart(long time, int n)
  {
    Date date = null;
    // n days are added before the calendar fields are read, so the result is local midnight of the
    // shifted day.
    if (time == 0) date = new Date(n * MILIS_IN_DAY + System.currentTimeMillis());
    else
    {
      final long day = n * MILIS_IN_DAY + time;
      date = new Date(day);
    }
    int y = date.getYear();
    int m = date.getMonth();
    int d = date.getDate();
    return new Date(y, m, d).getTime();
  }

  public static long getNDayEnd(long time, int n)
  {
    // The instant before midnight of day n + 1.
    return (getNDayStart(time, n + 1) - 1);
  }

  public static void setSelectedAccount(int accountId)
  {
    mSelectedAccountId = accountId;
  }

  public static int getSelectedAccount()
  {
    return mSelectedAccountId;
  }

  public static void setFontSize(int size)
  {
    mFontSize = size;
  }

  public static int getFontSize()
  {
    return mFontSize;
  }

  public static void setThemeType(int theme)
  {
    mThemeType = theme;
  }

  public static int getThemeType()
  {
    return mThemeType;
  }

  /**
   * Parentheses count as operators here, so ConvertToPosfix routes them through its operator
   * stack; any other character, digit or not, is treated as operand text.
   */
  static boolean is_op(char op)
  {
    boolean result = false;

    switch (op)
    {
    case '(':
    case ')':
    case '+':
    case '-':
    case '*':
    case '/':
      result = true;
      break;
    default:
      break;
    }
    return result;
  }

  /**
   * '(' ranks 1, below every arithmetic operator, so the priority loop in ConvertToPosfix never
   * pops an open parenthesis. Other characters, ')' included, rank 0.
   */
  static int priority(char op)
  {
    int result = 0;

    switch (op)
    {
    case '+':
    case '-':
      result = 2;
      break;
    case '*':
    case '/':
      result = 3;
      break;
    case '(':
      result = 1;
      break;
    default:
      break;
    }
    return result;
  }

  /**
   * Converts infix characters to postfix using an operator stack, writing '#' between tokens so
   * that multi-digit numbers stay whole. For example, "1+2*3" becomes "1#2#3#*#+" followed by a 0
   * terminator. The output buffer holds 512 characters, so a longer result throws
   * ArrayIndexOutOfBoundsException.
   */
  static char[] ConvertToPosfix(char[] inorder)
  {
    Stack<Character> oper = new Stack<Character>();
    char[] outorder = new char[512];
    int outIndex = 0;
    boolean flag = false;
    for (int i = 0; i < inorder.length; i++)
    {
      if (is_op(inorder[i]))
      {
        // flag marks that an operand run is open; one '#' closes it when the first operator after
        // it arrives.
        if (flag)
        {
          outorder[outIndex] = '#';
          outIndex++;
          flag = false;
        }
        // An open parenthesis, or any operator on an empty stack, is pushed at once.
        if (!oper.isEmpty() && inorder[i] != '(')
        {
          if (inorder[i] == ')')
          {
            while (!oper.isEmpty() && oper.peek() != '(')
            {
              outorder[outIndex] = oper.pop();
              outIndex++;
              outorder[outIndex] = '#';
              outIndex++;
            }
            // A ')' with no matching '(' returns a one-element array holding 0, which
            // CalculatePosfix evaluates to 0.
            if (oper.isEmpty()) return new char[1];
            oper.pop();
          }
          else
          {
            // Pops operators of equal or higher priority first, so operators of the same level
            // apply left to right: "8-3-2" gives "8#3#-#2#-".
            while ((!oper.isEmpty()) &&
              (priority(inorder[i]) <= priority(oper.peek())))
            {
              outorder[outIndex] = oper.pop();
              outIndex++;
              outorder[outIndex] = '#';
              outIndex++;
            }

            oper.push(inorder[i]);
          }
        }
        else
        {
          oper.push(inorder[i]);
        }
      }
      else
      {
        outorder[outIndex] = inorder[i];
        outIndex++;
        if (!flag) flag = true;
      }
    }

    // Operators still on the stack come out last, most recent first, each preceded by a '#'.
    while (!oper.isEmpty())
    {
      outorder[outIndex] = '#';
      outIndex++;
      outorder[outIndex] = oper.pop();
      outIndex++;
    }

    // The 0 marks the end of the written data; the rest of the buffer is also zero.
    outorder[outIndex] = 0;
    return outorder;
  }

  /**
   * Division by zero yields 0.0 rather than infinity, and an unknown operator also yields 0.0.
   */
  static double two_result(int operator1, double operand1, double operand2)
  {
    double d = 0.0;
    switch (operator1)
    {
    case '+':
      d = operand1 + operand2;
      break;
    case '-':
      d = operand1 - operand2;
      break;
    case '*':
      d = operand1 * operand2;
      break;
    case '/':
      if (operand2 != 0) d = operand1 / operand2;
      else d = 0.0;
      break;
    default:
      break;
    }
    return d;
  }

  /**
   * Evaluates the '#'-separated postfix text from ConvertToPosfix with a value stack. Letters and
   * spaces are skipped, and each operator pops two values, the right operand first. Tracing
   * "1#2#3#*#+": 1, 2 and 3 are pushed, '*' gives 6, '+' gives 7, and 7 is returned. Any
   * exception, such as popping an empty stack, logs the expression and returns 0.
   */
  static double CalculatePosfix(char[] equationString)
  {
    double evaluate;
    Stack<Double> operand = new Stack<Double>();
    try
    {
      char[] equation = equationString;
      int i = 0;
      for (i = 0; i < equation.length; i++)
      {
        if (((equation[i] >= 'A') && (equation[i] <= 'Z')) ||
          ((equation[i] >= 'a') && (equation[i] <= 'z')) || (equation[i] == ' '))
        {
          continue;
        }
        else if (is_op(equation[i]))
        {
          double operand2 = operand.pop();
          double operand1 = operand.pop();
          operand.push(two_result(equation[i], operand1, operand2));

          // Steps over the '#' that follows an operator, so the next pass starts on the next
          // token.
          if (equation[(i + 1)] == '#') i++;
        }
        else
        {
          // Gathers up to 20 digit, '.' or ',' characters; a longer run overflows the buffer, and
          // the catch turns the whole result into 0. The scan stops on the next non-number
          // character, and the outer i++ then steps past it.
          char[] operandChars = new char[20];
          int count = 0;
          while (((equation[i] <= '9') && (equation[i] >= '0')) ||
            (equation[i] == '.') || (equation[i] == ','))
          {
            operandChars[count] = equation[i];
            i++;
            count++;
          }
          // Separators and the 0 terminator reach this branch without digits, so count stays 0 and
          // nothing is pushed. getDouble stops parsing at the first unused buffer slot.
          if (count != 0)
          operand.push(getDouble(new String(operandChars)));
        }
      }
      // Only the top value is returned; a leading minus, such as "-5", leaves too few operands and
      // ends in 0 through the catch.
      evaluate = operand.pop();
    }
    catch (Exception e)
    {
      Log.e(TAG, "Invalid equation: " + new String(equationString).trim());
      return 0;
    }
    Log.d(TAG, "evaluate:" + evaluate);
    return evaluate;
  }

  public static double inLineCalculator(String equation)
  {
    char[] posfix = ConvertToPosfix(equation.toCharArray());
    return CalculatePosfix(posfix);
  }

  public static void setShowCurrencySymbol(boolean show)
  {
    mShowCurrencySymbol = show;
  }

  public static boolean getShowCurrencySymbol()
  {
    return mShowCurrencySymbol;
  }

  public static void setHideCloasedAccount(boolean hide)
  {
    mIsHideClosedAccount = hide;
  }

  public static boolean getHideClosedAccount()
  {
    return mIsHideClosedAccount;
  }

  public static void setShowNetworthPercent(boolean show)
  {
    mIsShowNetworthPercent = show;
  }

  public static boolean getShowNetworthPercent()
  {
    return mIsShowNetworthPercent;
  }

  public static void setAllowPullDownInAccount(boolean allow)
  {
    mAllowPullDownInAccount = allow;
  }

  public static boolean getAllowPullDownInAccount()
  {
    return mAllowPullDownInAccount;
  }

  public static void setShowRegisterNumbers(boolean allow)
  {
    mIsShowAccountRegisterNumbers = allow;
  }

  public static boolean getShowRegisterNumbers()
  {
    return mIsShowAccountRegisterNumbers;
  }

  public static void setLongClickShowMenu(boolean allow)
  {
    mIsLongClickShowMenu = allow;
  }

  public static boolean getLongClickShowMenu()
  {
    return mIsLongClickShowMenu;
  }

  /**
   * Only 0 and 1 are accepted; any other value becomes 1.
   */
  public static void setDefActRegView(int i)
  {
    if (i == 0 || i == 1)
      mDefaultActRegView = i;
    else mDefaultActRegView = 1;
  }

  public static int getDefActRegView()
  {
    return mDefaultActRegView;
  }

  public static void setAllowPullDownInRegister(boolean allow)
  {
    mAllowPullDownInRegister = allow;
  }

  public static boolean getAllowPullDownInRegister()
  {
    return mAllowPullDownInRegister;
  }

  /**
   * Latest known rate for a currency, building the rate cache on first use. The lock is held while
   * reading, so the lookup waits out a rebuild in progress; an unknown currency returns 1.
   */
  public static double getRate(int currencyIdx)
  {
    double result = 1;

    if (mCurrencyRateList == null) buildCurrencyHistoryList();
    try
    {
      mCurrencyHisLock.acquire();
      if (mCurrencyRateList != null && mCurrencyRateList.containsKey(currencyIdx))
      {
        result = mCurrencyRateList.get(currencyIdx);
      }
      else
      {
        Log.e(TAG, "mCurrencyRateList==null or doesn't containt key:" + currencyIdx);
        Log.d(TAG, "mCurrencyRateList size:" + mCurrencyRateList.size());
      }
    }
    catch(Exception e)
    {
      Log.e(TAG, e.toString());
    }
    mCurrencyHisLock.release();
    return result;
  }

  /**
   * Rebuilds both rate caches from currency history sorted by currency_idx and then time.
   * Consecutive rows of one currency form one time-ordered list. Because rows are time-ascending,
   * the rate map ends up holding each currency's newest rate.
   */
  public static void buildCurrencyHistoryList()
  {
    Log.d(TAG, "buildCurrencyHistoryList");
    if (mCtx == null)
    {
      Log.e(TAG, "mCtx is null!!");
    }
    else
    {
      try
      {
        Log.d(TAG, "mCurrencyHisLock acquire");
        mCurrencyHisLock.acquire();

        Cursor c = mCtx.getContentResolver().query(FinanceDatabase.URI_CURRENCY_HISTORY,
          null, null, null, new String("currency_idx asc, time asc"));
        int currencyIdx = Integer.MAX_VALUE;
        mCurrencyRateList = new HashMap<Integer, Double>();
        mCurrencyHistoryList = new HashMap<Integer, List<Map<String, Double>>>();
        List<Map<String, Double>> rateList = new ArrayList<Map<String, Double>>();
        for (int i = 0; i < c.getCount(); i++)
        {
          c.moveToPosition(i);
          int currency = c.getInt(c.getColumnIndex("currency_idx"));
          // A change of currency stores the finished list under the previous key. The first change
          // stores the initial empty list under the Integer.MAX_VALUE sentinel, which is also the
          // only entry when the table is empty.
          if (currencyIdx != currency)
          {
            if (rateList != null)
            mCurrencyHistoryList.put(currencyIdx, rateList);
            rateList = new ArrayList<Map<String, Double>>();
            currencyIdx = currency;
          }
          Map<String, Double> rateMap = new HashMap<String, Double>();
          rateMap.put("time", (double)c.getLong(c.getColumnIndex("time")));
          rateMap.put("rate", c.getDouble(c.getColumnIndex("rate")));
          rateList.add(rateMap);
          mCurrencyRateList.put(currency, c.getDouble(c.getColumnIndex("rate")));
        }
        // The last currency's list is stored after the loop, since no later change of key triggers
        // it.
        mCurrencyHistoryList.put(currencyIdx, rateList);
        c.close();
      }
      catch (Exception e)
      {
        Log.e(TAG, e.toString());
      }
      mCurrencyHisLock.release();
      Log.d(TAG, "mCurrencyHisLock release");
    }
  }

  /**
   * Rate in force at time: the history is walked in ascending time, keeping the rate of the last
   * row at or before time. For rows at t = 100 (rate 30) and t = 200 (rate 31), a query at 150
   * gives 30, at 250 gives 31, and at 50 gives the default 1; an unknown currency also gives 1.
   */
  public static Double getCurrencyRateByDate(long time, int currency)
  {
    double res = 1;
    if (mCurrencyHistoryList == null) buildCurrencyHistoryList();
    try
    {
      mCurrencyHisLock.acquire();
      if (mCurrencyHistoryList != null && mCurrencyHistoryList.containsKey(currency))
      {
        List<Map<String, Double>> list = mCurrencyHistoryList.get(currency);
        for (int i = 0; i < list.size(); i++)
        {
          Map<String, Double> map = list.get(i);
          // Times are kept as Double in the row maps, so they are rounded back to long before
          // comparing.
          long l = Math.round(map.get("time"));
          if (time < l) break;
          res = map.get("rate");
        }
      }
    }
    catch(Exception e)
    {
      Log.e(TAG, e.toString());
    }
    mCurrencyHisLock.release();
    return res;
  }

  /**
   * Type of an account by seq, building the account cache when needed; an unknown seq logs and
   * returns 0.
   */
  public static int getAccountType(int account)
  {
    if (mAccountTypeMap == null) buildAccountList();
    if (mAccountTypeMap != null && mAccountTypeMap.containsKey(account))
    {
      return mAccountTypeMap.get(account);
    }
    else
    {
      Log.e(TAG, "mAccountTypeMap is null or doesn't contain require key!");
      return 0;
    } 
  }

  public static double getAccountRate(int account)
  {
    int currencyIdx = getAccountCurrency(account);
    return getRate(currencyIdx);
  }

  /**
   * Linear scan of the account rows for a matching "seq" string, returning its currency_idx; with
   * no match, or no cache after a build attempt, it returns -1.
   */
  public static int getAccountCurrency(int account)
  {
    if (mAccountList == null) buildAccountList();
    if (mAccountList != null)
    {
      for (int i = 0; i < mAccountList.size(); i++)
      {
        HashMap<String, String> map = mAccountList.get(i);
        int seq;
        try
        {
          seq = Integer.valueOf(map.get("seq"));
          if (seq == account) return Integer.valueOf(map.get("currency_idx"));
        }
        catch(Exception e)
        {
          Log.e(TAG, e.getMessage());
        }
      }
    }
    Log.e(TAG, "mAccountList is null or index out bound:" + account);
    return -1;
  }

  /**
   * The closed flag is true for any status other than 1; an unknown account logs and counts as
   * open.
   */
  public static boolean isAccountClosed(int accountId)
  {
    if (mAccountClosedMap == null) buildAccountList();
    boolean res = false;
    if(mAccountClosedMap != null && mAccountClosedMap.containsKey(accountId))
    {
      res = mAccountClosedMap.get(accountId);
    }
    else
    {
      Log.e(TAG, "mAccountClosedMap == null or doesn't containt key:" + accountId);
    }
    return res;
  }

  /**
   * Performs a blocking HTTP GET, reads the whole page, finds a fixed marker phrase, takes the
   * text after the next '=', and parses what lies between the next <em> and </em> as the rate. A
   * missing marker, a network error or unparsable text returns 0.
   */
  public static double getCurrencyRate(String home, String foregin)
  {
    try
    {
      HttpClient client = new DefaultHttpClient();
      HttpGet request;
      request = new HttpGet(YAHOO_CURRENCY_QUERY_HEAD + foregin +
        YAHOO_CURRENCY_QUERY_MIDDLE + home);
      InputStream in = client.execute(request).getEntity().getContent();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      StringBuilder str = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null)
      {
        str.append(line);
      }
      in.close();
      String html = str.toString();
      int index = html.indexOf("經過計算後");
      if (index < 0) return 0;
      html = html.substring(index);
      html = html.substring(html.indexOf('=') + 1);
      String data = html.substring(html.indexOf("<em>") + 4, html.indexOf("</em>"));
      return Double.valueOf(data);
    }
    catch (Exception e)
    {
      Log.e(TAG, "error:" + e.toString());
    }
    return 0;
  }

  /**
   * Same shape as getCurrencyRate against the other quote page, but also writes the raw response
   * to result.txt on external storage. The value is the text after the element id built from both
   * codes in lowercase, up to the next '<'.
   */
  public static double getCurrencyRateUS(String home, String foregin)
  {
    try
    {
      Log.d(TAG, "home:" + home + " foregin:" + foregin);
      HttpClient client = new DefaultHttpClient();
      HttpGet request;
      request = new HttpGet(YAHOO_CURRENCY_QUERY_HEAD_US + foregin +
        home + YAHOO_CURRENCY_QUERY_END_US);
      Log.d(TAG, "request:" + request.toString());
      InputStream in = client.execute(request).getEntity().getContent();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      StringBuilder str = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null)
      {
        str.append(line);
      }
      in.close();
      String html = str.toString();
      try
      {
        FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/result.txt");
        fos.write(html.getBytes());
        fos.flush();
        fos.close();
      }
      catch (Exception e)
      {
        Log.e(TAG, "error:" + e.toString());
      }
      // For foreign "USD" and home "EUR", the searched text is yfs_l10_ followed by "usdeur=x\">".
      String pattern = "yfs_l10_" + foregin.toLowerCase() + home.toLowerCase() + "=x\">";
      int index = html.indexOf(pattern);
      Log.d(TAG, "index:" + index);
      if (index < 0) return 0;
      html = html.substring(index + pattern.length());
      html = html.substring(0, html.indexOf('<'));
      Log.d(TAG, "data:" + html);
      return Double.valueOf(html);
    }
    catch (Exception e)
    {
      Log.e(TAG, "error:" + e.toString());
    }
    return 0;
  }

  /**
   * Reads the quote page as Big5, finds a fixed marker phrase, and parses the text between the
   * next <b> and </b> as the price; it returns 0 when the marker is missing or any step fails.
   */
  public static double getStockQuote(String code)
  {
    try
    {
      HttpClient client = new DefaultHttpClient();
      HttpGet request;
      request = new HttpGet(YAHOO_STOCK_QUERY + code);
      InputStream in = client.execute(request).getEntity().getContent();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "Big5"));
      StringBuilder str = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null)
      {
        str.append(line);
      }
      in.close();
      String html = str.toString();
      int index = html.indexOf("加到投資組合");
      if (index < 0) return 0;
      html = html.substring(index);
      String data = html.substring(html.indexOf("<b>") + 3, html.indexOf("</b>"));
      return Double.valueOf(data);
    }
    catch (Exception e)
    {
      Log.e(TAG, "error:" + e.toString());
    }
    return 0;
  }

  /**
   * Rebuilds every account cache in one cursor pass. The sort column comes from the "Account-Sort
   * by" preference (0 name, 1 type, 2 home_balance, 3 counts, 4 s2; other values fall back to
   * name) and the direction from "Account-Sort order" (0 ascending). home_balance and counts exist
   * only as computed columns of ACCOUNT_QUERY_SELECTION.
   */
  public static void buildAccountList()
  {
    Cursor c;

    if (mCtx == null)
    {
      Log.e(TAG, "mCtx is null!!");
    }
    else
    {
      try
      {
        Log.d(TAG, "buildAccountList");
        mAccountLock.acquire();
        SharedPreferences prefs = getPreferences();
        int sortOrder = prefs.getInt("Account-Sort order", 0);
        String sort;
        switch (prefs.getInt("Account-Sort by", 0))
        {
        case 0:
        default:
          sort = " name";
          break;
        case 1:
          sort = " type";
          break;
        case 2:
          sort = " home_balance";
          break;
        case 3:
          sort = " counts";
          break;
        case 4:
          sort = " s2";
          break;
        }
        String order;
        if (sortOrder == 0)
          order = " asc";
        else order = " desc";
        c = mCtx.getContentResolver().query(FinanceDatabase.URI_ACCOUNT, ACCOUNT_QUERY_SELECTION,
          null, null, sort + order);
        mAccountList = new ArrayList<HashMap<String, String> >();
        mAccountOpenedList = new ArrayList<HashMap<String, String> >();
        mAccountTypeMap = new HashMap<Integer, Integer>();
        Log.d(TAG, "building Account list...");

        mAccountClosedMap = new HashMap<Integer, Boolean>();
        mAccountMap = new HashMap<Integer, String>();
        Log.d(TAG, "Account number:" + c.getCount());
        for (int i = 0; i < c.getCount(); i++)
        {
          c.moveToPosition(i);
          HashMap<String, String> map = new HashMap<String, String>();
          int seq = c.getInt(c.getColumnIndex("seq"));
          String name = c.getString(c.getColumnIndex("name"));
          map.put("name", name);
          map.put("seq", "" + seq);
          map.put("currency_idx", "" + c.getInt(c.getColumnIndex("currency_idx")));
          mAccountTypeMap.put(seq, c.getInt(c.getColumnIndex("type")));
          int status = c.getInt(c.getColumnIndex("status"));
          // Status 1 marks an open account; any other status is recorded as closed and left out of
          // mAccountOpenedList.
          mAccountClosedMap.put(seq, status == 1 ? false : true);
          mAccountMap.put(seq, name);
          mAccountList.add(map);
          if (status == 1) mAccountOpenedList.add(map);
        }
        c.close();
      }
      catch (Exception e)
      {
        Log.e(TAG, e.toString());
      }
      // The lock is released after the catch, so an exception inside the build still frees it.
      mAccountLock.release();
      Log.d(TAG, "buildAccountList finish");
    }
  }

  /**
   * Account name by seq, or "" when the seq is unknown.
   */
  public static String getAccountName(int seq)
  {
    String s = "";
    if (mAccountMap == null)
    {
      buildAccountList();
    }

    if (mAccountMap != null && mAccountMap.containsKey(seq))
    {
      s = mAccountMap.get(seq);
    }
    else Log.e(TAG, "mAccountMap doesn't contain key: " + seq);

    return s;
  }

  /**
   * Depth-first walk from a root idx that appends the cursor position of each descendant, parent
   * before children, with siblings in cursor sort order. For example, a root with child Salary
   * (pos 3, idx 5), whose own child Bonus sits at pos 7, yields 3 then 7. Meeting a pos already
   * taken ends this call, together with its remaining siblings, which keeps a cycle in the parent
   * links from recursing forever.
   */
  private static void sortCategoryList(List<Integer> res, List<HashMap<String,
    Integer>> list, int idx)
  {
    for (int i = 0; i < list.size(); i++)
    {
      HashMap<String, Integer> s = list.get(i);
      if (s.get("parent_idx") == idx)
      {
        if (res.contains(s.get("pos"))) return;
        res.add(s.get("pos"));
        sortCategoryList(res, list, s.get("idx"));
      }
    }
  }

  /**
   * Rebuilds the currency caches sorted by name. The list rows carry the symbol under the "name"
   * key, so spinners show symbols, while mCurrencyNameMap keeps the full names.
   */
  public static void buildCurrencySymbolList()
  {
    Cursor c;

    if (mCtx == null)
    {
      Log.e(TAG, "mCtx is null!!");
    }
    else
    {
      try
      {
        mCurrencyLock.acquire();
        c = mCtx.getContentResolver().query(FinanceDatabase.URI_CURRENCY, null, null,
          null, new String("name asc"));
        mCurrencySymbolList = new ArrayList<HashMap<String, String> >();
        mCurrencySymbolMap = new HashMap<Integer, String>();
        mCurrencyNameMap = new HashMap<Integer, String>();
        for (int i = 0; i < c.getCount(); i++)
        {
          c.moveToPosition(i);
          HashMap<String, String> map = new HashMap<String, String>();
          String symbol = c.getString(c.getColumnIndex("symbol"));
          int seq = c.getInt(c.getColumnIndex("seq"));
          map.put("name", symbol);
          map.put("seq", "" + seq);
          mCurrencySymbolMap.put(seq, symbol);
          mCurrencyNameMap.put(seq, c.getString(c.getColumnIndex("name")));
          mCurrencySymbolList.add(map);
        }
        c.close();
      }
      catch (Exception e)
      {
        Log.e(TAG, e.toString());
      }
      mCurrencyLock.release();
    }
  }

  /**
   * Symbol by currency seq, or "" when it is unknown.
   */
  public static String getCurrencySymbol(int id)
  {
    if (mCurrencySymbolMap == null)
    {
      buildCurrencySymbolList();
    }

    if (mCurrencySymbolMap != null && mCurrencySymbolMap.containsKey(id))
      return mCurrencySymbolMap.get(id);
    else return "";
  }

  public static String getCurrencyName(int id)
  {
    if (mCurrencyNameMap == null)
    {
      buildCurrencySymbolList();
    }

    if (mCurrencyNameMap != null && mCurrencyNameMap.containsKey(id))
    {
      return mCurrencyNameMap.get(id);
    }
    else return "";
  }

  /**
   * Acquiring and at once releasing the lock waits out a rebuild in progress; the returned list is
   * a new list sharing the cached row maps.
   */
  public static List<HashMap<String, String>> getCurrencySymbolList()
  {
    List<HashMap<String, String> > copyList = new ArrayList<HashMap<String, String> >();
    if (mCurrencySymbolList == null) buildCurrencySymbolList();
    try
    {
      mCurrencyLock.acquire();
    }
    catch(Exception e)
    {
      Log.e(TAG, e.toString());
    }
    mCurrencyLock.release();
    if (mCurrencySymbolList != null)
    {
      copyList = new ArrayList<HashMap<String, String> >(mCurrencySymbolList);
    }
    return copyList;
  }

  /**
   * Income or expense type of a category seq; unknown seqs, including the -1 placeholder when the
   * map lacks it, default to TYPE_EXPENSE.
   */
  public static int getCategoryType(int seq)
  {
    int res = TYPE_EXPENSE;

    if (mCategoryTypeMap == null) buildCategoryList();

    if (mCategoryTypeMap != null && mCategoryTypeMap.containsKey(seq))
    {
      res = mCategoryTypeMap.get(seq);
    }

    return res;
  }

  /**
   * Local midnights from the day after start until end, plus one more at or after end. For a start
   * on Monday at 10:00 and an end on Wednesday at 12:00, this gives Tuesday, Wednesday and
   * Thursday midnights. The list always holds at least one entry.
   */
  public static List<Long> getDayList(long start, long end)
  {
    List<Long> result = new ArrayList<Long>();
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(start);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.add(Calendar.DAY_OF_YEAR, 1);
    while (cal.getTimeInMillis() < end)
    {
      result.add(cal.getTimeInMillis());
      cal.add(Calendar.DAY_OF_YEAR, 1);
    }

    result.add(cal.getTimeInMillis());
    return result;
  }

  /**
   * First-of-month times covering start's month through end's month, plus the month after end. A
   * start in January and an end in March of the same year give count 3 and four entries, January
   * through April. Month values past 11 roll into the next year through the lenient Date
   * constructor.
   */
  public static List<Long> getMonthList(long start, long end)
  {
    List<Long> result = new ArrayList<Long>();

    Date d1 = new Date(start);
    Date d2 = new Date(end);
    // getYear counts from 1900, so the cap applies only past calendar year 4000; it bounds the
    // loop for far-off end times.
    if (d2.getYear() > 2100) d2.setYear(2100);
    int count = (d2.getMonth() - d1.getMonth()) + ((d2.getYear() - d1.getYear()) * 12) + 1;
    int y = d1.getYear();
    int m = d1.getMonth();
    for (int i = 0; i <= count; i++)
    {
      Date d = new Date(i / 12 + y, i % 12 + m, 1);
      long l = d.getTime();
      result.add(l);
    }
    return result;
  }

  /** Closes c, if there is one, and ignores an error in closing. */
  static void closeQuietly(Closeable c)
  {
    if (c == null) return;
    try { c.close(); } catch (IOException e) { }
  }

  /**
   * A list touch listener that hands each touch to the drag controller and then to the gesture
   * detector, if there is one; a recognized gesture consumes the touch.
   */
  static View.OnTouchListener dragAndGestureListener(final DragSortController controller,
      final GestureDetector gestureDetector)
  {
    return new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        // The drag controller always sees the event, even when the gesture detector then consumes
        // it.
        boolean dragHandled = controller.onTouch(v, event);
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
          return true;
        }
        return dragHandled;
      }
    };
  }

  /**
   * Quarter starts covering start to end, plus the start of the quarter after end's, which closes
   * the final quarter.
   */
  public static List<Long> getQuarterList(long start, long end)
  {
    List<Long> result = new ArrayList<Long>();

    Date d1 = new Date(start);
    Date d2 = new Date(end);
    if (d2.getYear() > 2100)
    {
      Log.d(TAG, "d2.getYear()" + d2.getYear());
      d2.setYear(2100);
    }
    // d1 is moved to the first day of its quarter. For a start in February and an end in August:
    // d1 is 1 January and d2 is 1 October, so count = 9 / 3 = 3, giving four entries: January,
    // April, July and October.
    d1 = new Date(d1.getYear(), (d1.getMonth() / 3) * 3, 1);
    // An end in the last quarter jumps to January of the next year. For a start in January and an
    // end in November, count = 0 + 4 = 4, so the list runs from January to January of the next
    // year.
    if (d2.getMonth() >= 9)
    {
      d2.setMonth(0);
      d2.setYear(d2.getYear() + 1);
    }
    else
      d2 = new Date(d2.getYear(), (d2.getMonth() / 3) * 3 + 3, 1);
    int count = ((d2.getMonth() - d1.getMonth()) / 3) +
      ((d2.getYear() - d1.getYear()) * 4);
    int y = d1.getYear();
    int m = d1.getMonth();
    for (int i = 0; i <= count; i++)
    {
      Date d = new Date((i * 3) / 12 + y, (i * 3) % 12 + m, 1);
      long l = d.getTime();
      result.add(l);
    }
    return result;
  }

  /**
   * 1 January of each year from start's year, with d2 pushed one year past end before counting. A
   * start in year Y and an end in year Y + 1 give count 3 and four entries, 1 January of Y through
   * Y + 3.
   */
  public static List<Long> getYearList(long start, long end)
  {
    List<Long> result = new ArrayList<Long>();

    Date d1 = new Date(start);
    Date d2 = new Date(end);
    if (d2.getYear() > 2100)
    {
      Log.d(TAG, "d2.getYear()" + d2.getYear());
      d2.setYear(2100);
    }
    d1.setMonth(0);
    d2.setMonth(0);
    d2.setYear(d2.getYear() + 1);
    int count = d2.getYear() - d1.getYear() + 1;
    int y = d1.getYear();
    for (int i = 0; i <= count; i++)
    {
      // Date months are zero-based, so this is the 1st of January of each year.
      Date d = new Date(y + i, 0, 1);
      long l = d.getTime();
      result.add(l);
    }
    return result;
  }

  /**
   * num points evenly spaced from start to end inclusive, using integer steps, with the last point
   * set exactly to end. Start 0, end 100 and num 4 give inc 33 and the points 0, 33, 66 and 100. A
   * num of 1 or less returns only start.
   */
  public static List<Long> getEvenTimeList(long start, long end, int num)
  {
    List<Long> result = new ArrayList<Long>();
    result.add(start);
    if (end < start) Log.e(TAG, "end time greater than start time!!");
    if (num > 1)
    {
      long inc = (end - start) / (num - 1);
      for (int i = 1; i < num-1; i++)
      {
        result.add(i * inc + start);
      }
      result.add(end);
      return result;
    }
    else
    {
      return result;
    }
  }

  /**
   * Converts a category idx to its seq, building the maps when needed; an unknown idx returns 0
   * and -1 returns -1.
   */
  public static int getCategorySeqByIdx(int idx)
  {
    int res = 0;

    if (mCategoryIdxSeqMap == null) buildCategoryList();

    if (mCategoryIdxSeqMap != null && mCategoryIdxSeqMap.containsKey(idx))
    {
      res = mCategoryIdxSeqMap.get(idx);
    }

    return res;
  }

  /**
   * Rebuilds all category caches. A first pass records each row's seq, idx, parent and cursor
   * position and finds the INCOME and EXPENSE roots by name. sortCategoryList then orders the
   * income tree and the expense tree parent first, and a second pass over that order computes
   * depths and builds the indented row maps. Rows outside both trees, and the root rows
   * themselves, stay out of the lists but remain in the lookup maps.
   */
  public static void buildCategoryList()
  {
    Cursor c;

    if (mCtx == null)
    {
      Log.e(TAG, "No context for FinanceUtility!");
    }
    else
    {
      try
      {
        mCategoryLock.acquire();
        // Custom sort orders by the s2 column; otherwise rows are ordered by w1, income type
        // before expense, and then by name.
        if (getCustomSortCategory() == false)
          c = mCtx.getContentResolver().query(FinanceDatabase.URI_CATEGORY, null, null,
            null, "w1 asc, name asc");
        else
          c = mCtx.getContentResolver().query(FinanceDatabase.URI_CATEGORY, null, null,
            null, "s2 asc");
        mCategoryList = new ArrayList<HashMap<String, String> >();
        mTopCategoryList = new ArrayList<HashMap<String, String> >();
        mCategoryTypeMap = new HashMap<Integer, Integer>();
        mCategoryIdxSeqMap = new HashMap<Integer, Integer>();
        mCategorySeqIdxMap = new HashMap<Integer, Integer>();
        mCategoryParentIdxMap = new HashMap<Integer, Integer>();
        mCategoryMap = new HashMap<Integer, String>();
        List<HashMap<String, Integer> > tmp = new ArrayList<HashMap<String, Integer> >();
        // Position 0 is an empty placeholder with seq -1, so spinners bound to this list offer a
        // blank choice.
        HashMap<String, String> none = new HashMap<String, String>();
        none.put("name", "");
        none.put("seq", "-1");
        none.put("parent_idx", "-1");
        none.put("idx", "-1");
        none.put("_id", "-1");
        none.put("w1", "1");
        none.put("income_expense", "" + 1);
        none.put("type", "" + CATEGORY_TYPE_CATEGORY);
        none.put("level", "" + 0);
        mCategoryList.add(none);
        mCategoryIdxSeqMap.put(-1, -1);
        mCategorySeqIdxMap.put(-1, -1);
        mCategoryParentIdxMap.put(-1, 0);
        mCategoryMap.put(-1, "");
        c.moveToFirst();
        int pos = 0;
        for (int i = 0; i < c.getCount(); i++)
        {
          c.moveToPosition(i);
          HashMap<String, Integer> map = new HashMap<String, Integer>();
          String name = c.getString(c.getColumnIndex("name"));
          int idx = c.getInt(c.getColumnIndex("idx"));
          int parent_idx = c.getInt(c.getColumnIndex("parent_idx"));
          int seq = c.getInt(c.getColumnIndex("seq"));
          if (name != null && name.compareTo("INCOME") == 0)
          {
            mCategoryIncomeIndex = idx;
          }
          else if (name != null && name.compareTo("EXPENSE") == 0)
          {
            mCategoryExpenseIndex = idx;
          }
          mCategoryTypeMap.put(seq, c.getInt(c.getColumnIndex("w1")));
          map.put("seq", seq);
          map.put("parent_idx", parent_idx);
          map.put("idx", idx);
          // pos is the cursor position, which the second pass hands back to moveToPosition.
          map.put("pos", pos++);
          mCategoryIdxSeqMap.put(idx, seq);
          mCategorySeqIdxMap.put(seq, idx);
          mCategoryParentIdxMap.put(idx, parent_idx);
          mCategoryMap.put(seq, name);
          tmp.add(map);
        }

        List<Integer> res = new ArrayList<Integer>();
        sortCategoryList(res, tmp, mCategoryIncomeIndex);
        sortCategoryList(res, tmp, mCategoryExpenseIndex);

        HashMap<Integer, Integer> level = new HashMap<Integer, Integer>();
        // Roots sit at depth -1, so their direct children are level 0 and get no indent.
        level.put(mCategoryIncomeIndex, -1);
        level.put(mCategoryExpenseIndex, -1);
        for (Integer i : res)
        {
          c.moveToPosition(i);
          int parent_idx = c.getInt(c.getColumnIndex("parent_idx"));
          int idx = c.getInt(c.getColumnIndex("idx"));
          // The order from sortCategoryList puts every parent before its descendants, so the
          // parent's level is already known. A row whose parent is missing is logged and placed at
          // level 0.
          if (!level.containsKey(idx))
          {
            if (level.containsKey(parent_idx))
            {
              level.put(idx, level.get(parent_idx) + 1);
            }
            else
            {
              Log.e(TAG, "Category id:[" + idx +
                "] can't find its parent id:[" + parent_idx + "]");
              level.put(idx, 0);
            }
          }
          HashMap<String, String> s = new HashMap<String, String>();
          String name = c.getString(c.getColumnIndex("name"));
          // Each level prepends four spaces: a level-2 category gets eight.
          for (int j = 0; j < level.get(idx); j++)
          {
            name = "    " + name ;
          }
          s.put("name", name);
          s.put("seq", "" + c.getInt(c.getColumnIndex("seq")));
          s.put("idx", "" + idx);
          s.put("parent_idx", "" + parent_idx);
          s.put("w1", "" + c.getInt(c.getColumnIndex("w1")));
          s.put("income_expense", "" + c.getInt(c.getColumnIndex("w1")));
          s.put("_id", "" + c.getLong(c.getColumnIndex("_id")));
          s.put("type", "" + CATEGORY_TYPE_CATEGORY);
          s.put("level", "" + String.valueOf(level.get(idx)));
          s.put("description", c.getString(c.getColumnIndex("description")));
          mCategoryList.add(s);
          // Direct children of either root also go to the top-level list, sharing the same map
          // objects.
          if (parent_idx == mCategoryIncomeIndex ||
            parent_idx == mCategoryExpenseIndex)
            mTopCategoryList.add(s);
        }
        c.close();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      mCategoryLock.release();
    }
  }

  /**
   * Returns the cached list itself rather than a copy, so any change a caller makes alters the
   * cache.
   */
  public static List<HashMap<String, String>> getTopCategoryList()
  {
    if (mTopCategoryList == null) buildCategoryList();
    return mTopCategoryList;
  }

  /**
   * Builds a "Parent:Child" path. Starting from the category's own idx, the walk moves up to the
   * parent p and prefixes p's name only while p has an entry in the parent map whose value is not
   * 0. So a node whose parent link is 0 is never prefixed. The seq map is read directly;
   * getCategoryStringBySeq has just built the cache if it was missing.
   */
  public static String getCompleteCategoryName(int id)
  {
    String s = getCategoryStringBySeq(id);
    if (mCategorySeqIdxMap.containsKey(id))
    {
      int idx = mCategorySeqIdxMap.get(id);
      while (mCategoryParentIdxMap.containsKey(mCategoryParentIdxMap.get(idx)) &&
        mCategoryParentIdxMap.get(mCategoryParentIdxMap.get(idx)) != 0)
      {
        idx = mCategoryParentIdxMap.get(idx);
        s = mCategoryMap.get(mCategoryIdxSeqMap.get(idx)) + ":" + s;
      }
    }
    return s;
  }

  /**
   * Looks the idx up through the seq map into the name map; an idx missing from the map makes get
   * return null, and unboxing it throws NullPointerException.
   */
  public static String getCategroyNameByIndex(int idx)
  {
    String name;
    int seq;

    if (mCategoryIdxSeqMap == null) buildCategoryList();
    seq = mCategoryIdxSeqMap.get(idx);
    name = mCategoryMap.get(seq);

    return name;
  }

  /**
   * When the category table has no INCOME row, this rebuilds on every call and still returns -1.
   */
  public static int getCategoryIncomeIndex()
  {
    if (mCategoryIncomeIndex == -1) buildCategoryList();
    return mCategoryIncomeIndex;
  }

  public static int getCategoryExpenseIndex()
  {
    if (mCategoryExpenseIndex == -1) buildCategoryList();
    return mCategoryExpenseIndex;
  }

  /**
   * Rebuilds the combined category and account list: the same indented category tree as
   * buildCategoryList, followed by every account, or only open accounts when closed ones are
   * hidden, as a bracketed transfer entry. Of the category maps, only the type map is replaced
   * here, along with the root indexes; the other lookup maps are left as they were.
   */
  public static void buildCategoryAccountList()
  {
    Cursor ca, c;
    if (mCtx == null)
    {
      Log.e(TAG, "No context for FinanceUtility!");
    }
    else
    {
      try
      {
        mCategoryAccountLock.acquire();
        String selection = null;
        if (getHideClosedAccount())
        {
          selection = "status = 1";
        }
        SharedPreferences prefs = getPreferences();
        int sortOrder = prefs.getInt("Account-Sort order", 0);
        String sort;
        switch (prefs.getInt("Account-Sort by", 0))
        {
        case 0:
        default:
          sort = " name";
          break;
        case 1:
          sort = " type";
          break;
        case 2:
          sort = " home_balance";
          break;
        case 3:
          sort = " counts";
          break;
        case 4:
          sort = " s2";
          break;
        }
        String order;
        if (sortOrder == 0)
          order = " asc";
        else order = " desc";
        ca = mCtx.getContentResolver().query(FinanceDatabase.URI_ACCOUNT, ACCOUNT_QUERY_SELECTION, selection,
          null, sort + order);
        if (getCustomSortCategory() == false)
          c = mCtx.getContentResolver().query(FinanceDatabase.URI_CATEGORY, null, null,
            null, new String("w1 asc, name asc"));
        else
          c = mCtx.getContentResolver().query(FinanceDatabase.URI_CATEGORY, null, null,
            null, "s2 asc");
        mCategoryAccountList = new ArrayList<HashMap<String, String> >();
        mCategoryTypeMap = new HashMap<Integer, Integer>();
        List<HashMap<String, Integer> > tmp = new ArrayList<HashMap<String, Integer> >();
        HashMap<String, String> none = new HashMap<String, String>();
        none.put("name", "");
        none.put("seq", "-1");
        none.put("parent_idx", "-1");
        none.put("idx", "-1");
        none.put("_id", "-1");
        none.put("income_expense", "" + 1);
        none.put("type", "" + CATEGORY_TYPE_CATEGORY);
        none.put("level", "" + 0);
        mCategoryAccountList.add(none);
        c.moveToFirst();
        int pos = 0;
        // Walks the rows until isLast; an empty cursor skips the loop.
        while (c.getCount() > 0)
        {
          HashMap<String, Integer> map = new HashMap<String, Integer>();
          String name = c.getString(c.getColumnIndex("name"));
          if (name.compareTo("INCOME") == 0)
          {
            mCategoryIncomeIndex = c.getInt(c.getColumnIndex("idx"));
          }
          else if (name.compareTo("EXPENSE") == 0)
          {
            mCategoryExpenseIndex = c.getInt(c.getColumnIndex("idx"));
          }
          mCategoryTypeMap.put(c.getInt(c.getColumnIndex("seq")),
            c.getInt(c.getColumnIndex("w1")));
          map.put("seq", c.getInt(c.getColumnIndex("seq")));
          map.put("parent_idx", c.getInt(c.getColumnIndex("parent_idx")));
          map.put("idx", c.getInt(c.getColumnIndex("idx")));
          map.put("pos", pos++);
          tmp.add(map);
          if (c.isLast()) break;
          c.moveToNext();
        }

        List<Integer> res = new ArrayList<Integer>();
        sortCategoryList(res, tmp, mCategoryIncomeIndex);
        sortCategoryList(res, tmp, mCategoryExpenseIndex);

        HashMap<Integer, Integer> level = new HashMap<Integer, Integer>();
        level.put(mCategoryIncomeIndex, -1);
        level.put(mCategoryExpenseIndex, -1);
        for (Integer i : res)
        {
          c.moveToPosition(i);
          int parent_idx = c.getInt(c.getColumnIndex("parent_idx"));
          int idx = c.getInt(c.getColumnIndex("idx"));
          if (!level.containsKey(idx))
          {
            if (level.containsKey(parent_idx))
            {
              level.put(idx, level.get(parent_idx) + 1);
            }
            else
            {
              Log.e(TAG, "Category id:[" + idx +
                "] can't find its parent id:[" + parent_idx + "]");
              level.put(idx, 0);
            }
          }
          HashMap<String, String> s = new HashMap<String, String>();
          String name = c.getString(c.getColumnIndex("name"));
          for (int j = 0; j < level.get(idx); j++)
          {
            name = "    " + name ;
          }
          s.put("name", name);
          s.put("seq", "" + c.getInt(c.getColumnIndex("seq")));
          s.put("idx", "" + idx);
          s.put("level", "" + String.valueOf(level.get(idx)));
          s.put("parent_idx", "" + c.getInt(c.getColumnIndex("parent_idx")));
          s.put("type", "" + CATEGORY_TYPE_CATEGORY);
          s.put("income_expense", "" + c.getInt(c.getColumnIndex("w1")));
          mCategoryAccountList.add(s);
        }

        // Accounts get income_expense 2 and type CATEGORY_TYPE_TRANSFER, so they can be told apart
        // from categories in the same list; an empty account cursor adds nothing.
        for(ca.moveToFirst(); ca.getCount() > 0; ca.moveToNext())
        {
          HashMap<String, String> map = new HashMap<String, String>();
          map.put("name", "[" + ca.getString(ca.getColumnIndex("name")) + "]");
          map.put("seq", "" + ca.getInt(ca.getColumnIndex("seq")));
          map.put("idx", "" + -1);
          map.put("parent_idx", "" + -1);
          map.put("type", "" + CATEGORY_TYPE_TRANSFER);
          map.put("income_expense", "" + 2);
          mCategoryAccountList.add(map);
          if (ca.isLast()) break;
        }
        c.close();
        ca.close();
      }
      catch (Exception e)
      {
        Log.e(TAG, e.toString());
      }
      mCategoryAccountLock.release();
    }
  }

  /**
   * Unknown seqs make get return null, and unboxing it throws NullPointerException.
   */
  public static int getCategoryIdxBySeq(int seq)
  {
    if (mCategorySeqIdxMap == null) buildCategoryList();
    return mCategorySeqIdxMap.get(seq);
  }

  /**
   * Climbs from an idx to the ancestor whose parent is the INCOME or EXPENSE root and returns that
   * ancestor's seq. A root idx is returned unchanged, and -1 stays -1. For Lunch (idx 9, parent 5)
   * under Food (idx 5, parent the expense root), one step reaches 5, and the seq of Food is
   * returned. It reads the category maps without building them, so a category build must come
   * first.
   */
  public static int getCategoryTopParentSeq(int idx)
  {
    int res = idx;
    int count = 0;
    if (idx == mCategoryIncomeIndex || idx == mCategoryExpenseIndex) return idx;
    if (idx == -1) return -1;
    while (true)
    {
      try
      {
        if (mCategoryParentIdxMap.get(res) == mCategoryIncomeIndex ||
          mCategoryParentIdxMap.get(res) == mCategoryExpenseIndex)
          break;
        res = mCategoryParentIdxMap.get(res);
        // Stops after a dozen upward steps, which bounds the loop when the parent links form a
        // cycle.
        if (count++ > 10)
        {
          Log.e(TAG, "Category level greater than 10, break here!");
          break;
        }
      }
      catch (Exception e)
      {
        Log.e(TAG, "looking for idx:" + idx + " res:" + res);
        Log.e(TAG, "Income:" + mCategoryIncomeIndex + " Expense:" + mCategoryExpenseIndex);
        Set<Integer> s = mCategoryParentIdxMap.keySet();
        for (Integer i : s)
        {
          Log.d(TAG, i + ":" + mCategoryParentIdxMap.get(i));
        }
        break;
      }
    }
    if (mCategoryIdxSeqMap.containsKey(res)) idx = mCategoryIdxSeqMap.get(res);
    else
    {
      Log.e(TAG, "key not existed in mCategoryIdxSeqMap, key=" + res);
      idx = -1;
    }
    return idx;
  }

  /**
   * Rebuilds the class caches, ordered by name or by s2 when custom sort is on. The list starts
   * with an empty placeholder with seq -1, while the map holds a single space for -1.
   */
  public static void buildClassList()
  {
    Cursor c;

    if (mCtx == null)
    {
      Log.e(TAG, "No context for FinanceUtility!");
    }
    else
    {
      try
      {
        mClassLock.acquire();
        if (getCustomSortClass() == false)
          c = mCtx.getContentResolver().query(FinanceDatabase.URI_CLASS, null,
            null, null, "name asc");
        else
          c = mCtx.getContentResolver().query(FinanceDatabase.URI_CLASS, null,
            null, null, "s2 asc");
        mClassList = new ArrayList<HashMap<String, String> >();
        mClassMap = new HashMap<Integer, String>();
        mClassMap.put(-1, " ");
        HashMap<String, String> none = new HashMap<String, String>();
        none.put("name", "");
        none.put("seq", "-1");
        mClassList.add(none);
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++)
        {
          c.moveToPosition(i);
          HashMap<String, String> map = new HashMap<String, String>();
          map.put("name", c.getString(c.getColumnIndex("name")));
          map.put("seq", "" + c.getInt(c.getColumnIndex("seq")));
          mClassMap.put(c.getInt(c.getColumnIndex("seq")),
            c.getString(c.getColumnIndex("name")));
          mClassList.add(map);
        }
        c.close();
      }
      catch (Exception e)
      {
        Log.e(TAG, e.toString());
      }
      mClassLock.release();
    }
  }

  /**
   * Same layout as buildClassList for payees: an empty placeholder row with seq -1 and a single
   * space for -1 in the map.
   */
  public static void buildPayeeList()
  {
    Cursor c;

    if (mCtx == null)
    {
      Log.e(TAG, "No context for FinanceUtility!");
    }
    else
    {
      try
      {
        mPayeeLock.acquire();
        if (getCustomSortPayee() == false)
          c = mCtx.getContentResolver().query(FinanceDatabase.URI_PAYEE, null,
            null, null, "name asc");
        else
          c = mCtx.getContentResolver().query(FinanceDatabase.URI_PAYEE, null,
            null, null, "s2 asc");
        mPayeeMap = new HashMap<Integer, String>();
        mPayeeMap.put(-1, " ");
        mPayeeList = new ArrayList<HashMap<String, String> >();
        HashMap<String, String> none = new HashMap<String, String>();
        none.put("name", "");
        none.put("seq", "-1");
        mPayeeList.add(none);
        for (int i = 0; i < c.getCount(); i++)
        {
          c.moveToPosition(i);
          HashMap<String, String> map = new HashMap<String, String>();
          map.put("name", c.getString(c.getColumnIndex("name")));
          map.put("seq", "" + c.getInt(c.getColumnIndex("seq")));
          mPayeeList.add(map);
          mPayeeMap.put(c.getInt(c.getColumnIndex("seq")),
            c.getString(c.getColumnIndex("name")));
        }
        c.close();
      }
      catch (Exception e)
      {
        Log.e(TAG, e.toString());
      }
      mPayeeLock.release();
    }
  }

  /**
   * A new list sharing the cached row maps; an empty list when no cache could be built.
   */
  public static List<HashMap<String, String> > getAccountList()
  {
    List<HashMap<String, String> > copyList = new ArrayList<HashMap<String, String> >();
    if (mAccountList == null) buildAccountList();
    if (mAccountList != null)
    {
      copyList = new ArrayList<HashMap<String, String> >(mAccountList);
    }
    return copyList;
  }

  /**
   * The account cache is checked through mAccountList, because both lists are built together.
   */
  public static List<HashMap<String, String> > getAccountOpnedList()
  {
    List<HashMap<String, String> > copyList = new ArrayList<HashMap<String, String> >();
    if (mAccountList == null) buildAccountList();
    if (mAccountOpenedList != null)
    {
      copyList = new ArrayList<HashMap<String, String> >(mAccountOpenedList);
    }
    return copyList;
  }

  /**
   * Copies under the category lock. If acquiring fails, it releases anyway and returns the cached
   * list itself.
   */
  public static List<HashMap<String, String> > getCategoryList()
  {
    List<HashMap<String, String> > copyList;
    if (mCategoryList == null) buildCategoryList();
    try
    {
      mCategoryLock.acquire();
      copyList = new ArrayList<HashMap<String, String> >();
      if (mCategoryList != null)
      {
        copyList = new ArrayList<HashMap<String, String> >(mCategoryList);
      }
      mCategoryLock.release();
    }
    catch(Exception e)
    {
      Log.e(TAG, e.toString());
      mCategoryLock.release();
      copyList = mCategoryList;
    }
    return copyList;
  }

  public static List<HashMap<String, String> > getCategoryAccountList()
  {
    if (mCategoryAccountList == null) buildCategoryAccountList();
    List<HashMap<String, String> > copyList;
    try
    {
      mCategoryAccountLock.acquire();
      copyList = new ArrayList<HashMap<String, String> >();
      if (mCategoryAccountList != null)
      {
        copyList = new ArrayList<HashMap<String, String> >(mCategoryAccountList);
      }
      mCategoryAccountLock.release();
    }
    catch(Exception e)
    {
      Log.e(TAG, e.toString());
      mCategoryAccountLock.release();
      copyList = mCategoryAccountList;
    }
    return copyList;
  }

  public static List<HashMap<String, String> > getPayeeList()
  {
    if (mPayeeList == null) buildPayeeList();
    try
    {
      mPayeeLock.acquire();
    }
    catch(Exception e)
    {
      Log.e(TAG, e.toString());
    }
    List<HashMap<String, String> > copyList = new ArrayList<HashMap<String, String> >();
    if (mPayeeList != null)
    {
      copyList = new ArrayList<HashMap<String, String> >(mPayeeList);
    }
    mPayeeLock.release();
    return copyList;
  }

  /**
   * Exact, case-sensitive match against the cached payee names; before any payee build this
   * returns false.
   */
  public static boolean checkDuplicatePayee(String name)
  {
    if (mPayeeList != null)
    {
      for (int i = 0; i < mPayeeList.size(); ++i)
      {
        String s = mPayeeList.get(i).get("name");
        if (name.compareTo(s) == 0)
        {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean checkDuplicateClass(String name)
  {
    if (mClassList != null)
    {
      for (int i = 0; i < mClassList.size(); ++i)
      {
        String s = mClassList.get(i).get("name");
        if (name.compareTo(s) == 0)
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Names in mCategoryList carry four spaces per level, so a plain name matches only level-0
   * categories, and the empty string matches the placeholder.
   */
  public static boolean checkDupliateCategory(String name)
  {
    if (mCategoryList != null)
    {
      for (int i = 0; i < mCategoryList.size(); ++i)
      {
        String s = mCategoryList.get(i).get("name");
        if (name.compareTo(s) == 0)
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Exact match of the trimmed name against the currency names, or -1; HashMap iteration order
   * decides which seq wins when names repeat.
   */
  public static int getCurrencyIndex(String name)
  {
    int res = -1;
    if (mCurrencyNameMap == null) buildCurrencySymbolList();
    for (int i : mCurrencyNameMap.keySet())
    {
      String s = mCurrencyNameMap.get(i);
      if (s.compareTo(name.trim()) == 0)
      {
        res = i;
        break;
      }
    }
    return res;
  }

  /**
   * Acquiring and at once releasing the lock waits out a class rebuild in progress before the copy
   * is taken.
   */
  public static List<HashMap<String, String> > getClassList()
  {
    if (mClassList == null) buildClassList();
    List<HashMap<String, String> > copyList = new ArrayList<HashMap<String, String> >();
    try
    {
      mClassLock.acquire();
    }
    catch(Exception e)
    {
      Log.e(TAG, e.toString());
    }
    mClassLock.release();
    if (mClassList != null)
    {
      copyList = new ArrayList<HashMap<String, String> >(mClassList);
    }
    return copyList;
  }

  /**
   * Returns the raw, unindented name; the -1 placeholder maps to "".
   */
  public static String getCategoryStringBySeq(int id)
  {
    String s = "";
    if (mCategoryMap == null)
    {
      buildCategoryList();
    }

    if (mCategoryMap != null && mCategoryMap.containsKey(id))
    {
      s = mCategoryMap.get(id);
    }

    return s;
  }

  /**
   * An unknown id gives "", while -1 gives the single space stored for it.
   */
  public static String getPayeeStringById(int id)
  {
    String s = "";
    if (mPayeeMap == null)
    {
      buildPayeeList();
    }

    if (mPayeeMap != null && mPayeeMap.containsKey(id))
    {
      s = mPayeeMap.get(id);
    }

    return s;
  }

  public static String getClassStringById(int id)
  {
    String s = "";
    if (mClassMap == null)
    {
      buildClassList();
    }

    if (mClassMap != null && mClassMap.containsKey(id))
    {
      s = mClassMap.get(id);
    }

    return s;
  }

  public static void setShowGroupSeperator(boolean set)
  {
    mWithSeperator = set;
  }

  public static boolean getShowGroupSeperator()
  {
    return mWithSeperator;
  }

  public static void setShowDecimalSeparator(boolean show)
  {
    mShowDecimalSeparator = show;
  }

  public static boolean getShowDecimalSeparator()
  {
    return mShowDecimalSeparator;
  }

  /**
   * Amounts are longs with four implied decimals, so the value is divided by 10000. Without ".00"
   * the pattern has no fraction digits, and DecimalFormat rounds half-even: 12345678 becomes
   * "1,235" with separators, or "1,234.57" with the decimal option on.
   */
  public static String formatAmount(long amount)
  {
    String pattern;
    if (mWithSeperator)
    {
      pattern = "###,###,###,##0";
    }
    else
    {
      pattern = "###########0";
    }
    if (mShowDecimalSeparator) pattern += ".00";
    DecimalFormat myFormatter = new DecimalFormat(pattern);
    return myFormatter.format((double) amount / 10000);
  }

  public static String formatAmount(int currencyId, long amount)
  {
    String pattern;
    if (mWithSeperator)
    {
      pattern = "###,###,###,##0";
    }
    else
    {
      pattern = "###########0";
    }
    // In a DecimalFormat pattern '¤' stands for the currency symbol, which is replaced below by
    // the symbol stored for currencyId.
    if (mShowCurrencySymbol) pattern = "¤ " + pattern;
    if (mShowDecimalSeparator) pattern += ".00";
    DecimalFormat myFormatter = new DecimalFormat(pattern);
    if (mShowCurrencySymbol)
    {
      String s = getCurrencySymbol(currencyId);
      DecimalFormatSymbols symbol = new DecimalFormatSymbols();
      symbol.setCurrencySymbol(s);
      myFormatter.setDecimalFormatSymbols(symbol);
    }
    double d = (double) amount / 10000;
    return myFormatter.format(d);
  }

  /**
   * Like formatAmount(int, long), but always shows the symbol, whatever the option says.
   */
  public static String formatAmountWithSymbol(int currencyId, long amount)
  {
    String pattern;
    if (mWithSeperator)
    {
      pattern = "###,###,###,##0";
    }
    else
    {
      pattern = "###########0";
    }
    pattern = "¤ " + pattern;
    if (mShowDecimalSeparator) pattern += ".00";
    DecimalFormat myFormatter = new DecimalFormat(pattern);
    String s = getCurrencySymbol(currencyId);
    DecimalFormatSymbols symbol = new DecimalFormatSymbols();
    symbol.setCurrencySymbol(s);
    myFormatter.setDecimalFormatSymbols(symbol);
    double d = (double) amount / 10000;
    return myFormatter.format(d);
  }

  /**
   * Parses text in the same pattern the formatter produces, including the symbol prefix when that
   * option is on, and scales it by 10000. A remainder of 50 or more below the hundreds digit
   * rounds up to the next hundred: "12.34567" gives 123456.7, rounded to 123457, remainder 57,
   * result 123500. A smaller remainder, or any remainder of a negative value, is kept. Unparsable
   * text logs and returns 0.
   */
  public static long getFormatNumber(int currencyId, String string)
  {
    String pattern;
    if (mWithSeperator)
    {
      pattern = "###,###,###,##0";
    }
    else
    {
      pattern = "###########0";
    }
    if (mShowCurrencySymbol) pattern = "¤ " + pattern;
    if (mShowDecimalSeparator) pattern += ".00";
    ParsePosition pp = new ParsePosition(0);
    DecimalFormat myFormatter = new DecimalFormat(pattern);
    String s = getCurrencySymbol(currencyId);
    DecimalFormatSymbols symbol = new DecimalFormatSymbols();
    symbol.setCurrencySymbol(s);
    myFormatter.setDecimalFormatSymbols(symbol);
    // With a ParsePosition, parse returns null on failure instead of throwing, and ignores any
    // text after the number.
    Number val = myFormatter.parse(string, pp);
    long round = 0;
    if (val != null)
    {
      double d = val.doubleValue() * 10000;
      round = Math.round(d);
      int tmp = (int) (round % 100);
      if (tmp >= 50) {
        round += (100 - tmp);
      }
    }
    else
    {
      Log.e(TAG, "Can't convert decimal string to number: " +
        "currencyId=" + currencyId + " decimal string:" + string +
        " symbol:" + mCurrencySymbolMap.get(currencyId));
    }
    return round;
  }

  /**
   * Same scaling and rounding as the currency variant, but the pattern has no symbol; unparsable
   * text returns 0.
   */
  public static long getFormatNumber(String string)
  {
    String pattern;
    if (mWithSeperator)
    {
      pattern = "###,###,###,##0";
    }
    else
    {
      pattern = "###########0";
    }
    if (mShowDecimalSeparator) pattern += ".00";
    ParsePosition pp = new ParsePosition(0);
    DecimalFormat myFormatter = new DecimalFormat(pattern);
    Number val = myFormatter.parse(string, pp);
    
    if (val == null) return 0;

    long round = 0;
    try 
    {
      double d = val.doubleValue() * 10000;
      round = Math.round(d);
      int tmp = (int) (round % 100);
      if (tmp >= 50) {
        round += (100 - tmp);
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "can't convert string to amount:" + string);
      return Long.MIN_VALUE;
    }
    return round;
  }

  public static void setDateFormat(int format) { mDateFormat = format; }

  /**
   * An out-of-range value is reset to 0 in the field itself, so later reads see 0 too.
   */
  public static int getDateFormat()
  {
    if (mDateFormat < 0 || mDateFormat >= DATE_FORMAT.length) mDateFormat = 0;
    return mDateFormat;
  }

  /**
   * The option stores an index into this array, so reordering it changes every user's saved
   * choice.
   */
  public static final String[] DATE_FORMAT =
    { "yy/MM/dd", "MM/dd/yy", "dd/MM/yy",
      "yyyy/MM/dd", "MM/dd/yyyy", "dd/MM/yyyy",
      "MM/dd", "dd/MM"
    };

  /**
   * Replaces each '/' with the custom separator wrapped in quotes, so SimpleDateFormat prints it
   * literally: with "-", "yy/MM/dd" becomes "yy'-'MM'-'dd". A null or empty separator leaves the
   * slashes.
   */
  public static String getDatePattern(int index)
  {
    if (index < 0 || index >= DATE_FORMAT.length) index = 0;
    String s = DATE_FORMAT[index];
    if (mDateSeparator != null && !mDateSeparator.isEmpty())
    {
      s =  s.replace(DEFAULT_DATE_SEPARATOR, "'" + mDateSeparator + "'");
    }
    return s;
  }

  public static String longToDateString(long time)
  {
    int index = 0;
    if (mDateFormat >= 0 && mDateFormat < DATE_FORMAT.length)
    {
      index = mDateFormat;
    }
    SimpleDateFormat sdf = new SimpleDateFormat(getDatePattern(index), Locale.getDefault());
    return sdf.format(new Date(time));
  }

  public static String longToDateTimeString(long time)
  {
    int index = 0;
    if (mDateFormat >= 0 && mDateFormat < DATE_FORMAT.length)
    {
      index = mDateFormat;
    }
    // "hh:mm a" adds a 12-hour clock with the AM/PM marker after the date.
    SimpleDateFormat sdf = new SimpleDateFormat(
      getDatePattern(index) + " hh:mm a", Locale.getDefault());
    return sdf.format(new Date(time));
  }

  /**
   * Series colours, reused in cycles by index modulo the length, so a tenth series is green again.
   */
  public static int[] mColors =
    {Color.GREEN, Color.RED, Color.rgb(143, 143, 0), Color.CYAN, Color.BLUE,
    Color.DKGRAY, Color.MAGENTA, Color.LTGRAY, Color.WHITE};

  /**
   * One renderer per series: 2-pixel lines, values hidden, colours cycled from mColors.
   */
  public static XYMultipleSeriesRenderer buildLineRenderer(int length)
  {
    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    renderer.setAxisTitleTextSize(CHART_AXIS_TEXT_SIZE);
    renderer.setChartTitleTextSize(CHART_TITLE_TEXT_SIZE);
    renderer.setLabelsTextSize(CHART_LABEL_TEXT_SIZE);
    renderer.setLegendTextSize(CHART_LEGEND_TEXT_SIZE);
    // achartengine takes margins in the order top, left, bottom, right.
    int[] margins = new int[]{20, 35, 20, 0};
    renderer.setMargins(margins);
    for (int i = 0; i < length; i++)
    {
      XYSeriesRenderer r = new XYSeriesRenderer();
      r.setLineWidth(2);
      r.setChartValuesTextSize(CHART_VALUE_TEXT_SIZE);
      r.setColor(mColors[i % mColors.length]);
      r.setDisplayChartValues(false);
      renderer.addSeriesRenderer(r);
    }
    return renderer;
  }

  public static void setChartSettings(XYMultipleSeriesRenderer renderer, String title,
    String xTitle, String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor)
  {
    renderer.setBackgroundColor(Color.TRANSPARENT);
    renderer.setChartTitle(title);
    renderer.setXTitle(xTitle);
    renderer.setYTitle(yTitle);
    renderer.setXAxisMin(xMin);
    renderer.setXAxisMax(xMax);
    renderer.setYAxisMin(yMin);
    // The y axis runs 10% past yMax, so the highest point stays below the top edge.
    renderer.setYAxisMax(1.1 * yMax);
    // Zero x labels suppresses automatic labels, which leaves the labelling to the caller.
    renderer.setXLabels(0);
    renderer.setYLabels(5);
    if (getThemeType() == FinanceUtility.THEME_WHITE)
      renderer.setAxesColor(Color.BLACK);
    else renderer.setAxesColor(Color.LTGRAY);
    renderer.setShowGridX(true);
    renderer.setShowGridY(true);
    if (getThemeType() == FinanceUtility.THEME_WHITE)
      renderer.setLabelsColor(Color.BLACK);
    else renderer.setLabelsColor(Color.LTGRAY);
    renderer.setZoomButtonsVisible(true);
    renderer.setApplyBackgroundColor(true);
    // Alpha 0 makes the margin area transparent.
    renderer.setMarginsColor(Color.argb(0, 0x01, 0x01, 0x01));
  }

  /**
   * With nextWeekday, n is ignored: the date advances at least one day and past any Saturday or
   * Sunday, so a Friday gives Monday. Otherwise it adds n calendar days, keeping the local time of
   * day.
   */
  public static long calculateDaily(long time, int n, boolean nextWeekday)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    cal.setLenient(true);
    if (nextWeekday == true)
    {
      do
      {
        cal.add(Calendar.DAY_OF_MONTH, 1);
      }while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
        cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
    }
    else
    {
      cal.add(Calendar.DAY_OF_MONTH, n);
    }
    return cal.getTimeInMillis();
  }

  /**
   * Advances a weekly recurrence. Bit (weekday - 1) of bitmap marks an allowed day, with Sunday =
   * 1 << 0 and Saturday = 1 << 6. When the scan leaves a week that holds an occurrence, it skips
   * (n - 1) more whole weeks at the Sunday, so n = 2 means every other week. For n <= 0 the time is
   * returned unchanged.
   */
  public static long calculateWeekly(long time, int n, int bitmap)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    cal.setLenient(true);
    int weekday = cal.get(Calendar.DAY_OF_WEEK);
    // The day before a start date need not be an occurrence, and then its week is not skipped.
    boolean skip = ((1 << (weekday - 1)) & bitmap) != 0;
    if (n > 0)
    {
      do
      {
        cal.add(Calendar.DAY_OF_MONTH, 1);
        weekday = cal.get(Calendar.DAY_OF_WEEK);
        // Sunday is where the scan crosses into the next week, so the extra week jump for
        // every-n-weeks is applied here, before that Sunday is tested. A bitmap of zero never
        // matches, and the loop would not end.
        if (weekday == Calendar.SUNDAY && skip)
        {
          // With n = 2 and only Monday set (bit 1), starting on a Monday: skip is true, Tuesday to
          // Saturday fail, and the Sunday jumps seven more days, so the next Monday found is two
          // weeks later.
          cal.add(Calendar.DAY_OF_MONTH, (n - 1) * 7);
        }
        int weekbitmap = 1 << (weekday - 1);
        if ((weekbitmap & bitmap) != 0) break;
      }
      while (true);
    }
    else
    {
      Log.e(TAG, "n could not less than 1!");
    }
    return cal.getTimeInMillis();
  }

  /**
   * Returns a day in the month of time, chosen by weekDayType. 0 means day nth + 1 of the month. 1
   * means the nth weekday (Monday to Friday), and 2 the nth weekend day, both counting from 0 over
   * the first five found. 3 to 9 means the nth occurrence of the weekday (weekDayType - 3), with
   * Sunday = 0. It returns -1 only when that weekday has no nth occurrence in the month. Other
   * types return the time unchanged.
   */
  public static long getNthDayOfMonth(long time, int nth, int weekDayType)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    cal.setLenient(true);
    cal.setTimeInMillis(time);
    cal.get(Calendar.MONTH);
    if (weekDayType == 0) /* MONTH */
    {
      cal.set(Calendar.DAY_OF_MONTH, nth + 1);
    }
    else if (weekDayType == 1) /* Week Days */
    {
      // Only the first five weekdays are kept, so nth must be 0 to 4; every month has at least
      // twenty weekdays and eight weekend days, so five are always found.
      int[] dayMap = new int[5];
      int count = 0;
      for (int i = 1; i <= cal.getActualMaximum(Calendar.DAY_OF_MONTH); i++)
      {
        cal.set(Calendar.DAY_OF_MONTH, i);
        if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY &&
          cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
        {
          dayMap[count++] = i;
        }
        else continue;
        if (count >= 5) break;
      }
      cal.set(Calendar.DAY_OF_MONTH, dayMap[nth]);
    }
    else if (weekDayType == 2) /* WeekEnd */
    {
      int[] dayMap = new int[5];
      int count = 0;
      for (int i = 1; i <= cal.getActualMaximum(Calendar.DAY_OF_MONTH); i++)
      {
        cal.set(Calendar.DAY_OF_MONTH, i);
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
          cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
        {
          dayMap[count++] = i;
        }
        else continue;
        if (count >= 5) break;
      }
      cal.set(Calendar.DAY_OF_MONTH, dayMap[nth]);
    }
    else if (weekDayType >= 3 && weekDayType < 10) /* Week */
    {
      // Seven rows, Sunday first, each listing the dates of that weekday in order; a 0 in a slot
      // means the month has no such occurrence. In a 30-day month starting on Thursday, the
      // Thursday row is 1, 8, 15, 22, 29, while the Wednesday row ends in 0, so nth 4 of
      // weekDayType 6 returns -1.
      int[][] dayMap = new int[][]
        { {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}
      };
      for (int i = 0; i < cal.getActualMaximum(Calendar.DAY_OF_MONTH); i++)
      {
        cal.set(Calendar.DAY_OF_MONTH, i+1);
        int weekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
        for (int j = 0; j < 5; j++)
        {
          if (dayMap[weekday][j] == 0)
          {
            dayMap[weekday][j] = i + 1;
            break;
          }
        }
      }
      // The scan moved the day of month, so the original time is restored before setting the
      // chosen day, keeping the month and the time of day.
      cal.setTimeInMillis(time);
      int date = dayMap[weekDayType - 3][nth];
      if (date == 0) return -1;
      cal.set(Calendar.DAY_OF_MONTH, date);
    }

    return cal.getTimeInMillis();
  }

  public static long calculateMonthly(long time, boolean isDate, int dayN, int everyNMonth0,
    int nth, int weekDayType, int everyNMonth1)
  {
    // Starting one day later keeps an occurrence on the current day from being returned again.
    time += MILIS_IN_DAY;
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    cal.setLenient(true);
    if (isDate)
    {
      long newTime;
      // dayN is zero-based while DAY_OF_MONTH is one-based. Example: dayN = 14 on the 10th stays
      // in this month and gives the 15th, and so does dayN = 14 on the 14th (now the 15th).
      if (dayN + 1 >= cal.get(Calendar.DAY_OF_MONTH))
      {
        // A day past the month's end becomes its last day, so dayN = 30 in February gives the 28th
        // or 29th.
        cal.set(Calendar.DAY_OF_MONTH, Math.min(dayN + 1, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        newTime = cal.getTimeInMillis();
      }
      else
      {
        // Otherwise the day has passed: the rule moves everyNMonth0 months and clamps the day.
        // With dayN = 4 on the 20th and everyNMonth0 = 3, the result is the 5th, three months on.
        cal.add(Calendar.MONTH, everyNMonth0);
        if ((dayN + 1) > cal.getActualMaximum(Calendar.DAY_OF_MONTH))
        {
          cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else cal.set(Calendar.DAY_OF_MONTH, dayN + 1);
        newTime = cal.getTimeInMillis();
      }
      return newTime;
    }
    else
    {
      /* Calculate next month time. */
      long newTime = getNthDayOfMonth(time, nth, weekDayType);
      // Moves forward everyNMonth1 months at a time, from the 1st of each month, until a month has
      // the requested day and it is not before time; the search gives up after about 500 months.
      int i = 0;
      for (;; i++)
      {
        // -1 from getNthDayOfMonth means that month has no nth occurrence of the weekday.
        if (newTime != -1 && newTime >= time) break;
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, everyNMonth1);
        newTime = getNthDayOfMonth(cal.getTimeInMillis(), nth, weekDayType);
        if (i > 500)
        {
          Log.e(TAG, "Can't find date match condition after many trials!");
          break;
        }
      }
      return newTime;
    }
  }

  public static long calculateYearly(long time, boolean isDate, int month0, int day,
    int month1, int nth, int weekDayType)
  {
    time += MILIS_IN_DAY;
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    cal.setLenient(true);
    if (isDate)
    {
      // month0 is zero-based. A month already past, or the same month with the day already past,
      // moves to next year; a day equal to today, which already carries the added day, stays this
      // year.
      if (month0 < cal.get(Calendar.MONTH))
      {
        cal.add(Calendar.YEAR, 1);
      }
      else if (month0 == cal.get(Calendar.MONTH))
      {
        if (day + 1 < cal.get(Calendar.DAY_OF_MONTH))
        {
          cal.add(Calendar.YEAR, 1);
        }
      }
      // Like the monthly rule, a day past the month's end falls on its last day (29 February).
      cal.set(Calendar.DAY_OF_MONTH, 1);
      // Setting the month while the day is still 1 keeps lenient mode from rolling, for example,
      // the 31st into the following month.
      cal.set(Calendar.MONTH, month0);
      cal.set(Calendar.DAY_OF_MONTH, Math.min(day + 1, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
      long newTime = cal.getTimeInMillis();
      return newTime;
    }
    else
    {
      // Starts at the 1st of month1 in time's year and moves one year at a time until the
      // occurrence is not before time, giving up after about 100 years.
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.MONTH, month1);
      long newTime = getNthDayOfMonth(cal.getTimeInMillis(), nth, weekDayType);
      int i = 0;
      for (;;i++)
      {
        if (newTime >= time) break;
        cal.add(Calendar.YEAR, 1);
        newTime = getNthDayOfMonth(cal.getTimeInMillis(), nth, weekDayType);
        if (i > 100)
        {
          Log.e(TAG, "Can't find date match condition after many trials!");
          break;
        }
      }
      return newTime;
    }
  }

  /**
   * Dispatches on the recurrence type: 0 daily, 1 weekly, 2 monthly, 3 yearly. The pattern's
   * "type" column equal to 1 selects next-weekday mode for daily rules and by-date mode for
   * monthly and yearly rules. Yearly months are stored 1-based and converted to zero-based here.
   * An unknown type returns Long.MAX_VALUE.
   */
  public static long calculateNextTime(int type, long time, ContentValues pattern)
  {
    boolean nextWeekday;
    long timeNext = Long.MAX_VALUE; 
    switch (type)
    {
    case 0:
      {
        nextWeekday = (pattern.getAsInteger("type") == 1);
        timeNext = FinanceUtility.calculateDaily(time, pattern.getAsInteger("n"),
          nextWeekday);
        break;
      }
    case 1:
      {
        timeNext = FinanceUtility.calculateWeekly(time, pattern.getAsInteger("n"),
          pattern.getAsInteger("week_bitmap"));
        break;
      }
    case 2:
      {
        boolean isDate = (pattern.getAsInteger("type") == 1);
        timeNext = FinanceUtility.calculateMonthly(time, isDate,
          pattern.getAsInteger("date_of_month"),
          pattern.getAsInteger("date_n_month"),
          pattern.getAsInteger("nth_week"), pattern.getAsInteger("day_of_week"),
          pattern.getAsInteger("week_n_month"));
        break;
      }
    case 3:
      {
        boolean isDate = (pattern.getAsInteger("type") == 1);
        Log.d(TAG, "pattern:" + pattern.toString());
        timeNext = FinanceUtility.calculateYearly(time, isDate,
          pattern.getAsInteger("month") - 1,
          pattern.getAsInteger("date_of_month"),
          pattern.getAsInteger("week_month") - 1,
          pattern.getAsInteger("nth_week"), pattern.getAsInteger("day_of_week"));
        break;
      }
    default:
      {
        Log.e(TAG, "Unsupported ");
        break;
      }
    }
    return timeNext;
  }

  public static SpannableStringBuilder getErrorStr(CharSequence str)
  {
    ForegroundColorSpan fgcspan;
    // On Honeycomb and later the span is black for the black theme and white otherwise; older
    // versions always use black.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      if (mThemeType == FinanceUtility.THEME_BLACK)
        fgcspan = new ForegroundColorSpan(Color.BLACK);
      else fgcspan = new ForegroundColorSpan(Color.WHITE);
    }
    else
    {
      fgcspan = new ForegroundColorSpan(Color.BLACK);
    }
    SpannableStringBuilder ssbuilder = new SpannableStringBuilder(str.toString());
    ssbuilder.setSpan(fgcspan, 0, str.length(), 0);
    return ssbuilder;
  }

  /**
   * Each of these day helpers copies the deprecated Date fields into a GregorianCalendar, adding
   * 1900 to the year; a null date means today.
   */
  public static int getDaysInMonth(Date d)
  {
    Calendar calendar;
    if (d != null)
      calendar = new GregorianCalendar(d.getYear() + 1900, d.getMonth(), d.getDate());
    else calendar = new GregorianCalendar();

    return calendar.getActualMaximum(Calendar.DATE);
  }

  public static int getDaysInQuarter(Date d)
  {
    Calendar cal;
    if (d != null)
      cal = new GregorianCalendar(d.getYear() + 1900, d.getMonth(), d.getDate());
    else
      cal = new GregorianCalendar();

    int days = 0;
    // Day 1 is set before the month changes, so a 31st cannot roll into the next month. For a
    // first quarter in a leap year, 31 + 29 + 31 = 91.
    int month = (cal.get(Calendar.MONTH) / 3) * 3;
    cal.set(Calendar.DATE, 1);
    cal.set(Calendar.MONTH, month);
    days += cal.getActualMaximum(Calendar.DATE);
    cal.set(Calendar.MONTH, month + 1);
    days += cal.getActualMaximum(Calendar.DATE);
    cal.set(Calendar.MONTH, month + 2);
    days += cal.getActualMaximum(Calendar.DATE);

    return days;
  }

  public static int getDaysInYear(Date d)
  {
    Calendar cal;
    if (d != null)
      cal = new GregorianCalendar(d.getYear() + 1900, d.getMonth(), d.getDate());
    else
      cal = new GregorianCalendar();

    return cal.getActualMaximum(Calendar.DAY_OF_YEAR);
  }

  public static int getPassedDaysInMonth(Date d)
  {
    Calendar cal;
    if (d != null)
      cal = new GregorianCalendar(d.getYear() + 1900, d.getMonth(), d.getDate());
    else
      cal = new GregorianCalendar();

    return cal.get(Calendar.DATE);
  }

  /**
   * Days elapsed in the quarter, counting the given day: for the 10th of May, 10 days plus April's
   * 30 gives 40.
   */
  public static int getPassedDaysInQuarter(Date d)
  {
    Calendar cal;
    if (d != null)
      cal = new GregorianCalendar(d.getYear() + 1900, d.getMonth(), d.getDate());
    else
      cal = new GregorianCalendar();

    int q = (cal.get(Calendar.MONTH) / 3) * 3;
    int m = cal.get(Calendar.MONTH);
    int days = 0;
    days += cal.get(Calendar.DATE);
    cal.set(Calendar.DATE, 1);
    if (m > q)
    {
      cal.set(Calendar.MONTH, q);
      days += cal.getActualMaximum(Calendar.DATE);
    }
    if (m > q + 1)
    {
      cal.set(Calendar.MONTH, q + 1);
      days += cal.getActualMaximum(Calendar.DATE);
    }

    return days;
  }

  public static int getPassedDaysInYear(Date d)
  {
    Calendar cal;
    if (d != null)
      cal = new GregorianCalendar(d.getYear() + 1900, d.getMonth(), d.getDate());
    else
      cal = new GregorianCalendar();

    return cal.get(Calendar.DAY_OF_YEAR);
  }

  /**
   * Wraps Activity.managedQuery, which ties the cursor's lifetime to the activity.
   */
  @SuppressLint("NewApi")
  public static Cursor myManagedQuery(Activity act, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    return act.managedQuery(uri, projection, selection, selectionArgs, sortOrder);
  }

  /**
   * Position 0 of mCategoryList is the placeholder, so pos 0 gives seq -1; a position past the end
   * throws.
   */
  public static int getCategorySeqByPos(int pos)
  {
    int result;
    if (mCategoryList == null) buildCategoryList();
    result = mCategoryList != null ?
      Integer.valueOf(mCategoryList.get(pos).get("seq")) : 0;
    return result;
  }

  /**
   * Returns 0, the placeholder's position, when no row matches; when the list was missing, this
   * call builds it but still returns 0.
   */
  public static int getCategoryPosBySeq(int seq)
  {
    int result = 0;
    if (mCategoryList != null)
    {
      for (int i = 0; i < mCategoryList.size(); i++)
      {
        int val = Integer.valueOf(mCategoryList.get(i).get("seq"));
        if (val == seq)
        {
          result = i;
          break;
        }
      }
    }
    else
    {
      buildCategoryList();
    }
    return result;
  }

  /**
   * Does not build the class list: it returns 0 until a build has run.
   */
  public static int getClassSeqByPos(int pos)
  {
    int result;
    result = mClassList != null ?
      Integer.valueOf(mClassList.get(pos).get("seq")) : 0;
    return result;
  }

  public static int getClassPosBySeq(int seq)
  {
    int result = 0;
    if (mClassList == null) buildClassList();
    if (mClassList != null)
    {
      for (int i = 0; i < mClassList.size(); i++)
      {
        int val = Integer.valueOf(mClassList.get(i).get("seq"));
        if (val == seq)
        {
          result = i;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Name shaped kafinance_YYYY_MM_DD.db, with a 1-based, zero-padded month and day, so names sort
   * by date.
   */
  public static String defaultBackupFileName()
  {
    String name = "kafinance_";
    Date now = new Date();
    return String.format("%s%d_%02d_%02d.db", name, now.getYear() + 1900,
      now.getMonth() + 1, now.getDate());
  }

  /**
   * Writes the mirror row of a transfer, mutating cv: the accounts are swapped, the amount is
   * negated, and the new row takes seq + 1. Two link rows then join seq and seq + 1 in both
   * directions. The caller must leave seq + 1 free in the register.
   */
  public static void createTransaction(ContentValues cv)
  {
    int toAccount = cv.getAsInteger("to_account");
    int fromAccount = cv.getAsInteger("from_account");
    int seq = cv.getAsInteger("seq");
    long amount = cv.getAsLong("amount");
    cv.getAsLong("time");
    cv.put("from_account", toAccount);
    cv.put("to_account", fromAccount);
    int c1 = getAccountCurrency(fromAccount);
    int c2 = getAccountCurrency(toAccount);
    amount = (-1) * amount;
    // When the accounts differ in currency, the amount is scaled by rate(c1) / rate(c2). A
    // -1,000,000 (-100.00) in an account at rate 1 mirrored into one at rate 30 becomes
    // 30,000,000. Only a positive remainder of 50 or more below the hundreds digit rounds up.
    if (c1 != c2 )
    {
      double d1 = getRate(c1);
      double d2 = getRate(c2);
      amount = (long) (amount * (d1 / d2));
      Log.d(TAG, "amount: " + amount + " round:" + Math.round(amount / 100));
      int tmp = (int) (amount % 100);
      if (tmp >= 50)
        amount += (100 - tmp);
      Log.d(TAG, "conveted amount: " + amount);
    }
    cv.put("amount", amount);
    cv.put("seq", seq + 1);

    // Set Transaction Value.
    mCtx.getContentResolver().insert(FinanceDatabase.URI_REGISTER, cv);
    ContentValues cvTransaction = new ContentValues();
    cvTransaction.put("from_id", seq );
    cvTransaction.put("to_id", seq + 1);
    mCtx.getContentResolver().insert(FinanceDatabase.URI_TRANSACTION, cvTransaction);
    cvTransaction.put("to_id", seq );
    cvTransaction.put("from_id", seq + 1);
    Log.d(TAG, "create transaction pair at:" + seq);
    mCtx.getContentResolver().insert(FinanceDatabase.URI_TRANSACTION, cvTransaction);
  }

  /**
   * Writes one occurrence of a recurring template. The register row comes from the template, with
   * a fresh seq. When w6, the split count, is positive, every split of the template is copied onto
   * the new seq. A transfer (from_account other than -1) gets its mirror row, and then the
   * associate rules run.
   */
  public static void saveRecurringRegister(ContentValues cv)
  {
    Cursor c;
    ContentValues register = new ContentValues();
    FinanceDatabase.getRegisterFromRecurring(cv, register);
    int fromAccount = cv.getAsInteger("from_account");
    Log.d(TAG, "register date:" + new Date(register.getAsLong("time")).toString());
    int seq = Finance_androidActivity.getNextRegisterId();
    register.put("seq", seq);
    Uri uri = mCtx.getContentResolver().insert(FinanceDatabase.URI_REGISTER, register);
    if (cv.getAsInteger("w6") > 0)
    {
      Log.d(TAG, "w6:" + cv.getAsInteger("w6"));
      Log.d(TAG, "seq:" + cv.getAsInteger("seq"));
      c = mCtx.getContentResolver().query(FinanceDatabase.URI_SPLIT_RECURRING,
        null, "register_seq=" + cv.getAsInteger("seq"), null, null);
      c.moveToFirst();
      Log.d(TAG, "cursor count:" + c.getCount());
      for (int i = 0; i < c.getCount(); i++)
      {
        c.moveToPosition(i);
        ContentValues cv2 = FinanceDatabase.getContentValues(c,
          FinanceDatabase.split_list);
        cv2.put("register_seq", seq);
        Log.d(TAG, "cv2" + cv2.toString());
        mCtx.getContentResolver().insert(FinanceDatabase.URI_SPLIT, cv2);
      }
      c.close();
    }
    Log.d(TAG, "new register " + uri.toString() + " inserted!");
    // createTransaction rewrites its argument, so it receives a copy and register keeps the
    // original values for checkAssociateRegister.
    ContentValues tcv = new ContentValues(register);
    Log.d(TAG, "tcv:" + tcv.toString());
    if (fromAccount != -1) createTransaction(tcv);
    checkAssociateRegister(register, tcv);
  }

  /**
   * Applies each associate rule to a new register row. A condition of -1 matches anything, and
   * every other condition must match exactly. A matching rule inserts a row into its target
   * account dated like the source, carrying the "associate" note and no class. The method always
   * returns true.
   */
  public static boolean checkAssociateRegister(ContentValues cv, ContentValues tcv)
  {
    // The register's to_account is compared with the rules' account_from, and its from_account
    // with account_to.
    int fromId = cv.getAsInteger("to_account");
    int toId = cv.getAsInteger("from_account");
    int payeeId = cv.getAsInteger("payee_idx");
    int catId = cv.getAsInteger("category_id");
    Cursor c = mCtx.getContentResolver().query(FinanceDatabase.URI_ASSOCIATE_REGISTER, null, null, null, null);
    for (int i = 0; i < c.getCount(); i++)
    {
      c.moveToPosition(i);
      boolean save = true;
      int condFromId = c.getInt(c.getColumnIndex("account_from"));
      int condToId = c.getInt(c.getColumnIndex("account_to"));
      int condPayee = c.getInt(c.getColumnIndex("payee_id"));
      int condCategory = c.getInt(c.getColumnIndex("category_id"));
      if (condFromId != -1 && condFromId != fromId)
      {
        save = false;
      }
      if (condToId != -1 && condToId != toId)
      {
        save = false;
      }
      if (condCategory != -1 && condCategory != catId)
      {
        save = false;
      }
      if (condPayee != -1 && condPayee != payeeId)
      {
        save = false;
      }
      if (save)
      {
        ContentValues ncv = new ContentValues();
        int targetAccount = c.getInt(c.getColumnIndex("target_account"));
        ncv.put("to_account", targetAccount);
        ncv.put("category_id", c.getInt(c.getColumnIndex("target_category")));
        ncv.put("payee_idx", c.getInt(c.getColumnIndex("target_payee")));
        ncv.put("from_account", -1);
        ncv.put("time", cv.getAsLong("time"));
        // Type 0 uses the rule's fixed amount, made negative when the target category is an
        // expense.
        if (c.getInt(c.getColumnIndex("type")) == 0)
        {
          if (getCategoryType(c.getInt(c.getColumnIndex("target_category"))) == TYPE_EXPENSE)
            ncv.put("amount", c.getLong(c.getColumnIndex("amount")) * (-1));
          else
            ncv.put("amount", c.getLong(c.getColumnIndex("amount")));
        }
        else
        {
          double d = c.getDouble(c.getColumnIndex("rate"));
          long amount;
          amount = cv.getAsLong("amount");
          // Otherwise the source amount times the rule's rate is used, forced to be zero or
          // negative. When both account conditions are set and the target is not the source
          // account, the mirrored row's amount is used instead.
          if (condFromId != -1 && condToId != -1)
          {
            if (fromId == targetAccount) amount = cv.getAsLong("amount");
            else amount = tcv.getAsLong("amount");
          }
          amount = (long) (amount * d);
          if (amount > 0) amount *= (-1);
          ncv.put("amount", amount);
        }
        ncv.put("note", mCtx.getText(R.string.associate).toString());
        // tcv's seq is one past the source's seq when createTransaction ran, so the new row takes
        // source seq + 2, or seq + 1 when it did not; several matching rules all receive the same
        // seq.
        ncv.put("seq", tcv.getAsInteger("seq") + 1);
        ncv.put("class_id", -1);
        mCtx.getContentResolver().insert(FinanceDatabase.URI_REGISTER, ncv);
        Log.d(TAG, "associate register: " + ncv);
      }
    }
    c.close();

    return true;
  }

  /**
   * Advances a scheduled transaction whose cursor sits on its row. The low four bits of end_type
   * being non-zero mean the schedule has an end date. Past that date, the pattern and the schedule
   * rows are deleted and the alarm is cancelled by passing remind 0. Otherwise time_next and the
   * remaining count are stored and the alarm is reset. Returns true when the schedule expired.
   */
  public static boolean updateNextTime(Cursor c)
  {
    long timeNext = getNextTime(c);
    int type = c.getInt(c.getColumnIndex("end_type")) & 0xF;
    long timeEnd = c.getLong(c.getColumnIndex("time_end"));

    boolean expired;
    if (type != 0 && timeNext > timeEnd)
    {
      /* Expired. Delete the expired item. */
      Log.d(TAG, "Expired! Delete record!");
      int patternIdx = c.getInt(c.getColumnIndex("pattern_index"));
      int recurringType = c.getInt(c.getColumnIndex("recurring_type")) & 0xF;
      mCtx.getContentResolver().delete(
        FinanceDatabase.getRecurringPatternUri(recurringType),
        "_id=" + patternIdx, null);
      mCtx.getContentResolver().delete(
        FinanceDatabase.URI_SCHEDULED_TRANSACTION,
        "_id=" + c.getLong(c.getColumnIndex("_id")), null);
      ContentValues cv = FinanceDatabase.getContentValues(c,
        FinanceDatabase.scheduled_transaction_list);
      cv.put("remind", 0);
      setScheduledTransactionAlarm(cv, c.getLong(c.getColumnIndex("_id")));
      expired = true;
    }
    else
    {
      ContentValues cv = new ContentValues();
      cv.put("time_next", timeNext);
      // getRecurringCount counts from the cursor's old time_next, so subtracting one leaves the
      // occurrences after the one just used.
      cv.put("recurring_count", getRecurringCount(c) - 1);
      long id = c.getLong(c.getColumnIndex("_id"));
      mCtx.getContentResolver().update(
        FinanceDatabase.URI_SCHEDULED_TRANSACTION, cv, "_id=" + id, null);
      cv = FinanceDatabase.getContentValues(c,
        FinanceDatabase.scheduled_transaction_list);
      cv.put("time_next", timeNext);
      setScheduledTransactionAlarm(cv, id);
      expired = false;
    }
    return expired;
  }

  /**
   * Counts occurrences from time_next up to time_end by stepping the pattern until the time passes
   * the end. For a daily n = 1 rule from day 1 to day 3, the steps reach days 2, 3 and 4, giving
   * 3: days 1, 2 and 3. A time_next already past the end still counts 1, an end_type of 0 gives 0,
   * and a missing pattern row gives 0.
   */
  public static int getRecurringCount(Cursor recurring)
  {
    int count = 0;
    int endType = recurring.getInt(recurring.getColumnIndex("end_type"));
    if (endType == 0)
    {
      count = 0;
    }
    else
    {
      int type =
        recurring.getInt(recurring.getColumnIndex("recurring_type")) & 0xF;
      long time = recurring.getLong(recurring.getColumnIndex("time_next"));
      long timeEnd = recurring.getLong(recurring.getColumnIndex("time_end"));
      List<RecordStruct> list;
      Cursor c = mCtx.getContentResolver().query(
        FinanceDatabase.getRecurringPatternUri(type), null,
        "_id=" + recurring.getInt(recurring.getColumnIndex("pattern_index")),
        null, null);
      if (c.moveToFirst())
      {
        switch (type)
        {
        case 1:
          list = FinanceDatabase.recurring_weekly_pattern_list;
          break;
        case 2:
          list = FinanceDatabase.recurring_monthly_pattern_list;
          break;
        case 3:
          list = FinanceDatabase.recurring_yearly_pattern_list;
          break;
        default:
          list = FinanceDatabase.recurring_daily_pattern_list;
          break;
        }

        ContentValues pattern = FinanceDatabase.getContentValues(c, list);
        do
        {
          Log.d(TAG, "time:" + new Date(time).toString());
          time = calculateNextTime(type, time, pattern);
          count++;
        }
        while (time <= timeEnd);
      }
      c.close();
    }
    return count;
  }

  /**
   * Same count as the one-argument form, but starting from the given time instead of time_next.
   */
  public static int getRecurringCount(Cursor recurring, long time)
  {
    int count = 0;
    int endType = recurring.getInt(recurring.getColumnIndex("end_type"));
    if (endType == 0)
    {
      count = 0;
    }
    else
    {
      List<RecordStruct> list;
      int type = recurring.getInt(recurring.getColumnIndex("recurring_type")) & 0xF;
      long timeEnd = recurring.getLong(recurring.getColumnIndex("time_end"));
      Cursor c = mCtx.getContentResolver().query(
        FinanceDatabase.getRecurringPatternUri(type), null,
        "_id=" + recurring.getInt(recurring.getColumnIndex("pattern_index")),
        null, null);
      if (c.moveToFirst())
      {
        switch (type)
        {
        case 1:
          list = FinanceDatabase.recurring_weekly_pattern_list;
          break;
        case 2:
          list = FinanceDatabase.recurring_monthly_pattern_list;
          break;
        case 3:
          list = FinanceDatabase.recurring_yearly_pattern_list;
          break;
        default:
          list = FinanceDatabase.recurring_daily_pattern_list;
          break;
        }
        ContentValues pattern = FinanceDatabase.getContentValues(c, list);
        do
        {
          time = calculateNextTime(type, time, pattern);
          count++;
        }
        while (time <= timeEnd);
      }
      c.close();
    }
    return count;
  }

  /**
   * The next occurrence after time_next; a missing pattern row returns time_next unchanged.
   */
  public static long getNextTime(Cursor recurring)
  {
    int type = recurring.getInt(recurring.getColumnIndex("recurring_type")) & 0xF;
    long time = recurring.getLong(recurring.getColumnIndex("time_next"));
    long timeNext = time;
    List<RecordStruct> list;
    Cursor c = mCtx.getContentResolver().query(
      FinanceDatabase.getRecurringPatternUri(type), null,
      "_id=" + recurring.getInt(recurring.getColumnIndex("pattern_index")),
      null, null);
    if (c.moveToFirst())
    {
      switch (type)
      {
      case 1:
        list = FinanceDatabase.recurring_weekly_pattern_list;
        break;
      case 2:
        list = FinanceDatabase.recurring_monthly_pattern_list;
        break;
      case 3:
        list = FinanceDatabase.recurring_yearly_pattern_list;
        break;
      default:
        list = FinanceDatabase.recurring_daily_pattern_list;
        break;
      }

      ContentValues pattern = FinanceDatabase.getContentValues(c, list);
      timeNext = calculateNextTime(type, time, pattern);
    }
    c.close();
    return timeNext;
  }

  /**
   * The next occurrence after time; a missing pattern row returns Long.MAX_VALUE.
   */
  public static long getNextTime(Cursor recurring, long time)
  {
    List<RecordStruct> list;
    int type = recurring.getInt(recurring.getColumnIndex("recurring_type")) & 0xF;
    long timeNext = Long.MAX_VALUE;
    Cursor c = mCtx.getContentResolver().query(
      FinanceDatabase.getRecurringPatternUri(type), null,
      "_id=" + recurring.getInt(recurring.getColumnIndex("pattern_index")),
      null, null);
    if (c.moveToFirst())
    {
      switch (type)
      {
      case 1:
        list = FinanceDatabase.recurring_weekly_pattern_list;
        break;
      case 2:
        list = FinanceDatabase.recurring_monthly_pattern_list;
        break;
      case 3:
        list = FinanceDatabase.recurring_yearly_pattern_list;
        break;
      default:
        list = FinanceDatabase.recurring_daily_pattern_list;
        break;
      }

      ContentValues pattern = FinanceDatabase.getContentValues(c, list);
      timeNext = calculateNextTime(type, time, pattern);
    }
    c.close();
    return timeNext;
  }

  /**
   * Replaces the reminder alarm of one scheduled transaction. The request code is derived from the
   * row id, so each schedule has its own PendingIntent. The extras carry payee, amount and
   * account, with the category shown as the split label, the category name, or, for a transfer,
   * the other account's name.
   */
  public static void setScheduledTransactionAlarm(ContentValues cv, long id)
  {
    Intent act = new Intent(mCtx, ShowNotification.class);
    int requestCode = ((int)id) + R.string.string_notification + 0x1000;
    act.putExtra("payee", getPayeeStringById(cv.getAsInteger("payee_idx")));
    if (cv.getAsInteger("from_account") == -1)
    {
      if (cv.getAsInteger("w6") == 0)
        act.putExtra("category", getCategoryStringBySeq(
          cv.getAsInteger("category_id")));
      else act.putExtra("category", mCtx.getText(R.string.split).toString());
    }
    else
    {
      act.putExtra("category", getAccountName(cv.getAsInteger("from_account")));
    }
    act.putExtra("amount", formatAmount(cv.getAsLong("amount")));
    act.putExtra("account", getAccountName(cv.getAsInteger("to_account")));
    act.putExtra("request_code", requestCode);
    // PendingIntent identity depends on the request code and the intent without its extras, so
    // cancel removes the alarm set earlier for this id even when the extras changed.
    PendingIntent pi = PendingIntent.getActivity(mCtx, requestCode, act, 0);

    AlarmManager alarm = (AlarmManager)mCtx.getSystemService(ALARM_SERVICE);

    alarm.cancel(pi);
    // A new alarm is set only when remind is 1 and the time, shifted by s_w3 minutes, is still in
    // the future.
    if (cv.containsKey("remind") && cv.getAsInteger("remind") == 1)
    {
      long date = cv.getAsLong("time_next");
      int offsetMinutes = cv.getAsInteger("s_w3");
      date += offsetMinutes * 60 * 1000;
      Log.d(TAG, "Set notification at " + new Date(date).toString());
      if (date > new Date().getTime())
      {
        alarm.set(AlarmManager.RTC_WAKEUP, date, pi);
      }
    }
  }
  
  /**
   * Groups digits when that option is on and prints up to 340 fraction digits, enough for any
   * double, without trailing zeros: 1234.5 gives "1,234.5".
   */
  public static String formatDouble(double d)
  {
    String pattern;
    
    if (mWithSeperator)
    {
      pattern = "###,###,###,##0";
    }
    else
    {
      pattern = "###########0";
    }
    DecimalFormat myFormatter = new DecimalFormat(pattern);
    myFormatter.setMaximumFractionDigits(340);
    return myFormatter.format(d);
  }
  
  /**
   * Parses with grouping only when the separator option is on, and stops at the first character it
   * cannot use; unparsable text logs and returns 0.
   */
  public static double getDouble(String string)
  {
    String pattern;
    if (mWithSeperator)
    {
      pattern = "###,###,###,##0";
    }
    else
    {
      pattern = "###########0";
    }
    ParsePosition pp = new ParsePosition(0);
    DecimalFormat myFormatter = new DecimalFormat(pattern);
    myFormatter.setMaximumFractionDigits(340);
    Number val = myFormatter.parse(string, pp);
    if (val != null)
    {
      return val.doubleValue();
    }
    else
    {
      Log.e(TAG, "Can't convert decimal string to number " +
        "decimal string:" + string);
      return 0;
    }
  }

  public static void setDisplayDensity(float f) { mDisplayDensity = f; }
  public static float getDisplayDensity() { return mDisplayDensity; }
  public static void setUseAppKeyboard(boolean b) { mUseAppKeyboard = b; }
  public static boolean getUseAppKeyboard() { return mUseAppKeyboard; }

  /**
   * Treats the whole range U+2E80 to U+9FFF as Chinese, which also includes kana and other CJK
   * blocks inside it.
   */
  public static boolean ifChineseCharacter(int c)
  {
    return c >= 0x2E80 && c <= 0x9FFF;
  }

  /**
   * Maps column 1 to column 0 of the bpmf_key2name table, both trimmed; a repeated key keeps the
   * last row read.
   */
  public static HashMap<String, String> createPinYinTable(SQLiteDatabase db)
  {
    HashMap<String, String> map = new HashMap<String, String>();
    Cursor c = db.query("bpmf_key2name", null, null, null, null, null, null);
    for (int i = 0; i < c.getCount(); i++)
    {
      c.moveToPosition(i);
      map.put(c.getString(1).trim(), c.getString(0).trim());
    }
    c.close();
    return map;
  }
  
  public static void setShowSubBalance(boolean flag)
  {
    mShowSubBalance = flag;
  }
  
  public static boolean getShowSubBalance() { return mShowSubBalance; }

  public static void setHideNumberMode(boolean mode) { mHideNumberMode = mode; }

  public static boolean getHideNumberMode() { return mHideNumberMode; }

  public static void setDisplayLang(int lang) { mDisplayLang = lang; }

  public static int getDisplayLang() { return mDisplayLang; }

  /**
   * The display-language option is an index into this array, and getDisplayLocale indexes it
   * directly, so a stored value outside 0 to 5 throws.
   */
  public static Locale[] mSupportLanguage =
    {Locale.ENGLISH, Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE,
     new Locale("sk"), new Locale("cs", "CZ"), new Locale("ru")};

  public static final Locale getDisplayLocale()
  {
    return mSupportLanguage[mDisplayLang];
  }

  public static void setCustomSortPayee(boolean enable)
  {
    mCustomSortPayee = enable; 
  }

  public static boolean getCustomSortPayee() { return mCustomSortPayee; }

  public static void setCustomSortCategory(boolean enable)
  {
    mCustomSortCategory = enable;
  }

  public static boolean getCustomSortCategory() { return mCustomSortCategory; }

  public static void setCustomSortClass(boolean enable)
  {
    mCustomSortClass = enable;
  }

  public static boolean getCustomSortClass() { return mCustomSortClass; }

  public static void setDropboxSync(boolean enable)
  {
    mDropboxSyncEnable = enable;
  }

  public static boolean getDropboxSync() { return mDropboxSyncEnable; }

  /**
   * Returns null while no context is set.
   */
  public static SharedPreferences getPreferences()
  {
    SharedPreferences prefs = null;
    if (mCtx != null)
      prefs = mCtx.getSharedPreferences(PREFERENCES_FILE,
      Context.MODE_PRIVATE);
    return prefs;
  }

  /**
   * Drops every cache and the context, so each getter rebuilds on next use, once setContext has
   * been called again. Options and the INCOME and EXPENSE indexes keep their values.
   */
  public static void reinitialDatasets()
  {
    Log.d(TAG, "!!!reinitialDatasets!!!");
    mCategoryTypeMap = null;
    mAccountTypeMap = null;
    mCategoryMap = null;
    mPayeeMap = null;
    mClassMap = null;
    mAccountMap = null;
    mCategoryParentIdxMap = null; // Child->Parent
    mCategoryIdxSeqMap = null; // <Key:idx, Value:seq>
    mCategorySeqIdxMap = null; // <Key:seq, Value:idx>
    mAccountList = null;
    mAccountOpenedList = null;
    mCategoryList = null;
    mTopCategoryList = null;
    mCategoryAccountList = null;
    mPayeeList = null;
    mClassList = null;
    mCurrencySymbolList = null;
    mCurrencyHistoryList = null;
    mCurrencyRateList = null;
    mCurrencySymbolMap = null;
    mCurrencyNameMap = null;
    mAccountClosedMap = null;
    mTransactionMap = null;
    mCurrencyCodeToCountry = null;
    mCurrencyCodeToSymbol = null;
    mStuffPriceArray = null;
    mStuffNameArray = null;
    mCtx = null;
  }

  /**
   * Keeps only the first character; null falls back to "/", while an empty string is stored as is
   * and makes getDatePattern keep the slashes.
   */
  public static void setDateSeparator(String s)
  {
    if (s != null)
    {
      if (s.length() > 1)
        mDateSeparator = s.substring(0, 1);
      else
        mDateSeparator = s; 
    }
    else
    {
      mDateSeparator = DEFAULT_DATE_SEPARATOR;
    }
  }

  public static String getDateSeparator() 
  { 
    // A single quote is replaced by "/", and the replacement is stored in the field.
    if (mDateSeparator.equals("'"))
      mDateSeparator = DEFAULT_DATE_SEPARATOR;
    return mDateSeparator; 
  }

  /**
   * Builds the code maps from every JDK locale that has a display country in the current display
   * language. Later locales sharing a currency overwrite earlier ones. The currency_list.txt asset
   * then adds codes still missing: the first whitespace-separated token is the code, tokens from
   * index 3 on form the country, and the code doubles as the symbol.
   */
  static void buildCurrencyCodeMap()
  {
    mCurrencyCodeToCountry = new HashMap<String, String>();
    mCurrencyCodeToSymbol = new HashMap<String, String>();
    Locale[] locale = Locale.getAvailableLocales();
    for (int i = 0; i < locale.length; i++)
    {
      String s = locale[i].getDisplayCountry(getDisplayLocale());
      if (s == null || s.trim().compareTo("") == 0)
        continue;
      else
      {
        try
        {
          // Currency.getInstance throws for locales without a currency, and those locales are
          // skipped.
          Currency currency = Currency.getInstance(locale[i]);
          mCurrencyCodeToCountry.put(currency.getCurrencyCode(), s);
          mCurrencyCodeToSymbol.put(currency.getCurrencyCode(), currency.getSymbol());
        }
        catch(Exception e)
        {}
      }
    }
    Log.d(TAG, "Loading currency list ...");
    try
    {
      BufferedReader br = new BufferedReader(
        new InputStreamReader(mCtx.getAssets().open("currency_list.txt")));
      while (true)
      {
        String line = br.readLine();
        if (line == null) break;
        String[] s = line.split("\\s");
        String code = s[0];
        if (!mCurrencyCodeToCountry.containsKey(code))
        {
          String country = "";
          for (int i = 3; i < s.length; i++)
          {
            country += s[i] + " ";
          }
          mCurrencyCodeToCountry.put(code, country.trim());
          mCurrencyCodeToSymbol.put(code, code);
        }
      }
      br.close();
    }
    catch (Exception e)
    {
      Log.d(TAG, "Failed to load currency_list: " + e.toString());
    }
  }

  public static HashMap<String, String> getCurrencyCodeToCountryMap()
  {
    if (mCurrencyCodeToCountry == null)
    {
      buildCurrencyCodeMap();
    }
    return mCurrencyCodeToCountry;
  }

  public static String getCurrencySymbolByCode(String code)
  {
    if (mCurrencyCodeToSymbol == null)
    {
      buildCurrencyCodeMap();
    }
    // Unknown codes give "N/A", as they do in getCountryByCode.
    return mCurrencyCodeToSymbol.containsKey(code) ?
      mCurrencyCodeToSymbol.get(code) : "N/A";
  }

  public static String getCountryByCode(String code)
  {
    if (mCurrencyCodeToCountry == null)
    {
      buildCurrencyCodeMap();
    }
    return mCurrencyCodeToCountry.containsKey(code) ?
      mCurrencyCodeToCountry.get(code) : "N/A";
  }

  public static void setArchieveEndDate(long date)
  {
    mArchieveEndDate = date;
  }

  public static long getArchieveEndDate()
  {
    return mArchieveEndDate;
  }

  public static void setAmountLockEnable(boolean lock)
  {
    mAmountLockEnable = lock;
  }

  public static boolean getAmountLockEnable() { return mAmountLockEnable; }

  public static void setAmountLockState(boolean lock)
  {
    mAmountLockState = lock;
  }

  public static boolean getAmountLockState() { return mAmountLockState; }

  /**
   * Projection for account queries. Beyond plain columns, it computes balance as the sum of
   * register amounts into the account, and home_balance as that sum divided by the rate of the
   * currency's history row marked end_mark = 1. counts is the number of register rows.
   * buildAccountList sorts on these names.
   */
  public static final String[] ACCOUNT_QUERY_SELECTION = new String[]
  {
    "w2", "w1", "status", "type", "time", "seq", "_id", "currency_idx", "name", "utf3", "s2",
    "(select sum(amount) from finance_register a1, finance_account a2 where a2.seq=a1.to_account and a2._id = finance_account._id) balance",
    "(select (select sum(amount) from finance_register a1, finance_account a2 where a2.seq=a1.to_account and a2._id = finance_account._id) / (select rate from finance_currency_history a1, finance_account a2 where a2.currency_idx = a1.currency_idx and end_mark=1 and a2._id = finance_account._id) ) home_balance",
    "(select count(a1.seq) from finance_register a1, finance_account a2 where a1.to_account=a2.seq and finance_account._id=a2._id) counts"
  };

  /**
   * Returns max(seq) + 1 from the register. The random value, with 10000 added when it falls below
   * 10000, is used only when the cursor is null or has no row.
   */
  public static int getNextRegisterSeq(Context ctx)
  {
    Random r = new Random();
    int seq = r.nextInt();
    if (seq < 10000)
    {
      seq += 10000;
    }
    Cursor c = ctx.getContentResolver().query(FinanceDatabase.URI_REGISTER,
      new String[] { "max(seq)" }, null, null, null);
    if (c != null)
    {
      if (c.moveToFirst()) seq = c.getInt(0) + 1;
    }
    c.close();

    return seq;
  }

  /**
   * Builds, without showing, a delete confirmation whose OK button runs posClick and whose Cancel
   * button does nothing beyond the dialog's own dismissal.
   */
  public static AlertDialog getConfirmDeleteDialog(Context ctx,
    DialogInterface.OnClickListener posClick)
  {
    AlertDialog dialog = new AlertDialog.Builder(ctx)
      .setTitle(R.string.alert_dialog_confirm_delete)
      .setPositiveButton(R.string.string_ok, posClick)
      .setNegativeButton(R.string.string_cancel,
      new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
      }
    })
    .create();

    return dialog;
  }

  /**
   * Caches each stuff item's price by _id; a null cursor leaves the array empty.
   */
  public static void buildStuffPriceArray(Context ctx)
  {
    mStuffPriceArray = new SparseArray<Long>();
    Cursor c = ctx.getContentResolver().query(FinanceDatabase.URI_STUFF,
      null, null, null, "_id asc");
    for (int i = 0; c != null && i < c.getCount(); i++)
    {
      c.moveToPosition(i);
      long amount = c.getLong(c.getColumnIndex("price"));
      int id = c.getInt(c.getColumnIndex("_id"));
      mStuffPriceArray.put(id, amount);
    }
    c.close();
  }

  /**
   * Builds the cache once; later changes to the stuff table are not seen until the array is
   * rebuilt or cleared, and an unknown id gives 0.
   */
  public static long getStuffPrice(Context ctx, int id)
  {
    long price = 0;
    if (mStuffPriceArray == null)
      buildStuffPriceArray(ctx);
    if (mStuffPriceArray.indexOfKey(id) >= 0)
      price = mStuffPriceArray.get(id);
    return price;
  }

  /**
   * With a null context the array stays empty, so every name resolves to "" until it is rebuilt.
   */
  public static void buildStuffNameArray(Context ctx)
  {
    mStuffNameArray = new SparseArray<String>();
    if (ctx != null)
    {
      Cursor c = ctx.getContentResolver().query(FinanceDatabase.URI_STUFF,
        null, null, null, "_id asc");
      for (int i = 0; c != null && i < c.getCount(); i++)
      {
        c.moveToPosition(i);
        String name = c.getString(c.getColumnIndex("name"));
        int id = c.getInt(c.getColumnIndex("_id"));
        mStuffNameArray.put(id, name);
      }
      c.close();
    }
  }

  public static String getStuffName(Context ctx, int id)
  {
    String name = "";
    if (mStuffNameArray == null)
      buildStuffNameArray(ctx);
    if (mStuffNameArray.indexOfKey(id) >= 0)
      name = mStuffNameArray.get(id);
    return name;
  }

  /**
   * Reads a fresh list on each call, ordered by pos, skipping rows for which getHashMap returns
   * null.
   */
  public static ArrayList<HashMap<String, String>> getStuffList(Context ctx)
  {
    ArrayList<HashMap<String, String>> list =
      new ArrayList<HashMap<String, String>>();
    Cursor c = ctx.getContentResolver().query(FinanceDatabase.URI_STUFF,
      null, null, null, "pos asc");
    for (int i = 0; i < c.getCount(); i++)
    {
      c.moveToPosition(i);
      HashMap<String, String> map =
        FinanceDatabase.getHashMap(c, FinanceDatabase.stuff);
      if (map != null) list.add(map);
    }
    c.close();
    return list;
  }

  /**
   * Expects a SimpleAdapter whose items are HashMap<String, String> rows with a "seq" key. When no
   * row matches, it logs and selects position 0, the placeholder row in the lists built here.
   */
  public static void setSpinnerSelection(int id, Spinner spinner)
  {
    SimpleAdapter adapter = (SimpleAdapter)spinner.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++)
    {
      if (Integer.valueOf(((HashMap<String, String>)adapter.getItem(i)).
        get("seq")) == id)
      {
        spinner.setSelection(i);
        return;
      }
    }
    Log.e(TAG, "Can't match seq:" + id);
    spinner.setSelection(0);
  }

  /**
   * A negative position means nothing is selected and returns -1; otherwise the selected row's seq
   * is returned.
   */
  public static int getSpinnerSelection(Spinner spinner)
  {
    int selected = spinner.getSelectedItemPosition();
    if (selected < 0) return -1;
    SimpleAdapter adapter = (SimpleAdapter)spinner.getAdapter();
    int id = Integer.valueOf(((HashMap<String, String>)adapter.getItem(selected)).
      get("seq"));
    return id;
  }

  /**
   * Lists the seqs of the direct children of category id, each preceded by ", ". Children with
   * seqs 12 and 15 give ", 12, 15". An id not found leaves catIdx at -1, which matches the
   * placeholder row.
   */
  @SuppressWarnings("unused")
  private String getSubCategoryString(int id)
  {
    String result = "";
    List<HashMap<String, String>> list = getCategoryList();
    int catIdx = -1;
    for (int i = 0; i < list.size(); i++)
    {
      HashMap<String, String> map = list.get(i);
      if (Integer.valueOf(map.get("seq")) == id)
      {
        catIdx = Integer.valueOf(map.get("idx"));
        break;
      }
    }
    for (int i = 0; i < list.size(); i++)
    {
      HashMap<String, String> map = list.get(i);
      int parentIdx = Integer.valueOf(map.get("parent_idx"));
      if (parentIdx == catIdx)
      {
        result += ", " + map.get("seq");
      }
    }
    return result;
  }

  /**
   * Budget of one category for the period containing time. If w4 exceeds 7, only its low three
   * bits are kept. After subtracting 1, types 0, 2 and 5 read the column of time's month, types 1,
   * 3 and 6 sum the three months of its quarter, and type 4 sums all twelve months. Other types,
   * or no budget row, give 0.
   */
  public static long getBudget(Context ctx, int catId, Date time)
  {
    long budget = 0;
    Cursor c = ctx.getContentResolver().query(FinanceDatabase.URI_BUDGET,
      null, "category_id=" + catId, null, null);
    int month = time.getMonth() + 1;
    if (c != null && c.moveToFirst() && c.getCount() > 0)
    {
      int type = c.getInt(c.getColumnIndex("w4"));
      if (type > 0x07) type = type & 0x07;
      switch(type - 1)
      {
      case 0:
      case 2:
      case 5:
        budget = c.getLong(c.getColumnIndex("month" + month));
        break;
      case 1:
      case 3:
      case 6:
        // Zero-based quarter of the month, then sum its three months.
        month = (month - 1) / 3;
        // For May (month 5), the zero-based quarter is 1, so the columns month4 to month6 are
        // summed.
        for (int i = 1; i <= 3; i++)
        {
          int m = month * 3 + i;
          budget += c.getLong(c.getColumnIndex("month" + m));
        }
        break;
      case 4:
        for (int i = 1; i <= 12; i++)
        {
          budget += c.getLong(c.getColumnIndex("month" + i));
        }
        break;
      default:
        break;
      }
    }
    c.close();
    return budget;
  }

  /**
   * Same child listing as getSubCategoryString, also appending each child seq to array. The
   * leading ", " lets the result follow another seq in a comma list such as the one getUsedBudget
   * expects.
   */
  public static String getSubCategory(int id, ArrayList<Integer> array)
  {
    String result = "";
    List<HashMap<String, String>> list = getCategoryList();
    int catIdx = -1;
    for (int i = 0; i < list.size(); i++)
    {
      HashMap<String, String> map = list.get(i);
      if (Integer.valueOf(map.get("seq")) == id)
      {
        catIdx = Integer.valueOf(map.get("idx"));
        break;
      }
    }
    for (int i = 0; i < list.size(); i++)
    {
      HashMap<String, String> map = list.get(i);
      int parentIdx = Integer.valueOf(map.get("parent_idx"));
      if (parentIdx == catIdx)
      {
        result += ", " + map.get("seq");
        array.add(Integer.valueOf(map.get("seq")));
      }
    }
    return result;
  }

  /**
   * Total use of the listed categories between start and end, in home currency. Plain rows count
   * only when their category is listed, and expense amounts flip sign so that spending adds up
   * positive. A split row adds only its splits whose category is listed. Each row is then divided
   * by its account currency's rate at the row's time: -500000 spent at rate 30 adds 16666.
   */
  public static long getUsedBudget(Context ctx, String catList, long start, long end)
  {
    long amount, totalAmount = 0;
    Cursor c = ctx.getContentResolver().query(FinanceDatabase.URI_REGISTER,
      null,
      "(category_id in(" + catList + ") or w6 > 0) and time >=" + start +
      " and time <= " + end, null, "time asc");
    Log.d(TAG, "catList:" + catList);
    Log.d(TAG, "count:" + c.getCount());
    Log.d(TAG, "strt:" + new Date(start).toString() +
      " end:" + new Date(end).toString());
    for (int i = 0; c != null && i < c.getCount(); i++)
    {
      c.moveToPosition(i);
      int localCatId = c.getInt(c.getColumnIndex("category_id"));
      int splitCount = c.getInt(c.getColumnIndex("w6"));
      amount = 0;
      if (splitCount == 0)
      {
        if (getCategoryType(localCatId) == TYPE_EXPENSE)
          amount = c.getLong(c.getColumnIndex("amount")) * -1;
        else amount = c.getLong(c.getColumnIndex("amount"));
      }
      else
      {
        int seq = c.getInt(c.getColumnIndex("seq"));
        Cursor cc = ctx.getContentResolver().query(
          FinanceDatabase.URI_SPLIT, null,
          "category_id in (" + catList + ") and register_seq=" + seq,
          null, null);
        for (int j = 0; cc != null && j < cc.getCount(); j++)
        {
          cc.moveToPosition(j);
          if (getCategoryType(cc.getInt(cc.getColumnIndex("category_id"))) == TYPE_EXPENSE)
            amount += cc.getLong(cc.getColumnIndex("amount")) * -1;
          else amount += cc.getLong(cc.getColumnIndex("amount"));
        }
        cc.close();
      }
      int accountId = c.getInt(c.getColumnIndex("to_account"));
      amount = (long) ((double) amount /
        getCurrencyRateByDate(c.getLong(c.getColumnIndex("time")),
        getAccountCurrency(accountId)));
      totalAmount += amount;
    }
    c.close();
    return totalAmount;
  }

  public static void setScreenOrientation(int orient) { mScreenOrientation = orient; }

  public static int getScreenOrientation() { return mScreenOrientation; }

  /**
   * True for the large and xlarge screen-size classes.
   */
  public static boolean isTablet(Context context)
  {
    return (context.getResources().getConfiguration().screenLayout
      & Configuration.SCREENLAYOUT_SIZE_MASK) >=
      Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * Reads the theme and font size straight from the preferences, not from the cached fields.
   */
  public static int getThemeId(SharedPreferences prefs)
  {
    return getThemeId(prefs.getInt(FinanceUtility.KEY_OPTION_THEME, FinanceUtility.THEME_WHITE),
      prefs.getInt(FinanceUtility.KEY_OPTION_FONT_SIZE, FinanceUtility.FONT_NORMAL));
  }

  /**
   * Any theme other than THEME_BLACK gets a light style, and any unknown font size gets the
   * default font.
   */
  public static int getThemeId(int themeType, int fontType)
  {
    int themeId;
    if (themeType == FinanceUtility.THEME_BLACK)
    {
      switch(fontType)
      {
      case FinanceUtility.FONT_SMALLER:
        themeId = R.style.Dark_SmallerFont;
        break;
      case FinanceUtility.FONT_BIGGER:
        themeId = R.style.Dark_BiggerFont;
        break;
      case FinanceUtility.FONT_NORMAL:
      default:
        themeId = R.style.Dark_DefaultFont;
      }
    }
    else
    {
      switch(fontType)
      {
      case FinanceUtility.FONT_SMALLER:
        themeId = R.style.Light_SmallerFont;
        break;
      case FinanceUtility.FONT_BIGGER:
        themeId = R.style.Light_BiggerFont;
        break;
      case FinanceUtility.FONT_NORMAL:
      default:
        themeId = R.style.Light_DefaultFont;
      }
    }
    return themeId;
  }
}
