/*
 * Supplies the rows of a home-screen list widget showing account names and balances. createData
 * reads the widget's saved account selection from the "FinanceAccountView" preferences and queries
 * the accounts. It caches one string map per account in mWidgetItems, with mCount as the row
 * count. getViewAt turns a cached map into a RemoteViews row and attaches the account seq as a
 * fill-in intent. The cache is rebuilt in onCreate and on every onDataSetChanged.
 */
package com.kevin.finance;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	static final String TAG = "WidgetListService";
	private List<HashMap<String, String>>  mWidgetItems = new ArrayList<HashMap<String, String>>();
	private Context mContext;
	private int mAppWidgetId;
	/**
	 * getCount returns this value, so it must match the size of mWidgetItems after each
	 * createData.
	 */
	int mCount = 0;

	public ListRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent has no widget id, and that value then
        // becomes part of the preference key.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 
        		AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		try {
			// Waits half a second before the first load; an interrupt only prints the stack trace,
			// and loading still goes ahead.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
		createData();
	}
	
	void createData() {	
		Log.d(TAG, "Create account data!");
		mWidgetItems.clear();
		SharedPreferences p = mContext.getSharedPreferences("FinanceAccountView", 0);
		FinanceUtility.loadOptions(p);
		// Each widget id has its own key, and an empty value means all accounts. A stored value is
		// placed straight after "in", so it has to be a parenthesized list such as "(1,3)".
		String s = p.getString("widget account pref " + mAppWidgetId, "");
		Cursor c;
		Log.d(TAG, "mAppWidgetId:" + mAppWidgetId);
		Log.d(TAG, "selected seq:" + s);
		if (s.equals("")) {				//All accounts
	    	c = mContext.getContentResolver().query(FinanceDatabase.URI_ACCOUNT, 
	    			FinanceUtility.ACCOUNT_QUERY_SELECTION, null, null, null);
		} else {
			// Only a chosen subset is limited to status = 1; the all-accounts query has no
			// selection.
			String selection = "status = 1 and seq in " + s;
	    	c = mContext.getContentResolver().query(FinanceDatabase.URI_ACCOUNT, 
	    			FinanceUtility.ACCOUNT_QUERY_SELECTION, selection, null, null);
		}

		mCount = c.getCount(); 
		Log.d(TAG, "mCount:" + mCount);
    	for(int i=0;i<mCount;i++) {
    		c.moveToPosition(i);
    		HashMap<String, String> map = new HashMap<String, String>();
    		map.put("name", c.getString(c.getColumnIndex("name")));
       		map.put("seq", "" + c.getInt(c.getColumnIndex("seq")));
    		long amount = c.getLong(c.getColumnIndex("balance"));       		
    		map.put("balance", FinanceUtility.formatAmount(
    				c.getInt(c.getColumnIndex("currency_idx")), amount));
    		map.put("type", "" + c.getInt(c.getColumnIndex("type")));
    		long hamount = c.getLong(c.getColumnIndex("home_balance"));
    		// A home-currency figure is added only when it differs from the account's own balance,
    		// for example for a foreign-currency account.
    		if (hamount != amount) {
    			map.put("home_balance", 
    				FinanceUtility.formatAmountWithSymbol(FinanceUtility.getHomeCurrencyId(), hamount));    			
    		}
    		mWidgetItems.add(map);
    	}
    	c.close();
	}	

	@Override
	public void onDestroy() {
        mWidgetItems.clear();
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		HashMap<String, String> map = mWidgetItems.get(position);	
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), 
                R.layout.widget_list_item);
        String balance = mWidgetItems.get(position).get("balance");
        rv.setTextViewText(R.id.name, map.get("name"));
        rv.setTextViewText(R.id.amount, map.get("balance"));
        // A balance is treated as negative when its formatted text contains a minus sign, and is
        // then shown in red.
        if (balance.contains("-"))
        	rv.setTextColor(R.id.amount, Color.RED);
        else
        	rv.setTextColor(R.id.amount, mContext.getResources().getColor(R.color.greenyellow));
 
        Bundle extras = new Bundle();
        int seq = Integer.valueOf(mWidgetItems.get(position).get("seq"));
        extras.putInt("account_seq", seq);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // The fill-in intent is merged into the widget's click template, so a tapped row delivers
        // its account_seq.
        rv.setOnClickFillInIntent(R.id.listItem, fillInIntent);
        
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, and hasStableIds reports true for them.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		createData();
	}
	
}
