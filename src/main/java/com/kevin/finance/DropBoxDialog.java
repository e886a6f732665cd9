/*
 * Activity that copies the app's database to the app folder of a Dropbox account, or lets the user
 * choose a file there to download, depending on the isExport extra. onCreate builds the session
 * from stored tokens and starts authentication if it is not linked. onResume completes the login,
 * saves the tokens and enables OK; in import mode it also starts DownloadList to fill the list. OK
 * runs checkContent and then processImportExport, which starts DropBoxUpload or DropBoxDownload.
 * The background tasks report back through mHandler, which finishes the activity on success, and
 * the static mApi is shared by every instance.
 */
package com.kevin.finance;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DropBoxDialog extends Activity
{
    /**
     * Preference keys under which storeKeys saves the access token pair and getKeys reads it back.
     */
    public static final String KEY_DROPBOX_SECRET_KEY_NAME = "DB_SKN";
    public static final String KEY_DROPBOX_KEY_NAME = "DB-KN";
    static final String TAG = "DropBoxDialog";
    /**
     * Codes that the upload, download and list tasks post to mHandler; handleMessage switches on
     * them.
     */
    public static final int MSG_DOWNLOAD_LIST_FAIL = 4;
    public static final int MSG_DOWNLOAD_FILE_FAIL = 5;
    final static private String APP_KEY = "YOUR_APP_KEY";
    final static private String APP_SECRET = "YOUR_APP_SECRET";
    final static public int MSG_UPLOAD_SUCCESS = 0;
    final static public int MSG_DOWNLOAD_LIST_SUCCESS = 1;
    final static public int MSG_DOWNLOAD_FILE_SUCCESS = 2;
    final static public int MSG_UPLOAD_FAIL = 3;
    
    /**
     * True for export; onCreate overwrites it from the intent.
     */
    boolean mExportMode = true;
    SimpleAdapter mAdapter = null;
    /**
     * Rows shown in mListView, each holding a "name" and a "time"; processImportExport indexes it
     * with the list's checked position, so the two must stay in step.
     */
    List<HashMap<String, String>> mList = null;
    boolean mLoggedin = false;
    
    EditText mEtFileName;
    ListView mListView;
    LinearLayout mLLImport;
    LinearLayout mLLExport;
    Button mBtnOK;


    /**
     * Created during construction on the main thread, so it handles messages on the UI thread and
     * may touch views posted from the worker tasks.
     */
    Handler mHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
            case MSG_UPLOAD_SUCCESS:
                // RESULT_OK (-1) reports an upload, while result code 1 below reports a download,
                // so the caller can tell them apart.
                DropBoxDialog.this.setResult(RESULT_OK);
                DropBoxDialog.this.finish();
                break;
            case MSG_DOWNLOAD_FILE_SUCCESS:
                DropBoxDialog.this.setResult(1);
                DropBoxDialog.this.finish();
                break;
            // The failure cases only log; the list failure is the only one that also shows a
            // toast, and none of them closes the activity.
            case MSG_DOWNLOAD_FILE_FAIL:
                Log.e(TAG, "Can't upload file!!");
                break;
            case MSG_DOWNLOAD_LIST_FAIL:
                Log.e(TAG, "Can't upload file!!");
                DropBoxDialog.this.showToast("Can't list files!!");
                break;
            case MSG_UPLOAD_FAIL:
                Log.e(TAG, "Can't upload file!!");
                break;
            // Takes the list that DownloadList built on its worker thread, stores it in mList and
            // shows it.
            case MSG_DOWNLOAD_LIST_SUCCESS:
                {
                    mList = (List<HashMap<String, String>>) msg.obj;
                    // The single-choice row layout gives the list a checked item; "name" and
                    // "time" fill text1 and text2.
                    SimpleAdapter adapter = new SimpleAdapter(DropBoxDialog.this,
                            mList, android.R.layout.simple_list_item_single_choice,
                            new String[]{"name", "time"},
                            new int[]{android.R.id.text1, android.R.id.text2});
                    mListView.setAdapter(adapter);
                    break;
                }
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so that the inflated views use it.
        this.setTheme(Finance_androidActivity.mThemeId);
        this.setContentView(R.layout.dropbox_dialog);
        Bundle extras = getIntent().getExtras();
        // getExtras may return null when the intent has no extras; export is then used.
        mExportMode = (extras == null) || extras.getBoolean("isExport", true);
        // Because mApi is static, this session is used only when no earlier instance has created
        // the API.
        AndroidAuthSession session = buildSession();
        
        if (mApi == null)
        {
            mApi = new DropboxAPI<AndroidAuthSession>(session);
        }
        // Leaves for Dropbox's login screen; the result is picked up in onResume when this
        // activity returns.
        if (!mApi.getSession().isLinked())
            mApi.getSession().startAuthentication(DropBoxDialog.this);

        mEtFileName = (EditText)this.findViewById(R.id.editText1);
        mEtFileName.setText(FinanceUtility.defaultBackupFileName());
        
        mListView = (ListView)this.findViewById(R.id.listView1);
        mLLImport = (LinearLayout)this.findViewById(R.id.llImport);
        mLLExport = (LinearLayout)this.findViewById(R.id.llExport);
        // Only one section is shown: the file-name field for export, or the file list for import.
        if (mExportMode)
        {
            mLLImport.setVisibility(View.GONE);
            mLLExport.setVisibility(View.VISIBLE);
        }
        else
        {
            mLLImport.setVisibility(View.VISIBLE);
            mLLExport.setVisibility(View.GONE);
        }
        
        mBtnOK = (Button)this.findViewById(R.id.button1);
        mBtnOK.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Nothing is started unless the input for the current mode is valid.
                if (checkContent())
                {
                    processImportExport();
                }
            }});
        
        // The second button closes the dialog without setting a result.
        Button button = (Button)this.findViewById(R.id.button2);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                DropBoxDialog.this.finish();
        }});
    }
    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then flushes and closes both
     * streams itself, so the caller must not use them afterwards.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
        out.flush();
        out.close();
        in.close();
    }
    void processImportExport()
    {
        if (mExportMode)
        {
            Log.d(TAG, "Exporting ...");
            // The backup is first written to the cache directory under the name the user typed,
            // and that copy is what gets uploaded.
            File file = new File(getCacheDir() + "/" + mEtFileName.getText().toString());
            InputStream in = null;
            OutputStream out = null;
            try
            {
                in = new FileInputStream(getDatabasePath(FinanceContentProvider.DATABASE_NAME));
                out = new FileOutputStream(file.getAbsoluteFile());
                copyFile(in, out);
            }
            catch(Exception e)
            {
                // If the copy fails, both streams are closed and the method returns, so no upload
                // starts.
                FinanceUtility.closeQuietly(in);
                FinanceUtility.closeQuietly(out);
                showToast("File copy failed!!" + e.getMessage());
                return ;
            }
            // The upload goes to the root of the app folder.
            DropBoxUpload task = new DropBoxUpload(DropBoxDialog.this, mApi, "/", file, mHandler);
            task.execute();
        }
        else
        {
            // checkContent has already ensured that mList is non-empty and a row is checked, so
            // this index is valid.
            HashMap<String, String> map = mList.get(mListView.getCheckedItemPosition());
            DropBoxDownload task = new DropBoxDownload(DropBoxDialog.this, mApi, map.get("name"), mHandler);
            task.execute();
        }
    }
    void showToast(String msg)
    {
        Toast error = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        error.show();
    }
    boolean checkContent()
    {
        if (mExportMode)
        {
            // A name that is empty after trimming blocks the export and shows a toast.
            if (mEtFileName.getText().toString().trim().compareTo("") == 0)
            {
                showToast(getText(R.string.export_database).toString());
                return false;
            }
        }
        else
        {
            // Import needs a loaded, non-empty list and a checked row.
            if ((mList == null) || mList.size() <= 0 || mListView.getCheckedItemPosition() == -1)
            {
                showToast(getText(R.string.no_file_selected).toString() + "!");
                return false;
            }
        }
        return true;
    }
    /**
     * Returns the stored key and secret, or null unless both are present.
     */
    private String[] getKeys() {
        String[] ret = null;
        SharedPreferences prefs = this.getSharedPreferences("FinanceAccountView", MODE_PRIVATE);
        String key = prefs.getString(KEY_DROPBOX_KEY_NAME, null);
        String secret = prefs.getString(KEY_DROPBOX_SECRET_KEY_NAME, null);
        if (key != null && secret != null)
        {
            ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
        }
        return ret;
    }

    /**
     * commit writes synchronously, so the tokens are saved before onResume continues.
     */
    private void storeKeys(String key, String secret) {
        // Save the access key for later
        SharedPreferences prefs = this.getSharedPreferences("FinanceAccountView", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_DROPBOX_KEY_NAME, key);
        edit.putString(KEY_DROPBOX_SECRET_KEY_NAME, secret);
        edit.commit();
    }

    /**
     * Shared by every instance of the activity, so a session linked once is kept for later
     * openings.
     */
    static DropboxAPI<AndroidAuthSession> mApi = null;
        
    private AndroidAuthSession buildSession() {
        
        // The app-folder access type limits every path used here to the app's own folder.
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session;

        String[] stored = getKeys();
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            // When stored tokens exist, the session is built with them and is already linked, so
            // onCreate skips authentication.
            session = new AndroidAuthSession(appKeyPair, Session.AccessType.APP_FOLDER, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, Session.AccessType.APP_FOLDER);
        }

        return session;
    }
    /**
     * Runs again after the Dropbox login screen returns; each resume in import mode with a linked
     * session also reloads the file list.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        if (mApi != null)
        {
            AndroidAuthSession session = mApi.getSession();
            if (session.isLinked())
            {
                mBtnOK.setEnabled(true);
                if (!mExportMode)
                {
                    DownloadList task = new DownloadList(mApi, "/", mListView);
                    task.execute();
                }
            }
            else
            {
                // authenticationSuccessful is true only after returning from a login that
                // succeeded; finishAuthentication must then be called before the tokens can be
                // read.
                if (session.authenticationSuccessful())
                {
                    try
                    {
                        // Mandatory call to complete the auth
                        session.finishAuthentication();

                        // Store it locally in our app for later use
                        TokenPair tokens = session.getAccessTokenPair();
                        storeKeys(tokens.key, tokens.secret);
                        mBtnOK.setEnabled(true);
                        if (!mExportMode)
                        {
                            DownloadList task = new DownloadList(mApi, "/", mListView);
                            task.execute();
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        showToast("Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
                        Log.i(TAG, "Error authenticating", e);
                    }
                }
            }
        }
    }
    @Override
    public void onPause()
    {
        super.onPause();
    }
    /**
     * Lists the root of the app folder on a worker thread and posts the resulting rows to the
     * outer mHandler rather than returning them.
     */
    class DownloadList extends AsyncTask<Void, Long, Boolean>
    {
        DropboxAPI<?> mApi;
        String       mPath;
        ListView mView;

        public DownloadList(DropboxAPI<AndroidAuthSession> api,
                String dropboxPath, ListView view) {
            mApi = api;
            mPath = dropboxPath;
            mView = view;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Get the metadata for a directory
                DropboxAPI.Entry dirent = mApi.metadata("/", 1000, null, true, null);
                // A new list is built here, on the worker thread, and handed to the UI thread.
                List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                // Make a list of every entry in it
                for (DropboxAPI.Entry ent: dirent.contents) 
                {
                    // Each entry becomes one row holding its file name and the modified string
                    // exactly as the API returns it.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("name", ent.fileName());
                    map.put("time", ent.modified);
                    list.add(map);
                }
                
                // The list travels as the message object, so it is read on the UI thread only
                // after the loop has finished building it.
                mHandler.obtainMessage(MSG_DOWNLOAD_LIST_SUCCESS, list).sendToTarget();
                return true;

            } catch (DropboxException e) {
                e.printStackTrace();
            }
            // This line is reached only when the Dropbox call throws.
            mHandler.sendEmptyMessage(MSG_DOWNLOAD_LIST_FAIL);
            // On failure it returns null and sends a failure message, so the list stays as it was.
            return null;
        }
    }
}
