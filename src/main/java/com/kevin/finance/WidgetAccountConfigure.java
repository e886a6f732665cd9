/*
 * Configuration screen for an account widget. It reads the widget id from the launching intent and
 * lists the open accounts with every row checked. The OK button stores the checked account seq
 * values under a per-widget preference key and returns RESULT_OK with the widget id. The list is
 * rebuilt in onResume, so mListView and mList are set before any click reaches saveConfiguration.
 * The theme comes from the main activity's static id when it is set, otherwise from the saved
 * options.
 */
package com.kevin.finance;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

public class WidgetAccountConfigure extends Activity {

	final static String TAG = "WidgetAccountConfigure";
	final static public String PREFERENCE_PREFIX="widget account pref ";
	int mAppWidgetId=-1;
	List<HashMap<String, String>> mList;
	
	ListView mListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (Finance_androidActivity.mThemeId != 0)
			setTheme(Finance_androidActivity.mThemeId);
		else {
			SharedPreferences p = getSharedPreferences("FinanceAccountView", 0);
			FinanceUtility.loadOptions(p);
			
			if (FinanceUtility.getContext() == null)
			{
				FinanceUtility.setContext(this);
			}
			
			setTheme(FinanceUtility.getThemeId(p));
		}
		
		setContentView(R.layout.widget_account_config);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId =
					extras.getInt(
							AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID);
			Log.d(TAG, "mAppWidgetId:"+mAppWidgetId);
		}
		// Set to canceled first so leaving without pressing OK reports the configuration as
		// canceled to the widget host.
		setResult(RESULT_CANCELED);

		AppWidgetManager appWidgetManager =
				AppWidgetManager.getInstance(this);
		RemoteViews views =
				new RemoteViews(
						this.getPackageName(),
						R.layout.widget_account_layout);
		// Pushes the bare widget_account_layout to the new widget id before any configuration is
		// saved.
		appWidgetManager.updateAppWidget(mAppWidgetId, views);
		
		Button button = (Button) findViewById(R.id.button1);
		// Set up the event handler for the ok button
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context context =
						WidgetAccountConfigure.this;
				Intent intentUpdate =
						new Intent(
								context,
								WidgetAccountProvider.class);
				intentUpdate.setAction("com.kevin.finance.stackwidget.MY_UPDATE");
				// Both the account and the list providers receive the MY_UPDATE broadcast.
				context.sendBroadcast(intentUpdate);

				Intent intentUpdate2 =
						new Intent(
								context,
								WidgetListProvider.class);
				intentUpdate2.setAction("com.kevin.finance.stackwidget.MY_UPDATE");
				context.sendBroadcast(intentUpdate2);

				saveConfiguration();
				
				Intent resultValue = new Intent();
				resultValue.putExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						mAppWidgetId);

				setResult(RESULT_OK, resultValue);
				
				finish();
			}
		});

	}

	void saveConfiguration() {
		
		SparseBooleanArray checkedState = mListView.getCheckedItemPositions();
		
		if (mListView.getCount() > 0 )
		{
			// Builds a parenthesized list of checked seq values: seq 3 and 7 checked give "(3,7,"
			// and then "(3,7)", and nothing checked gives "()". An empty list view writes nothing,
			// leaving any earlier value in place.
			String s = "(";
			
			for (int i=0; i<mListView.getCount(); i++)
			{
				// Unchecked positions read as false; list position i matches mList index i because
				// the adapter wraps mList unchanged.
				if (checkedState.get(i))
				{
					s += mList.get(i).get("seq")+",";	
				}
			}
			
			// drop the trailing comma
			if (s.endsWith(","))
				s = s.substring(0, s.length()-1);
			s += ")";
						
			Log.d(TAG, "mAppWidgetId:"+mAppWidgetId);
			Log.d(TAG, "selcted:"+s);
			
			SharedPreferences p = getSharedPreferences("FinanceAccountView", 0);
			SharedPreferences.Editor e= p.edit();
			
			e.putString(PREFERENCE_PREFIX + mAppWidgetId, s);
			e.commit();
		}
	}
	
	
	@Override
		public void onResume() {
		super.onResume();
		setupListView();
	}
	
	void setupListView() {
		mListView = (ListView)findViewById(R.id.listView1);
		mList = FinanceUtility.getAccountOpnedList();
		SimpleAdapter adapter = new SimpleAdapter(this, 
				mList,
				R.layout.simple_list_item_multiple_choice,
				new String[] {"name"},
				new int[] {R.id.text1});
		
		mListView.setAdapter(adapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// Every row starts checked, and since this runs on each resume the checks reset to all
		// rows whenever the screen returns.
		for (int i=0; i< mListView.getCount();i++)
			mListView.setItemChecked(i, true);
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
}
