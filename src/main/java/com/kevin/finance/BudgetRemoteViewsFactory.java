/*
 * Supplies the rows of a budget home-screen widget's collection view. createData runs on onCreate
 * and on onDataSetChanged. It reads the budgets picked for this widget id from shared preferences,
 * or all budgets when none are saved. For each budget it works out the current month's amount and
 * sums the current month's register entries in its category, converted with FinanceDataset rates.
 * It stores the results as formatted strings in mWidgetItems, which getViewAt reads by position to
 * fill the name and progress bar.
 */
package com.kevin.finance;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class BudgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	
	private List<HashMap<String, String> > mWidgetItems = new ArrayList<HashMap<String, String> >();
	/**
	 * Set from the budget cursor's row count in createData and returned by getCount.
	 */
	int mCount = 0;


	private int mAppWidgetId;
    int getDaysInMonth(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * budget holds month1..month12 at indexes 0..11, which matches Date.getMonth. For example,
     * 3100 in a 31-day month gives 100.0 per day.
     */
    double getBudgetPerDay(long time, List<Long> budget) {
        Date d = new Date(time);
        
        return ((double)budget.get(d.getMonth()))/(double)this.getDaysInMonth(time);
    }
	
	/**
	 * Adds the per-day budget for each day from the current month's start to its end, stepping by
	 * MILIS_IN_DAY, and rounds. For example, 30 days at 100.0 gives 3000. Reads the month columns
	 * from the cursor's current row, so the caller must position the cursor first.
	 */
	long getBudgetInPeriod( int type, Cursor c ){
		double amount = 0.0;
		Date d = new Date();
		long start = FinanceUtility.getNMonthStart(d.getTime(), 0 );
		long end = FinanceUtility.getNMonthEnd(d.getTime(), 0 );
		
		List<Long> l = new ArrayList<Long>();
		
		for( int i = 1 ; i <= 12 ; i++ ) {
			l.add(c.getLong(c.getColumnIndex("month"+i)));
		}
		
		while( start <= end ) {
			amount += getBudgetPerDay(start, l );
			start += FinanceUtility.MILIS_IN_DAY;
		}
		
		return Math.round(amount);
	}

    /**
     * Finds the category whose seq equals id, then appends the seq of each category whose
     * parent_idx equals that category's idx. For example, with children seq 12 and 15 the result
     * is ", 12, 15", ready to append to an IN list.
     */
    private String getSubCategoryString(int id) {
        String result = "";
        List<HashMap<String, String> > list = FinanceUtility.getCategoryList();
        int catIdx = -1;

        for (int i = 0; i < list.size(); i++) {
            HashMap<String, String> map = list.get(i);

            if (Integer.valueOf(map.get("seq")) == id) {
                catIdx = Integer.valueOf(map.get("idx"));
                break;
            }
        }

        for (int i = 0; i < list.size(); i++) {
            HashMap<String, String> map = list.get(i);
            int parentIdx = Integer.valueOf(map.get("parent_idx"));

            if (parentIdx == catIdx) {
                result += ", " + map.get("seq");
            }
        }
        return result;
    }
    
	void createData(){
		Log.d( "BudgetRemoteViewsFactory", "Create budget data!" );
		
		mWidgetItems.clear();
		String selected_budget = "";
		
		SharedPreferences p = mCtx.getSharedPreferences("FinanceAccountView",Context.MODE_PRIVATE );
		FinanceUtility.loadOptions(p);

		// The saved value is placed directly after "_id in", so it must be a parenthesised SQL
		// list such as "(3,7)".
		selected_budget = p.getString("widget budget pref "+mAppWidgetId, "" );
		Log.d("BudgetRemoteViewsFactory", "mAppWidgetId:" + mAppWidgetId );
		Log.d("BudgetRemoteViewsFactory", "selected seq:"+ selected_budget );

		Cursor c ;
		if( selected_budget.equals("") ){
			c = mCtx.getContentResolver().query(FinanceDatabase.URI_BUDGET, null, null, null, null);
		}else{
			c = mCtx.getContentResolver().query(FinanceDatabase.URI_BUDGET, null, "_id in "+selected_budget, null, null);
		}
		
		mCount = c.getCount();
		Log.d( "BudgetRemoteViewsFactory", "mCount:"+mCount );
        long total_budget = 0;
        long total_used = 0;
        
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("_id", "" + c.getLong(c.getColumnIndex("_id")));
				
				// Values above 7 keep only their low three bits before the decrement, e.g. 9
				// becomes 1 and then type 0.
				int type = c.getInt( c.getColumnIndex("w4"));
				if( type > 7 ) 
					type &= 7;
				type--;
				map.put("type", "" + type );
				int catId = c.getInt( c.getColumnIndex("category_id"));
                int incSub = c.getInt(c.getColumnIndex("w2"));
				String catStr = FinanceUtility.getCategoryStringBySeq(catId);
				map.put("name", catStr);
					
				long budgetInPeriod = getBudgetInPeriod(type,c);
				// Income budgets are negated so they carry the opposite sign from expense budgets
				// in totals and percentages.
				if( FinanceUtility.getCategoryType(catId) == FinanceDatabase.TYPE_INCOME ) {
					budgetInPeriod *= -1;
				}
				
				total_budget += budgetInPeriod;
				map.put( "budget", FinanceUtility.formatAmount( budgetInPeriod ));

				String catList = ""+catId;
				// 3: budget includes sub categories
				if( incSub == 3 ){
					catList += this.getSubCategoryString(catId);
				}

				
				Date d4 = new Date();
				long start = FinanceUtility.getNMonthStart(d4.getTime(), 0 );
				long end = FinanceUtility.getNMonthEnd(d4.getTime(), 0 );

				Cursor c2 = mCtx.getContentResolver().query(
						FinanceDatabase.URI_REGISTER, 
						null,
						"category_id in ("+catList+") and time >= "+start + " and time <= "+end, 
						null, 
						null);

				long used = 0;
				int secondProgress = 0;
				if( c2.moveToFirst() ) {
					for( int j = 0 ; j < c2.getCount() ; j++ ) {
						c2.moveToPosition(j);
						long amount = c2.getLong(c2.getColumnIndex("amount"));
						int accountId = c2.getInt( c2.getColumnIndex("to_account"));
						// Converted at the rate of the transaction's date.
						amount = FinanceDataset.getRatedAmount(accountId, c2.getLong(c2.getColumnIndex("time")), amount);
						// Converted amounts are subtracted, so a register amount of -500 adds 500
						// to used.
						used -= amount;
					}
				}
				c2.close();
				
				map.put( "used", FinanceUtility.formatAmount( used ));
				total_used+=used;
				long remain =  budgetInPeriod - used;
				map.put( "remains", FinanceUtility.formatAmount( remain ));
				
				if( budgetInPeriod != 0){
					// The division is done in long before the cast. For example, used 750 of a
					// 3000 budget gives "25-0". The second progress value stays 0.
					map.put("percent", (int)(100*used/budgetInPeriod)+"-"+secondProgress );
				}else{
					map.put("percent", "100-"+secondProgress );
				}
				
				mWidgetItems.add(map);
			}
		}
		c.close();
		
	}

	/**
	 * Set only in the constructor. createData and getViewAt rely on it for preferences, queries
	 * and the package name.
	 */
	private Context mCtx = null;  
	  
	public BudgetRemoteViewsFactory(Context context, Intent intent) {  
	    mCtx = context;  
	    
	    mAppWidgetId = intent.getIntExtra(
	    		AppWidgetManager.EXTRA_APPWIDGET_ID,
	            AppWidgetManager.INVALID_APPWIDGET_ID);
	}  
	  
	@Override
	public void onCreate() {  
	    try {  
	        Thread.sleep(500);  
	    } catch (InterruptedException e) {  
	        e.printStackTrace();  
	    }  
	  
	    // Runs after a 500 ms pause on the calling thread.
	    createData();
	}  

	@Override
	public void onDataSetChanged() {
		createData();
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
	    
		RemoteViews rv = new RemoteViews(mCtx.getPackageName(), R.layout.widget_budget_item);
		rv.setTextViewText( R.id.name, map.get("name") );
		
		// The percent string is split on '-', so a negative percent such as "-25-0" leaves ss[0]
		// empty. The parse then throws, the exception is caught, and the progress bar is left
		// unset.
		String ss[] = map.get("percent").split("-");
		
		try {
			int p = Integer.valueOf(ss[0]);
			
			rv.setProgressBar(R.id.progressBar1, 100, p, false);
		} catch( Exception e ) {
		}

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
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	static final String TAG = "BudgetRemoteViewsFactory";

}
