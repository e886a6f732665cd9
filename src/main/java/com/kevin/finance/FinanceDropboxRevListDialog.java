/*
 * Shows a dialog that lists earlier Dropbox revisions of the synced database and restores the one
 * the user picks. The constructor starts a DownloadList worker thread. That thread reads a
 * revision-to-device map from a tracks file, fills mListContent with one row map per revision, and
 * posts MSG_LIST_DOWNLOADED to mHandler, which builds the adapter and enables OK. OK starts a
 * RestoreFile thread, which restores the row at mSelectedIndex and posts success or failure back
 * to mHandler. mSelectedIndex is shared by the list click listener, the adapter's radio buttons
 * and RestoreFile.
 */
package com.kevin.finance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.RESTUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class FinanceDropboxRevListDialog extends Dialog {
    static final String TAG = "FinanceDropboxRevListDialog";
    /**
     * Message codes the worker threads post to mHandler. The handler is built with no looper
     * argument, so it runs on the thread that constructs the dialog, and the view updates it makes
     * happen there.
     */
    static final int MSG_LIST_DOWNLOADED = 0;
    static final int MSG_LIST_DOWNLOAD_FAIL = 1;
    static final int MSG_RESTORE_SUCCESS = 2;
    static final int MSG_RESTORE_FAIL = 3;
    
    Context mContext;
    DropboxAPI mApi;
    /**
     * Each row map holds the keys rev, time, version, size and device. DownloadList fills it on a
     * worker thread before posting MSG_LIST_DOWNLOADED, and the adapter and RestoreFile read it
     * afterwards.
     */
    List<Map<String, String>> mListContent; 
    SingleSelectSimpleAdapter mAdapter;
    Handler mParentHandler;
    ListView mListView;
    Button mBtnOk;
    Button mBtnCancel;
    /**
     * A value of -1 means no row is chosen. RestoreFile does nothing unless the value is a valid
     * index into mListContent.
     */
    int mSelectedIndex = -1;
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case MSG_LIST_DOWNLOADED:
                // The order of the from array matters, because getView reads mFrom[0] to mFrom[3]
                // by position rather than by key.
                mAdapter = new SingleSelectSimpleAdapter(mContext, mListContent,R.layout.dropbox_rev_list_item,
                        new String[] {"version","time","size","device"},
                        new int[]{ R.id.tvMsg,R.id.tvModifyTime,R.id.tvSize,R.id.tvDevice});
                mListView.setAdapter(mAdapter);
                // OK stays disabled until this point, so a restore cannot start before rows exist.
                mBtnOk.setEnabled(true);
                break;
            case MSG_LIST_DOWNLOAD_FAIL:
                // On failure the progress bar is hidden and the error text is shown in place of
                // the list, and OK stays disabled.
                ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
                pb.setVisibility(View.INVISIBLE);
                TextView tv = (TextView)findViewById(R.id.textView2);
                String error = msg.getData().getString("error");
                tv.setText("Error: " + error);
                break;
            case MSG_RESTORE_SUCCESS:
                // The parent is asked to restart only after the user confirms this alert.
                new AlertDialog.Builder(mContext)
                .setMessage(R.string.restore_success)
                .setTitle(R.string.information)
                .setPositiveButton(mContext.getText(android.R.string.ok),
                        new OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                // ask the parent to reload after the restore
                                mParentHandler.sendEmptyMessageDelayed(Finance_androidActivity.MSG_RESTART_APP,50);
                                dismiss();
                            }
                        })
                .show();
                break;
            case MSG_RESTORE_FAIL:
                // A failed restore only shows this alert and closes the dialog.
                new AlertDialog.Builder(mContext)
                .setMessage(R.string.restore_fail)
                .setTitle(R.string.information)
                .setPositiveButton(mContext.getText(android.R.string.ok),
                        new OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                dismiss();
                            }
                        })
                .show();
                break;
            }
        }
    };
    
    public FinanceDropboxRevListDialog(Context context, DropboxAPI api,Handler handler) {
        super(context);
        this.setContentView(R.layout.dropbox_rev_list);
        mContext = context;
        mApi = api;
        mParentHandler = handler;
        mListContent = new ArrayList<Map<String, String>>();
        mListView = (ListView)findViewById(R.id.listView1);
        LinearLayout ll = (LinearLayout)findViewById(R.id.emptyView);
        mListView.setEmptyView(ll);
        mBtnOk = (Button)findViewById(R.id.button1);
        mBtnOk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The restore is a network call, so it runs on a worker thread and reports back
                // through mHandler.
                new Thread(null, new RestoreFile(),"").start();
            }
        });
        mBtnCancel = (Button)findViewById(R.id.button2);
        mBtnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }            
        });
        mBtnOk.setEnabled(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Records the tapped position and redraws the list, so getView checks the radio
                // button on that row only.
                mSelectedIndex = arg2;
                mAdapter.notifyDataSetChanged();
            }          
        });
        // The list download starts as soon as the dialog is built, while the empty view shows in
        // place of the list.
        new Thread(null, new DownloadList(),"").start();
    }
    void showToast(String msg){
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    class RestoreFile implements Runnable{
        @Override
        public void run() {
            // When offline or not linked, no message is posted and the dialog stays as it is.
            if(FinanceUtility.isOnline() && mApi.getSession().isLinked()){
                try{
                    // An out-of-range index, including -1 when nothing is chosen, is skipped with
                    // no message.
                    if(mSelectedIndex>=0 && mSelectedIndex<mListContent.size()){
                        String rev = mListContent.get(mSelectedIndex).get("rev");
                        DropboxAPI.Entry entry = mApi.restore("/sync/kainfnace_sync.db",rev);
                        Log.d(TAG,"Rev:"+entry.rev+" modified:"+entry.modified+" clientMtime:"+entry.clientMtime);
                        mHandler.sendEmptyMessage(MSG_RESTORE_SUCCESS);
                    }
                }catch(Exception e){
                    Message msg = new Message();
                    msg.what = MSG_RESTORE_FAIL;
                    Bundle bundle = new Bundle();
                    bundle.putString("error", e.toString());
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            }
        }
        
    }
    class DownloadList implements Runnable{
        @Override
        public void run() {
            if(FinanceUtility.isOnline() && mApi.getSession().isLinked()){
                // maps a revision to the device that uploaded it
                HashMap<String,String> rev2dev = new HashMap<String,String>();
                File tmp = null;
                try{
                    // The tracks file is written to a temp file in the cache dir, which the
                    // finally block deletes even if parsing fails.
                    tmp = File.createTempFile("kafinance", "tmp", mContext.getCacheDir().getAbsoluteFile());
                    FileOutputStream fos = new FileOutputStream(tmp.getAbsolutePath());
                    try{
                        // The output stream is closed before the file is read back, so the reader
                        // sees all downloaded bytes.
                        mApi.getFile("/sync/tracks",null,fos,null);
                    }finally{
                        fos.close();
                    }
                    BufferedReader br = new BufferedReader(new FileReader(tmp));
                    try{
                        String lineStr;
                        while ((lineStr = br.readLine()) != null) {
                            // Each line is expected as "rev:device", so "abc123:Phone" maps abc123
                            // to Phone. Text after a second colon is dropped. A line with no colon
                            // throws, which ends parsing and keeps only the lines read before it.
                            String[] sa = lineStr.split(":");
                            rev2dev.put(sa[0].trim(), sa[1].trim());
                            Log.d(TAG,"[0]:"+sa[0]+" [1]:"+sa[1]);
                        }
                    }finally{
                        br.close();
                    }
                }catch (Exception e) {
                    Log.e(TAG,"Error:"+e.toString());
                }finally{
                    if(tmp != null){
                        tmp.delete();
                    }
                }
                try{
                    // Asks for at most 100 revisions of the database file.
                    List<Entry> list = mApi.revisions("/sync/kainfnace_sync.db",100);
                    // The loop starts at index 1, so the first entry in the returned list is never
                    // shown.
                    for(int i=1;i<list.size();i++){
                        Entry entry = list.get(i);
                        Map<String, String> mapEntry = new HashMap<String, String>();
                        mapEntry.put("rev", entry.rev);
                        
                        Date d = RESTUtility.parseDate(entry.modified);
                        // The modified time is parsed and reformatted in the display locale and
                        // the device's default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss",FinanceUtility.getDisplayLocale());
                        sdf.setTimeZone(TimeZone.getDefault());
                        mapEntry.put("time", sdf.format(d));
                        
                        String rev = entry.rev.trim();
                        // The version number is the hex value of rev with its last 8 characters
                        // removed. For example, "1a2b3c4d5e" becomes "1a", which is 26. A rev of 8
                        // characters or fewer, or a prefix larger than int, throws, which the
                        // catch below turns into MSG_LIST_DOWNLOAD_FAIL.
                        String revisison = entry.rev.substring(0, entry.rev.length()-8);
                        int version = Integer.parseInt(revisison,16);
                        mapEntry.put("version", version+"");
                        mapEntry.put("size", entry.size);
                        
                        // The lookup uses the trimmed rev, which matches the trimmed keys stored
                        // from the tracks file.
                        if(rev2dev.containsKey(rev)){
                            mapEntry.put("device", rev2dev.get(rev));
                        }else {
                            mapEntry.put("device", "N/A");
                        }
                        // Deleted revisions are built but not added to the list.
                        if(!entry.isDeleted){
                            mListContent.add(mapEntry);
                        }
                    }
                    mHandler.sendEmptyMessage(MSG_LIST_DOWNLOADED);
                }catch(Exception e){
                    Message msg = new Message();
                    msg.what = MSG_LIST_DOWNLOAD_FAIL;
                    Bundle bundle = new Bundle();
                    bundle.putString("error", e.toString());
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            }
        }
    }
    
    /**
     * Binds rows itself through a ViewHolder and checks the radio button only on the row whose
     * position equals the dialog's mSelectedIndex.
     */
    class SingleSelectSimpleAdapter extends SimpleAdapter{
        private LayoutInflater mInflater;
        List<? extends Map<String, ?>> mData;
        String[] mFrom;
        int[] mTo;
        int mResource;
        
        public SingleSelectSimpleAdapter(Context context,List<? extends Map<String, ?>> data,
                int resource, String[] from, int[] to)
        {
            super(context,data,resource, from, to);
            // The constructor arguments are kept in its own fields because getView below reads
            // them directly instead of using SimpleAdapter's binding.
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mResource = resource;
            mData = data;
            mFrom = from;
            mTo = to;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches child views only for new rows, and recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(mResource, null);
                holder = new ViewHolder();
                holder.textRev = (TextView) convertView.findViewById(R.id.tvMsg);
                holder.textTime = (TextView) convertView.findViewById(R.id.tvModifyTime);
                holder.textSize = (TextView) convertView.findViewById(R.id.tvSize);
                holder.textDevice = (TextView) convertView.findViewById(R.id.tvDevice);
                holder.button = (RadioButton)convertView.findViewById(R.id.radioButton1);
                
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Slot 0 of the from array is shown with an "ID:" prefix. Slots 1 to 3 get labels from
            // string resources, with time on a new line after its label.
            String rev = (String) mData.get(position).get(mFrom[0]);
            holder.textRev.setText("ID:"+rev);
            holder.textTime.setText(mContext.getText(R.string.modified_time).toString()+":\n"+(String)mData.get(position).get(mFrom[1]));
            holder.textSize.setText(mContext.getText(R.string.file_size).toString()+":"+(String)mData.get(position).get(mFrom[2]));
            holder.textDevice.setText(mContext.getText(R.string.come_from).toString()+":"+(String)mData.get(position).get(mFrom[3]));
            // The checked state is set on every bind because recycled views keep the state of the
            // row they last showed.
            if(mSelectedIndex==position){
                holder.button.setChecked(true);
            }else
                holder.button.setChecked(false);
            
            return convertView;
        }
        class ViewHolder {
            public TextView textRev;
            public TextView textTime;
            public TextView textSize;
            public TextView textDevice;
            public RadioButton button;
        }

    }
}
