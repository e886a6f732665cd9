/*
 * Shows every stored budget as a list row with its amount over the chosen date range, the spending
 * booked against it and what remains, plus totals above the list. onCreate picks the theme,
 * restores the last range from preferences and wires the clicks. onResume does all the querying
 * and rebuilds the adapter, and it runs again after a delete and whenever the date selector posts
 * its message to mHandler. Row actions (edit, delete, chart) read mSelectPos, which must be set to
 * the touched row before the quick-action popup or dialog uses it. onPause writes the range back
 * and broadcasts an update to the budget widget.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FinanceBudgetView extends Activity {
	private SimpleAdapter mAdapter;
	private ListView mListView;
	/**
	 * One map per budget row, keyed by "_id", "type", "name", "budget", "used", "remains" and
	 * "percent". All values are strings, so ids are parsed back with Long.valueOf when a row is
	 * acted on.
	 */
	private List<HashMap<String, String>> mList;
	public static final String TAG = "FinanceBudgetView";
	private GestureDetector gestureDetector;
	/**
	 * Keys in the "FinanceAccountView" preferences under which onPause saves, and onCreate
	 * restores, the date range and quick-select position.
	 */
	static final String KEY_BUDGET_VIEW_TIME_START = "budget-view  start";
	static final String KEY_BUDGET_VIEW_TIME_END   = "budget-view end";
	static final String KEY_BUDGET_PERIOD_TYPE     = "budget-period type";
	DateSelector mDateSelector; 	
    long mTimeStart;
	long mTimeEnd;
	QuickActions qa = null;
    /**
     * Row index of the last tapped or long-pressed item; the quick-action and dialog handlers read
     * it later instead of receiving the position.
     */
    private int mSelectPos;
    TextView mTvTotalBudget;
    TextView mTvTotalRemain;
	/**
	 * Reloads the whole list when a message whose what equals R.layout.date_selector arrives;
	 * onCreate hands this handler to the date selector.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.layout.date_selector:
				onResume();
				break;
			}
		}
	};
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is chosen before setContentView so it applies to the inflated views. An
        // explicit themeId extra wins, then a nonzero static theme from Finance_androidActivity,
        // then the one stored in preferences.
        Bundle extras = getIntent().getExtras();        
    	if (extras != null && extras.containsKey("themeId")) {		
		    setTheme(extras.getInt("themeId"));
	    } else {
	    	if (Finance_androidActivity.mThemeId != 0)
	    	    setTheme(Finance_androidActivity.mThemeId);
	    	else {
	    	SharedPreferences prefs = getSharedPreferences("FinanceAccountView", 0);
		    setTheme(FinanceUtility.getThemeId(prefs));
	    	}
	    }
        setContentView(R.layout.budget_viewer);
        // The action bar exists only on API 11 and later, and it is adjusted only when this
        // activity runs on its own rather than inside a parent activity.
        if (Build.VERSION.SDK_INT >= 11 && getParent() == null) {
        	getActionBar().setDisplayShowTitleEnabled(false);
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        mListView = (ListView)findViewById(R.id.listView1);
        TextView tvMsg = (TextView)findViewById(R.id.tvMsg);
        tvMsg.setText(R.string.string_budget);
        mDateSelector = (DateSelector)findViewById(R.id.dateSelector1);
        mDateSelector.setHandler(mHandler);
        SharedPreferences prefs = getSharedPreferences("FinanceAccountView", 0);
        // With no saved range, the selector defaults to the period returned by
        // FinanceUtility.getNMonthStart/getNMonthEnd(0, 0).
        mDateSelector.setStart(prefs.getLong(KEY_BUDGET_VIEW_TIME_START, FinanceUtility.getNMonthStart(0, 0)));
        mDateSelector.setEnd(prefs.getLong(KEY_BUDGET_VIEW_TIME_END, FinanceUtility.getNMonthEnd(0, 0)));
        mDateSelector.setQuickSelect(prefs.getInt(KEY_BUDGET_PERIOD_TYPE, 0));
        mTvTotalBudget = (TextView)findViewById(R.id.textView2);
        mTvTotalRemain = (TextView)findViewById(R.id.textView4);
        
        // initial list header button
        LinearLayout ll = (LinearLayout) findViewById(R.id.list_header);
        // The row layout is reused as a fixed 50-pixel header so the column captions line up with
        // the list rows.
        LinearLayout headerView = (LinearLayout)LayoutInflater.from(getBaseContext()).inflate(R.layout.budget_item, null);   
        headerView.setMinimumHeight(50); 
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( 
        		ViewGroup.LayoutParams.MATCH_PARENT, 50);
        headerView.setLayoutParams(lp); 
        ll.addView(headerView);
        
        // click to edit 
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {  
            	// Taps are ignored unless this screen is standalone or the current tab. When
            	// long-click menus are enabled, a tap opens the editor for that row directly;
            	// otherwise it shows the quick-action popup.
            	if (isOwnTab()) {
            		if (FinanceUtility.getLongClickShowMenu()) {
	            		if (mList != null) {
	            			id = Long.valueOf(mList.get(position).get("_id"));
	            			Intent act = new Intent(FinanceBudgetView.this, FinanceBudgetEditor.class);
	            			act.putExtra("_id", id);
	            			act.putExtra("themeId", Finance_androidActivity.mThemeId);
	            	        startActivity(act);
	            		}
            	    } else {
            	    	mSelectPos = position;                        
                        showQuickAction(view);
            	    }
            	}
            }
       });
        
    	/**
    	 * long click to edit
    	 */
       if (FinanceUtility.getLongClickShowMenu())
       {
           // Long press is wired only when taps go straight to the editor, so the action popup
           // stays reachable in that mode. Returning true consumes the event so no tap follows it.
           mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
               public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	   mSelectPos = position;
            	   if (isOwnTab())
            	       showQuickAction(view);
                   return true;
                }
                                    
           });           
       }
        
       
     // set touch listener
        if (getParent() != null) {
       	    // Swipe handling is installed only when embedded in a parent, which MyGestureDetector
       	    // receives.
       	    gestureDetector = new GestureDetector(new MyGestureDetector(getParent()));
       	    View.OnTouchListener gestureListener = new View.OnTouchListener() {
       	    	@Override
       	        public boolean onTouch(View v, MotionEvent event) {
       	    		return gestureDetector.onTouchEvent(event);
       	        }
       	    };
       	    mListView.setOnTouchListener(gestureListener);	
        }	        
        
        ImageButton btn = (ImageButton)findViewById(R.id.btnNew);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent act = new Intent(FinanceBudgetView.this, FinanceBudgetEditor.class);
	    	    // An _id of -1 asks the editor for a new budget. The theme is forwarded only if
	    	    // this activity was itself started with one.
	    	    act.putExtra("_id", (long)-1);
	    	    Bundle extras = getIntent().getExtras();
	    	    if (extras != null && extras.containsKey("themeId"))
			        act.putExtra("themeId", 
	    				extras.getInt("themeId"));		
			    startActivity(act);
			}
        });
               
	}
	
	/**
	 * Builds a popup anchored to the row view with edit, delete and chart entries. Their titles
	 * come from budget_menu_item in that order, so indexes 0, 1 and 2 must stay matched to these
	 * handlers.
	 */
	void showQuickAction(final View v) {
		qa = new QuickActions(v);    
    
	    String[] item = getResources().getStringArray(R.array.budget_menu_item);   	     	  	     
 	    ActionItem editItem 	= new ActionItem();   	     	     
 	    editItem.setTitle(item[0]);
 	    editItem.setIcon(getResources().getDrawable(R.drawable.document_edit_sticker));   	     	     
 	    editItem.setOnClickListener(new View.OnClickListener() {
 	    	@Override
 	    	public void onClick(View v) {
			if (mList != null) { 
 		    	long id;	
				// The id is read at click time from mSelectPos, so it reflects the row that opened
				// this popup.
				id = Long.valueOf(mList.get(mSelectPos).get("_id"));
				
			    Intent act = new Intent(FinanceBudgetView.this, FinanceBudgetEditor.class);
			    act.putExtra("_id", id);
			    Bundle extras = getIntent().getExtras();
	    	    if (extras != null && extras.containsKey("themeId"))
			        act.putExtra("themeId",
			    		extras.getInt("themeId"));		
			    startActivity(act);
			    
			    if (qa != null)
			    	qa.window.dismiss();
			}
 	    	}
 	    });
 	     
 	    ActionItem deleteItem 	= new ActionItem();   	     	     
 	    deleteItem.setTitle(item[1]);
 	    deleteItem.setIcon(getResources().getDrawable(R.drawable.bin_sticker));   	     	     
 	    deleteItem.setOnClickListener(new View.OnClickListener() {
 	    	public void onClick(View v) {
			    if (mList != null) {
 		    	long id;	
				id = Long.valueOf(mList.get(mSelectPos).get("_id"));
				
			    // Deletes exactly one budget row by id. onResume then rebuilds the list and totals
			    // so the removed row and its amounts disappear.
			    getContentResolver().delete(FinanceDatabase.URI_BUDGET, "_id=" + id, null);
			    onResume();
			    
			    if (qa != null)
			    	qa.window.dismiss();
			    }
 	    	}
 	    });
 	    
 	    ActionItem chartItem 	= new ActionItem();
 	    chartItem.setTitle(item[2]);
 	    chartItem.setIcon(getResources().getDrawable(R.drawable.chart_area_up_sticker));
 	    chartItem.setOnClickListener(new View.OnClickListener() {
 	    	public void onClick(View v) {
				if (mList != null) {
 		    	long id;	
				id = Long.valueOf(mList.get(mSelectPos).get("_id"));

			    Intent act = new Intent(FinanceBudgetView.this, FinanceBudgetReviewChart.class);
			    act.putExtra("_id", id);
			    
			    Bundle extras = getIntent().getExtras();
	    	    if (extras != null && extras.containsKey("themeId"))
			        act.putExtra("themeId",
			    		extras.getInt("themeId"));		
			    startActivity(act);
			    
			    if (qa != null)
			    	qa.window.dismiss();
			}
 	    	}
 	    });
 	    
 	    
 	    qa.addActionItem(editItem);
 	    qa.addActionItem(deleteItem);  
 	    qa.addActionItem(chartItem);  
 	     
 	    qa.setAnimationStyle(QuickActions.ANIM_AUTO);
 	    	
 	    qa.show();
	}
	
	/**
	 * Offers the same three actions as showQuickAction, as a list dialog. whichButton is the index
	 * into budget_menu_item, matched to case 0 for edit, 1 for delete and 2 for chart.
	 */
	void showDialog() {
    	new AlertDialog.Builder(this)                     
         .setTitle(R.string.string_actions)
         .setItems(R.array.budget_menu_item, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	 if (mList != null) {
            	     long id;
 				     id = Long.valueOf(mList.get(mSelectPos).get("_id"));
 			    
                     switch (whichButton) {
                     case 0:	{
                 	    Intent act = new Intent(FinanceBudgetView.this, FinanceBudgetEditor.class);
                 	    act.putExtra("_id", id);
                 	    Bundle extras = getIntent().getExtras();
		    	        if (extras != null && extras.containsKey("themeId"))
                	        act.putExtra("themeId",
                 		        extras.getInt("themeId"));		
                 	    startActivity(act);
                 	    
                 	    break;}
                     case 1: {
                 	    
                 	    getContentResolver().delete(FinanceDatabase.URI_BUDGET, "_id=" + id, null);
                 	    onResume();
                 	    
                 	    break;}
                     case 2: {
                 	    Intent act = new Intent(FinanceBudgetView.this, FinanceBudgetReviewChart.class);
                 	    act.putExtra("_id", id);
                 	    
                 	    Bundle extras = getIntent().getExtras();
		    	        if (extras != null && extras.containsKey("themeId"))
                	        act.putExtra("themeId",
                 		        extras.getInt("themeId"));		
                 	    startActivity(act);
                 	    break;}
                     }
            	}
             }
         })        
         .create().show();
    }
	
	/**
	 * Returns the seq values of the direct children of the category whose seq equals id, each
	 * prefixed by ", " so the result can be appended to an IN list. For example, if seq 5 has idx
	 * 2 and the entries with parent_idx 2 have seq 8 and 9, the result is ", 8, 9". Only one level
	 * is collected. When no seq matches, idx stays -1, so entries whose parent_idx is -1 are
	 * collected.
	 */
	private String getSubCategoryString(int id) {
		String category = "";
		int parentIdx;
		List<HashMap<String, String>> list = FinanceUtility.getCategoryList();
		
		int idx = -1;
		for (int i = 0 ; i < list.size() ; i++) {
			HashMap<String, String> map = list.get(i);				
		    if (Integer.valueOf(map.get("seq")).intValue() == id) {
		    	idx = Integer.valueOf(map.get("idx")).intValue();
		    	break;
		    }
		}
				
		for (int i = 0 ; i < list.size() ; i++) {
			HashMap<String, String> map = list.get(i);		
			parentIdx = Integer.valueOf(map.get("parent_idx")).intValue();
	        if (parentIdx == idx) {
	    	    category += ", " + map.get("seq");
	      	}	    
		}
		
		return category;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();	
		
		// A fresh list is built on every call, so repeated calls after deletes or range changes
		// never duplicate rows.
		mList = new ArrayList<HashMap<String, String>>();
		Cursor cursor;
		
        cursor = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_BUDGET, null, null, null, null);
        long amount;
        long totalBudget = 0;
        long totalUsed = 0;
        
        if (cursor.moveToFirst()) {
            for (int i = 0 ; i < cursor.getCount() ; i++) { 
            	cursor.moveToPosition(i);
            	HashMap<String, String> map = new HashMap<String, String>();
            	int type;
            	map.put("_id", "" + cursor.getLong(cursor.getColumnIndex("_id")));
            	type = cursor.getInt(cursor.getColumnIndex("w4"));
            	// When w4 exceeds 7, only its low three bits are kept, and the result is shifted
            	// to zero-based. For example, w4 = 9 gives 9 & 7 = 1 and then type 0, which the
            	// switch labels with the monthly string.
            	if (type > 7)
            		type &= 7;
            	type = type-1;
            	map.put("type", "" + type);            	
            	int categoryInt = cursor.getInt(cursor.getColumnIndex("category_id"));
            	int include_sub = cursor.getInt(cursor.getColumnIndex("w2"));
            	         	
            	String category = FinanceUtility.getCategoryStringBySeq(categoryInt);
            	// A leading * marks rows whose used total below also includes subcategories.
            	if (include_sub == 3) {
            		category = "*" + category;
            	}
            	switch (type) {
            	case 0:
            	case 2:
            	case 5:
            		category += "[" + getText(R.string.monthly) + "]";
            		break;
            	case 1:
            	case 3:
            	case 6:
            		category += "[" + getText(R.string.quarterly) + "]";
            		break;
            	case 4:
            		category += "[" + getText(R.string.yearly) + "]";
            		break;
            	}
            	map.put("name", category);
            	// The budget for the selected range, prorated day by day from the row's
            	// month1..month12 columns.
            	amount = getBudgetInPeriod(type, cursor);
    	        
    	        // income
    	        if (FinanceUtility.getCategoryType(categoryInt) == FinanceDatabase.TYPE_INCOME)
    	        	amount = amount*-1;
    	        // budget keeps the signed budget, because amount is reused below for the spent
    	        // total.
    	        long budget = amount;
    	        totalBudget += amount;
    	        map.put("budget", FinanceUtility.formatAmount(amount));

            	String catList = "" + categoryInt;
                if (include_sub == 3) {
                	catList += getSubCategoryString(categoryInt);
                }
                
                long start = mDateSelector.getStart();
                long end = mDateSelector.getEnd();
                // A register entry counts when its category is the budget's category or, with
                // subcategories, one of its children, and its time lies inside the selector's
                // range, both bounds included.
                String query = "category_id in (" + catList + ") and "
	            + "time >= " + start + " and " 
	            + "time <= " + end;
                Cursor c; 
                
                // calculate used amount
                amount = 0;
                c = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REGISTER, null, query, null, null);
                if (c.moveToFirst()) {
                    for (int j = 0 ; j < c.getCount() ; j++) {
                    	c.moveToPosition(j);
                    	long value = c.getLong(c.getColumnIndex("amount"));
                    	int accountId = c.getInt(c.getColumnIndex("to_account"));
                    	// Each amount is converted at the rate of its date before being subtracted,
                    	// so negative register amounts raise the used total.
                    	value = FinanceDataset.getRatedAmount(accountId, c.getLong(c.getColumnIndex("time")), value);
		    	        amount -= value;
                    }
            	}
                map.put("used", FinanceUtility.formatAmount(amount));
                totalUsed += amount;
                
                // calculate remain amount            	
                map.put("remains", FinanceUtility.formatAmount(budget - amount));
                
                
                // percent is stored as "<used percent>-0" and split on "-" in the view binder; for
                // example, 450 used of 600 gives "75-0". A zero budget shows 100 percent, which
                // also avoids dividing by zero.
                if (budget != 0) {
                  map.put("percent", (int)(amount*100/budget) + "-" + 0);
                } else {
                  map.put("percent", "100" + "-" + 0);	
                }

            	mList.add(map);
            }
        }      
        
        // percent is bound to three views. The binder below draws the progress bar and the
        // percentage text, and returns false for everything else so SimpleAdapter binds those
        // views itself.
        mAdapter = new SimpleAdapter(this, mList, 
                R.layout.budget_item, 
                new String[] {"name", "budget", "used", "remains", "percent", "percent","percent", "remainDays"}, 
                new int[] {R.id.tvName, R.id.tvBudget, R.id.tvUsed, R.id.tvRemains, R.id.progressBar1, R.id.tvUsedPercent, R.id.paddingLayout, R.id.tvRemainDays});
        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {  
        	  @SuppressWarnings("deprecation")
              public boolean setViewValue(View view, Object data, String textRepresentation) {  
                boolean result = true;
                switch (view.getId()) {
            	case R.id.progressBar1: {
            		int value;
            		ProgressBar pb = (ProgressBar)view;
        			pb.setVisibility(ProgressBar.VISIBLE);
        			// Bar colour follows the percent: below 70 green, above 90 red, otherwise
        			// orange. For example, 75 is orange.
        			String[] val = textRepresentation.split("-");
        		    try {
        			  value = Integer.valueOf(val[0]).intValue();       			  
        			  if (value < 70) {
        			    pb.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_green));        				
        			  } else if (value > 90) {
        				pb.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_red));
        			  } else {
        				pb.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_orange));  
        			  }
        			  pb.setProgress(value);
        		    } catch (Exception e) {
        		    	pb.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_green));
        		    	pb.setProgress(0);
        		    }
        			
        			break;}
                case R.id.tvUsedPercent:
                {
            	    TextView tv;
            			
            	    tv = (TextView)view;
            	    String[] val = textRepresentation.split("-");
            			
            	    tv.setVisibility(TextView.VISIBLE);
            	    tv.setText(val[0] + "%");
            			
        		  }
        		  break;
        		default:
        		  result = false;
        		}
                return result;
              }  
            });
        mListView.setAdapter(mAdapter);            
        // In the header totals, the remaining figure is the sum of budgets minus the sum of used
        // amounts across all rows.
        mTvTotalBudget.setText(FinanceUtility.formatAmount(totalBudget));
    	mTvTotalRemain.setText(FinanceUtility.formatAmount(totalBudget-totalUsed));
	}
	
	/**
	 * Number of days in the calendar month containing time, in the default time zone; for example,
	 * 29 for February of a leap year.
	 */
	int getDaysInMonth(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);

		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Date.getMonth is zero-based, so a January day reads index 0, which getBudgetInPeriod filled
	 * from column month1.
	 */
	double getBudgetPerDay(long time, List<Long> budget) {
		Date d = new Date(time);
		
		return ((double) budget.get(d.getMonth())/getDaysInMonth(time));
	}
	
	/**
	 * Adds one day's share of that day's month budget for each day from start through end
	 * inclusive, then rounds. For example, a 3000 budget in a 30-day month gives 100 per day, so a
	 * 10-day range inside that month yields 1000. A range crossing months picks each day's month
	 * separately.
	 */
	long getBudgetInPeriod(int type, Cursor cursor) {
		double value = 0;
		
		long start = mDateSelector.getStart();
		long end = mDateSelector.getEnd();
		
		List<Long> perMonth = new ArrayList<Long>();
        for (int j = 1 ; j <= 12 ; j++) 
        	perMonth.add(cursor.getLong(cursor.getColumnIndex("month" + j)));
		
		long time;
		// step one day at a time
		for (time = start ; time <= end ; time+=FinanceUtility.MILIS_IN_DAY) {
			value += getBudgetPerDay(time, perMonth);
		}

		return Math.round(value);
	}
	
	/**
	 * True when running standalone or when the tab host's current tab is index 4. The click
	 * handlers use it so rows do not react while another tab is shown.
	 */
	boolean isOwnTab() {
		boolean ret;
		if (getParent() == null || Finance_androidActivity.getTabHost().getCurrentTab() == 4) {
			ret = true;
		} else {
			ret = false;
		}
		
		return ret;
	}
    
	/**
	 * When embedded, Back is handed to the parent activity, which decides what happens instead of
	 * this child.
	 */
	@Override
	public void onBackPressed() {
		if (getParent() != null)
		    getParent().onBackPressed();
		else
			super.onBackPressed();
	}
	

	/** Preserve date selection*/
	@Override
	public void onPause() {
	  super.onPause();
	  
	  SharedPreferences prefs = getSharedPreferences("FinanceAccountView", 0);
	  SharedPreferences.Editor editor = prefs.edit();
	  editor.putLong(KEY_BUDGET_VIEW_TIME_START, mDateSelector.getStart());
	  editor.putLong(KEY_BUDGET_VIEW_TIME_END, mDateSelector.getEnd());
	  editor.putInt(KEY_BUDGET_PERIOD_TYPE, mDateSelector.getQuickSelectPos());
	  // A failed commit is only logged and does not stop the widget broadcast below.
	  if (!editor.commit())
		  Log.d(TAG, "Save preferences fail!!");
	  
	  // refresh the widget
      Intent intent = new Intent(this, WidgetBudgetProvider.class);
      // The provider class is addressed explicitly and given this custom action string, so only it
      // receives the broadcast.
      intent.setAction("com.kevin.finance.stackwidget.MY_UPDATE");
      sendBroadcast(intent);	  
	}
	
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	      // The home (up) button opens the calculator dialog instead of navigating up. Every item
	      // is reported as handled, because true is returned on all paths.
	      case android.R.id.home:
	    	  CalculatorDialog cal = new CalculatorDialog(this);
	    	  cal.show();
	          return true;
	      }
	      return true;
	  }
}
