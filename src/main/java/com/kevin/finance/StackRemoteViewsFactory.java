/*
 * Supplies the rows of a collection app widget. createData reads the accounts chosen for this
 * widget id through the account content provider and formats each into a string map in
 * mWidgetItems. getViewAt turns one map into a RemoteViews row with the name, the balance, an
 * optional home-currency balance, a type icon and two click fill-in intents. onCreate and
 * onDataSetChanged both rebuild the list, and getCount reports mCount from the same load. The
 * widget id is read once from the creating intent and selects the preference key.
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
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class StackRemoteViewsFactory implements
		RemoteViewsService.RemoteViewsFactory {
	final static String TAG = "WidgetAccountService";
	int mCount = 0;
	/**
	 * The last three columns are correlated subqueries on the current account row: balance sums
	 * register amounts whose to_account is this account's seq, home_balance divides that sum by
	 * the rate of the currency history row marked end_mark=1, and counts counts those register
	 * rows.
	 */
	final String[] ACCOUNT_QUERY_SELECTION = { "w2", "w1", "status", "type",
			"time", "seq", "_id", "currency_idx", "name", "utf3", "s2",
			"(select sum(amount) from finance_register a1, finance_account a2 where a2.seq=a1.to_account and a2._id = finance_account._id) balance",
			"(select (select sum(amount) from finance_register a1, finance_account a2 where a2.seq=a1.to_account and a2._id = finance_account._id) / (select rate from finance_currency_history a1, finance_account a2 where a2.currency_idx = a1.currency_idx and end_mark=1 and a2._id = finance_account._id) ) home_balance",
			"(select count(a1.seq) from finance_register a1, finance_account a2 where a1.to_account=a2.seq and finance_account._id=a2._id) counts" 
	};
	private List<HashMap<String, String>> mWidgetItems =  new ArrayList<HashMap<String, String>>();
	private Context mContext;
	private int mAppWidgetId;

	public StackRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		createData();		
		try {
			// Blocks the calling thread for 300 ms after the load; an interrupt only prints its
			// stack trace.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	void createData() {
		Log.d(TAG, "Create account data!");
		mWidgetItems.clear();

		SharedPreferences p = mContext.getSharedPreferences(
				"FinanceAccountView", 0);
		
		FinanceUtility.loadOptions(p);
		
		// get select accounts
		String s = p.getString("widget account pref " + mAppWidgetId, "");
		Cursor c;
		
		Log.d(TAG, "mAppWidgetId:" + mAppWidgetId);
		Log.d(TAG, "selected seq:"+s);
				
		// A missing preference yields "" and lists every account without filtering; otherwise s is
		// the parenthesized list WidgetAccountConfigure stores, such as "(3,7)", giving the
		// condition status = 1 and seq in (3,7).
		if (s.equals(""))
		{
			c = mContext.getContentResolver().query(
					FinanceDatabase.URI_ACCOUNT,
					ACCOUNT_QUERY_SELECTION, null,
					null, null);

		}
		else
		{
			c = mContext.getContentResolver().query(
					FinanceDatabase.URI_ACCOUNT,
					ACCOUNT_QUERY_SELECTION, "status = 1 and seq in " + s, 
					null, null);
		}
				
		// mCount and mWidgetItems come from the same cursor, so getViewAt can index any position
		// below getCount.
		mCount = c.getCount();
		
		for (int i = 0; i < mCount; i++) {
			c.moveToPosition(i);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", c.getString(c.getColumnIndex("name")));
			map.put("seq", "" + c.getInt(c.getColumnIndex("seq")));
			long amount = c.getLong(c.getColumnIndex("balance"));
			map.put("balance",
					FinanceUtility.formatAmount(c.getInt(c
							.getColumnIndex("currency_idx")), amount));
			map.put("type", "" + c.getInt(c.getColumnIndex("type")));
			long hamount = c.getLong(c.getColumnIndex("home_balance"));
			
			// The home balance is kept only when it differs from the raw balance; a stored rate of
			// 1 yields the same number, so getViewAt then hides the second line.
			if (hamount != amount)
			map.put("home_balance",
					FinanceUtility.formatAmountWithSymbol(FinanceUtility.getHomeCurrencyId(), hamount));
			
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
		// position will always range from 0 to getCount() - 1.

		// Construct a remote views item based on the widget item XML file,
		// and set the text based on the position.

		HashMap<String, String> map = mWidgetItems.get(position);

		int type;

		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
				R.layout.widget_account_item);
		
		rv.setTextViewText(R.id.widget_item, map.get("name"));

		String balance = mWidgetItems.get(position).get("balance");
		
		rv.setTextViewText(R.id.textView1, balance);

		// Negative amounts are spotted by a minus sign in the formatted text and drawn in red.
		if (balance.contains("-"))
			rv.setTextColor(R.id.textView1, Color.RED);

		// With no home balance both textView2 and view1 are hidden; INVISIBLE keeps their space in
		// the row.
		if (map.containsKey("home_balance") == false) {
			rv.setViewVisibility(R.id.textView2, View.INVISIBLE);
			rv.setViewVisibility(R.id.view1, View.INVISIBLE);
		} else {
			String homeBalance = map.get("home_balance");
			if (homeBalance.contains("-"))
				rv.setTextColor(R.id.textView2, Color.RED);

			rv.setTextViewText(R.id.textView2, homeBalance);
			rv.setViewVisibility(R.id.textView2, View.VISIBLE);
			rv.setViewVisibility(R.id.view1, View.VISIBLE);
		}

		// Type codes 0 to 5 each pick an icon; any other value leaves the layout's own image.
		type = Integer.valueOf(map.get("type"));

		// account type icon
		switch (type) {
		case 0:
			rv.setImageViewResource(R.id.imageView1, R.drawable.wallet_icon_selector);		
			break;
		case 1:
			rv.setImageViewResource(R.id.imageView1, R.drawable.bank_icon_selector);
			break;
		case 2:
			rv.setImageViewResource(R.id.imageView1, R.drawable.creditcard_icon_selector);
			break;
		case 3:
			rv.setImageViewResource(R.id.imageView1, R.drawable.safe_icon_selector);
			break;
		case 4:
			rv.setImageViewResource(R.id.imageView1, R.drawable.loan_icon_selector);
			break;
		case 5:
			rv.setImageViewResource(R.id.imageView1, R.drawable.medal_icon_selector);
			break;
		}

		// Fill-in intents for the two action buttons of the item
		Bundle extras = new Bundle();
		
		// Both fill-in intents carry the account seq and differ only in ACTION_TYPE, 0 for
		// imageView2 and 1 for imageView3; each is merged with the collection's click template
		// when pressed.
		int seq = Integer.valueOf(mWidgetItems.get(position).get("seq"));
		
		extras.putInt("com.kevin.finance.stackwidget.ACTION_TYPE", 0);
		extras.putInt("account_seq", seq);

		Intent fillInIntent = new Intent();
		fillInIntent.putExtras(extras);
			
		rv.setOnClickFillInIntent(R.id.imageView2, fillInIntent);
	
		Bundle extras2 = new Bundle();
		extras2.putInt("com.kevin.finance.stackwidget.ACTION_TYPE", 1);
		extras2.putInt("account_seq", seq);
		Intent fillInIntent2 = new Intent();
		fillInIntent2.putExtras(extras2);

		rv.setOnClickFillInIntent(R.id.imageView3, fillInIntent2);
		
		// Return the remote views object.
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		// No custom loading view
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row positions, and hasStableIds reports them as stable.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		// Refresh the WidgetItems here
		createData();
	}
}
