/*
 * Configuration screen for a budget widget, built like the account one but listing budget rows
 * from a cursor. Each row shows its category name and starts checked. OK stores the checked budget
 * _id values under "widget budget pref " plus the widget id, sends MY_UPDATE to
 * WidgetBudgetProvider and returns RESULT_OK with the widget id. The activity owns mCursor: it is
 * replaced on every resume and closed in onDestroy.
 */
package com.kevin.finance;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class WidgetBudgetConfigure extends Activity {

	final static String TAG = "WidgetBudgetConfigure";
	final static public String PREFERENCE_PREFIX="widget budget pref ";
	int mAppWidgetId=-1;
	Cursor mCursor;
	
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
						R.layout.widget_budget_layout);
		appWidgetManager.updateAppWidget(mAppWidgetId, views);
		
		Button button = (Button) findViewById(R.id.button1);
		// Set up the event handler for the ok button
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The selection is committed before the update broadcast goes out.
				saveConfiguration();
				
				final Context context =
						WidgetBudgetConfigure.this;
				Intent intentUpdate =
						new Intent(
								context,
								WidgetBudgetProvider.class);
				intentUpdate.setAction("com.kevin.finance.stackwidget.MY_UPDATE");
				context.sendBroadcast(intentUpdate);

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
			// Same string format as the account screen, e.g. budget ids 2 and 5 checked give
			// "(2,5)"; an empty list view writes nothing.
			String s = "(";
			
			for (int i=0; i<mListView.getCount(); i++)
			{
				if (checkedState.get(i))
				{
					// The list position doubles as the cursor position because the adapter shows
					// the cursor rows in order.
					mCursor.moveToPosition(i);
					
					s += mCursor.getInt(mCursor.getColumnIndex("_id"))+",";	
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
	
		// A new cursor is queried on every resume. The previous one is closed first.
		if (mCursor != null)
			mCursor.close();
		// Every budget row with all columns, which includes the _id column that a cursor adapter
		// needs and saveConfiguration reads.
		mCursor = getContentResolver().query(FinanceDatabase.URI_BUDGET, null, null,null,null);
		
	    SimpleCursorAdapter adapter =
	            new SimpleCursorAdapter(this, 
	                    R.layout.simple_list_item_multiple_choice,
	                    mCursor,
	                    new String[] {"category_id"},
	                    new int[] {R.id.text1},
	                    SimpleCursorAdapter.FLAG_AUTO_REQUERY);
	    
	    // show the category name instead of its id
	    adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Replaces the raw category_id with its name; returning true tells the adapter the
				// view is already bound.
				int catId = cursor.getInt(columnIndex);
			    TextView tv = (TextView) view;
			    tv.setText(FinanceUtility.getCategoryStringBySeq(catId));
				return true;
			}
		});
		
		mListView.setAdapter(adapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// All rows start checked, and because this runs on each resume the checks reset whenever
		// the screen returns.
		for (int i=0; i< mListView.getCount();i++)
			mListView.setItemChecked(i, true);
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Closes the cursor last opened in setupListView.
		if (mCursor != null)
			mCursor.close();
		super.onDestroy();
	}
}
