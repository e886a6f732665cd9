package com.kevin.finance;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

/**
 * A spinner that shows its choices in a searchable dialog, titled with the
 * spinner's prompt.
 */

public class SearchableSpinner extends Spinner implements DialogInterface.OnClickListener {

    @SuppressWarnings("unused")
	private static final String TAG = "SearchableSpinner";
    Context mCtx;
    public SearchableSpinner(Context context) {
        super(context);
        mCtx=context;
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 
        		Resources.getSystem().getIdentifier("spinnerStyle", "attr", "android"));
       
        mCtx=context;
    }

    /*
     * Opens the searchable selection dialog instead of the default popup.
     * @see android.widget.Spinner#performClick()
     */
    @Override
    public boolean performClick() {

        // handled is always true by the time it is returned, so the default popup never opens.
        boolean handled = false;

        if (!handled) {
            handled = true;

            Context context = getContext();
            // Throws ClassCastException unless the spinner's adapter is a SimpleAdapter.
            com.kevin.finance.DropDownAdapter adapter =
            new DropDownAdapter((SimpleAdapter) getAdapter());
            // The current selection is passed so the dialog can highlight it, and this spinner
            // receives the chosen position through onClick.
            SpinnerDialog lDialog=new SpinnerDialog(context,getSelectedItemPosition(),adapter,this);
            //set the title
            lDialog.setTitle(getPrompt());
            lDialog.show();

        }

        return handled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //this gets called by SpinnerDialog when it's item in list is selected
    	dialog.dismiss();
    	Log.d(TAG, "count:"+which);
    	// A new Message has what set to 0, which is the case the handler acts on. The selection is
    	// applied through the handler, not directly here.
    	Message msg= new Message();
    	msg.arg1 = which;
    	mHandler.sendMessage(msg);
    }
    
    /**
     * Handler with no Looper argument, so it binds to the thread that creates the spinner.
     */
    Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				setSelection(msg.arg1);
			}
				break;
			}
		}
	};
}
