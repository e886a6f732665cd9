package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

/**
 * Implements Runnable so the activity itself can be the body of a worker thread. mThreadMode must
 * be set before such a thread starts because run() reads it to choose between parsing a backup
 * file and filling a new database.
 */
public class Finance_androidActivity extends ActivityGroup implements Runnable {
    private static final String TAG = "Finance";
    /**
     * Action that DataChangedReceiver listens for; each broadcast reschedules a delayed
     * MSG_DATABASE_CHANGED rather than syncing at once.
     */
    public static final String BROADCAST_DATABASE_CHANGED = "com.kevin.finance.DATABASE_CHANGED";
    /**
     * Preference holding the Dropbox revision number that the local database last matched; -1
     * means it has never been synced or was reset by emptyDatabase, a .db import or
     * isDatabaseCreated.
     */
    public static final String KEY_LOCAL_DB_VERSION = "Database-remote db version";
    /**
     * Preference set to true when a local change is seen while sync is enabled, and cleared only
     * after a successful upload; HandleDropboxSync uses it to tell an edited local file from an
     * unchanged one.
     */
    public static final String KEY_DATABASE_MODIFIED = "Database-modified";
    /**
     * Preference names under which storeKeys saves the Dropbox access token pair and from which
     * getKeys reads it back.
     */
    public static final String KEY_DROPBOX_KEY_NAME = "DB-KN";
    public static final String KEY_DROPBOX_SECRET_KEY_NAME = "DB_SKN";
    /**
     * Index of the tab to show when the tabs are next built; saved in onPause and restartFinance
     * and forced to 1 when the screen is opened from a widget.
     */
    public static final String KEY_CURRENT_TAB = "Setting-current tab";
    /**
     * Result code from the options screen meaning "start a sync now" instead of restarting;
     * handled in onActivityResult.
     */
    public static final int RESULT_USER_CHECK_DROPBOX_SYNC = 2;
    /**
     * Pattern used to show both the local and the server modification time in the sync choice
     * dialog, so the two lines can be compared by eye.
     */
    public final static String MODIFIED_TIME_PATTERN = "EEE, dd MMM yyyy kk:mm:ss";
    public final static String DROPBOX_SYNC_FOLDER = "/sync";
    public final static String DROPBOX_SYNC_DATABASE = "kainfnace_sync.db";
    /**
     * Remote text file that recordTracks appends one "revision:device model" line to after every
     * upload.
     */
    public final static String DROPBOX_TRACKS_FULL_PATH = "/sync/tracks";
    public final static String DROPBOX_FULL_PATH = "/sync/kainfnace_sync.db";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private final static int REQ_CODE_OPTIONS = 0;
    private final static int REQ_CODE_CURRENCY = 1;
    private final static int REQ_CODE_DROPBOX = 2;

