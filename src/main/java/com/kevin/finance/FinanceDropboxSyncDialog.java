/*
 * Shows a sync choice dialog with a message, server and local info texts, and two radio buttons.
 * The mode passed in can preselect one radio and disable the other. Both buttons pass the current
 * choice to an optional listener and then dismiss. The value passed is MODE_BOTH when the server
 * radio is checked and MODE_SERVER_ONLY otherwise, the same mapping getSelection uses.
 */
package com.kevin.finance;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

public class FinanceDropboxSyncDialog extends Dialog {
    static final String TAG = "FinanceDropboxSyncDialog";
    
    public static final int MODE_BOTH = 0;
    public static final int MODE_SERVER_ONLY = 1;
    public static final int MODE_LOCAL_ONLY = 2;
    
    TextView mTvMsg;
    TextView mTvServer;
    TextView mTvLocal;
    ActionClickInterface mOkListener;
    ActionClickInterface mCancelListener;
    RadioButton mRbServer, mRbLocal;
    
    public FinanceDropboxSyncDialog(Context context,int mode, String msg,String serverInfo, String localInfo) {
        super(context);
        this.setContentView(R.layout.dropbox_sync);
        this.setTitle("Sync");
        Log.d(TAG,"FinanceDropboxSyncDialog start!");
        mTvServer = (TextView)findViewById(R.id.textView2);
        mTvLocal = (TextView)findViewById(R.id.textView3);
        mTvMsg = (TextView)findViewById(R.id.textView1);
        mTvMsg.setText(msg);
        mTvServer.setText(serverInfo);
        mTvLocal.setText(localInfo);
        // button2 reports to the OK listener, and button1 below reports to the cancel listener.
        Button btn = (Button)findViewById(R.id.button2);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mOkListener!=null){
                    // mRbServer is assigned further down in this constructor, before any click can
                    // run, so it is set by the time this code runs.
                    mOkListener.onClick(mRbServer.isChecked()?MODE_BOTH:MODE_SERVER_ONLY);
                    dismiss();
                }else {
                    dismiss();
                }
            }
        });
        Button btn1 = (Button)findViewById(R.id.button1);
        btn1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mCancelListener!=null){
                    mCancelListener.onClick(mRbServer.isChecked()?MODE_BOTH:MODE_SERVER_ONLY);
                    dismiss();
                }else {
                    dismiss();
                }
            }
        });
        mRbServer = (RadioButton)findViewById(R.id.radio0);
        mRbLocal = (RadioButton)findViewById(R.id.radio1);
        // MODE_BOTH and any other value leave both radios enabled and the checked state as the
        // layout defines it.
        switch(mode){
        case MODE_SERVER_ONLY:
            mRbServer.setChecked(true);
            mRbLocal.setEnabled(false);
            break;
        case MODE_LOCAL_ONLY:
            mRbLocal.setChecked(true);
            mRbServer.setEnabled(false);
            break;
        }
    }
    public int getSelection(){
        return (mRbServer.isChecked()?MODE_BOTH:MODE_SERVER_ONLY);
    }
    /**
     * Listeners are optional, and with none set the button only dismisses.
     */
    public void setOnOkClickListener(ActionClickInterface listener){
        this.mOkListener = listener;
    }
    public void setOnCancelClickListener(ActionClickInterface listener){
        this.mCancelListener = listener;
    }
    
    public interface ActionClickInterface{
        public void onClick(int ret);
    }
}
