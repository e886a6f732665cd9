/*
 * Work runs in doInBackground on the AsyncTask worker thread, and the outcome reaches the caller
 * only through the handler message sent from that thread; the returned Boolean says the same thing
 * for onPostExecute. The work has two steps. First the remote file is written to a temporary file.
 * Then that file is copied byte for byte over the database file. The temporary file is deleted on
 * success and on failure.
 */
package com.kevin.finance;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a backup file from the Dropbox app folder root in the background and copies it over the
 * app's database, then reports MSG_DOWNLOAD_FILE_SUCCESS or MSG_DOWNLOAD_FILE_FAIL of DropBoxDialog
 * to the handler. The file is first fetched into the cache directory, so a failed download leaves the
 * database untouched.
 */
public class DropBoxDownload extends AsyncTask<Void, Long, Boolean>
{
    static final String TAG = "DropBoxDownload";
    Context mContext;
    DropboxAPI<?> mApi;
    String mFileName;
    Handler mHandler;

    public DropBoxDownload(Context context, DropboxAPI<?> api, String fileName, Handler handler)
    {
        mContext = context;
        mApi = api;
        mFileName = fileName;
        mHandler = handler;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        File tmp = null;
        try
        {
            // If creating the temporary file throws, tmp stays null and the finally block skips
            // the delete.
            tmp = File.createTempFile("kafinance", "tmp", mContext.getCacheDir().getAbsoluteFile());
            FileOutputStream fos = new FileOutputStream(tmp);
            try
            {
                // The remote path is the root slash plus the bare file name. No revision and no
                // progress listener are passed.
                mApi.getFile("/" + mFileName, null, fos, null);
            }
            finally
            {
                // The stream is closed before the temporary file is read back, so every downloaded
                // byte is on disk before the copy starts.
                fos.close();
            }
            InputStream in = new FileInputStream(tmp);
            try
            {
                // Opening this stream replaces the whole database file. The loop then copies the
                // temporary file into it in 1024-byte chunks until read returns -1.
                OutputStream out = new FileOutputStream(mContext.getDatabasePath(FinanceContentProvider.DATABASE_NAME));
                try
                {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                in.close();
            }
            // The success message goes out only after both copy streams are closed.
            mHandler.sendEmptyMessage(DropBoxDialog.MSG_DOWNLOAD_FILE_SUCCESS);
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Download failed: " + e);
            // Any exception lands here and sends the fail message: from creating the temporary
            // file, from the download or from the copy.
            mHandler.sendEmptyMessage(DropBoxDialog.MSG_DOWNLOAD_FILE_FAIL);
            return false;
        }
        finally
        {
            // This runs after the return value is chosen, so the temporary file is removed on both
            // paths.
            if (tmp != null)
                tmp.delete();
        }
    }
}