    private final static String TAB_ACCOUNT = "tab_account";
    private final static String TAB_REGISTER = "tab_register";
    private final static String TAB_REPORT = "tab_report";
    private final static String TAB_EXTRA = "tab_extra";
    private final static String TAB_TOOL = "tab_tool";
    /**
     * Duration in milliseconds of every tab slide animation below.
     */
    private final static int ANIMATION_SPEED = 90;
    public final static String PHOTO_FOLDER = "/photo/";
    public final static String REPORT_FOLDER = "/report/";
    public final static String DATA_FOLDER = "/data/";
    public final static String APP_FOLDER = "/kafinance/";
    /**
     * keepRecentNFile prunes only files named with this prefix followed by a four-digit, two-digit
     * and two-digit group and ".db", so exports under other names are never deleted by it.
     */
    public final static String AUTO_BACKUP_FILE_PREFIX = "kafinance_";
    /**
     * Message codes switched on by mHandler; the values are not in order, but each must stay
     * unique since one switch handles them all.
     */
    public static final int MSG_START_READING_FBAK = 0;
    public static final int MSG_PROGRESS_READING_FBAK = 1;
    public static final int MSG_READING_FBAK_FAIL = 2;
    public static final int MSG_INITIAL_DATABASE = 3;
    public static final int MSG_FINISH_DATABASE = 4;
    public static final int MSG_SHOW_DROPBOX_DIALOG = 13;
    public static final int MSG_RESTART_APP = 14;
    public static final int MSG_QUICK_QUIT = 7;
    public static final int MSG_DATABASE_CHANGED = 8;
    public static final int MSG_CREATE_DROPBOX_API = 9;
    public static final int MSG_DOWNLOAD_FROM_DROPBOX_START = 10;
    public static final int MSG_DOWNLOAD_FROM_DROPBOX_FINISH = 11;
    public static final int MSG_NORMAL_STARTUP = 12;
    public static final int MSG_SCHEDULED_SUMMARY = 6;
    public static final int MSG_START_IMPORT_CW = 15;
    public static final int MSG_PROGRESS_IMPORT_CW = 16;
    public static final int MSG_IMPORT_CW_FAIL = 17;
    /**
     * Upper bound of the horizontal progress bar for a backup import (SPB) and for a CW import; a
     * progress message whose arg1 reaches the bound closes the dialog and restarts the activity.
     */
    public static final int MAX_PROGRESS_SPB = 13;
    public static final int MAX_PROGRESS_CW = 6;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the activity, the UI thread; every case below therefore runs there, while
     * workers only post messages.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d(TAG, "Receive message:" + msg.what);
            switch (msg.what) {
                case MSG_INITIAL_DATABASE:
                    // Set before the thread starts so run() takes the database-creation branch;
                    // the spinner stays up until createReportFilter posts MSG_FINISH_DATABASE.
                    mThreadMode = 1;
                    Thread thread = new Thread(Finance_androidActivity.this);
                    thread.start();
                    // The dialog is kept in a static field so a later message, possibly sent from
                    // another thread's work, can dismiss it.
                    mProgressDialog = new ProgressDialog(Finance_androidActivity.this);
                    mProgressDialog.setTitle(getText(R.string.creating_database));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setMessage(getText(R.string.string_please_wait));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    break;
                // Last step of database creation; the UI is built here only if no other path has
                // built it already.
                case MSG_FINISH_DATABASE:
                    mProgressDialog.dismiss();
                    if (!mUiInitialed) {
                        // Home currency is set first so FinanceUtility knows it before the tab
                        // views load, and checkRecurring runs after the tabs exist because the
                        // summary dialog it may trigger uses mTabHost when dismissed.
                        setHomeCurrency();
                        SharedPreferences p = FinanceUtility.getPreferences();
                        setupTabContent(p.getInt(KEY_CURRENT_TAB, 0));
                        checkRecurring();
                    }
                    break;
                case MSG_READING_FBAK_FAIL:
                    if (null != mProgressDialog) {
                        mProgressDialog.dismiss();
                    }
                    // The sender may attach an "info" text; without it a fixed English message is
                    // shown.
                    Bundle bundle = msg.getData();
                    String info = "Error occurs on parsing fbak file!!";
                    if (bundle.containsKey("info")) {
                        info = bundle.getString("info");
                    }
                    showToastLong(info);
                    break;
                case MSG_START_READING_FBAK:
                    // Mode 0 makes run() parse the file named by mChosenFile, which openFileDialog
                    // set just before posting this message.
                    mThreadMode = 0;
                    thread = new Thread(Finance_androidActivity.this);
                    thread.start();
                    mProgressDialog = new ProgressDialog(Finance_androidActivity.this);
                    mProgressDialog.setTitle(getText(R.string.string_read_file_prompt));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setMax(MAX_PROGRESS_SPB);
                    mProgressDialog.setMessage(getText(R.string.string_check_header));
                    mProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    break;
                case MSG_PROGRESS_READING_FBAK:
                    // arg1 drives the main bar and arg2 the secondary bar; each progress message
                    // is expected to carry an "info" string, and a blank one keeps the current
                    // dialog text.
                    mProgressDialog.setProgress(msg.arg1);
                    mProgressDialog.setSecondaryProgress(msg.arg2);
                    info = msg.getData().getString("info");
                    if (info.trim().compareTo("") != 0) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.setMessage(info);
                        }
                    }
                    // When the last step arrives the dialog is closed and the activity restarts to
                    // load the imported data; the isShowing check means only the first final
                    // message triggers the restart.
                    if (msg.arg1 >= MAX_PROGRESS_SPB) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            restartFinance();
                        }
                    }
                    break;
                case MSG_SCHEDULED_SUMMARY:
                    showRecurringDialog();
                    break;
                case MSG_QUICK_QUIT:
                    break;
                case MSG_DATABASE_CHANGED:
                    // Reached only after the debounce delay in DataChangedReceiver. The modified
                    // flag is committed before the sync thread starts so HandleDropboxSync sees
                    // dbModified true and chooses an upload or a conflict dialog.
                    if (FinanceUtility.isOnline()) {
                        if (null != mDropboxApi && FinanceUtility.getDropboxSync()) {
                            SharedPreferences.Editor e = FinanceUtility.getPreferences().edit();
                            e.putBoolean(KEY_DATABASE_MODIFIED, true);
                            e.commit();
                            new Thread(null, new HandleDropboxSync(), "").start();
                        }
                    }
                    break;
                // Creates the API object only once; the field is static, so it survives
                // restartFinance and a restart does not repeat authentication.
                case MSG_CREATE_DROPBOX_API: {
                    if (null == mDropboxApi) {
                        AndroidAuthSession session = buildSession();
                        mDropboxApi = new DropboxAPI<AndroidAuthSession>(session);
                    }
                    // An unlinked session with sync enabled starts the Dropbox login flow, which
                    // leaves this activity; onResume finishes it because mDropboxAuthMode is set.
                    // Otherwise the sync thread runs directly, and when sync is off it simply
                    // posts MSG_NORMAL_STARTUP back.
                    if (false == mDropboxApi.getSession().isLinked() && FinanceUtility.getDropboxSync()) {
                        mDropboxAuthMode = true;
                        mDropboxApi.getSession().startAuthentication(Finance_androidActivity.this);
                    } else {
                        new Thread(null, new HandleDropboxSync(), "").start();
                    }
                }
                    break;
                case MSG_DOWNLOAD_FROM_DROPBOX_START:
                    // Shown by DownloadRunnable before it fetches the remote file;
                    // MSG_DOWNLOAD_FROM_DROPBOX_FINISH dismisses it.
                    mProgressDialog = new ProgressDialog(Finance_androidActivity.this);
                    mProgressDialog.setTitle(getText(R.string.dropbox_sync_file));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setMessage(getText(R.string.string_please_wait));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    break;
                case MSG_DOWNLOAD_FROM_DROPBOX_FINISH:
                    if (null != mProgressDialog) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case MSG_NORMAL_STARTUP:
                    // isDatabaseCreated itself posts MSG_INITIAL_DATABASE when the report table is
                    // empty and returns false; the UI is then built later by MSG_FINISH_DATABASE
                    // instead of here.
                    if (isDatabaseCreated()) {
                        if (!mUiInitialed) {
                            setHomeCurrency();
                            SharedPreferences p = FinanceUtility.getPreferences();
                            setupTabContent(p.getInt(KEY_CURRENT_TAB, 0));
                            checkRecurring();
                        }
                    }
                    break;
                case MSG_SHOW_DROPBOX_DIALOG: {
                    Bundle b = msg.getData();
                    String serverInfo = b.getString("server");
                    String localInfo = b.getString("local");
                    String message = b.getString("info");
                    // A "mode" of "0" opens the dialog in server-only mode and anything else in
                    // both mode; every sender in this class passes "1".
                    int serverMode = b.getString("mode").compareTo("0") == 0 ? FinanceDropboxSyncDialog.MODE_SERVER_ONLY : FinanceDropboxSyncDialog.MODE_BOTH;
                    FinanceDropboxSyncDialog dialog = new FinanceDropboxSyncDialog(Finance_androidActivity.this,
                            serverMode, message, serverInfo, localInfo);
                    // OptionHandler downloads or uploads depending on the user's choice, and
                    // CancelHandler lets startup continue when the UI is not built yet.
                    dialog.setOnOkClickListener(new OptionHandler());
                    dialog.setOnCancelClickListener(new CancelHandler());
                    dialog.show();
                }
                    break;
                case MSG_RESTART_APP:
                    restartFinance();
                    break;
                case MSG_START_IMPORT_CW:
                    // Only shows the dialog; openCwFileDialog starts the import thread itself
                    // right after posting this message.
                    mProgressDialog = new ProgressDialog(Finance_androidActivity.this);
                    mProgressDialog.setTitle(getText(R.string.string_read_file_prompt));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setMax(MAX_PROGRESS_CW);
                    mProgressDialog.setMessage(getText(R.string.string_check_header));
                    mProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    break;
                case MSG_PROGRESS_IMPORT_CW:
                    mProgressDialog.setProgress(msg.arg1);
                    mProgressDialog.setSecondaryProgress(msg.arg2);
                    info = msg.getData().getString("info");
                    if (info.trim().compareTo("") != 0) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.setMessage(info);
                        }
                    }
                    if (msg.arg1 >= MAX_PROGRESS_CW) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            restartFinance();
                        }
                    }
                    break;
                case MSG_IMPORT_CW_FAIL:
                    if (null != mProgressDialog) {
                        mProgressDialog.dismiss();
                    }
                    bundle = msg.getData();
                    info = "Error occurs on parsing sdb file!!";
                    if (bundle.containsKey("info")) {
                        info = bundle.getString("info");
                    }
                    showToastLong(info);
                    break;
            }
        }
    };
    /**
     * Positions of the entries in the tool_options string array; the "which" index of the item
     * dialog is compared with these values, so the array order must match. DB_CLOUD_RESTORE must
     * stay last because the menu hides the cloud entry by dropping the array's final element.
     */
    private static final int DB_MENU_EXPORT_TO_SD = 0;
    private static final int DB_MENU_EXPORT_TO_CSV = 1;
    private static final int DB_MENU_IMPORT_FROM_SD = 2;
    private static final int DB_MENU_IMPORT_FROM_FBAK = 3;
    private static final int DB_MENU_IMPORT_FROM_CW = 4;
    private static final int DB_MENU_CLEAN = 5;
    private static final int DB_CLOUD_RESTORE = 6;
    /**
     * Used by buildSession to form the AppKeyPair for every Dropbox session.
     */
    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    /**
     * Style resource chosen at startup; passed to child screens in the "themeId" extra so they use
     * the same look.
     */
    public static int mThemeId = 0;
    public static String mHomeCurrencyCode;
    /**
     * Largest register seq seen; getNextRegisterId hands out this value plus one and RegisterCO
     * refreshes it after each register change.
     */
    public static int mRegisterSeq;
    /**
     * While true, every content observer skips its cache rebuild; set around bulk deletes, imports
     * and database creation so thousands of row changes do not each rebuild lists.
     */
    public static boolean mDisableDataObserver = false;
    public static boolean mAppIsRunning = false;
    /**
     * HandleDropboxSync holds this monitor for its whole compare-and-act step, so two sync threads
     * cannot upload or download at the same time.
     */
    public static Object mDbSyncLock = new Object();
    /**
     * Set at the end of setupTabContent; every path that would build the tabs checks it so they
     * are added once per activity instance.
     */
    boolean mUiInitialed;
    /**
     * Set just before startAuthentication so the next onResume knows it is returning from the
     * login flow.
     */
    boolean mDropboxAuthMode = false;
    boolean mIsRestartMode = false;
    /**
     * Static so it survives finish(): restartFinance sets it and the next onCreate consumes it,
     * marking a restart that skips the password prompt.
     */
    private static boolean mRestartPending = false;
    DataChangedReceiver mDatabaseChangeReceiver;
    /**
     * Every due scheduled-transaction occurrence found by checkRecurring, each copy tagged with
     * its schedule _id; shown by showRecurringDialog.
     */
    private List<ContentValues> mRecurringListCv = new ArrayList<ContentValues>();
    /**
     * Index of the previously selected tab, compared with the new one to pick the slide direction.
     */
    protected int mLastTab;
    boolean mDatabaseInitialed = true;
    private List<DefaultCategory> mDefaultCategory;
    private String mPassword = "";
    ScreenReceiver mScreenChangeReceiver;
    /**
     * Tables emptyDatabase must keep; set from the check boxes in showEmptyDatabaseDialog and
     * cleared by ParsingFbak so a backup import empties everything.
     */
    boolean mKeepCategoryTable = false;
    boolean mKeepPayeeTable = false;
    boolean mKeepClassTable = false;
    boolean mKeepCurrencyTable = false;
    boolean mAmountLockEnabled = false;
    /**
     * Static so the session outlives restarts; null until MSG_CREATE_DROPBOX_API runs, and every
     * user checks for null first.
     */
    private static DropboxAPI<AndroidAuthSession> mDropboxApi = null;
    public Context mCtx;

    public static DropboxAPI<AndroidAuthSession> getDropboxApi() {
        return mDropboxApi;
    }

    /**
     * Number of tabs, 4 or 5 depending on the extra-tab setting; all neighbour-tab arithmetic is
     * modulo this value.
     */
    private static int mNumTabs = 4;
    
    private int mLastVersionCode;
    private int mRemoteDbVersion;
    MenuItem mMiAmountLock;
    /**
     * 0 makes run() parse the chosen backup file; any other value makes it fill a new database
     * with defaults.
     */
    protected static int mThreadMode;
    /**
     * Fair semaphore with one permit handing out register numbers: getNextRegisterId takes the
     * permit and RegisterCO gives it back after re-reading the maximum seq, so a second caller
     * waits until the first caller's insert has been observed.
     */
    private final static Semaphore mRegisterIdLock = new Semaphore(1, true);
    protected int mThreadFunc;

    /**
     * Publishes this package's versionCode and versionName through FinanceUtility; if the package
     * cannot be found it only logs, leaving those values as they were.
     */
    private void getCurrentVersion() {
        PackageManager manager = this.getPackageManager();
        String packageName = this.getPackageName();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            FinanceUtility.setVersionCode(info.versionCode);
            FinanceUtility.setVersionName(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can't get package information");
        }
    }

    private void emptyDatabase() {
        // delete all tables except the ones the user chose to keep
        for (int i = 0; i < FinanceDatabase.mUriList.size(); i++) {
            // The indices follow the order of FinanceDatabase.mUriList: 0 is kept for classes, 1
            // for categories, 5 for payees, and both 2 and 3 when currencies are kept.
            if (i == 0 && mKeepClassTable) {
                continue;
            }
            if (i == 1 && mKeepCategoryTable) {
                continue;
            }
            if (i == 5 && mKeepPayeeTable) {
                continue;
            }
            if ((i == 2 || i == 3) && (mKeepCurrencyTable)) {
                continue;
            }
            getContentResolver().delete(FinanceDatabase.mUriList.get(i), null, null);
        }
        SharedPreferences p = FinanceUtility.getPreferences();
        SharedPreferences.Editor e = p.edit();
        // The local version is reset to -1 so the next sync treats this database as never synced
        // and asks before touching the server copy.
        e.putInt(KEY_LOCAL_DB_VERSION, -1);
        e.commit();
    }

    /**
     * Runs on the worker thread started for MSG_START_READING_FBAK. It clears every keep flag so
     * the whole database is emptied, then builds FinanceBackupFileReader with the path and
     * mHandler; the reader object is not used afterwards, so all import work happens inside that
     * constructor call. Exceptions are only logged here, so a failure must be reported by the
     * reader if the user is to see it.
     */
    private void ParsingFbak(String path, Handler handler) {
        try {
            long t1 = (new Date()).getTime();
            // empty database
            mKeepCategoryTable = false;
            mKeepPayeeTable = false;
            mKeepClassTable = false;
            mKeepCurrencyTable = false;
            emptyDatabase();
            FinanceBackupFileReader reader = new FinanceBackupFileReader(getBaseContext(), path, handler);
            long t2 = (new Date()).getTime();
            Log.d(TAG, "time consumed: [" + (t2 - t1) + "]");
        } catch (Exception e) {
            Log.e(TAG, "Error on header parsing!!" + e.getMessage());
        }
    }

    /**
     * Seeds the category tree only when the table is empty, so a restored or kept category table
     * is left untouched. Each entry gives a name, its own idx, its parent idx and a type stored in
     * w1 (0 income, 1 expense); seq is the list position. For example Fuel is idx 6 under parent 5
     * (Auto), which sits under the expense root, with type 1.
     */
    private void createDefaultCategories() {
        Cursor c = getContentResolver().query(FinanceDatabase.URI_CATEGORY, null, null, null, null);
        if (c.moveToFirst() && c.getCount() > 0) {
            // categories already exist
            c.close();
        } else {
            c.close();
            // Anonymous ArrayList subclass filled by an instance initializer; the serialVersionUID
            // is declared because ArrayList is Serializable.
            mDefaultCategory = new ArrayList<DefaultCategory>() {
                private static final long serialVersionUID = 1L;
                {
                    add(new DefaultCategory("INCOME", FinanceDatabase.DEFAULT_INCOME_CATEGORY_IDX, 0, 0));
                    add(new DefaultCategory("EXPENSE", FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 0, 1));
                    add(new DefaultCategory(getText(R.string.investment_income).toString(), 1, FinanceDatabase.DEFAULT_INCOME_CATEGORY_IDX, 0));
                    add(new DefaultCategory(getText(R.string.salary).toString(), 2, FinanceDatabase.DEFAULT_INCOME_CATEGORY_IDX, 0));
                    // Bonus and Overtime use parent 2, so they appear under Salary rather than
                    // directly under the income root.
                    add(new DefaultCategory(getText(R.string.bonus).toString(), 3, 2, 0));
                    add(new DefaultCategory(getText(R.string.over_time).toString(), 4, 2, 0));

                    add(new DefaultCategory(getText(R.string.auto).toString(), 5, FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 1));
                    add(new DefaultCategory(getText(R.string.fuel).toString(), 6, 5, 1));
                    add(new DefaultCategory(getText(R.string.service).toString(), 7, 5, 1));

                    add(new DefaultCategory(getText(R.string.bank_charge).toString(), 8, FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 1));

                    add(new DefaultCategory(getText(R.string.bills).toString(), 9, FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 1));
                    add(new DefaultCategory(getText(R.string.tv).toString(), 10, 9, 1));
                    add(new DefaultCategory(getText(R.string.cellular).toString(), 11, 9, 1));
                    add(new DefaultCategory(getText(R.string.electricity).toString(), 12, 9, 1));
                    add(new DefaultCategory(getText(R.string.natural_gas).toString(), 13, 9, 1));
                    add(new DefaultCategory(getText(R.string.internet_service).toString(), 14, 9, 1));
                    add(new DefaultCategory(getText(R.string.rent).toString(), 15, 9, 1));
                    add(new DefaultCategory(getText(R.string.telephone).toString(), 16, 9, 1));
                    add(new DefaultCategory(getText(R.string.water).toString(), 17, 9, 1));
                    add(new DefaultCategory(getText(R.string.closthing).toString(), 18, FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 1));
                    add(new DefaultCategory(getText(R.string.education).toString(), 19, FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 1));

                    add(new DefaultCategory(getText(R.string.food).toString(), 20, FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 1));
                    add(new DefaultCategory(getText(R.string.dining_out).toString(), 21, 20, 1));
                    add(new DefaultCategory(getText(R.string.drink).toString(), 22, 20, 1));
                    add(new DefaultCategory(getText(R.string.snacks).toString(), 23, 20, 1));

                    add(new DefaultCategory(getText(R.string.healthcare).toString(), 24, FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 1));
                    add(new DefaultCategory(getText(R.string.household).toString(), 25, FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 1));
                    add(new DefaultCategory(getText(R.string.insureance).toString(), 26, FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 1));
                    add(new DefaultCategory(getText(R.string.leisure).toString(), 27, FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 1));
                    add(new DefaultCategory(getText(R.string.tax).toString(), 28, FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 1));

                    add(new DefaultCategory(getText(R.string.transport).toString(), 29, FinanceDatabase.DEFAULT_EXPENSE_CATEGORY_IDX, 1));
                    add(new DefaultCategory(getText(R.string.bus).toString(), 30, 29, 1));
                    add(new DefaultCategory(getText(R.string.taxi).toString(), 31, 29, 1));
                }
            };
            for (int i = 0; i < mDefaultCategory.size(); i++) {
                ContentValues cv = new ContentValues();
                DefaultCategory dc = mDefaultCategory.get(i);
                cv.put("name", dc.getName());
                cv.put("idx", dc.getIndex());
                cv.put("parent_idx", dc.getParentIndex());
                // seq is the position in the list above, so categories display in the order they
                // are listed.
                cv.put("seq", i);
                cv.put("w1", dc.getType());
                cv.put("w2", 0);
                Log.d(TAG, "Insert number: " + i);
                getContentResolver().insert(FinanceDatabase.URI_CATEGORY, cv);
            }
        }
    }

    private void createDefaultReports() {
        // Fourteen strings make seven name and description pairs; the loop below turns pair i into
        // one report with type w1 = i + 1, from 1 to 7.
        mReportNameDesc = new String[14];
        mReportNameDesc[0] = getText(R.string.report_networth_name).toString();
        mReportNameDesc[1] = getText(R.string.report_networth_desc).toString();
        mReportNameDesc[2] = getText(R.string.report_account_balance_name).toString();
        mReportNameDesc[3] = getText(R.string.report_account_balance_desc).toString();
        mReportNameDesc[4] = getText(R.string.report_profit_loss_name).toString();
        mReportNameDesc[5] = getText(R.string.report_profit_loss_desc).toString();

        mReportNameDesc[6] = getText(R.string.report_category_name).toString();
        mReportNameDesc[7] = getText(R.string.report_category_desc).toString();
        mReportNameDesc[8] = getText(R.string.report_class_name).toString();
        mReportNameDesc[9] = getText(R.string.report_class_desc).toString();
        mReportNameDesc[10] = getText(R.string.report_payee_name).toString();
        mReportNameDesc[11] = getText(R.string.report_payee_desc).toString();

        mReportNameDesc[12] = getText(R.string.report_income_expense_name).toString();
        mReportNameDesc[13] = getText(R.string.report_income_expense_desc).toString();

        // name/description pairs, one report per pair
        for (int i = 0; i < mReportNameDesc.length / 2; i++) {
            ContentValues cv = new ContentValues();
            cv.put("name", mReportNameDesc[2 * i]);
            cv.put("utf3", mReportNameDesc[2 * i + 1]);
            // Report type numbers matter later: insertAllReport gives type 4 only expense
            // categories and treats type 7 specially. For example i = 3 is the category report
            // with w1 4.
            cv.put("w1", i + 1);// report type
            cv.put("w2", 1);
            cv.put("w3", 0);

            // Both ends of the report period start at the creation time.
            cv.put("start_time", new Date().getTime());
            cv.put("w4", 0);
            cv.put("end_time", new Date().getTime());

            cv.put("w5", 1);
            cv.put("w7", 6);

            cv.put("currency_idx", 0);
            cv.put("chart_type", 1);

            cv.put("w10", 1);
            cv.put("w11", i + 1);
            cv.put("w12", 0);
            cv.put("scheduled_trans", 0);
            cv.put("seq", i);

            getContentResolver().insert(FinanceDatabase.URI_REPORT, cv);
        }
    }

    /**
     * Asks for the app password. The trimmed entry is hashed with SHA1 and hex-encoded, then
     * compared with the stored mPassword. On a match the main layout is shown and enabled and
     * MSG_CREATE_DROPBOX_API continues startup; a wrong password shows a notice whose OK closes
     * the activity, and Cancel or a hashing error also closes it.
     */
    private void showPasswordDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.single_edittext_password, null);
        final EditText et = (EditText) textEntryView.findViewById(R.id.editText1);
        et.setText("");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.password)).setIcon(R.drawable.question_balloon_48px)
                .setView(textEntryView).setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String s = et.getText().toString().trim();
                        try {
                            String pass = FinanceUtility.convertToHex(FinanceUtility.SHA1(s));
                            if (pass.compareTo(mPassword) == 0) {
                                LinearLayout ll = (LinearLayout) findViewById(R.id.mainlayout);
                                ll.setVisibility(View.VISIBLE);
                                ll.setEnabled(true);
                                // Startup was paused in onCreate while the password was pending;
                                // this message resumes it with the Dropbox step.
                                mHandler.sendEmptyMessage(MSG_CREATE_DROPBOX_API);
                            } else {
                                AlertDialog.Builder b = new AlertDialog.Builder(Finance_androidActivity.this);
                                b.setTitle(R.string.reminder)
                                        .setIcon(R.drawable.exclamation_48px)
                                        .setMessage(R.string.wrong_password)
                                        .setPositiveButton(R.string.string_ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                }).create();
                                Dialog d = b.show();
                                d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            finish();
                        }
                    }
                }).setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }).create();
        Dialog passwordDialog = builder.show();
        passwordDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // If the dialog goes away without unlocking, for example by the Back key, the layout is
        // still disabled and the prompt is shown again. After a correct password the layout is
        // enabled, so no new prompt appears.
        passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                LinearLayout ll = (LinearLayout) findViewById(R.id.mainlayout);
                if (false == ll.isEnabled()) {
                    showPasswordDialog();
                }
            }
        });
    }

    /** Called when the activity is first created. */
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A pending restart is consumed here, so only the first onCreate after restartFinance runs
        // in restart mode and skips the password prompt.
        if (mRestartPending) {
            mRestartPending = false;
            mIsRestartMode = true;
            Log.d(TAG, "============= Restart App =============");
        } else {
            Log.d(TAG, "============= Normal start App =============");
        }
        mAppIsRunning = true;
        mUiInitialed = false;
        mDisableDataObserver = false;
        mWasScreenOn = true;
        FinanceUtility.setContext(getApplicationContext());

        // Preferences are read before setContentView because the theme has to be applied before
        // any view is inflated.
        SharedPreferences p = FinanceUtility.getPreferences();// Load settings first
        mThemeId = FinanceUtility.getThemeId(p.getInt("Options-theme", FinanceUtility.THEME_WHITE),
                p.getInt("Options-font size", FinanceUtility.FONT_NORMAL));
        setTheme(mThemeId);
        FinanceUtility.loadOptions(p);

        // Seeds mRegisterSeq from the largest register seq before checkDatabase uses it as the
        // base for renumbering.
        Cursor c = getContentResolver().query(FinanceDatabase.URI_REGISTER, new String[] { "max(seq)" }, null, null,
                null);
        if (c.moveToFirst()) {
            mRegisterSeq = c.getInt(0);
        }
        c.close();
        Display display = getWindowManager().getDefaultDisplay();
        FinanceUtility.setDisplayWidth(display.getWidth());
        FinanceUtility.setDisplayHeight(display.getHeight());
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        FinanceUtility.setDisplayDensity(metrics.density);

        // get current version
        getCurrentVersion();

        setContentView(R.layout.main); // view tab
        // Orientation setting 0 locks portrait and any other value locks landscape.
        if (FinanceUtility.getScreenOrientation() == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The action bar exists only from API level 11; its home button opens the calculator (see
        // onOptionsItemSelected).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
        // apply the display language setting
        Resources res = this.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The locale comes from FinanceUtility.mSupportLanguage at the stored display language
        // index; updateConfiguration applies it to this activity's resources so later getText
        // calls use it.
        conf.locale = FinanceUtility.mSupportLanguage[FinanceUtility.getDisplayLang()];
        res.updateConfiguration(conf, dm);

        mLastVersionCode = p.getInt("last version code", -1);
        mPassword = p.getString("Options-password", "");
        createFolders();

        // register data change receiver and content observers
        mDatabaseChangeReceiver = new DataChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_DATABASE_CHANGED);
        registerReceiver(mDatabaseChangeReceiver, filter);
        registerContentObservers();

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenChangeReceiver = new ScreenReceiver();
        registerReceiver(mScreenChangeReceiver, screenFilter);

        checkDatabase();

        // The prompt appears only when protection is on, a password is stored and this is not a
        // restart; the main layout stays hidden and disabled until the right password is given.
        if (FinanceUtility.getPassProtect() && mPassword.compareTo("") != 0 && false == mIsRestartMode) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.mainlayout);
            ll.setVisibility(View.GONE);
            ll.setEnabled(false);
            showPasswordDialog();
        } else {
            Log.d(TAG, "Create Dropbox API!");
            mHandler.sendEmptyMessage(MSG_CREATE_DROPBOX_API);
        }
    }

    /**
     * Repairs register rows that share a seq for seq values 1 to 9. For each such seq the first
     * row by _id keeps it and every other row gets a new seq counting up from mRegisterSeq + 1.
     * Rows whose from_account is not -1 are collected as transfer halves and later paired, and
     * transaction links are written for each pair. Any exception stops the repair with only a log
     * line.
     */
    void checkDatabase() {
        try {
            long t = System.currentTimeMillis();
            int maxSeq = mRegisterSeq + 1;
            List<Long> transList = new ArrayList<Long>();
            // Only seq values 1 through 9 are examined.
            for (int i = 1; i < 10; i++) {
                Cursor c = getContentResolver().query(FinanceDatabase.URI_REGISTER, null, "seq=" + i, null, "_id asc");
                if (null != c && c.getCount() > 1) {
                    Log.w(TAG, "Seq:" + i + " has " + c.getCount() + " entries!");
                    for (int k = 1; k < c.getCount(); k++) {
                        c.moveToPosition(k);
                        int from_account = c.getInt(c.getColumnIndex("from_account"));
                        ContentValues cv = new ContentValues();
                        // Example: if seq 3 has rows _id 10, 11 and 12 and mRegisterSeq is 50, row
                        // 10 keeps 3 while rows 11 and 12 get seq 51 and 52.
                        cv.put("seq", maxSeq);
                        getContentResolver().update(FinanceDatabase.URI_REGISTER, cv, "_id=" + c.getLong(0), null);
                        if (-1 == from_account) {
                            Log.d(TAG, "update seq for id:" + c.getLong(0) + " as seq:" + maxSeq);
                        } else {
                            Log.d(TAG, "Transaction one at :" + c.getLong(0) + " as seq:" + maxSeq);
                            transList.add(c.getLong(0));
                        }
                        maxSeq++;
                    }
                }
                c.close();
            }
            if (transList.size() > 0) {
                String ids = " (";
                for (int i = 0; i < transList.size(); i++) {
                    ids += transList.get(i) + ",";
                }
                // Drops the trailing comma, giving for example " (11,12)" for the IN clause below.
                ids = ids.substring(0, ids.length() - 1);
                ids += ")";
                HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
                HashMap<Long, Long> map2 = new HashMap<Long, Long>();
                Cursor c = getContentResolver().query(FinanceDatabase.URI_REGISTER, null, " _id in" + ids, null, null);
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    long id1 = c.getLong(c.getColumnIndex("_id"));
                    int s1 = c.getInt(c.getColumnIndex("seq"));
                    long t1 = c.getLong(c.getColumnIndex("time"));
                    long to1 = c.getLong(c.getColumnIndex("to_account"));
                    long from1 = c.getLong(c.getColumnIndex("from_account"));
                    // j starts at i, so a matching pair is normally recorded once, from its
                    // earlier row; the two inserts further down then write the link in both
                    // directions.
                    for (int j = i; j < c.getCount(); j++) {
                        c.moveToPosition(j);
                        long id2 = c.getLong(c.getColumnIndex("_id"));
                        int s2 = c.getInt(c.getColumnIndex("seq"));
                        long t2 = c.getLong(c.getColumnIndex("time"));
                        long to2 = c.getLong(c.getColumnIndex("to_account"));
                        long from2 = c.getLong(c.getColumnIndex("from_account"));
                        // Two rows are halves of one transfer when they have the same time and
                        // each one's to_account is the other's from_account.
                        if (t1 == t2 && to1 == from2 && to2 == from1) {
                            map.put(s1, s2);
                            map2.put(id1, id2);
                            Log.d(TAG, "Matched!");
                            break;
                        }
                    }
                }
                c.close();
                // map2 only feeds this log output; the links inserted below come from map.
                for (Map.Entry<Long, Long> e : map2.entrySet()) {
                    Log.d(TAG, e.getKey() + "=>" + e.getValue());
                }

                // Each matched pair of seqs gets two transaction rows, A to B and B to A.
                for (Map.Entry<Integer, Integer> e : map.entrySet()) {
                    ContentValues cv = new ContentValues();
                    cv.put("from_id", e.getKey());
                    cv.put("to_id", e.getValue());
                    getContentResolver().insert(FinanceDatabase.URI_TRANSACTION, cv);
                    cv.put("from_id", e.getValue());
                    cv.put("to_id", e.getKey());
                    getContentResolver().insert(FinanceDatabase.URI_TRANSACTION, cv);
                }
            }
            Log.d(TAG, "check database consume[" + (System.currentTimeMillis() - t) + "] ms");
        } catch (Exception e) {
            Log.e(TAG, "check database error!");
        }
    }

    /**
     * Creates the app folder and its report, data and photo subfolders on external storage, and
     * copies the im.db asset into the data folder only when that file does not exist yet. mkdir
     * returns false instead of throwing when a folder exists, so repeated calls are harmless.
     */
    void createFolders() {
        // Create backup folder
        File dir = new File(Environment.getExternalStorageDirectory() + APP_FOLDER);
        if (!dir.exists()) {
            try {
                dir.mkdir(); // folder name
            } catch (Exception e) {
                Log.e(TAG, "Could't create folder!!");
            }
        }
        // Create report folder
        dir = new File(Environment.getExternalStorageDirectory() + APP_FOLDER + REPORT_FOLDER);
        dir.mkdir();
        if (!dir.exists()) {
            try {
                dir.mkdir(); // folder name
            } catch (Exception e) {
                Log.e(TAG, "Could't create folder!!");
            }
        }
        // Create data folder
        dir = new File(Environment.getExternalStorageDirectory() + APP_FOLDER + DATA_FOLDER);
        dir.mkdir();
        if (dir.exists()) {
            File f = new File(Environment.getExternalStorageDirectory() + APP_FOLDER + DATA_FOLDER + "im.db");
            if (false == f.exists()) {
                try {
                    InputStream is = getAssets().open("im.db");
                    FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()
                            + APP_FOLDER + DATA_FOLDER + "im.db");
                    // Copies the asset in 4 KB chunks until read returns 0 or less.
                    byte[] buf = new byte[4096];
                    int read;
                    while ((read = is.read(buf)) > 0) {
                        fos.write(buf, 0, read);
                    }
                    is.close();
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error:" + e.getMessage());
                }
            }
        }
        // Create photo folder
        dir = new File(Environment.getExternalStorageDirectory() + APP_FOLDER + PHOTO_FOLDER);
        dir.mkdir();
    }

    /**
     * Treats a non-empty report table as proof that the database was initialized. When it is
     * empty, the sync preferences are reset to unsynced and unmodified and MSG_INITIAL_DATABASE is
     * posted; the false result tells the caller not to build the tabs yet.
     */
    boolean isDatabaseCreated() {
        Cursor report = getContentResolver().query(FinanceDatabase.URI_REPORT, null, null, null, null);
        if (null != report && report.moveToFirst() && report.getCount() != 0) {
            mDatabaseInitialed = true;
        } else {
            mDatabaseInitialed = false;
            SharedPreferences.Editor e = FinanceUtility.getPreferences().edit();
            e.putInt(KEY_LOCAL_DB_VERSION, -1);
            e.putBoolean(KEY_DATABASE_MODIFIED, false);
            e.commit();
            mHandler.sendEmptyMessage(MSG_INITIAL_DATABASE);
        }
        report.close();

        return mDatabaseInitialed;
    }

    /**
     * Finds the home currency through the currency history row at the fixed time in the query,
     * then reads its code from the currency row whose seq equals that history row's currency_idx.
     * If no such history row exists, a home currency is created from the default locale: a
     * currency row with seq 0 and a history row with rate 1.0 and end_mark 1.
     */
    void setHomeCurrency() {
        Cursor c = getContentResolver().query(FinanceDatabase.URI_CURRENCY_HISTORY,
                new String[] { "currency_idx" }, "time=-2209161600000", null, null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            // Home currency exists
            int id = c.getInt(0);
            FinanceUtility.setHomeCurrencyId(id);
            Cursor cc = getContentResolver().query(FinanceDatabase.URI_CURRENCY,
                    new String[] { "name" }, "seq=" + id, null, null);
            cc.moveToFirst();
            if (cc.getCount() > 0) {
                mHomeCurrencyCode = cc.getString(0);
            } else {
                // A history row that points at a missing currency leaves an empty code rather than
                // failing.
                mHomeCurrencyCode = "";
                Log.e(TAG, "Can't find currency name by id: " + id);
            }
            cc.close();
        } else {
            Log.d(TAG, "No home currency item found!!");
            ContentValues cv = new ContentValues();
            Currency currency;
            try {
                // Currency.getInstance throws for a locale with no country, so the US currency is
                // used in that case.
                currency = Currency.getInstance(Locale.getDefault());
            } catch (Exception e) {
                currency = Currency.getInstance(Locale.US);
            }
            mHomeCurrencyCode = currency.getCurrencyCode();
            FinanceUtility.setHomeCurrencyId(0);
            Log.d(TAG, "Home Currency Code:" + mHomeCurrencyCode);
            String symbol = currency.getSymbol();
            cv.put("name", mHomeCurrencyCode);
            cv.put("symbol", symbol);
            cv.put("his_num", 1);
            cv.put("seq", 0);

            getContentResolver().insert(FinanceDatabase.URI_CURRENCY, cv);

            ContentValues historyCv = new ContentValues();
            historyCv.put("currency_idx", 0);
            historyCv.put("time", FinanceDatabase.CURRENCY_HOME_MARK);
            double rate = 1.0;
            historyCv.put("rate", rate);
            historyCv.put("end_mark", 1);
            getContentResolver().insert(FinanceDatabase.URI_CURRENCY_HISTORY, historyCv);
        }
        c.close();

        Log.d(TAG, "Home currency id:" + FinanceUtility.getHomeCurrencyId());
    }

    /**
     * Maps the theme and font-size settings to one of six styles: the black theme gives a Dark
     * style and any other theme a Light one, and an unknown font size gives the default-font
     * style. The chosen style is applied and stored in mThemeId.
     */
    void setupTheme(int mTheme, int fontSize) {
        if (mTheme == FinanceUtility.THEME_BLACK) {
            switch (fontSize) {
                case FinanceUtility.FONT_BIGGER:
                    setTheme(R.style.Dark_BiggerFont);
                    mThemeId = R.style.Dark_BiggerFont;
                    break;
                case FinanceUtility.FONT_SMALLER:
                    setTheme(R.style.Dark_SmallerFont);
                    mThemeId = R.style.Dark_SmallerFont;
                    break;
                default:
                    setTheme(R.style.Dark_DefaultFont);
                    mThemeId = R.style.Dark_DefaultFont;
                    break;
            }
        } else {
            switch (fontSize) {
                case FinanceUtility.FONT_BIGGER:
                    setTheme(R.style.Light_BiggerFont);
                    mThemeId = R.style.Light_BiggerFont;
                    break;
                case FinanceUtility.FONT_SMALLER:
                    setTheme(R.style.Light_SmallerFont);
                    mThemeId = R.style.Light_SmallerFont;
                    break;
                default:
                    setTheme(R.style.Light_DefaultFont);
                    mThemeId = R.style.Light_DefaultFont;
                    break;
            }
        }
    }

    /**
     * Adds four fixed tabs in index order 0 account, 1 register, 2 report, 3 tools, plus an
     * optional fifth tab chosen by the frequent-tab setting 1 to 8. The index constants in
     * onTabChanged rely on this order. Setting 0 gives four tabs, and an unknown setting also
     * gives four and is reset to 0.
     */
    void setupTabContent(int currentIx) {
        mTabHost = (TabHost) findViewById(R.id.tabhost);

        mTabHost.setup(this.getLocalActivityManager());

        mTabHost.addTab(mTabHost
                .newTabSpec(TAB_ACCOUNT)
                .setIndicator(createTabIndicator(R.string.string_account, R.drawable.bank))
                .setContent(new Intent(this, FinanceAccountView.class)));

        mTabHost.addTab(mTabHost
                .newTabSpec(TAB_REGISTER)
                .setIndicator(createTabIndicator(R.string.string_registers, R.drawable.clipboard))
                .setContent(new Intent(this, FinanceRegisterView.class)));

        mTabHost.addTab(mTabHost.newTabSpec(TAB_REPORT)
                .setIndicator(createTabIndicator(R.string.string_reports, R.drawable.shapes))
                .setContent(new Intent(this, FinanceReportView.class)));

        mTabHost.addTab(mTabHost.newTabSpec(TAB_TOOL)
                .setIndicator(createTabIndicator(R.string.string_tools, R.drawable.gears))
                .setContent(new Intent(this, FinanceTools.class)));

        // Starts at 5 and is lowered to 4 only in the branches that add no extra tab.
        mNumTabs = 5;
        switch (FinanceUtility.getFreqTab()) {
            case 0:
                mNumTabs = 4;
                break;
            case 1: {
                Intent intent = new Intent(this, FinanceCategoryView.class);
                intent.putExtra("themeId", mThemeId);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_EXTRA)
                        .setIndicator(createTabIndicator(R.string.string_categories, 0)).setContent(intent));
            }
                break;
            case 2: {
                Intent intent = new Intent(this, FinanceClassView.class);
                intent.putExtra("themeId", mThemeId);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_EXTRA)
                        .setIndicator(createTabIndicator(R.string.string_classes, 0)).setContent(intent));
            }
                break;
            case 3: {
                Intent intent = new Intent(this, FinanceCurrencyView.class);
                intent.putExtra("themeId", mThemeId);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_EXTRA)
                        .setIndicator(createTabIndicator(R.string.string_currencies, 0)).setContent(intent));
            }
                break;
            case 4: {
                Intent intent = new Intent(this, FinancePayeeView.class);
                intent.putExtra("themeId", mThemeId);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_EXTRA)
                        .setIndicator(createTabIndicator(R.string.string_payees, 0)).setContent(intent));
            }
                break;
            case 5: {
                Intent intent = new Intent(this, FinanceBudgetView.class);
                intent.putExtra("themeId", mThemeId);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_EXTRA)
                        .setIndicator(createTabIndicator(R.string.string_budget, 0)).setContent(intent));
            }
                break;
            case 6: {
                Intent intent = new Intent(this, FinanceAssociatedRegisterView.class);
                intent.putExtra("themeId", mThemeId);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_EXTRA).setIndicator(createTabIndicator(R.string.associate, 0))
                        .setContent(intent));
            }
                break;
            case 7: {
                Intent intent = new Intent(this, FinanceScheduleTransView.class);
                intent.putExtra("themeId", mThemeId);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_EXTRA)
                        .setIndicator(createTabIndicator(R.string.schedule_transaction, 0)).setContent(intent));
            }
                break;
            case 8: {
                Intent intent = new Intent(this, FinanceStuffView.class);
                mTabHost.addTab(mTabHost.newTabSpec(TAB_EXTRA)
                        .setIndicator(createTabIndicator(R.string.merchandise, 0)).setContent(intent));
            }
                break;
            default:
                Log.e(TAG, "Unsupport items number:" + FinanceUtility.getFreqTab());
                mNumTabs = 4;
                FinanceUtility.setFreqTab(0);
        }

        // The saved index is used only if it still exists; for example a saved 4 with only four
        // tabs falls back to 0.
        if (currentIx < mTabHost.getTabWidget().getTabCount()) {
            mTabHost.setCurrentTab(currentIx);
        } else {
            mTabHost.setCurrentTab(0);
        }
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                int currentIx = mLastTab;
                int id = 0;
                switch (currentIx) {
                    default:
                        if (tabId.compareTo(TAB_ACCOUNT) == 0)
                            id = 0;
                        else if (tabId.compareTo(TAB_REGISTER) == 0)
                            id = 1;
                        else if (tabId.compareTo(TAB_REPORT) == 0)
                            id = 2;
                        else if (tabId.compareTo(TAB_TOOL) == 0)
                            id = 3;
                        else if (tabId.compareTo(TAB_EXTRA) == 0)
                            id = 4;
                        // Direction examples with five tabs: 4 to 0 slides in from the right
                        // (forward wrap), 0 to 4 from the left (backward wrap), 3 to 1 from the
                        // left and 1 to 3 from the right. Choosing the same tab slides from the
                        // left.
                        View tabContentView = findViewById(android.R.id.tabcontent);
                        tabContentView.clearAnimation();
                        // moving backwards (except last to first), or wrapping from first to last
                        if ((id <= currentIx && (currentIx != mNumTabs - 1 || id != 0)) ||
                                currentIx == 0 && id == mNumTabs - 1)
                            tabContentView.setAnimation(inFromLeftAnimation());
                        else
                            tabContentView.setAnimation(inFromRightAnimation());
                        // Remembered so the next change compares against this tab.
                        mLastTab = id;
                        break;
                }
            }
        });
        mUiInitialed = true;
    }

    /**
     * Does nothing before setupTabContent has run, because mTabHost is still null.
     */
    public void switchTab(int tab) {
        Log.d(TAG, "switching tab to " + tab);
        if (null != mTabHost) {
            mTabHost.setCurrentTab(tab);
        }
    }

    /**
     * Plays the slide-out-to-right animation; its end listener then selects the previous tab,
     * wrapping from 0 to the last.
     */
    public void switchLeftTab() {
        View tabContentView = findViewById(android.R.id.tabcontent);
        tabContentView.clearAnimation();
        tabContentView.setAnimation(outToRightAnimation());
    }

    /**
     * Plays the slide-out-to-left animation; its end listener then selects the next tab, wrapping
     * from the last to 0.
     */
    public void switchRightTab() {
        View tabContentView = findViewById(android.R.id.tabcontent);
        tabContentView.clearAnimation();
        tabContentView.setAnimation(outToLeftAnimation());
    }

    @SuppressWarnings("deprecation")
	public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.submenu, menu);
        // Menu item 1 is the View submenu. The entry already shown as the extra tab is hidden:
        // setting k hides submenu item k - 1, so the submenu order must follow the frequent-tab
        // numbering.
        if (FinanceUtility.getFreqTab() != 0) {
            MenuItem mi = menu.getItem(1);// View
            if (mi.hasSubMenu()) {
                SubMenu sm = mi.getSubMenu();
                sm.getItem(FinanceUtility.getFreqTab() - 1).setVisible(false);
            }
        }
        // Menu item 0 is the amount lock; it is hidden when the feature is off, and otherwise kept
        // so its icon and title can track the lock state.
        if (FinanceUtility.getAmountLockEnable() == false) {
            menu.getItem(0).setVisible(false);
        } else {
            mMiAmountLock = menu.getItem(0);
            setAmountLockState();
        }
        return true;
    }

    /**
     * The titles "lock" and "unlock" are what onOptionsItemSelected tests, so they must stay in
     * step. Afterwards the account URI is notified and the tab host moves one tab forward and
     * back, which reloads the current tab. For example with five tabs on tab 4: (4 + 5 + 1) % 5 =
     * 0, then (0 + 5 - 1) % 5 = 4.
     */
    void setAmountLockState() {
        if (null != mMiAmountLock) {
            if (FinanceUtility.getAmountLockState()) {
                mMiAmountLock.setIcon(R.drawable.lock_unlock_sticker);
                mMiAmountLock.setTitle("unlock");
            } else {
                mMiAmountLock.setIcon(R.drawable.lock_sticker);
                mMiAmountLock.setTitle("lock");
            }
        }
        getContentResolver().notifyChange(FinanceDatabase.URI_ACCOUNT, null);
        if (null != mTabHost) {
            mTabHost.setCurrentTab((mTabHost.getCurrentTab() + mNumTabs + 1) % mNumTabs);
            mTabHost.setCurrentTab((mTabHost.getCurrentTab() + mNumTabs - 1) % mNumTabs);
            mTabHost.invalidate();
        }
    }
    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
            // The action bar home button opens the calculator; false is returned for it.
            CalculatorDialog dialog = new CalculatorDialog(this);
            dialog.show();
        }
            return false;
		case R.id.menuAmountLock: {
            // A title of "lock" means amounts are currently shown, so they are locked at once;
            // unlocking needs the code entered in FinanceNumLockDialog and checked by
            // AmountLockAction.
            if (item.getTitle().toString().equals("lock")) {
                FinanceUtility.setAmountLockState(true);
                setAmountLockState();
            } else {
                FinanceNumLockDialog dialog = new FinanceNumLockDialog(this);
                dialog.setOnOkClickListener(new AmountLockAction());
                dialog.show();
            }
        }
            break;
		case R.id.menuView:
            break;
		case R.id.menuViewCategory: {
            Intent act = new Intent(this, FinanceCategoryView.class);
            act.putExtra("themeId", mThemeId);
            startActivity(act);
        }
            break;
		case R.id.menuViewClass: {
            Intent act = new Intent(this, FinanceClassView.class);
            act.putExtra("themeId", mThemeId);
            startActivity(act);
        }
            break;
		case R.id.menuViewCurrency: {
            Intent act = new Intent(this, FinanceCurrencyView.class);
            act.putExtra("themeId", mThemeId);
            // Started for a result because result code 1 from the currency screen restarts the
            // activity.
            startActivityForResult(act, REQ_CODE_CURRENCY);
        }
            break;
		case R.id.menuViewPayee: {
            Intent act = new Intent(this, FinancePayeeView.class);
            act.putExtra("themeId", mThemeId);
            startActivity(act);
        }
            break;
		case R.id.menuViewBudget: {
            Intent act = new Intent(this, FinanceBudgetView.class);
            act.putExtra("themeId", mThemeId);
            startActivity(act);
        }
            break;
		case R.id.menuViewAssociate: {
            Intent act = new Intent(this, FinanceAssociatedRegisterView.class);
            act.putExtra("themeId", mThemeId);
            startActivity(act);
        }
            break;
		case R.id.menuViewSchedule: {
            Intent act = new Intent(this, FinanceScheduleTransView.class);
            act.putExtra("themeId", mThemeId);
            startActivity(act);
        }
            break;
		case R.id.menuViewStuff: {
            Intent act = new Intent(this, FinanceStuffView.class);
            startActivity(act);
        }
            break;
		case R.id.menuOptionMenu: {
            Intent act = new Intent(this, FinanceOptions.class);
            act.putExtra("themeId", mThemeId);
            // The options screen may return 1 to restart or RESULT_USER_CHECK_DROPBOX_SYNC to
            // start a sync.
            startActivityForResult(act, REQ_CODE_OPTIONS);
        }
            break;
		case R.id.menuDatabase: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.database_manage)).setIcon(R.drawable.database_48px);

            String[] items = getResources().getStringArray(R.array.tool_options);
            Log.d(TAG, "items length:" + items.length);
            String[] items2;
            // the last item (cloud restore) is only offered when Dropbox sync is available
            if (FinanceUtility.isOnline() && FinanceUtility.getDropboxSync()) {
                // The freshly created array is immediately replaced by a clone of the full list.
                items2 = new String[items.length];
                items2 = items.clone();
            } else {
                // Copies every item except the last one.
                items2 = new String[items.length - 1];
                for (int i = 0; i < items2.length; i++) {
                    items2[i] = items[i];
                }
            }
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DB_MENU_IMPORT_FROM_SD:
                            // Observers are turned off and the local version reset before the file
                            // is chosen, so a replaced database counts as never synced; the
                            // restart after the copy rebuilds every cache.
                            FTYPE = ".db";
                            mDisableDataObserver = true;
                            SharedPreferences.Editor e = FinanceUtility.getPreferences().edit();
                            e.putInt(KEY_LOCAL_DB_VERSION, -1);
                            e.commit();

                            importDatabase();
                            break;
                        case DB_MENU_IMPORT_FROM_FBAK:
                            // FTYPE filters the file list by extension; the chosen file is then
                            // parsed on a worker thread through MSG_START_READING_FBAK.
                            FTYPE = ".fbak";
                            openFileDialog();
                            break;
                        case DB_MENU_IMPORT_FROM_CW:
                            FTYPE = ".sdb";
                            openCwFileDialog();
                            break;
                        case DB_MENU_EXPORT_TO_SD:
                            exportDatabase();
                            break;
                        case DB_MENU_EXPORT_TO_CSV:
                            exportCSV();
                            break;
                        case DB_MENU_CLEAN:
                            showEmptyDatabaseDialog();
                            break;
                        case DB_CLOUD_RESTORE:
                            // Restore from the cloud needs a network, a created API and a linked
                            // session; the revision list dialog is given mHandler so it can post
                            // messages to this activity.
                            if (FinanceUtility.isOnline() && null != mDropboxApi
                                    && mDropboxApi.getSession().isLinked()) {
                                String[] items = getResources().getStringArray(R.array.tool_options);

                                FinanceDropboxRevListDialog ndialog = new FinanceDropboxRevListDialog(
                                        Finance_androidActivity.this, mDropboxApi, mHandler);

                                ndialog.setTitle(items[DB_CLOUD_RESTORE]);
                                ndialog.show();
                            } else {
                                showToastShort("Can't connect to server!");
                            }
                            break;
                    }
                }
            };
            builder.setItems(items2, listener);
            builder.create().show();
        }
            break;
		case R.id.menuAbout: {
            Intent act = new Intent(this, FinanceAbout.class);
            act.putExtra("themeId", mThemeId);
            startActivity(act);
        }
            break;
		default:
            // Any other item without a submenu just shows its title; items that open a submenu
            // return false.
            if (!item.hasSubMenu()) {
                showToastShort(item.getTitle().toString());
            } else {
                return false;
            }
            break;
		}
		return true;
	}

    void showEmptyDatabaseDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.keep_table_dialog, null);
        new AlertDialog.Builder(this).setIcon(R.drawable.exclamation_48px).setTitle(R.string.caution)
                .setView(view).setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The four check boxes map in order to keep categories, payees, classes
                        // and currencies, which emptyDatabase reads.
                        CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
                        mKeepCategoryTable = cb.isChecked();
                        CheckBox cb1 = (CheckBox) view.findViewById(R.id.checkBox2);
                        mKeepPayeeTable = cb1.isChecked();
                        CheckBox cb2 = (CheckBox) view.findViewById(R.id.checkBox3);
                        mKeepClassTable = cb2.isChecked();
                        CheckBox cb3 = (CheckBox) view.findViewById(R.id.checkBox4);
                        mKeepCurrencyTable = cb3.isChecked();

                        // The change receiver is removed so these deletions do not schedule a
                        // sync; an IllegalArgumentException only means it was already
                        // unregistered. The restart below creates a new activity that registers it
                        // again.
                        try {
                            unregisterReceiver(mDatabaseChangeReceiver);
                        } catch (IllegalArgumentException e) {

                        }
                        mDisableDataObserver = true;
                        emptyDatabase();
                        mDisableDataObserver = false;
                        restartFinance();
                    }
                }).setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }

    /**
     * Collapses bursts of change broadcasts into one sync.
     */
    class DataChangedReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BROADCAST_DATABASE_CHANGED)) {
                // debounce: only the last change within UPLOAD_DELAY triggers a sync
                mHandler.removeMessages(Finance_androidActivity.MSG_DATABASE_CHANGED);
                // Example: broadcasts at 0 s, 1 s and 2 s leave one MSG_DATABASE_CHANGED,
                // delivered at about 7 s.
                mHandler.sendEmptyMessageDelayed(Finance_androidActivity.MSG_DATABASE_CHANGED, UPLOAD_DELAY);
            }
        }
    }

    /**
     * Delay in milliseconds between the last change broadcast and the sync attempt.
     */
    static final int UPLOAD_DELAY = 5000;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_OPTIONS:
                // Result code 1 from the options, currency or Dropbox screens restarts the
                // activity so new settings and data are loaded.
                if (resultCode == 1) {
                    restartFinance();
                } else if (resultCode == RESULT_USER_CHECK_DROPBOX_SYNC) {
                    new Thread(null, new HandleDropboxSync(), "").start();
                }
                break;
            case REQ_CODE_CURRENCY:
                if (resultCode == 1) {
                    restartFinance();
                }
                break;
            case REQ_CODE_DROPBOX:
                if (resultCode == 1) {
                    restartFinance();
                }
                break;
        }
    }

    @SuppressWarnings("deprecation")
	public void onResume() {
        super.onResume();
        // Makes the action bar menu be rebuilt so onCreateOptionsMenu sees current settings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
        AppRater.app_launched(this);
        // Second half of the login started in MSG_CREATE_DROPBOX_API. If finishing fails, for
        // example because login was cancelled, the error is only logged and the sync thread still
        // starts; with an unlinked session getServerDbVersion returns -1, no branch matches, and
        // HandleDropboxSync posts MSG_NORMAL_STARTUP, so startup continues.
        if (mDropboxAuthMode) {
            mDropboxAuthMode = false;
            try {

                // MUST call this after startAuthentication()
                mDropboxApi.getSession().finishAuthentication();

                TokenPair tokens = mDropboxApi.getSession().getAccessTokenPair();
                // Stored tokens let buildSession create a linked session on later starts without a
                // new login.
                storeKeys(tokens.key, tokens.secret);
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.toString());
            }
            new Thread(null, new HandleDropboxSync(), "").start();
        }

        // If the screen went off since the last resume, amounts are locked again when the lock
        // feature is on.
        if (!mWasScreenOn && FinanceUtility.getAmountLockEnable()) {
            FinanceUtility.setAmountLockState(true);
        }
        // check widget information: the tabs are set up after this from KEY_CURRENT_TAB, and the
        // extra is used once so that a later resume keeps the user's tab
        Bundle bundle = getIntent().getExtras();
        if (null != bundle && bundle.containsKey("account_id")) {
            int seq = bundle.getInt("account_id");
            getIntent().removeExtra("account_id");
            SharedPreferences.Editor e = this.getSharedPreferences("FinanceAccountView", MODE_PRIVATE).edit();
            e.putInt("Register-account selected", seq);
            e.putInt(KEY_CURRENT_TAB, 1);
            e.commit();
            // Has no effect when the tabs are not built yet; the tab index written above covers
            // that case.
            switchTab(1);
        }
    }

    /**
     * Writes an automatic backup copy and prunes old ones when enabled, saves options and the
     * current tab, and then asks four widget providers to refresh. The widgets read data after
     * this activity leaves the foreground, so the broadcasts come last.
     */
    public void onPause() {
        super.onPause();
        SharedPreferences p = this.getSharedPreferences("FinanceAccountView", MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        if (FinanceUtility.getAutoBackup()) {
            exportFile(FinanceUtility.defaultBackupFileName());
            keepRecentNFile();
        }
        FinanceUtility.saveOptions(e);
        if (null != mTabHost) {
            e.putInt(KEY_CURRENT_TAB, mTabHost.getCurrentTab());
        }
        if (!e.commit()) {
            Log.e(TAG, "Error on save preferences!");
        }

        Log.d(TAG, "Send broadcast!");
        Intent i = new Intent(this, WidgetAccountProvider.class);
        i.setAction("com.kevin.finance.stackwidget.MY_UPDATE");
        sendBroadcast(i);

        i = new Intent(this, WidgetExpenseProvider.class);
        i.setAction("com.kevin.finance.stackwidget.MY_UPDATE");
        sendBroadcast(i);

        i = new Intent(this, WidgetListProvider.class);
        i.setAction("com.kevin.finance.stackwidget.MY_UPDATE");
        sendBroadcast(i);

        i = new Intent(this, WidgetBudgetProvider.class);
        i.setAction("com.kevin.finance.stackwidget.MY_UPDATE");
        sendBroadcast(i);
    }

    public void onDestroy() {
        // The data change receiver may already be gone, since run() and showEmptyDatabaseDialog
        // unregister it; the exception is expected then.
        try {
            unregisterReceiver(mDatabaseChangeReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "mDatabaseChangeReceiver already unregistered!");
        }
        try {
            unregisterReceiver(mScreenChangeReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "mScreenChangeReceiver already unregistered!");
        }
        // Observers are unregistered and their fields cleared so no callback reaches a destroyed
        // activity.
        if (payeeCo != null) {
            getContentResolver().unregisterContentObserver(payeeCo);
        }
        if (classCo != null) {
            getContentResolver().unregisterContentObserver(classCo);
        }
        if (accountCo != null) {
            getContentResolver().unregisterContentObserver(accountCo);
        }
        if (currencySymbolCo != null) {
            getContentResolver().unregisterContentObserver(currencySymbolCo);
        }
        if (currencyHistroyCo != null) {
            getContentResolver().unregisterContentObserver(currencyHistroyCo);
        }
        if (categoryCo != null) {
            getContentResolver().unregisterContentObserver(categoryCo);
        }
        if (registerCo != null) {
            getContentResolver().unregisterContentObserver(registerCo);
        }
        if (transactionCo != null) {
            getContentResolver().unregisterContentObserver(transactionCo);
        }
        payeeCo = null;
        classCo = null;
        accountCo = null;
        currencySymbolCo = null;
        currencyHistroyCo = null;
        categoryCo = null;
        registerCo = null;
        transactionCo = null;

        super.onDestroy();
    }

    /**
     * Lists file names containing FTYPE from the cwmoney/backup folder when it exists, otherwise
     * from the app folder, sorted by name; openCwFileDialog resolves the chosen name against the
     * same folder.
     */
    private void loadCWFileList() {
        File cwBackupPath = new File(android.os.Environment.getExternalStorageDirectory() + "/cwmoney/backup/");
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                if (filename.contains(Finance_androidActivity.FTYPE)) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        if (cwBackupPath.exists()) {
            mFileList = cwBackupPath.list(filter);
            Arrays.sort(mFileList);
        } else {
            mFileList = mPath.list(filter);
            Arrays.sort(mFileList);
        }

        if (mFileList.length == 0) {
            showToastLong(getText(R.string.no_file_found).toString() + " " + cwBackupPath);
        }
    }

    /**
     * Makes sure the app folder exists, then lists the names in it that contain FTYPE, sorted by
     * name. The test is a substring match, so with ".db" a name such as "x.db.old" is listed too.
     * A toast tells the user when nothing matches.
     */
    private void loadFileList() {
        try {
            mPath.mkdirs();
        } catch (SecurityException e) {
            Log.e(TAG, "unable to write on the sd card " + e.toString());
        }
        if (mPath.exists()) {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    if (filename.contains(Finance_androidActivity.FTYPE)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            mFileList = mPath.list(filter);
            Arrays.sort(mFileList);
        } else {
            mFileList = new String[0];
        }

        if (mFileList.length == 0) {
            showToastLong(getText(R.string.no_file_found).toString() + " " + mPath);
        }
    }

    /**
     * Keeps only the newest N automatic backups, where N is the auto-backup count, and a count of
     * 0 turns pruning off. Example: with N = 3 and five matching files, positions 3 and 4 after
     * sorting, the two oldest, are deleted.
     */
    void keepRecentNFile() {
        if (0 != FinanceUtility.getAutoBackupCount()) {
            File path = new File(Environment.getExternalStorageDirectory() + APP_FOLDER);
            if (path.exists()) {
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        if (filename.matches("^" + AUTO_BACKUP_FILE_PREFIX + "[0-9]{4}_[0-9]{2}_[0-9]{2}\\.db")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                };
                File[] result = path.listFiles(filter);
                List<File> flist = new ArrayList<File>();
                for (File f : result) {
                    flist.add(f);
                }
                // sort file list, newest first
                Collections.sort(flist, new Comparator<File>() {
                    public int compare(File lhs, File rhs) {
                        // Modification times are compared in whole seconds and rhs minus lhs puts
                        // newer files first.
                        int res = (int) (rhs.lastModified() / 1000 - lhs.lastModified() / 1000);
                        return res;
                    }
                });
                for (int i = 0; i < flist.size(); i++) {
                    File f = flist.get(i);
                    Log.d(TAG, "name:" + f.getName());
                    if (i >= FinanceUtility.getAutoBackupCount()) {
                        f.delete();
                    }
                }
            } else {
                Log.d(TAG, "path:" + path.getAbsolutePath() + " not exited!");
            }
        }
    }

    /**
     * Copies the raw database file into the app folder under the given name; returns false on any
     * exception, with no message, so the callers show the result.
     */
    protected boolean exportFile(String filename) {
        boolean res = false;
        try {
            FileInputStream in = new FileInputStream(getDatabasePath(FinanceContentProvider.DATABASE_NAME));
            FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + APP_FOLDER
                    + filename);
            copyFile(in, out);
            res = true;
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Writes a tab-separated export of every register row in time order, with a header from
     * localized strings. Account, payee, category and class ids are turned into names through
     * FinanceUtility, the amount is formatted, and the account's currency name ends each line. On
     * any error the partial file is deleted and a failure toast is shown.
     */
    private void exportCSVFile(String filename) {
        String line = "";
        FileOutputStream out = null;
        Cursor c = null;
        try {
            out = new FileOutputStream(Environment.getExternalStorageDirectory() + APP_FOLDER
                    + filename);
            c = getContentResolver().query(
                    FinanceDatabase.URI_REGISTER,
                    new String[] { "to_account", "time", "payee_idx", "category_id", "class_id", "amount", "clr_R",
                            "note" }, null, null, "time asc");

            // Write header
            line = getText(R.string.string_account).toString() + "\t";
            line += getText(R.string.string_date).toString() + "\t";
            line += getText(R.string.string_payee).toString() + "\t";
            line += getText(R.string.string_category).toString() + "\t";
            line += getText(R.string.string_class).toString() + "\t";
            line += getText(R.string.string_amount).toString() + "\t";
            line += getText(R.string.string_clr).toString() + "\t";
            line += getText(R.string.string_memo).toString() + "\t";
            line += getText(R.string.string_currency).toString();
            line += "\n";

            out.write(line.getBytes());

            // Write content
            Log.d(TAG, "Count:" + c.getCount());
            int i = 0;
            if (c.moveToFirst()) {
                for (i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);

                    line = "";
                    line += FinanceUtility.getAccountName(c.getInt(0)).trim() + "\t";
                    line += FinanceUtility.longToDateString(c.getLong(1)).trim() + "\t";
                    line += FinanceUtility.getPayeeStringById(c.getInt(2)).trim() + "\t";
                    line += FinanceUtility.getCategoryStringBySeq(c.getInt(3)).trim() + "\t";
                    line += FinanceUtility.getClassStringById(c.getInt(4)).trim() + "\t";
                    line += FinanceUtility.formatAmount(c.getLong(5)).trim() + "\t";
                    int clr = c.getInt(6);
                    // A clr_R value of 42 writes "clr", 88 writes "R", and anything else leaves
                    // the column empty.
                    if (clr == 42) {
                        line += "clr";
                    } else if (clr == 88) {
                        line += "R";
                    }
                    line += "\t";
                    // The memo is wrapped in double quotes so a spreadsheet keeps it as one field.
                    line += "\"" + c.getString(7) + "\"" + "\t"; // Memo
                    line += FinanceUtility.getCurrencyName(FinanceUtility.getAccountCurrency(c.getInt(0))) + "\n"; // Currency
                    out.write(line.getBytes());
                }
            }

            c.close();
            out.flush();
            out.close();
            Log.d(TAG, "count:" + i);
        } catch (Exception e) {
            Log.e(TAG, "Error:" + e.toString() + " line:" + line);
            if (null != c) {
                c.close();
            }
            if (null != out) {
                FinanceUtility.closeQuietly(out);
                new File(Environment.getExternalStorageDirectory() + APP_FOLDER + filename).delete();
            }
            showToastLong(getText(R.string.export_fail).toString());
        }

    }

    private void exportCSV() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.single_edittext, null);
        final EditText et = (EditText) textEntryView.findViewById(R.id.editText1);
        Date d = new Date();
        String name = FinanceUtility.defaultBackupFileName();
        // Reuses the automatic backup name with its last three characters replaced, so "name.db"
        // becomes "name.csv".
        et.setText(name.substring(0, name.length() - 3) + ".csv");

        new AlertDialog.Builder(this).setTitle(getText(R.string.export_database))
                .setIcon(R.drawable.question_balloon_48px).setView(textEntryView)
                .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText et = (EditText) textEntryView.findViewById(R.id.editText1);
                        String filename = et.getText().toString().trim();
                        exportCSVFile(filename);
                    }
                }).setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }

    private void exportDatabase() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.single_edittext, null);
        final EditText et = (EditText) textEntryView.findViewById(R.id.editText1);
        Date d = new Date();
        et.setText("kafinance.db");

        new AlertDialog.Builder(this).setIcon(R.drawable.question_balloon_48px)
                .setTitle(getText(R.string.export_database)).setView(textEntryView)
                .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText et = (EditText) textEntryView.findViewById(R.id.editText1);
                        String filename = et.getText().toString().trim();
                        // On success the toast shows the full path of the written copy.
                        if (exportFile(filename)) {
                            showToastLong(Environment.getExternalStorageDirectory() + APP_FOLDER + filename
                                    + getText(R.string.export_success).toString());
                        } else {
                            showToastLong(getText(R.string.export_fail).toString());
                        }
                    }
                }).setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }

    /**
     * Reads the first 15 bytes once and accepts the file only when they spell the SQLite 3 header
     * text; a short read counts as a mismatch. The stream is left 15 bytes in, so callers must
     * reopen the file before copying it.
     */
    private boolean validateSqliteFile(FileInputStream in) {
        byte[] buf = new byte[15];
        boolean result = false;
        try {
            in.read(buf);
            if (new String(buf).compareTo("SQLite format 3") == 0) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't read input file:" + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Lets the user pick a .db file from the app folder, checks its header, copies it over the
     * live database file and restarts so every cache and view reloads from it.
     */
    private void importDatabase() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        loadFileList();
        if (null == mFileList) {
            Log.e(TAG, "Showing file picker before loading the file list");
        } else {
            if (mFileList.length != 0) {
                builder.setTitle(getText(R.string.string_choosen_import_file));
                builder.create();
                builder.setIcon(R.drawable.question_balloon_48px);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mChosenFile = mFileList[which];
                        mChosenFile = Environment.getExternalStorageDirectory() + APP_FOLDER + mChosenFile;
                        try {
                            FileInputStream in = new FileInputStream(mChosenFile);
                            if (validateSqliteFile(in) == false) {
                                in.close();
                                showToastShort("The selected file format isn't correct!!");
                            } else {
                                in.close();
                                // Reopened because the header check consumed the first 15 bytes of
                                // the first stream.
                                FileInputStream in1 = new FileInputStream(mChosenFile);
                                FileOutputStream out = new FileOutputStream(
                                        getDatabasePath(FinanceContentProvider.DATABASE_NAME));
                                copyFile(in1, out);
                                showToastShort("File import successful!!");
                                restartFinance();
                            }
                        } catch (Exception e) {
                            showToastShort("Error: " + e.getLocalizedMessage());
                        }
                    }
                };
                builder.setItems(mFileList, listener);
                builder.show();
            }
        }
    }

    /**
     * Same picker flow as openFileDialog but for CW backups; after a file is chosen it posts the
     * progress dialog message and then starts ImportCWDbRunnable on its own thread.
     */
    private void openCwFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        loadCWFileList();
        builder.setTitle(getText(R.string.string_choosen_backup_file));
        if (null == mFileList) {
            Log.e(TAG, "Showing file picker before loading the file list");
        }
        if (mFileList.length != 0) {
            builder.create();
            builder.setIcon(R.drawable.question_balloon_48px);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mChosenFile = mFileList[which];
                    // You have chosen the file; it lives where loadCWFileList() listed it from
                    File cwBackupPath = new File(Environment.getExternalStorageDirectory() + "/cwmoney/backup/");
                    if (cwBackupPath.exists()) {
                        mChosenFile = cwBackupPath.getAbsolutePath() + "/" + mChosenFile;
                    } else {
                        mChosenFile = Environment.getExternalStorageDirectory() + APP_FOLDER + mChosenFile;
                    }
                    File f = new File(mChosenFile);
                    if (f.isFile()) {
                        mHandler.sendEmptyMessage(MSG_START_IMPORT_CW);
                        Thread t = new Thread(new ImportCWDbRunnable(mChosenFile));
                        t.start();
                    } else {
                        showToastShort(mChosenFile + " is directory");
                    }
                }
            };
            builder.setItems(mFileList, listener);
            builder.show();
        }
    }

    /**
     * The chosen path is stored in mChosenFile before MSG_START_READING_FBAK is posted, because
     * the worker thread started by that message reads it.
     */
    private void openFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        loadFileList();
        builder.setTitle(getText(R.string.string_choosen_backup_file));
        if (null == mFileList) {
            Log.e(TAG, "Showing file picker before loading the file list");
        } else {
            if (mFileList.length != 0) {
                builder.create();
                builder.setIcon(R.drawable.question_balloon_48px);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mChosenFile = mFileList[which];
                        // You have chosen the file
                        mChosenFile = Environment.getExternalStorageDirectory() + APP_FOLDER + mChosenFile;
                        File f = new File(mChosenFile);
                        if (f.isFile()) {
                            mHandler.sendEmptyMessage(MSG_START_READING_FBAK);
                        } else {
                            showToastShort(mChosenFile + " is directory");
                        }
                    }
                };
                builder.setItems(mFileList, listener);
                builder.show();
            }
        }
    }

    /**
     * Returns null until setupTabContent has run on some instance.
     */
    public static TabHost getTabHost() {
        return mTabHost;
    }

    /**
     * Reloads the app by starting the launching intent again with CLEAR_TOP and CLEAR_TASK.
     * Options and the current tab are saved first so the new instance reopens the same tab, and
     * mRestartPending makes that instance skip the password prompt. finish() comes before
     * startActivity so the old instance is going away when the new one starts.
     */
    public void restartFinance() {
        FinanceUtility.reinitialDatasets();
        Intent act = getIntent();
        Bundle bundle = new Bundle();
        // Marks the reused intent as coming from a restart.
        bundle.putString("restart reason", "test");
        act.putExtras(bundle);
        act.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        SharedPreferences p = this.getSharedPreferences("FinanceAccountView", MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        FinanceUtility.saveOptions(e);
        if (null != mTabHost) {
            e.putInt(KEY_CURRENT_TAB, mTabHost.getCurrentTab());
        }
        if (!e.commit()) {
            Log.e(TAG, "Error on save preferences!");
        }

        mRestartPending = true;
        finish();
        startActivity(act);
    }

    /**
     * After the user closes the list, the register view is asked to requery and the tab host steps
     * one tab forward and back so the current tab reloads with any registers that were just saved.
     */
    void showRecurringDialog() {
        FinanceRecurringListDialog dialog = new FinanceRecurringListDialog(this, mRecurringListCv);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // refresh register
                FinanceRegisterView.requestRequery();
                mTabHost.setCurrentTab(
                        (mTabHost.getCurrentTab() + mNumTabs + 1) % mNumTabs);
                mTabHost.setCurrentTab(
                        (mTabHost.getCurrentTab() + mNumTabs - 1) % mNumTabs);
                Log.d(TAG, "Dismiss!!");
            }
        });
    }

    /**
     * For every scheduled transaction, ordered by next date, records each occurrence due by the
     * start of today. Automatic items are saved as registers right away. Each occurrence is added
     * to mRecurringListCv. Items past their end are deleted together with their pattern row.
     * Automatic items that are still running get their new next date and count written back, while
     * manual ones keep the old date and show up again at the next check.
     */
    protected void checkRecurring() {
        Date today = new Date();
        // Truncates to the start of today (hours, minutes and seconds) so anything due at any time
        // today counts.
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        Cursor c = getContentResolver().query(FinanceDatabase.URI_SCHEDULED_TRANSACTION, null, null, null, "time_next asc");
        Log.d(TAG, "reucrring count:" + c.getCount());
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                ContentValues cv = FinanceDatabase.getContentValues(c, FinanceDatabase.scheduled_transaction_list);
                long timeNext = cv.getAsLong("time_next");
                long timeEnd = cv.getAsLong("time_end");
                long now = today.getTime();
                int endType = cv.getAsInteger("end_type");
                long id = c.getLong(c.getColumnIndex("_id"));
                int patternIndex = cv.getAsInteger("pattern_index");
                // end_type 0 ignores time_end. Example: if the stored date and the next one are
                // both at or before today's midnight, two occurrences are added and time_next ends
                // on the first date after today.
                while (timeNext <= now && (timeNext <= timeEnd || cv.getAsInteger("end_type") == 0)) {
                    if (c.getInt(c.getColumnIndex("automatic")) == 1) {
                        FinanceUtility.saveRecurringRegister(cv);
                    }
                    ContentValues ncv = new ContentValues(cv);
                    ncv.put("_id", id);
                    mRecurringListCv.add(ncv);
                    timeNext = FinanceUtility.getNextTime(c, timeNext);
                    cv.put("time_next", timeNext);
                    Log.d(TAG, "new date:" + new Date(timeNext).toString() );
                }
                // The row is touched only if at least one occurrence was produced.
                if (timeNext != c.getLong(c.getColumnIndex("time_next"))) {
                    if (timeNext > timeEnd && endType != 0) {
                        this.getContentResolver().delete(FinanceDatabase.URI_SCHEDULED_TRANSACTION, "_id=" + id, null);
                        // The low four bits of recurring_type choose which pattern table holds the
                        // row with _id patternIndex.
                        this.getContentResolver().delete(
                                FinanceDatabase.getRecurringPatternUri(cv.getAsInteger("recurring_type") & 0xF),
                                "_id=" + patternIndex, null);
                    } else {
                        if(c.getInt(c.getColumnIndex("automatic")) == 1) {
                            ContentValues ncv = new ContentValues();
                            ncv.put("time_next", timeNext);
                            ncv.put("recurring_count", FinanceUtility.getRecurringCount(c, timeNext));
                            int j = this.getContentResolver().update(FinanceDatabase.URI_SCHEDULED_TRANSACTION, ncv, "_id=" + c.getLong(c.getColumnIndex("_id")), null);
                            if (j <= 0) {
                                Log.e(TAG, "Update schedule transaction failed!");
                            }
                        }
                    }
                }
            }
            // Posted rather than shown directly; the handler shows the summary dialog on the UI
            // thread.
            if (!mRecurringListCv.isEmpty()) {
                mHandler.sendEmptyMessage(MSG_SCHEDULED_SUMMARY);
            }
        }
        c.close();
    }

    /**
     * Carries the chosen file path to a worker thread. All work happens in the CWMoneyDbReader
     * constructor, which is given mHandler for its messages.
     */
    class ImportCWDbRunnable implements Runnable {
        String mPath;

        public ImportCWDbRunnable(String path) {
            mPath = path;
        }

        public void run() {
            CWMoneyDbReader reader = new CWMoneyDbReader(Finance_androidActivity.this, mPath, mHandler);
        }
    }

    /**
     * Worker body for backup parsing (mode 0) and new-database setup (other modes). A dim wake
     * lock keeps the device awake during the long write. Observers are muted and the change
     * receiver removed so the bulk writes neither rebuild caches nor schedule syncs; both are
     * restored before the lock is released.
     */
    public void run() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        wl.acquire();
        mDisableDataObserver = true;
        try {
            unregisterReceiver(mDatabaseChangeReceiver);
        } catch (IllegalArgumentException e) {

        }
        if (mThreadMode == 0) {
            ParsingFbak(mChosenFile, mHandler);
        } else {
            // Reports come first and categories second because createReportFilter reads both
            // tables to create one filter row per report and item.
            createDefaultReports();
            createDefaultCategories();
            createReportFilter();
            mDatabaseInitialed = true;
        }
        mDisableDataObserver = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_DATABASE_CHANGED);
        registerReceiver(mDatabaseChangeReceiver, filter);

        wl.release();
    }

    /**
     * Copies cv, with the report's name filled in, into the filter table once for each report
     * ordered by type. A type 4 report gets no income categories and no "all categories" row (idx
     * -1). A type 7 report skips only the "all categories" row, and every other report type gets
     * every row. Example: an income category is added to reports of types 1, 2, 3, 5, 6 and 7 but
     * not 4.
     */
    void insertAllReport(ContentValues cv, boolean isCategory, boolean isExpense) {
        Cursor c = getContentResolver().query(FinanceDatabase.URI_REPORT, new String[] { "name", "w1" }, null, null,
                "w1 asc");
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            cv.put("name", c.getString(0));
            int type = c.getInt(1);
            if (type == 4) {
                if (!isCategory || isExpense) {
                    if ((isCategory && cv.getAsInteger("idx") == -1)) {

                    } else {
                        getContentResolver().insert(FinanceDatabase.URI_REPORT_FILTER, cv);
                    }
                }
            } else if (type == 7) {
                if ((isCategory && cv.getAsInteger("idx") == -1)) {

                } else {
                    getContentResolver().insert(FinanceDatabase.URI_REPORT_FILTER, cv);
                }
            } else {
                getContentResolver().insert(FinanceDatabase.URI_REPORT_FILTER, cv);
            }
        }
        c.close();
    }

    /**
     * Builds the default report filters for categories, payees and classes, each starting with an
     * "all" entry of idx -1 followed by one entry per table row's seq. A category counts as an
     * expense when its w1 is not 0. It ends database creation by posting MSG_FINISH_DATABASE,
     * which closes the spinner and builds the tabs.
     */
    void createReportFilter() {
        ContentValues cv = new ContentValues();
        cv.put("type", "category");
        cv.put("idx", -1);
        insertAllReport(cv, true, false);
        Cursor c = getContentResolver()
                .query(FinanceDatabase.URI_CATEGORY, new String[] { "seq", "w1" }, null, null, null);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            cv.put("idx", c.getInt(0));
            insertAllReport(cv, true, c.getInt(1) != 0);
        }
        c.close();

        cv.put("type", "payee");
        cv.put("idx", -1);
        insertAllReport(cv, false, false);
        c = getContentResolver().query(FinanceDatabase.URI_PAYEE, new String[] { "seq" }, null, null, null);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            cv.put("idx", c.getInt(0));
            insertAllReport(cv, false, false);
        }
        c.close();

        cv.put("type", "class");
        cv.put("idx", -1);
        insertAllReport(cv, false, false);
        c = getContentResolver().query(FinanceDatabase.URI_CLASS, new String[] { "seq" }, null, null, null);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            cv.put("idx", c.getInt(0));
            insertAllReport(cv, false, false);
        }
        c.close();

        mHandler.sendEmptyMessage(MSG_FINISH_DATABASE);
    }

    /**
     * Copies in 1 KB chunks until end of stream, then flushes and closes both streams itself, so
     * callers must not use them afterwards.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
        out.close();
        in.close();
    }

    
    
    /**
     * Scans the running services for FinanceReportService by class name.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FinanceReportService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks before leaving and adds a notice when the report service is running; only OK finishes
     * the activity.
     */
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Finance_androidActivity.this);
        builder.setTitle(R.string.information).setIcon(R.drawable.question_balloon_48px);

        if (isMyServiceRunning()) {
            builder.setMessage(getText(R.string.service_running).toString()
                    + getText(R.string.confirm_leave).toString());
        } else {
            builder.setMessage(R.string.confirm_leave);
        }
        builder.create();
        builder.setPositiveButton(getResources().getText(R.string.string_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        }).setIcon(getResources().getDrawable(R.drawable.button_check));
        builder.setNegativeButton(getResources().getText(R.string.string_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setIcon(getResources().getDrawable(R.drawable.button_cross));
        builder.show();
    }

    /**
     * Offsets are fractions of the parent width, so +1.0 starts one full width to the right and
     * the view slides into place.
     */
    public Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(ANIMATION_SPEED);
        return inFromRight;
    }

    public Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(ANIMATION_SPEED);
        outtoLeft.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                TabHost host = mTabHost;
                // Next tab with wrap-around; for example with four tabs, tab 3 goes to (4 + 3 + 1)
                // % 4 = 0.
                int id = (mNumTabs + host.getCurrentTab() + 1) % mNumTabs;
                Log.d(TAG, "switch to tab:" + id + " mNumTabs:" + mNumTabs);
                host.setCurrentTab(id);
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
            }
        });
        return outtoLeft;
    }

    public Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(ANIMATION_SPEED);
        return inFromLeft;
    }

    public Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(ANIMATION_SPEED);
        outtoRight.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                TabHost host = mTabHost;
                // Adding mNumTabs keeps the result non-negative; for example with four tabs, tab 0
                // goes to (4 + 0 - 1) % 4 = 3.
                int tab = (mNumTabs + host.getCurrentTab() - 1) % mNumTabs;
                Log.d(TAG, "switch to tab:" + tab + " mNumTabs:" + mNumTabs);
                host.setCurrentTab(tab);
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {
            }
        });
        return outtoRight;
    }

    /**
     * These thin wrappers let the content observers below rebuild FinanceUtility's cached lists.
     */
    void buildAccount() {
        FinanceUtility.buildAccountList();
    }

    void buildPayee() {
        Log.d(TAG, "buildPayee");
        FinanceUtility.buildPayeeList();
    }

    void buildClass() {
        FinanceUtility.buildClassList();
    }

    void buildCurrencySymbol() {
        FinanceUtility.buildCurrencySymbolList();
    }

    void buildCurrencyHistory() {
        FinanceUtility.buildCurrencyHistoryList();
    }

    void buildCategory() {
        FinanceUtility.buildCategoryList();
    }

    void buildCategoryAccount() {
        FinanceUtility.buildCategoryAccountList();
    }

    /**
     * Re-reads the largest register seq after a register change so getNextRegisterId hands out the
     * following number.
     */
    private void queryRegisterId() {
        Cursor c = getContentResolver().query(FinanceDatabase.URI_REGISTER, new String[] { "max(seq)" }, null, null,
                null);
        if (c.moveToFirst()) {
            mRegisterSeq = c.getInt(0);
            Log.d(TAG, "Max register seq:" + mRegisterSeq);
        } else {
            Log.e(TAG, "Can't query maximum register seq!");
        }
        c.close();
    }

    /**
     * Held so onDestroy can unregister exactly the observers registered in
     * registerContentObservers.
     */
    ContentObserver payeeCo;
    ContentObserver classCo;
    ContentObserver accountCo;
    ContentObserver currencySymbolCo;
    ContentObserver currencyHistroyCo;
    ContentObserver categoryCo;
    ContentObserver registerCo;
    ContentObserver transactionCo;

    /**
     * Each observer is built with a null handler, so onChange is called directly instead of being
     * posted to the UI thread; each one skips its rebuild while mDisableDataObserver is true.
     */
    private class PayeeCO extends ContentObserver {
        public PayeeCO(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mDisableDataObserver == false) {
                Log.d(TAG, "Payee content changed!");
                buildPayee();
            }
        }
    }

    private class ClassCO extends ContentObserver {
        public ClassCO(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mDisableDataObserver == false) {
                Log.d(TAG, "Class content changed!");
                buildClass();
            }
        }
    }

    /**
     * An account change rebuilds the category-account list as well as the account list.
     */
    private class AccountCO extends ContentObserver {
        public AccountCO(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mDisableDataObserver == false) {
                Log.d(TAG, "Account content changed!");
                buildAccount();
                buildCategoryAccount();
            }
        }
    }

    private class CurrencySymbolCO extends ContentObserver {
        public CurrencySymbolCO(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mDisableDataObserver == false) {
                Log.d(TAG, "Currency content changed!");
                buildCurrencySymbol();
            }
        }
    }

    private class CurrencyHistoryCO extends ContentObserver {
        public CurrencyHistoryCO(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mDisableDataObserver == false) {
                Log.d(TAG, "Currency history content changed!");
                buildCurrencyHistory();
            }
        }
    }

    /**
     * A category change likewise rebuilds both the category-account list and the category list.
     */
    private class CategoryCO extends ContentObserver {
        public CategoryCO(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mDisableDataObserver == false) {
                Log.d(TAG, "Category content changed!");
                buildCategoryAccount();
                buildCategory();
            }
        }
    }

    /**
     * Refreshes mRegisterSeq first and only then returns the permit, so a caller blocked in
     * getNextRegisterId wakes up to the new maximum.
     */
    private class RegisterCO extends ContentObserver {
        public RegisterCO(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mDisableDataObserver == false) {
                Log.d(TAG, "Register content changed!");
                queryRegisterId();
                try {
                    Log.d(TAG, "Release mRegisterIdLock");
                    mRegisterIdLock.release();
                } catch (Exception e) {
                    Log.e(TAG, "Can't release semaphore!" + e.toString());
                }
            }
        }
    }

    /**
     * Rebuilds FinanceUtility's transaction map, the table that holds the pairs written by
     * checkDatabase.
     */
    private class TransactionCO extends ContentObserver {
        public TransactionCO(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mDisableDataObserver == false) {
                Log.d(TAG, "Transaction content changed!");
                FinanceUtility.buildTransactionMap();
            }
        }
    }

    /**
     * Registers one observer per table with notifyForDescendants set to true, so changes to row
     * URIs below each table URI also count.
     */
    protected void registerContentObservers() {
        long t1, t2;
        t1 = (new Date()).getTime();

        payeeCo = new PayeeCO(null);
        getContentResolver().registerContentObserver(FinanceDatabase.URI_PAYEE, true, payeeCo);
        classCo = new ClassCO(null);
        getContentResolver().registerContentObserver(FinanceDatabase.URI_CLASS, true, classCo);
        accountCo = new AccountCO(null);
        getContentResolver().registerContentObserver(FinanceDatabase.URI_ACCOUNT, true, accountCo);
        currencySymbolCo = new CurrencySymbolCO(null);
        getContentResolver().registerContentObserver(FinanceDatabase.URI_CURRENCY, true, currencySymbolCo);
        currencyHistroyCo = new CurrencyHistoryCO(null);
        getContentResolver().registerContentObserver(FinanceDatabase.URI_CURRENCY_HISTORY, true, currencyHistroyCo);
        categoryCo = new CategoryCO(null);
        getContentResolver().registerContentObserver(FinanceDatabase.URI_CATEGORY, true, categoryCo);
        registerCo = new RegisterCO(null);
        getContentResolver().registerContentObserver(FinanceDatabase.URI_REGISTER, true, registerCo);
        transactionCo = new TransactionCO(null);
        getContentResolver().registerContentObserver(FinanceDatabase.URI_TRANSACTION, true, transactionCo);

        t2 = (new Date()).getTime();
        Log.d(TAG, "buildDataSetList() consume [" + (t2 - t1) + "]ms");
    }

    /**
     * Blocks until the permit is free and returns mRegisterSeq + 1 without changing it; the
     * counter moves only when RegisterCO sees the insert. Example: with a maximum seq of 41 the
     * caller gets 42, and after its insert the observer sets 42 and frees the permit, so the next
     * caller gets 43. An interrupted wait is only logged and a number is still returned.
     */
    public static int getNextRegisterId() {
        try {
            Log.d(TAG, "Acquire mRegisterIdLock");
            mRegisterIdLock.acquire();
        } catch (Exception e) {
            Log.e(TAG, "Can't acquire semaphore!" + e.toString());
        }
        Log.d(TAG, "mRegisterSeq:" + (mRegisterSeq + 1));
        return mRegisterSeq + 1;
    }

    /**
     * Extension filter used by the file pickers; set by the database menu before each listing.
     */
    private static String FTYPE = ".db";
    private String mChosenFile;
    private String[] mFileList;
    private File mPath = new File(Environment.getExternalStorageDirectory() + APP_FOLDER);
    static TabHost mTabHost = null;
    private String[] mReportNameDesc;

    /**
     * Static so messages handled after a restart can still reach the dialog shown before it.
     */
    private static ProgressDialog mProgressDialog;

    /**
     * Inflates one tab header; an icon id of 0 shows the star drawable, which the optional fifth
     * tab uses.
     */
    View createTabIndicator(int label, int iconId) {
        final View v = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        final TextView tv = (TextView) v.findViewById(R.id.tvMsg);
        tv.setText(label);
        final ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
        if (iconId != 0) {
            iv.setBackgroundResource(iconId);
        } else {
            iv.setBackgroundResource(R.drawable.star);
        }
        return v;
    }

    void showToastShort(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    void showToastLong(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Appends a line of the form "revision:device model" to the remote tracks file. It downloads
     * the current file into a cache temp file, appends the line and uploads the result over the
     * old file. The append and upload run only when both the temp file and its stream were
     * created; errors are only logged.
     */
    void recordTracks(DropboxAPI<AndroidAuthSession> api, String rev) {
        File tmpFile = null;
        FileOutputStream fos = null;
        try {
            tmpFile = File.createTempFile("kafinance", "tmp", this.getCacheDir().getAbsoluteFile());
            fos = new FileOutputStream(tmpFile.getAbsolutePath());
            mDropboxApi.getFile(DROPBOX_TRACKS_FULL_PATH, null, fos, null);
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, "Error1:" + e.toString());
            FinanceUtility.closeQuietly(fos);
        }
        if (null != tmpFile && null != fos) {
            try {
                fos = new FileOutputStream(tmpFile.getAbsolutePath(), true);
                String s = rev;
                fos.write(new String(s + ":" + Build.MODEL + "\n").getBytes());
                fos.close();

                FileInputStream fis = new FileInputStream(tmpFile);
                DropboxAPI.UploadRequest request = api.putFileOverwriteRequest(DROPBOX_TRACKS_FULL_PATH, fis,
                        tmpFile.length(), null);
                if (null != request) {
                    request.upload();
                }
                fis.close();
            } catch (Exception e) {
                Log.e(TAG, "Error2:" + e.toString());
            }
        }
    }

    /**
     * Reads the flag from the "FinanceAccountView" preference file, the file HandleDropboxSync's
     * upload and reset paths also write through explicit names.
     */
    boolean isDatabaseModified() {
        return getSharedPreferences("FinanceAccountView", MODE_PRIVATE).getBoolean(KEY_DATABASE_MODIFIED, false);
    }

    int getLocalDbVersion() {
        return getSharedPreferences("FinanceAccountView", MODE_PRIVATE).getInt(KEY_LOCAL_DB_VERSION, -1);
    }

    /**
     * Returns the server file's revision number, -2 when the file is deleted or missing (HTTP
     * 404), and -1 when offline, not linked or on any other error. The number comes from the rev
     * string by dropping its last eight characters and reading the rest as hexadecimal; for
     * example "b" followed by eight characters gives 11. When found, the modified time and size
     * are appended to the given builders.
     */
    int getServerDbVersion(StringBuilder time, StringBuilder size) {
        try {
            if (FinanceUtility.isOnline()) {
                if (null != mDropboxApi && mDropboxApi.getSession().isLinked()) {
                    DropboxAPI.Entry entry = mDropboxApi.metadata(DROPBOX_FULL_PATH, 1, null, false, null);

                    if (entry.isDeleted) {
                        return -2;
                    } else {
                        if (null != time) {
                            time.append(entry.modified);
                        }
                        if (null != size) {
                            size.append("" + entry.bytes);
                        }
                        return Integer.parseInt(entry.rev.substring(0, entry.rev.length() - 8), 16);
                    }
                }
            } else {
                return -1;
            }
        } catch (DropboxServerException e) {
            if (e.error == 404)
                return -2;
        } catch (Exception e) {
            Log.e(TAG, "Error:" + e.getMessage());
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Decides how the local and server copies relate and acts on it, holding mDbSyncLock
     * throughout. It may upload or download inline, or post MSG_SHOW_DROPBOX_DIALOG so the user
     * chooses. When nothing needs doing it posts MSG_NORMAL_STARTUP if the UI is not built yet.
     */
    public class HandleDropboxSync implements Runnable {
        public void run() {
            Log.d(TAG, "HandleDropboxSync start!");
            Message msg = new Message();
            msg.what = MSG_NORMAL_STARTUP;
            synchronized (mDbSyncLock) {
                Log.d(TAG, "isOnline:" + FinanceUtility.isOnline() + " Dropbox enabled:"
                        + FinanceUtility.getDropboxSync());
                if (FinanceUtility.isOnline() && FinanceUtility.getDropboxSync()) {
                    StringBuilder serverModifiedTime = new StringBuilder();
                    StringBuilder serverSize = new StringBuilder();
                    File f = getDatabasePath(FinanceContentProvider.DATABASE_NAME);
                    SimpleDateFormat sdf = new SimpleDateFormat(MODIFIED_TIME_PATTERN, FinanceUtility
                            .getDisplayLocale());
                    sdf.setTimeZone(TimeZone.getDefault());
                    // The local time is taken from the database file's modification time on disk.
                    String localModifiedTime = sdf.format(new Date(f.lastModified()));

                    int serverRev = getServerDbVersion(serverModifiedTime, serverSize);

                    // The server time stays "N/A" when no metadata was returned or it cannot be
                    // parsed.
                    Date serverDate = RESTUtility.parseDate(serverModifiedTime.toString());
                    String serverTimeString = "N/A";
                    if (serverDate != null) {
                        serverTimeString = sdf.format(serverDate);
                    }
                    // An empty size (no metadata) becomes "0" so the Integer.valueOf call below
                    // can parse it.
                    if (serverSize.toString().compareTo("") == 0) {
                        serverSize.append("0");
                    }
                    int localRev = getLocalDbVersion();
                    DecimalFormat myFormatter = new DecimalFormat("###,###,###,##0");
                    String modfiyTime = getText(R.string.modified_time).toString();
                    String fileSize = getText(R.string.file_size).toString();
                    String serverInfo = modfiyTime + ": " + serverTimeString;
                    serverInfo += "\n" + fileSize + ": "
                            + myFormatter.format(Integer.valueOf(serverSize.toString())) + " bytes";
                    String localInfo = modfiyTime + ": " + localModifiedTime;
                    localInfo += "\n" + fileSize + ": " + myFormatter.format(f.length()) + " bytes";
                    // Case summary: a server file missing with a new or synced local file is
                    // uploaded, a never-linked local file with a server file asks, a newer local
                    // revision asks, a newer server revision asks when local changes exist and
                    // otherwise downloads silently, and equal revisions upload only if local
                    // changes exist.
                    boolean dbModified = isDatabaseModified();
                    Log.d(TAG, "serverRev:" + serverRev + " localRev:" + localRev + " data modified:" + dbModified);
                    if (localRev == -1 && serverRev == -2 && dbModified) {
                        // Initial database first time
                        new UploadRunnable().run();
                    } else if (localRev >= 0 && serverRev == -2) {
                        // first time upload to server
                        new UploadRunnable().run();
                    } else if (localRev == -1 && serverRev >= 1) {
                        // local file link to the first time, select download or
                        // upload
                        msg.what = MSG_SHOW_DROPBOX_DIALOG;
                        Bundle b = new Bundle();
                        b.putString("info", getText(R.string.not_yet_sync).toString());
                        b.putString("server", serverInfo);
                        b.putString("local", localInfo);
                        b.putString("mode", "1");
                        msg.setData(b);
                    } else if (localRev != -1 && serverRev >= 1) {
                        if (localRev > serverRev) {
                            // local file newer than server
                            msg.what = MSG_SHOW_DROPBOX_DIALOG;
                            Bundle b = new Bundle();
                            b.putString("info", getText(R.string.local_file_newer).toString());
                            b.putString("server", serverInfo);
                            b.putString("local", localInfo);
                            b.putString("mode", "1");
                            msg.setData(b);
                        } else if (localRev < serverRev && dbModified) {
                            // server file newer and local modified
                            msg.what = MSG_SHOW_DROPBOX_DIALOG;
                            Bundle b = new Bundle();
                            b.putString("info", getText(R.string.server_newer_local_modified).toString());
                            b.putString("server", serverInfo);
                            b.putString("local", localInfo);
                            b.putString("mode", "1");
                            msg.setData(b);
                        } else if (localRev < serverRev && dbModified == false) {
                            // server file newer and local doesn't modified
                            // just do silently download
                            new DownloadRunnable().run();
                            // -1 suppresses the message below because DownloadRunnable posts
                            // startup or restarts on its own.
                            msg.what = -1; // Simply not handle message
                        } else if (localRev == serverRev && dbModified) {
                            // local file modified but server is the same
                            new UploadRunnable().run();
                        } else {
                            // localRev == serverRev && dbModified == false,
                            // do nothing
                        }
                    }
                }
            }
            // The startup message is sent only before the UI exists, while the dialog message is
            // always sent.
            if (msg.what != -1) {
                if (msg.what == MSG_NORMAL_STARTUP) {
                    if (!mUiInitialed)
                        mHandler.sendMessage(msg);
                } else {
                    mHandler.sendMessage(msg);
                }
            }
            Log.d(TAG, "HandleDropboxSync finish!");
        }
    }

    /**
     * Makes sure the sync folder exists (an error because it already exists is only logged),
     * uploads the database over the remote copy, and posts MSG_NORMAL_STARTUP if the UI is not
     * built yet. It runs inline inside HandleDropboxSync or on its own thread from OptionHandler.
     */
    class UploadRunnable implements Runnable {
        public void run() {
            try {
                if (null != mDropboxApi && mDropboxApi.getSession().isLinked()) {
                    mDropboxApi.createFolder(DROPBOX_SYNC_FOLDER);
                }
            } catch (DropboxServerException e) {
                Log.d(TAG, "error code:" + e.error + " reason:" + e.reason + " location:" + e.location + " server:"
                        + e.server);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String path = DROPBOX_FULL_PATH;
            startUploadFile(mDropboxApi, path);
            if (!mUiInitialed) {
                Log.d(TAG, "UI not initial!");
                mHandler.sendEmptyMessage(MSG_NORMAL_STARTUP);
            }
        }

        /**
         * On a successful upload, stores the new revision number as the local version, clears the
         * modified flag and records the upload in the tracks file. On any exception the
         * preferences stay unchanged, so the next sync sees the same state and tries again.
         */
        void startUploadFile(DropboxAPI<AndroidAuthSession> api, String path) {
            SharedPreferences p = getSharedPreferences("FinanceAccountView", MODE_PRIVATE);
            FileInputStream fis = null;
            try {
                Log.d(TAG, "upload file!");
                File f = getDatabasePath(FinanceContentProvider.DATABASE_NAME);
                fis = new FileInputStream(f);
                DropboxAPI.UploadRequest request = api.putFileOverwriteRequest(path, fis, f.length(), null);
                if (request != null) {
                    Log.d(TAG, "start upload");
                    DropboxAPI.Entry entry = request.upload();
                    Log.d(TAG, "finish upload");
                    // Same revision decoding as getServerDbVersion: the last eight characters are
                    // dropped and the rest is parsed as hexadecimal.
                    int rev = Integer.parseInt(entry.rev.substring(0, entry.rev.length() - 8), 16);
                    if (rev >= 0) {
                        SharedPreferences.Editor e = p.edit();
                        e.putBoolean(KEY_DATABASE_MODIFIED, false);
                        e.commit();
                        e = p.edit();
                        e.putInt(KEY_LOCAL_DB_VERSION, rev);
                        e.commit();
                    }
                    recordTracks(api, entry.rev);
                }
            } catch (Exception ee) {
                Log.e(TAG, "Exception: " + ee.getMessage());
            } finally {
                FinanceUtility.closeQuietly(fis);
            }

        }
    }

    /**
     * Shows a spinner, downloads the server database into a cache temp file and copies it over the
     * live database file. The local version is stored only when the download succeeded; arg1 of
     * the finish message is 0 on success and -1 on failure. Afterwards the activity restarts if
     * the UI was already built, so it reloads from the new file, and otherwise startup continues.
     */
    class DownloadRunnable implements Runnable {
        public void run() {
            mHandler.sendEmptyMessage(MSG_DOWNLOAD_FROM_DROPBOX_START);

            Message msg = new Message();
            msg.what = MSG_DOWNLOAD_FROM_DROPBOX_FINISH;
            int rev = -1;
            FileOutputStream fos = null;
            try {
                File tmpFile = File.createTempFile("kafinance", "tmp", Finance_androidActivity.this.getCacheDir()
                        .getAbsoluteFile());
                fos = new FileOutputStream(tmpFile.getAbsolutePath());
                Log.d(TAG, "start download file");
                // The download goes to a temp file first so the live database is overwritten only
                // after the whole file has arrived.
                DropboxAPI.DropboxFileInfo finfo = mDropboxApi.getFile(DROPBOX_FULL_PATH, null, fos, null);
                DropboxAPI.Entry entry = finfo.getMetadata();
                Log.d(TAG, "finish download file");
                fos.close();
                FileInputStream fis = new FileInputStream(tmpFile);
                copyFile(fis, new FileOutputStream(getDatabasePath(FinanceContentProvider.DATABASE_NAME)));
                rev = Integer.parseInt(entry.rev.substring(0, entry.rev.length() - 8), 16);
                msg.arg1 = 0;
            } catch (Exception e) {
                msg.arg1 = -1;
                FinanceUtility.closeQuietly(fos);
            }
            if (msg.arg1 >= 0) {
                SharedPreferences.Editor e = FinanceUtility.getPreferences().edit();
                e.putInt(KEY_LOCAL_DB_VERSION, rev);
                e.commit();
            }
            mHandler.sendMessage(msg);
            if (mUiInitialed) {
                restartFinance();
            } else {
                mHandler.sendEmptyMessage(MSG_NORMAL_STARTUP);
            }
        }
    }

    /**
     * Closing the sync dialog without a choice still lets startup continue when the UI is not
     * built yet.
     */
    class CancelHandler implements FinanceDropboxSyncDialog.ActionClickInterface {
        public void onClick(int action) {
            if (!mUiInitialed) {
                mHandler.sendEmptyMessage(MSG_NORMAL_STARTUP);
            }
        }
    }

    /**
     * Action 0 downloads and any other action uploads, each on its own thread because both use the
     * network.
     */
    class OptionHandler implements FinanceDropboxSyncDialog.ActionClickInterface {
        public void onClick(int action) {
            if (action == 0) {
                new Thread(null, new DownloadRunnable(), "").start();
            } else {
                new Thread(null, new UploadRunnable(), "").start();
            }
        }
    }

    /**
     * Compares the entered code with the stored amount lock password, or a built-in default when
     * none is stored; a match unlocks amounts, refreshes the menu item and returns true.
     */
    class AmountLockAction implements FinanceNumLockDialog.ActionClickInterface {
        public boolean onClick(String s) {
            boolean result = false;
            SharedPreferences p = FinanceUtility.getPreferences();
            String pass = p.getString("Options-amount lock password", "928");
            if (s.equals(pass)) {
                FinanceUtility.setAmountLockState(false);
                setAmountLockState();
                showToastShort(getText(R.string.password_correct).toString());
                result = true;
            } else {
                showToastShort(getText(R.string.password_wrong).toString());
            }
            return result;
        }
    }

    /**
     * Tracks whether the screen was turned off while the app was running; onResume reads
     * mWasScreenOn to relock amounts.
     */
    class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                mWasScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                mWasScreenOn = true;
            }
        }
    }

    public static boolean mWasScreenOn = true;

    /**
     * Returns the stored key and secret, or null unless both are present.
     */
    private String[] getKeys() {
        SharedPreferences prefs = getSharedPreferences("FinanceAccountView", MODE_PRIVATE);
        String key = prefs.getString(KEY_DROPBOX_KEY_NAME, null);
        String secret = prefs.getString(KEY_DROPBOX_SECRET_KEY_NAME, null);
        String[] ret = null;
        if (key != null && secret != null) {
            ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
        }
        return ret;
    }

    private void storeKeys(String key, String secret) {
        // Save the access key for later
        SharedPreferences prefs = getSharedPreferences("FinanceAccountView", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_DROPBOX_KEY_NAME, key);
        edit.putString(KEY_DROPBOX_SECRET_KEY_NAME, secret);
        edit.commit();
    }

    /**
     * Writing null values removes both entries, so getKeys then returns null and the next session
     * starts unlinked.
     */
    private void clearKeys() {
        SharedPreferences prefs = getSharedPreferences("FinanceAccountView", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_DROPBOX_KEY_NAME, null);
        edit.putString(KEY_DROPBOX_SECRET_KEY_NAME, null);
        edit.commit();
    }

    /**
     * With stored tokens the session is created already linked, so no login is needed; without
     * them it starts unlinked and MSG_CREATE_DROPBOX_API begins authentication. Both use
     * app-folder access.
     */
    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session;

        String[] stored = getKeys();
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, Session.AccessType.APP_FOLDER, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, Session.AccessType.APP_FOLDER);
        }

        return session;
    }

}
