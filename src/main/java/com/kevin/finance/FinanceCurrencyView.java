/*
 * Lists every stored currency with its latest rate and the inverse of that rate, and offers
 * actions on a selected row: rate history, rename, delete, make it the home currency, and chart.
 * updateResult builds the list from two content URIs. The observers registered in onCreate watch
 * the same URIs and post MSG_RELOAD to mHandler, which calls updateResult again, so any
 * database change reloads the list. A click stores the row position in mSelectPos, and the action
 * handlers read it later. switchHomeCurrency_ rewrites the whole history table so that every rate
 * is expressed against the newly chosen currency.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FinanceCurrencyView extends Activity {
	protected static final String TAG = "FinanceCurrencyView";
	private SimpleAdapter mAdapter;
	ArrayList<Long> mCustomSortList;
	ImageView mBtnCustomSort;
	ProgressDialog pd;

	static final int MSG_RELOAD = 0;
	static final int MSG_SHOW_PROGRESS = 1;
	static final int MSG_HIDE_PROGRESS = 2;

	/**
	 * Built with no looper argument during construction, so it runs handleMessage on the UI
	 * thread. That lets the observers, which get no handler, safely trigger updateResult.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RELOAD:
				updateResult();
				break;
			}
		}
	};

	/**
	 * The theme is applied before setContentView so that the inflated views pick it up. A
	 * "themeId" extra overrides the app-wide Finance_androidActivity.mThemeId.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("themeId"))
		{
			setTheme(extras.getInt("themeId"));
		}
		else
			setTheme(Finance_androidActivity.mThemeId);

		setContentView(R.layout.category_viewer);

        if (Build.VERSION.SDK_INT >= 11) {
        	// The action bar title and Up arrow are set only when the activity runs alone and not
        	// inside a parent tab activity.
        	if( getParent() == null )
        	{
				getActionBar().setDisplayShowTitleEnabled(false);
				getActionBar().setDisplayHomeAsUpEnabled(true);
        	}
        }

		TextView tv  = (TextView)findViewById(R.id.tvMsg);
		tv.setText(getText(R.string.string_currencies));

		ImageButton btn = (ImageButton)findViewById(R.id.btnNew);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
    			Intent act = new Intent(FinanceCurrencyView.this, FinanceCurrencyNew.class);

				// The caller's theme extra is forwarded so that the new-currency screen matches
				// this one.
				Bundle extras = getIntent().getExtras();
    			if( extras != null && extras.containsKey("themeId") == true )
    			{
    				act.putExtra("themeId",extras.getInt("themeId") );
    			}

    			startActivity(act);
			}
		});

		ListView lv = (ListView) findViewById(R.id.listView1);
		// Only when hosted by a parent are list touches passed to a gesture detector bound to that
		// parent.
		if( this.getParent() != null )
		{
	    	gestureDetector = new GestureDetector(new MyGestureDetector(getParent()));
	    	View.OnTouchListener gestureListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
						return gestureDetector.onTouchEvent(event);
				}
			};
			lv.setOnTouchListener(gestureListener);
		}

		LinearLayout ll = (LinearLayout)findViewById(R.id.list_header);
		// The header is inflated from the same layout as each list row, so its columns line up
		// with the rows below it.
		LinearLayout header = ((LinearLayout)LayoutInflater.from(getBaseContext()).inflate(R.layout.currency_view_item, null));
		header.setMinimumHeight(50);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.MATCH_PARENT ));
        ll.addView(header);

		// Both observers are built with a null handler, so onChange may run off the UI thread.
		// They only post a message and leave the reload to mHandler.
		mCurrencySymbolCo = new CurrencySymbolCO(null);
		this.getContentResolver().registerContentObserver(FinanceDatabase.URI_CURRENCY, true, mCurrencySymbolCo);
		mCurrencyHistroyCo = new CurrencyHistoryCO(null);
		this.getContentResolver().registerContentObserver(FinanceDatabase.URI_CURRENCY_HISTORY, true, mCurrencyHistroyCo);

        // The first fill of the list happens here. Later fills come from observer notifications.
        updateResult();

	}

	CurrencySymbolCO mCurrencySymbolCo;
	CurrencyHistoryCO mCurrencyHistroyCo;

    private class CurrencySymbolCO extends ContentObserver {
		public CurrencySymbolCO(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// While the global flag is set, notifications are ignored. switchHomeCurrency_'s
			// callers set the flag around its bulk delete and insert.
			if( Finance_androidActivity.mDisableDataObserver == false )
				mHandler.sendEmptyMessage(MSG_RELOAD);
		}

    }

    private class CurrencyHistoryCO extends ContentObserver {
		public CurrencyHistoryCO(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if( Finance_androidActivity.mDisableDataObserver == false )
				mHandler.sendEmptyMessage(MSG_RELOAD);
		}

    }

	/**
	 * Rebuilds the adapter from scratch. For each currency, ordered by name, it runs a second
	 * query for that currency's history row with end_mark=1, which holds its current rate. The
	 * click listeners are attached again on each call.
	 */
	void updateResult()
	{
		Cursor c1 = getContentResolver().query(FinanceDatabase.URI_CURRENCY,
				null, null, null, "name asc");

		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < c1.getCount(); i++) {
			c1.moveToPosition(i);

			HashMap<String, String> map = new HashMap<String, String>();

			int seq = c1.getInt(c1.getColumnIndex("seq"));
			map.put("seq", seq + "");

			Log.d(TAG, "name:" + c1.getString(c1.getColumnIndex("name")));
			Log.d(TAG, "symbol:" + c1.getString(c1.getColumnIndex("symbol")));

			map.put("name", c1.getString(c1.getColumnIndex("name")));
			map.put("symbol", c1.getString(c1.getColumnIndex("symbol")));
			// "home" is not bound to any view. The delete action reads it to refuse deleting the
			// home currency.
			if (seq == FinanceUtility.getHomeCurrencyId())
				map.put("home", "*");
			else
				map.put("home", "-");

			Cursor c2 = getContentResolver().query(FinanceDatabase.URI_CURRENCY_HISTORY,
					new String[] { "rate" }, "currency_idx=" + seq + " and end_mark=1", null, null);
			c2.moveToFirst();
			// A currency with no end_mark row shows a rate of 1.
			double dbl = 1;
			if (c2.getCount() > 0)
				dbl = c2.getDouble(0);

			// The pattern groups digits by thousands and keeps up to four decimals. For example,
			// 1234.56789 is shown as "1,234.5679" and 2 as "2".
			DecimalFormat df = new DecimalFormat("###,###,###,##0.####");
			map.put("rate", df.format(dbl));
			// The inverse is skipped for a zero rate, so rate_inv then shows 0. For a rate of 4,
			// rate_inv shows 0.25.
			if (dbl != 0)
				dbl = 1 / dbl;
			map.put("rate_inv", df.format(dbl));

			c2.close();

			list.add(map);
		}
        c1.close();
        mAdapter = new SimpleAdapter(
				this,
				list,
				R.layout.currency_view_item,
				new String[] { "seq", "name", "symbol", "rate", "rate_inv" },
				new int[] { R.id.imageViewHomeMark, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5 }
                );

		// "seq" is bound to the home-mark ImageView. This binder turns it into the home drawable,
		// or clears it, and returns true so SimpleAdapter does not try its own binding of the
		// number string onto the image.
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
                        String textRepresentation) {
				if (view.getId() == R.id.imageViewHomeMark) {
					ImageView iv = (ImageView) view;
					int seq = Integer.valueOf(textRepresentation);
					if (seq == FinanceUtility.getHomeCurrencyId()) {
						iv.setBackgroundResource(R.drawable.home);
						Log.d(TAG, "set home mark for " + seq);
					} else
						iv.setBackgroundDrawable(null);
					return true;
				} else
					return false;
			}

		});

        ListView lv = (ListView) findViewById(R.id.listView1);

        lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When the activity is embedded, clicks only act while tab index 4 is the current
				// tab, as isOwnTab decides.
				if( isOwnTab() )
				{
					// With the long-click setting on, a tap opens the history directly and a long
					// press opens the action menu. With it off, a tap opens the menu.
					if (FinanceUtility.getLongClickShowMenu())
					{
						int currency_idx = Integer.valueOf(((HashMap<String, String>) mAdapter.getItem(position)).get("seq"));

						Intent act = new Intent(FinanceCurrencyView.this, FinanceCurrencyHistoryView.class);
						act.putExtra("currency_idx",currency_idx);
						act.putExtra("themeId",Finance_androidActivity.mThemeId);
						startActivity(act);
					}
					else
					{
						mSelectPos = position;
						showQuickAction(view);
					}
				}
			}
		});

		// The long-press listener is registered only in long-click mode. Otherwise the tap handler
		// already shows the menu.
		if( FinanceUtility.getLongClickShowMenu() )
		{
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					mSelectPos = position;
					if( isOwnTab() )
						showQuickAction(view);
					return true;
				}

			});

		}
	}

	private GestureDetector gestureDetector;

	QuickActions qa = null;
	private int mSelectPos;
	/**
	 * Builds a popup of five actions anchored at the tapped row. Their titles come from
	 * R.array.currency_options positions 0 to 4, in the same order as they are added. Each handler
	 * reads the row at mSelectPos when it is clicked, not when the popup is built.
	 */
	void showQuickAction(View v)
	{
		qa = new QuickActions(v);
		String[] items = getResources().getStringArray(R.array.currency_options);

		ActionItem ai1 = new ActionItem();
		ai1.setTitle(items[0]);
		ai1.setIcon(getResources().getDrawable(R.drawable.book_open_bookmark_sticker));
		ai1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				int currency_idx = Integer.valueOf(((HashMap<String, String>) mAdapter.getItem(mSelectPos)).get("seq"));

				Intent act = new Intent(FinanceCurrencyView.this, FinanceCurrencyHistoryView.class);
				act.putExtra("currency_idx",currency_idx);
				act.putExtra("themeId",Finance_androidActivity.mThemeId);
				startActivity(act);
				if( qa != null )
					qa.window.dismiss();
			}
		});
		ActionItem ai2 = new ActionItem();
		ai2.setTitle(items[1]);
		ai2.setIcon(getResources().getDrawable(R.drawable.pencil_sticker));
		ai2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// The dialog's edit fields start with the row's current name and symbol.
				final HashMap<String, String> map = (HashMap<String, String>) mAdapter.getItem(mSelectPos);
				LayoutInflater factory = LayoutInflater.from(FinanceCurrencyView.this);
				final View textEntryView = factory.inflate(R.layout.report_rename_dialog, null);

				TextView tv1 = (TextView)textEntryView.findViewById(R.id.tvMsg);
				TextView tv2 = (TextView)textEntryView.findViewById(R.id.textView2);
				tv1.setText(getText(R.string.string_currency_name));
				tv2.setText(getText(R.string.string_currency_symbol));

				EditText et1 = (EditText)textEntryView.findViewById(R.id.editText1);
				EditText et2 = (EditText)textEntryView.findViewById(R.id.editText2);
				et1.setText(map.get("name"));
				et2.setText(map.get("symbol"));

				new AlertDialog.Builder(FinanceCurrencyView.this).setTitle(getText(R.string.rename_currency)).setView(textEntryView)
		    			.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
		        	    	public void onClick(DialogInterface dialog, int whichButton) {
		        	    		// The row is looked up again when OK is pressed, through
		        	    		// mSelectPos.
		        	    		int seq = Integer.valueOf(((HashMap<String, String>) mAdapter.getItem(mSelectPos)).get("seq"));

		        	    		EditText et1 = (EditText)textEntryView.findViewById(R.id.editText1);
		        	    		EditText et2 = (EditText)textEntryView.findViewById(R.id.editText2);
		        	    		String name = et1.getText().toString().trim();
		        	    		String symbol = et2.getText().toString().trim();
		        	    		int foundSeq = FinanceUtility.getCurrencyIndex(name);
		        	    		// The rename is rejected when either trimmed field is empty, or
		        	    		// when the name already belongs to a different currency. Keeping
		        	    		// the current name for the same seq is allowed.
		        	    		if( name.compareTo("") == 0 || symbol.compareTo("") == 0 || (foundSeq != -1 && foundSeq != seq) )
		        	    			Toast.makeText(getBaseContext(), getText(R.string.input_empty_duplicate), Toast.LENGTH_LONG).show();
		        	    		else
		        	    		{
			        	    		ContentValues cv = new ContentValues();
			        	    		cv.put("name", name);
			        	    		cv.put("symbol", symbol);

			        	    		// The update fires the currency observer, which reloads the
			        	    		// list.
			        	    		getContentResolver().update(FinanceDatabase.URI_CURRENCY, cv, "seq=" + seq, null);
		        	    		}
		        	        }
		        	    }).setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
		        	    	public void onClick(DialogInterface dialog, int whichButton) {
		        	    	}
		        	    }).create().show();

				if( qa != null )
					qa.window.dismiss();
			}
		});
		ActionItem ai3 = new ActionItem();
		ai3.setTitle(items[2]);
		ai3.setIcon(getResources().getDrawable(R.drawable.bin_sticker));
		ai3.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v)
			  {
	    			HashMap<String, String> map = (HashMap<String, String>) mAdapter.getItem(mSelectPos);
	    			// Only rows marked "-" may be deleted. The home row carries "*".
	    			if (map.get("home").toString().trim().compareTo("-") != 0)
	    				Toast.makeText(FinanceCurrencyView.this, getText(R.string.warn_currency_delete_home).toString(), Toast.LENGTH_SHORT).show();
	    			else {
	    				int currency_idx = Integer.valueOf(map.get("seq"));
	    				// If any account still uses this currency, the deletion is refused and the
	    				// account names are shown, joined by ", ". For example, accounts Cash and
	    				// Bank give "Cash, Bank".
	    				Cursor c = FinanceUtility.myManagedQuery(FinanceCurrencyView.this, FinanceDatabase.URI_ACCOUNT, null,"currency_idx="
	    						+ currency_idx, null, null);
	    				c.moveToFirst();
	    				if (c.getCount() > 0) {
	    					String list = "";
	    					// moveToFirst was called above and getCount is positive, so the first
	    					// read is valid. isLast stops the loop before a separator would trail.
	    					while (true) {
	    						list = list + c.getString(c.getColumnIndex("name"));
	    						if (c.isLast())
	    							break;
	    						list = list + ", ";
	    						c.moveToNext();
	    					}

	    					Toast.makeText(FinanceCurrencyView.this, getText(R.string.warn_currency_inuse).toString() + list, Toast.LENGTH_SHORT).show();
	    					return;
	    				}

	    				// The currency row and all of its history rows are removed. Both deletes
	    				// notify the observers.
	    				getContentResolver().delete(FinanceDatabase.URI_CURRENCY, "seq="
	    						+ currency_idx, null);
	    				getContentResolver().delete(FinanceDatabase.URI_CURRENCY_HISTORY,
	    						"currency_idx=" + currency_idx, null);

	    				if( qa != null )
	    					qa.window.dismiss();

    					onResume();
	    			}
			  }
		});
		ActionItem ai4 = new ActionItem();
		ai4.setTitle(items[3]);
		ai4.setIcon(getResources().getDrawable(R.drawable.home_sticker));
		ai4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(FinanceCurrencyView.this);
				dialog.setTitle(R.string.change_local_currency);
				dialog.setMessage(R.string.change_local_currency_message);
				dialog.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
    		    	public void onClick(DialogInterface dialog, int whichButton) {
    		    		// Picking the currency that is already home does nothing.
    		    		final int currencyIdx = Integer.valueOf(((HashMap<String, String>) mAdapter.getItem(mSelectPos)).get("seq"));
    		    		if (currencyIdx == FinanceUtility.getHomeCurrencyId()) {
    		    			return;
    		    		} else {
							// The data-observer flag is raised before the history table is
							// rewritten and lowered afterwards. The activity then finishes with
							// result code 1 for its caller.
							Finance_androidActivity.mDisableDataObserver = true;
							switchHomeCurrency_(currencyIdx);

							Finance_androidActivity.mDisableDataObserver = false;
							setResult(1);
							finish();
    		    		}
    		        }

    		    });
				dialog.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
    		    	public void onClick(DialogInterface dialog, int which) {
    		    	}
    		    });
				dialog.create().show();

				if( qa != null )
					qa.window.dismiss();
			}
		});
		
		ActionItem ai5 = new ActionItem();
		ai5.setTitle(items[4]);
		ai5.setIcon(getResources().getDrawable(R.drawable.chart_area_up_sticker));
		ai5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				int currencyIdx = Integer.valueOf(((HashMap<String, String>) mAdapter.getItem(mSelectPos)).get("seq"));
    			Intent act = new Intent(FinanceCurrencyView.this, FinanceCurrencyChart.class);
    			act.putExtra("seq",currencyIdx);

				Bundle extras = getIntent().getExtras();
    			if( extras != null && extras.containsKey("themeId") == true )
    			{
    				act.putExtra("themeId",extras.getInt("themeId") );
    			}

				startActivity(act);

				if( qa != null )
					qa.window.dismiss();
			}
		});

		qa.addActionItem(ai1);
		qa.addActionItem(ai2);
		qa.addActionItem(ai3);
		qa.addActionItem(ai4);
		qa.addActionItem(ai5);

		qa.setAnimationStyle(QuickActions.ANIM_AUTO);

		qa.show();
	}


	/**
	 * Offers the selected row's actions as a plain list dialog. The tapped position in "which"
	 * picks the case. Positions 0 to 3 are handled, and the delete and home cases apply the same
	 * checks as the popup.
	 */
	void showDialog()
	{
		new AlertDialog.Builder(this).setTitle(R.string.string_actions).setItems(R.array.currency_options,new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			    switch (which) {
			    case 0: {
						HashMap<String, String> map = (HashMap<String, String>) mAdapter.getItem(mSelectPos);

				    	int currency_idx = Integer.valueOf(map.get("seq"));

				    	Intent act = new Intent(FinanceCurrencyView.this, FinanceCurrencyHistoryView.class);
				    	act.putExtra("currency_idx",currency_idx);
				    	act.putExtra("themeId",Finance_androidActivity.mThemeId);
				    	startActivity(act);
			        }
			        break;
			    case 1: {
				    	HashMap<String, String> map = (HashMap<String, String>) mAdapter.getItem(mSelectPos);
				    	if( map.get("home").toString().trim().compareTo("-") != 0 )
				    	{
				    		Toast.makeText(FinanceCurrencyView.this, getText(R.string.warn_currency_delete_home).toString(), Toast.LENGTH_SHORT).show();
				    	}
				    	else
				    	{
				    		int currency_idx = Integer.valueOf(map.get("seq"));
					    	Cursor c = FinanceUtility.myManagedQuery(FinanceCurrencyView.this, FinanceDatabase.URI_ACCOUNT,
					    			null,
					    			"currency_idx="+ currency_idx,
					    			null, null);
					    	c.moveToFirst();
					    	if( c.getCount() > 0 )
					    	{
					    		String list = "";
					    		while(true)
					    		{
					    			list = list + c.getString(c.getColumnIndex("name"));
					    			if (c.isLast())
					    				break;
					    			list = list + ", ";
					    			c.moveToNext();
					    		}

					    		Toast.makeText(FinanceCurrencyView.this, getText(R.string.warn_currency_inuse).toString() + list, Toast.LENGTH_SHORT).show();
					    		return;
					    	}

					    	getContentResolver().delete(FinanceDatabase.URI_CURRENCY,"seq="+currency_idx,null);
					    	getContentResolver().delete(FinanceDatabase.URI_CURRENCY_HISTORY,"currency_idx="+currency_idx,null);

							onResume();
				    	}
			        }
			    break;
			    case 2:
					AlertDialog.Builder builder = new AlertDialog.Builder(FinanceCurrencyView.this);
					builder.setTitle(R.string.change_local_currency);
					builder.setMessage(R.string.change_local_currency_message);
					builder.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
	    		    	public void onClick(DialogInterface dialog, int whichButton) {
	    		    		final int currencyIdx = Integer.valueOf(((HashMap<String, String>) mAdapter.getItem(mSelectPos)).get("seq"));
	    		    		if (currencyIdx == FinanceUtility.getHomeCurrencyId()) {
	    		    			return;
	    		    		} else {
     							Finance_androidActivity.mDisableDataObserver = true;
    							switchHomeCurrency_(currencyIdx);

    							Finance_androidActivity.mDisableDataObserver = false;
    							setResult(1);
    							finish();
	    		    		}
	    		        }

	    		    });
					builder.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
	    		    	public void onClick(DialogInterface dialog, int which) {
	    		    	}
	    		    });
					builder.create().show();

			        break;
				case 3:{
					int currencyIdx = Integer.valueOf(((HashMap<String, String>) mAdapter.getItem(mSelectPos)).get("seq"));
	    			Intent act = new Intent(FinanceCurrencyView.this, FinanceCurrencyChart.class);
	    			act.putExtra("seq",currencyIdx);

					Bundle extras = getIntent().getExtras();
	    			if( extras != null && extras.containsKey("themeId") == true )
	    			{
	    				act.putExtra("themeId",extras.getInt("themeId") );
	    			}

					startActivity(act);
				}
			    }

			}}).create().show();
	}

	// Rebuilds the rate history of every other currency relative to the new home currency.
	private void switchHomeCurrency_(int currencyIdx) {
		Date d1 = new Date();

		List<ContentValues> result = new ArrayList<ContentValues>();
		Cursor home = FinanceUtility.myManagedQuery(this,
				FinanceDatabase.URI_CURRENCY_HISTORY, null, "currency_idx="
						+ currencyIdx, null, "time asc");
		List<HashMap<String, String>> homeList = new ArrayList<HashMap<String, String>>();
		home.moveToFirst();
		// The getCount guard stops an empty cursor from being read. The isLast break ends the loop
		// after the final row has been copied.
		while (home.getCount() > 0) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("time", "" + home.getLong(home.getColumnIndex("time")));
			map.put("rate", "" + home.getDouble(home.getColumnIndex("rate")));
			homeList.add(map);
			if (home.isLast())
				break;
			home.moveToNext();
		}

		Cursor cl = FinanceUtility.myManagedQuery(this,
				FinanceDatabase.URI_CURRENCY, new String[] { "seq" }, "seq!="
						+ currencyIdx, null, "seq asc");
		cl.moveToFirst();
		List<Integer> cll = new ArrayList<Integer>();
		// Collects the seq of every currency except the new home, in ascending order.
		while (cl.getCount() > 0) {
			cll.add(cl.getInt(0));
			if (cl.isLast())
				break;
			cl.moveToNext();
		}

		for (int i = 0; i < cll.size(); i++) {
			// thidx indexes homeList. lastDg and lastDh hold the most recent other and home rates,
			// and start at 1.0.
			int thidx = 0;
			double lastDg = 1.0;
			double lastDh = 1.0;
			// set once that side's last row has been written
			boolean gDone = false, hDone = false;

			int seq = cll.get(i);
			Cursor c = FinanceUtility.myManagedQuery(this,
					FinanceDatabase.URI_CURRENCY_HISTORY, null,
					"currency_idx=" + seq, null, "time asc");
			c.moveToFirst();
			while (c.getCount() > 0) {
				long th = Long.valueOf(homeList.get(thidx).get("time"));
				long tg = c.getLong(c.getColumnIndex("time"));
				double dh = FinanceUtility
						.getDouble(homeList.get(thidx).get("rate"));
				double dg = c.getDouble(c.getColumnIndex("rate"));
				ContentValues cv = new ContentValues();
				cv.put("currency_idx", seq);
				// When both current rows have negative times, one row is emitted at the fixed
				// constant time, and each side advances if it still has rows.
				if (th < 0 && tg < 0) {
					cv.put("time", FinanceDatabase.CURRENCY_GUEST_MARK);
					cv.put("rate", dg / dh);
					cv.put("end_mark", 0);
					result.add(cv);

					Log.d(TAG, "tg < 0 && th < 0");

					if (thidx < homeList.size() - 1 || !c.isLast()) {
						if (!c.isLast())
							c.moveToNext();
						else
							gDone = true;
						if (thidx <= homeList.size() - 2)
							thidx++;
						else
							hDone = true;
						lastDg = dg;
						lastDh = dh;
					} else {
						break;
					}
				} else if (th == tg) {
					cv.put("time", th);
					cv.put("rate", dg / dh);
					cv.put("end_mark", 0);
					result.add(cv);
					Log.d(TAG, "tg == th");

					if (c.isLast() && thidx >= homeList.size() - 1)
						break;
					if (!c.isLast())
						c.moveToNext();
					else
						gDone = true;
					lastDg = dg;
					lastDh = dh;
					if (thidx < homeList.size() - 1)
						thidx++;
					else
						hDone = true;
				} else if ((th >= tg && !gDone) || hDone) {
					if (tg < th || thidx == homeList.size() - 1) {
						cv.put("time", tg);
						cv.put("rate", dg / lastDh);
						cv.put("end_mark", 0);
						result.add(cv);
					} else {
						Log.d(TAG, "unexpected!!");
						continue;
					}

					Log.d(TAG, "tg < th");

					if( !c.isLast() )
					{
						if (!c.isLast())
							c.moveToNext();
						lastDg = dg;
					}
					else if( thidx != homeList.size() - 1 )
					{
						do {
							ContentValues cv1 = new ContentValues();
							cv1.put("currency_idx", seq);
							cv1.put("time", Long.valueOf(homeList.get(thidx).get("time")));
							cv1.put("rate", dg / FinanceUtility.getDouble(homeList.get(thidx).get("rate")));
							cv1.put("end_mark", 0);
							result.add(cv1);
						} while (++thidx < homeList.size());
						break;
					}
					else if( dh != lastDh )
					{
						ContentValues cv1 = new ContentValues();
						cv1.put("currency_idx", seq);
						cv1.put("time", th);
						cv1.put("rate", dg / dh);
						cv1.put("end_mark", 0);
						result.add(cv1);
						break;
					}
					else
						break;
				} else {
					cv.put("time", th);
					cv.put("rate", lastDg / dh);
					cv.put("end_mark", 0);
					result.add(cv);
					Log.d(TAG, "th < tg");

					if( thidx != homeList.size() - 1  )
					{
						if (thidx < homeList.size() - 1)
							thidx++;
						lastDh = dh;
					}
					else if( !c.isLast() )
					{
						do {
							ContentValues cv1 = new ContentValues();
							cv1.put("currency_idx", seq);
							cv1.put("time", c.getLong(c.getColumnIndex("time")));
							cv1.put("rate", c.getDouble(c.getColumnIndex("rate")) / dh);
							cv1.put("end_mark", 0);
							result.add(cv1);
						} while (c.moveToNext());
						break;
					}
					else if( dg != lastDg )
					{
						cv = new ContentValues();
						cv.put("currency_idx", seq);
						cv.put("time", tg);
						cv.put("rate", dg / dh);
						cv.put("end_mark", 0);
						result.add(cv);
						break;
					}
					else
						break;
				}
			}

			// The last row added so far belongs to this currency, so it is marked as the current
			// rate that updateResult reads.
			if (c.getCount() > 0) {
				ContentValues cv = result.get(result.size() - 1);
				cv.put("end_mark", 1);
			}
		}

		// Every history row is removed, including the old home currency's, before the new set is
		// written.
		getContentResolver().delete(FinanceDatabase.URI_CURRENCY_HISTORY, null, null);

		// The new home currency gets one history row at its own fixed time, with rate 1.0, already
		// marked as current.
		ContentValues cs = new ContentValues();
		cs.put("currency_idx", currencyIdx);
		cs.put("time", FinanceDatabase.CURRENCY_HOME_MARK);
		cs.put("rate", 1.0);
		cs.put("end_mark", 1);
		getContentResolver().insert(
				FinanceDatabase.URI_CURRENCY_HISTORY, cs);

		// The home id is switched before the merged rows are inserted, so the list compares
		// against the new home from here on.
		FinanceUtility.setHomeCurrencyId(currencyIdx);

		for (int i = 0; i < result.size(); i++) {
			getContentResolver().insert(
					FinanceDatabase.URI_CURRENCY_HISTORY,
					result.get(i));
		}

		Date d2 = new Date();
		Log.d(TAG, "time consumed [" + (d2.getTime() - d1.getTime()) + "]");
	}

	boolean isOwnTab()
	{
		// The activity counts as the active view when it has no parent, or when the host's tab
		// host shows tab index 4.
		return (getParent()==null || (Finance_androidActivity.getTabHost().getCurrentTab() == 4));
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(mCurrencySymbolCo);
		getContentResolver().unregisterContentObserver(mCurrencyHistroyCo);
		super.onDestroy();
	}

	@Override
    public void onBackPressed() {
		// When embedded, Back goes to the parent activity so the tab host decides what happens.
		if( this.getParent() != null )
			getParent().onBackPressed();
		else
			super.onBackPressed();
	}

    /**
     * The action bar's home/Up item opens a CalculatorDialog instead of navigating. The method
     * returns true for every item, so no menu item falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	// Respond to the action bar's Up/Home button
    		case android.R.id.home:
    			CalculatorDialog dialog = new CalculatorDialog(FinanceCurrencyView.this);
    			dialog.show();
    		break;
    	}
    	return true;
    }
}
