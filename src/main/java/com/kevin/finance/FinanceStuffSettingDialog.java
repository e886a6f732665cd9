/*
 * Dialog with three spinners for choosing an account, payee and class, each filled from a
 * FinanceUtility list. The constructor stores the initial sequence values and builds the spinners.
 * It then posts MSG_LOAD_DATA a few milliseconds later, so the handler applies those values after
 * the adapters are in place. Pressing OK passes the three current selections to the caller's
 * MyOnClickListener and dismisses the dialog.
 */
package com.kevin.finance;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

public class FinanceStuffSettingDialog extends Dialog {
	final static String TAG="FinanceStuffSettingDialog";
	Context mCtx;
	Spinner mSpinnerAccount, mSpinnerClass, mSpinnerPayee;
	Button mBtnOk;
	MyOnClickListener mListener;

	final static int MSG_LOAD_DATA = 0;
	/**
	 * Initial selections handed in by the caller; mHandler reads them when MSG_LOAD_DATA arrives.
	 */
	int mAccountSeq=-1, mPayeeSeq=-1, mClassSeq=-1;
    Handler mHandler = new Handler()
    {
    	public void handleMessage(Message msg) {
    		switch(msg.what)
    		{
    		case MSG_LOAD_DATA:
    			// The account selection is applied only for values of 1 or more.
    			if(mAccountSeq>=1)
    				FinanceUtility.setSpinnerSelection(mAccountSeq, mSpinnerAccount);
    			if(mPayeeSeq>=-1)
    				FinanceUtility.setSpinnerSelection(mPayeeSeq, mSpinnerPayee);
    			if(mClassSeq>=-1)
    				FinanceUtility.setSpinnerSelection(mClassSeq, mSpinnerClass);
    			break;
    		}
    	};
    };

	public FinanceStuffSettingDialog(Context context, int accountSeq, int payeeSeq, int classSeq,
			MyOnClickListener listener) {
        super(context);
        mCtx=context;
        setContentView(R.layout.save_stuff_dialog);
        mListener=listener;
        mAccountSeq=accountSeq;
        mPayeeSeq=payeeSeq;
        mClassSeq=classSeq;
        setupAccount();
        setupPayee();
        setupClass();
        mBtnOk=(Button)findViewById(R.id.button1);
        mBtnOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// A null listener is allowed; the dialog still closes.
				if(mListener!=null)
					mListener.onClick(
							FinanceUtility.getSpinnerSelection(mSpinnerAccount),
							FinanceUtility.getSpinnerSelection(mSpinnerPayee),
							FinanceUtility.getSpinnerSelection(mSpinnerClass)
							);
				FinanceStuffSettingDialog.this.dismiss();
			}
		});
        // Delayed so that selection runs on a later pass of the message loop, after the
        // constructor has finished building the spinners.
        mHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA, 5);
	}

	void setupAccount()
	{
		mSpinnerAccount=(Spinner)findViewById(R.id.spinner1);
        AnyPosFilterAdapter adapter=new AnyPosFilterAdapter(mCtx, FinanceUtility.getAccountList(),
        		R.layout.my_simple_dropdown_list_item,
        		new String[]{"name"}, new int[]{R.id.text1});
        mSpinnerAccount.setAdapter(adapter);
	}
	void setupPayee()
	{
		mSpinnerPayee=(Spinner)findViewById(R.id.spinner2);
		AnyPosFilterAdapter adapter=new AnyPosFilterAdapter(mCtx, FinanceUtility.getPayeeList(),
        		R.layout.my_simple_dropdown_list_item,
        		new String[]{"name"}, new int[]{R.id.text1});
        mSpinnerPayee.setAdapter(adapter);
	}
	void setupClass()
	{
		mSpinnerClass=(Spinner)findViewById(R.id.spinner3);
		AnyPosFilterAdapter adapter=new AnyPosFilterAdapter(mCtx, FinanceUtility.getClassList(),
        		R.layout.my_simple_dropdown_list_item,
        		new String[]{"name"}, new int[]{R.id.text1});
        mSpinnerClass.setAdapter(adapter);
	}

	/**
	 * Callback that receives the values FinanceUtility.getSpinnerSelection returns for the
	 * account, payee and class spinners.
	 */
	public interface MyOnClickListener
	{
		public void onClick(int accountSelected, int payeeSelected, int classSelected);
	}
}
