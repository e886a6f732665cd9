/*
 * The upload is one blocking overwrite request made on the AsyncTask worker thread. Success or
 * failure goes to the handler as a message and also comes back as the Boolean result.
 */
package com.kevin.finance;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.io.FileInputStream;

/**
 * Uploads a file into a Dropbox folder in the background, replacing a file of the same name, and
 * reports MSG_UPLOAD_SUCCESS or MSG_UPLOAD_FAIL of DropBoxDialog to the handler.
 */
public class DropBoxUpload extends AsyncTask<Void, Long, Boolean>
{
    static final String TAG = "DropBoxUpload";
    DropboxAPI<?> mApi;
    String mPath;
    File mFile;
    Handler mHandler;

    public DropBoxUpload(Context context, DropboxAPI<?> api, String dropboxPath, File file, Handler handler)
    {
        mApi = api;
        mPath = dropboxPath;
        mFile = file;
        mHandler = handler;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            FileInputStream fis = new FileInputStream(mFile);
            try
            {
                // The remote name is mPath joined directly to the local file name, so mPath needs
                // a trailing slash: "/" with "finance.db" gives "/finance.db". The file length is
                // passed as the size of the stream.
                mApi.putFileOverwriteRequest(mPath + mFile.getName(), fis, mFile.length(), null).upload();
            }
            finally
            {
                // The input stream is closed whether or not the upload throws.
                fis.close();
            }
            mHandler.sendEmptyMessage(DropBoxDialog.MSG_UPLOAD_SUCCESS);
            return true;
        }
        catch (Exception e)
        {
            // Any exception, including a missing local file, leads to the fail message.
            Log.e(TAG, "Upload failed: " + e);
            mHandler.sendEmptyMessage(DropBoxDialog.MSG_UPLOAD_FAIL);
            return false;
        }
    }
}
