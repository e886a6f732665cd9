/*
 * Shows a read-only register of transactions whose ids arrive in the launching intent as an
 * "idList" extra, with an account filter, sort controls, a search box and a summary of balance and
 * weekly and monthly spending. A worker thread started by startSortThread runs run(): it
 * optionally re-queries the register provider into mResultList of string maps and computes totals,
 * then sorts the list. It hands back to the UI thread through handler message 1, which rebuilds
 * the list adapter. The semaphore available lets only one worker run at a time, and mAdapterLock
 * guards the adapter between the search filter and the balance recount. Item actions can render
 * one transaction to a PDF file, open the editor, delete it together with its transfer peer, or
 * duplicate it.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pdfjet.Align;
import com.pdfjet.Border;
import com.pdfjet.Cell;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class FinanceRegisterViewer extends Activity implements Runnable{

	final static String TAG="FinanceRegisterViewer";
	/**
	 * Fixed output path shared by viewByPdf and createTransactionPdf; each PDF view overwrites the
	 * same file.
	 */
	final static String REGISTER_VIEW_PDF_FILE=Environment.getExternalStorageDirectory()+"/kafinance//register.pdf";
	/**
	 * Static, so any screen can call requestRequery to force the next run() to reload from the
	 * provider instead of only re-sorting the cached mResultList; message 1 clears it.
	 */
	protected static boolean mRequestRequery=true;
	/**
	 * True while a worker is between the start of run() and its end, so the delayed message 0 only
	 * shows the progress dialog for work still in progress.
	 */
	protected static boolean mInSorting=false;
	/**
	 * Set only inside run() from the selected spinner entry's "seq"; -1 means the all-accounts
	 * entry, which makes udpateSummary format in the home currency.
	 */
	protected int mAccountId;
	private ImageButton mBtnSortOrder;
	public static void requestRequery(){
        mRequestRequery=true;
	}	
	
	/*
	 * The following is the fields related to register view layout
	 */
	public int mCurrentAccountSeq;
	/**
	 * Held by a worker from startSortThread until the end of run(), so a second sort request waits
	 * on the calling thread until the previous worker finishes.
	 */
	protected final Semaphore available=new Semaphore(1);
	/**
	 * Serialises replacing the adapter in message 1 with filtering and the balance recount in
	 * message 2 and the search watcher.
	 */
	protected final Semaphore mAdapterLock=new Semaphore(1);
	protected ProgressDialog  pd=null;
	private EditText mEtSearch;
	private SlidingDrawer mSlidingDrawer;
	/**
	 * Index into the account spinner; 0 is always the "All Accounts" entry that
	 * updateAccountSpinner inserts first.
	 */
	private int mAccountPos=0;
	private int mSortOrder=0; // 0:Asc,1:Dsc
	private int mSortBy=0; // 0:Date,1:Ref,2:payee,3:Clr,4:Amount,5:Category
	private int mLastAccountPos=-1;
	/**
	 * Database _id of the row last clicked or long-clicked; the action dialog and viewByPdf act on
	 * it, and -1 means no row was picked.
	 */
	private long mClickedId=-1;
	protected long mCount=0;
	protected FinancePullDownListView mListViewRegister=null;
	// Fields for calculate total and summary
	protected long mCurrentBalance;
	protected long mCurrentWeekExpense;
	protected long mLastMonthExpense;
	protected long mLastWeekExpense;
	protected long mCurrentMonthExpense;
	
	/**
	 * Runs on the UI thread. Message 0 is sent 100 ms after a worker starts, message 1 when it
	 * finishes, and message 2 500 ms after a search change.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case 0:
				if (FinanceRegisterViewer.this.pd==null
				    && mInSorting==true)
				{
				    // Only shown when sorting still runs 100 ms after start, so quick sorts show
				    // no dialog.
				    FinanceRegisterViewer.this.pd=ProgressDialog.show(FinanceRegisterViewer.this,
				    		FinanceRegisterViewer.this.getText(R.string.string_sorting_data),
				    		FinanceRegisterViewer.this.getText(R.string.string_please_wait));
				}
				break;
			case 1:
				Log.d(TAG,"Receive Message from:"+msg.what);
				// Clearing the flag here means later sort requests reuse mResultList without
				// touching the database until someone asks for a requery again.
				mRequestRequery=false;
				if(pd!=null)  
				{  
					pd.dismiss();  
				}  
				pd=null;	
				// Passes the totals computed by run(), so the summary shows the unfiltered figures
				// first.
				udpateSummary(mCurrentBalance,mCurrentWeekExpense,mLastWeekExpense,
						mCurrentMonthExpense,mLastMonthExpense);
				try {
					mAdapterLock.acquire();
					// A new adapter is built over the freshly built or re-sorted list; the keys
					// map each map field to one view of register_list_item, and "_id" goes to the
					// row's top view so the binder below can colour it.
					mResultAdapter = new PositionViewBinderAdapter(FinanceRegisterViewer.this, 
							mResultList,
							R.layout.register_list_item,
							new String[] {"time","payee_idx","amount","clr_R","ref","category_id","balance","_id"},
							new int[] {R.id.text_date,R.id.text_payee,R.id.text_amount,R.id.text_rc,R.id.text_ref,R.id.text_category,R.id.text_register_balance,R.id.topView});
							mAdapterLock.release();
				} catch (Exception ex) {
					Log.e(TAG,ex.toString());
				}
				mResultAdapter.setViewBinder(new PositionViewBinderAdapter.ViewBinder() {
					public boolean setViewValue(View view, Object data,
							String textRepresentation, int row) {
						boolean hasSetValue = false;
						if (view.getId() == R.id.topView) {
							// set background color
							if (row % 2 == 0){
								if (FinanceUtility.getThemeType()==FinanceUtility.THEME_WHITE)
							        view.setBackgroundResource(R.drawable.list_item_white);
								else 
							        view.setBackgroundResource(R.drawable.list_item_black);
							}
							else
								view.setBackgroundColor(0x00000000);
							hasSetValue=true;
						}

						return hasSetValue;
					}
				});
				mListViewRegister.setAdapter(mResultAdapter);
				// Apply the current search text to the new adapter
				mResultAdapter.getFilter().filter(mEtSearch.getText().toString());
				break;
			case 2:
				// Recounts the balance over the adapter's list, which holds only the rows the
				// filter kept, converting each amount by its account's rate.
				try {
					mAdapterLock.acquire();
					List<HashMap<String,String>> list=(List<HashMap<String,String>>)mResultAdapter.getList();
					long balance=0;
					for (int i=0;i<list.size();i++){
						HashMap<String,String> map=list.get(i);
						long amount=Long.valueOf(map.get("amount_unformatted"));
						int toAccount=Integer.valueOf(map.get("to_account"));
						if (mAccountId==-1)
							balance+=getRatedAmount(0,amount,toAccount);
						else
							balance+=amount;
					}
					// With an empty search box the full totals from run() are shown; otherwise
					// only the filtered balance is shown and the four expense figures are zeroed.
					if (mEtSearch.getText().toString().trim().compareTo("")==0){
						udpateSummary(mCurrentBalance,mCurrentWeekExpense,mLastWeekExpense,
								      mCurrentMonthExpense,mLastMonthExpense);
					}
					else{
						// Update summary
						udpateSummary(balance,0,0,0,0);
					}
					mAdapterLock.release();
				}
				catch (Exception ex){
					Log.e(TAG,ex.toString());
				}
				break;
			}
		}
		
	};
	
	/**
	 * Converts an amount into the home currency by dividing by its account currency's rate,
	 * truncating toward zero; for example amount 1000 with rate 2.0 gives 500.
	 */
	private long getRatedAmount(long time,long amount,int accountId){
		int currencyId=FinanceUtility.getAccountCurrency(accountId);
		double d=FinanceUtility.getRate(currencyId);
		long res=(long)((double)amount/d);
		return res;
	}
	
	/**
	 * Rebuilds the account spinner from FinanceUtility.getAccountList with an extra first entry of
	 * seq -1, which run() turns into the all-accounts query; mAccountPos is reset to 0 to point at
	 * that entry.
	 */
	private void updateAccountSpinner(){
		List<HashMap<String,String>> list=FinanceUtility.getAccountList();
		//get "All Accounts" from R.string.string_all_account
		HashMap<String,String> map=new HashMap<String,String>();
		map.put("seq","-1");
		map.put("name",getText(R.string.string_all_account).toString());
		list.add(0, map);
		mAccountPos=0;
		Log.d(TAG,"Account pos "+mAccountPos);
		SimpleAdapter adapter=new SimpleAdapter(FinanceRegisterViewer.this,
	   			 list,R.layout.my_simple_spinner_item,new String[]{"name"},
	   			 new int[]{R.id.text1});
		adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		mAccountSpinner.setAdapter(adapter);		
	}
    
	int getMonth(long time){
		Date d=new Date(time);
		return d.getMonth();
	}
	
	protected List<HashMap<String, String>> mResultList;
	private PositionViewBinderAdapter mResultAdapter;
	protected Spinner mAccountSpinner=null;
	protected String mIdList;
	/**
	 * Reads the required "idList" extra, wires the search box, sort button, sort spinner, account
	 * spinner and list clicks; the first load happens in onResume because requestRequery is set
	 * here.
	 */
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestRequery();
        setTheme(Finance_androidActivity.mThemeId);
        setContentView(R.layout.register_layout);
        // The action bar title is hidden and the home icon enabled only when this activity is not
        // embedded in a parent activity; the home icon is handled in onOptionsItemSelected.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
	    	if (getParent()==null){
	    		getActionBar().setDisplayShowTitleEnabled(false);
	    		getActionBar().setDisplayHomeAsUpEnabled(true);
	    	}
        // Hide the two upper layout sections
        LinearLayout ll=(LinearLayout)findViewById(R.id.LinearLayoutS1);
        ll.setVisibility(View.GONE);
        LinearLayout ll1=(LinearLayout)findViewById(R.id.LinearLayoutS2);
        ll1.setVisibility(View.GONE);
        // Set the total text view
        ((TextView)findViewById(R.id.textView2)).setText(R.string.string_total);
        Bundle bd=getIntent().getExtras();
        // Normalises the extra into a parenthesised list of numeric ids used directly in the "_id
        // in" SQL clause of run().
        mIdList=toIdList(bd.getString("idList"));
        Log.d(TAG,"mIdList:"+mIdList);
        mEtSearch=(EditText)findViewById(R.id.editText1);
        mEtSearch.addTextChangedListener(new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Filtering before the first adapter exists is skipped; after filtering, message 2 is
			// delayed 500 ms so the balance is counted once the filter has finished.
			if (mResultAdapter != null){
				try {
					mAdapterLock.acquire();
					mResultAdapter.getFilter().filter(s);
					// To update balance after filter
					handler.sendEmptyMessageDelayed(2, 500);
					mAdapterLock.release();
				}
				catch (Exception ex){
					Log.e(TAG,ex.toString());
				}
			}
			else
				Log.e(TAG,"mResultAdapter is null!!");
		}
        	
        });
        mSlidingDrawer=(SlidingDrawer)findViewById(R.id.slidingDrawer1);
        mSortBy=0;
        mSortOrder=0;
        mSlidingDrawer.close();

        mBtnSortOrder=(ImageButton)findViewById(R.id.imageButton1);
        mBtnSortOrder.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.sort_btn_selector));
        mBtnSortOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button's selected state doubles as the sort order: selected means descending
				// (1), unselected ascending (0), and each click flips it and re-sorts.
				if (v.isSelected()){
					v.setSelected(false);
					mSortOrder=0;
					startSortThread();
				}
				else{
					v.setSelected(true);
					mSortOrder=1;
					startSortThread();
				}
			}
		});
        // Keeps the button state consistent with mSortOrder, which is always 0 at this point.
        mBtnSortOrder.setSelected(mSortOrder==1?true:false);
        
        ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(
        		this,R.array.register_sort_type,R.layout.my_simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
        
        mAccountSpinner=(Spinner)findViewById(R.id.spinner1);
   	    final Spinner sort=(Spinner)findViewById(R.id.spinner2);

   	    Log.d(TAG,"Set initial sort by:"+mSortBy);
   	    mAccountSpinner.setPrompt(getText(R.string.string_select_account));
   	    sort.setAdapter(adapter);
   	    sort.setSelection(mSortBy);
   	    
	    Log.d(TAG,"account seq:"+mAccountPos);
	    mAccountSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner also fires for its initial selection; the position check skips that
				// case so only a real change forces a reload.
				if (mAccountPos!=position){
				    mAccountPos=position;
				    Log.d(TAG,"mAccountSpinner onItemSelected");
				    mRequestRequery=true;
				    updateList(true);
				    Log.d(TAG,"Finish update list");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

	    });
        sort.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG,"sort by spinner position:"+position+" mSortBy:"+mSortBy);
				// Same guard as the account spinner: setSelection(mSortBy) above fires this once
				// with an unchanged position, which does not start a sort.
				if (mSortBy != position) {
					mSortBy = position;
					startSortThread();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	    	
	    });
        
    	mListViewRegister=(FinancePullDownListView)findViewById(R.id.lvRegisterList);        
        mListViewRegister.setCacheColorHint(0);
        mListViewRegister.setTipText(getText(R.string.pull_down_to_add).toString(),"",
        		                     getText(R.string.release_to_add).toString());
        mListViewRegister.setProgressBarVisible(false);
        mListViewRegister.setLastUpdatedText("");
        mListViewRegister.setEmptyView(findViewById(R.id.empty_list_view));
        mListViewRegister.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The list position is one ahead of the adapter index, so one is subtracted before
				// reading the row map.
				HashMap<String,String> map=(HashMap<String,String>)mResultAdapter.getItem(arg2-1);
				mClickedId=Long.valueOf(map.get("_id"));
				// When long-click shows the menu, a plain click performs the default action chosen
				// by getDefActRegView (0 opens the PDF, otherwise the editor); otherwise a plain
				// click opens the action dialog.
				if (FinanceUtility.getLongClickShowMenu()){
					if(FinanceUtility.getDefActRegView()==0){
						viewByPdf(mClickedId);
					}
					else{
						Intent  act= new Intent(FinanceRegisterViewer.this,FinanceRegisterEditor.class);
						act.putExtra("rowId",mClickedId);
						act.putExtra("themeId",Finance_androidActivity.mThemeId);
						startActivityForResult(act,0);
						requestRequery();
						}			
				}
				else
					showDialog(0);
			}
        	
        });
        // The long-click listener is only attached in the mode where a plain click does the
        // default action.
        if (FinanceUtility.getLongClickShowMenu()){
            mListViewRegister.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				HashMap<String,String> map=(HashMap<String,String>)mResultAdapter.getItem(arg2-1);
				long id=Long.valueOf(map.get("_id"));
				mClickedId=id;
				showDialog(0);
				// The event is consumed
				return true;
			}
		});
        }
        final LinearLayout ll2=(LinearLayout)findViewById(R.id.content1);
        ll2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSlidingDrawer.animateClose();
			}
		});
    }
	
	/**
	 * Writes the transaction to REGISTER_VIEW_PDF_FILE and asks the system to view it. If no
	 * activity handles the view intent, a dialog offers to open the store page for a PDF viewer;
	 * if the store is missing too, the default click action is switched to the editor.
	 */
	void viewByPdf(long id){
		try {
		    createTransactionPdf(id,REGISTER_VIEW_PDF_FILE);
		    File f=new File(REGISTER_VIEW_PDF_FILE);
		    Uri uri=Uri.fromFile(f);
		    Intent act=new Intent("android.intent.action.VIEW",uri);
		    startActivity(act);
	    }
	    catch (android.content.ActivityNotFoundException e){
		    final Dialog dialog=new AlertDialog.Builder(this).
		    setTitle(R.string.information).
		    setMessage(R.string.no_pdf_viewer).
		    setPositiveButton(android.R.string.ok, 
		    		new DialogInterface.OnClickListener(){
		    			public void onClick(DialogInterface dialog,int which){
		    				try {
		    					String marketString = "market://details?id=com.adobe.reader";
		                        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
		                         .setData(Uri.parse(marketString));
		                        startActivity(goToMarket);
		                    } catch (ActivityNotFoundException e) {
		                    	Toast.makeText(FinanceRegisterViewer.this,"Market not installed!", Toast.LENGTH_SHORT).show();
		                    	// Let the action register item to click will show editor directly
		                    	FinanceUtility.setDefActRegView(1);
		                    }
		    			}
		    		}).
		    setNegativeButton(android.R.string.cancel, 
		    	 new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog,int which){
		    		
		    	 }
		    }).create();
	    	dialog.show();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Builds the action dialog; the array order sets the meaning of which: 0 view as PDF, 1 edit,
	 * 2 delete, 3 duplicate, all applied to mClickedId.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		final Dialog dialog=new AlertDialog.Builder(FinanceRegisterViewer.this).
		setTitle(getText(R.string.string_actions)).
		setItems(R.array.register_menu_item, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					viewByPdf(mClickedId);
					break;
				case 1:
					Intent  act= new Intent(FinanceRegisterViewer.this,FinanceRegisterEditor.class);
					act.putExtra("rowId",mClickedId);
					act.putExtra("themeId",Finance_androidActivity.mThemeId);
					startActivityForResult(act,0);
					requestRequery();
					break;
				case 2:
					// A from_account other than -1 marks a transfer: the linked row's seq is found
					// through the transaction table by from_id, the peer register row is removed,
					// then both link rows are removed, before the item itself is deleted.
					if (mClickedId!=-1){
						Cursor c=FinanceUtility.myManagedQuery(FinanceRegisterViewer.this,FinanceDatabase.URI_REGISTER,
								       null,"_id="+mClickedId,null,null); 							
						c.moveToFirst();
						int fromAccount=c.getInt(c.getColumnIndex("from_account"));
						int seq=c.getInt(c.getColumnIndex("seq"));
						if (fromAccount!=-1){
							//get transaction from id=seq
							c=FinanceUtility.myManagedQuery(FinanceRegisterViewer.this,FinanceDatabase.URI_TRANSACTION,null,
									        "from_id="+seq,
									        null,null);
							c.moveToFirst();
							if (c.getCount()>0){
							    int peerSeq=c.getInt(c.getColumnIndex("to_id"));
							    //remove peer record in register table
							    getContentResolver().delete(FinanceDatabase.URI_REGISTER,"seq="+peerSeq,null);
							    // remove the record in transaction table from this action
							    getContentResolver().delete(FinanceDatabase.URI_TRANSACTION,
							    		"from_id="+seq+" or "+
							    		"to_id="+seq,null);
							}
							else
								Log.e(TAG," Transaction record without peer record!!");
						}
						getContentResolver().delete(FinanceDatabase.URI_REGISTER, "_id = "+mClickedId,null);
						requestRequery();
						updateList(true);
					}
					break;
				case 3:
					 // Duplicates the row under a fresh seq; for a transfer a mirror row and its
					 // links are also created from a copy, because createTransaction rewrites the
					 // values it receives.
					 Cursor c=FinanceUtility.myManagedQuery(FinanceRegisterViewer.this,FinanceDatabase.URI_REGISTER,
					                           null,"_id="+mClickedId,null,null); 
					if (c.moveToFirst()){
						 ContentValues cv=FinanceDatabase.getContentValues(
								 c,FinanceDatabase.register_list);
						 cv.put("seq", 
								 FinanceUtility.getNextRegisterSeq(getApplicationContext()));
						 getContentResolver().insert(FinanceDatabase.URI_REGISTER, cv);
						 if (cv.getAsInteger("from_account")!=-1){
							 ContentValues tcv=new ContentValues(cv);
						     createTransaction(tcv);
						 }
						 updateList(true);
					 }
					break;
					
				}
			}
		}).create();
		
		return dialog;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Fill the padding date view with a sample date
		String s=FinanceUtility.longToDateString((new Date(2013,11,31)).getTime());
		TextView mTvPadding=(TextView)findViewById(R.id.text_date);
		mTvPadding.setText(s);
		mTvPadding.invalidate();
		LinearLayout ll=(LinearLayout)findViewById(R.id.register_view);
		ll.invalidate();
		// Disable pull down to add
		mListViewRegister.setAllowPullDown(false);
		
        // The account list and the data are only rebuilt when a requery was requested, so
        // returning from the PDF viewer without changes keeps the current list and sort.
        if (mRequestRequery)
        {
		    updateAccountSpinner();
            SimpleAdapter adapter=(SimpleAdapter)mAccountSpinner.getAdapter();
            if (adapter!=null)
        	    adapter.notifyDataSetChanged();		
        	mAccountSpinner.setSelection(mAccountPos);
		    updateList(true);
		}
	}
	
	/**
	 * Acquires available on the calling thread, which blocks until any earlier worker releases it,
	 * then schedules the delayed progress dialog and starts a worker running run().
	 */
	private void startSortThread(){
		try {
			Log.d(TAG,"Before semaphore");
			available.acquire();
			Log.d(TAG,"After semaphore");
           
            // Show the progress dialog after 100 ms
            handler.sendEmptyMessageDelayed(0, 100);
            Thread thread=new Thread(this);
		    thread.start();
		}
		catch (InterruptedException ex){
			Log.e(TAG,"Can't acquire semaphore");
		}
		
	}
	
	/**
	 * Sorts mResultList in place with the comparator chosen by mSortBy and mSortOrder; any mSortBy
	 * other than 1 to 5 falls back to date order, and a null list is left alone.
	 */
	private void sort(){
		long t1=new Date().getTime();
		Log.d(TAG,"Sort by:"+mSortBy);
		if (mResultList!=null){
		    switch (mSortBy){
		    case 1:
			    if (mSortOrder==0)
		    	    { Collections.sort(mResultList,new SortRefAsc());}
			    else
			    	{ Collections.sort(mResultList,new SortRefDsc());}
			    break;
		    case 2:
			    if (mSortOrder==0)
			    	{ Collections.sort(mResultList,new SortPayeeAsc());}
			    else
			    	{ Collections.sort(mResultList,new SortPayeeDsc());}
			    break;
		    case 3:
			    if (mSortOrder==0)
			        { Collections.sort(mResultList,new SortClrAsc());}
			    else
			    	{ Collections.sort(mResultList,new SortClrDsc());}
			    break;
		    case 4:
			    if (mSortOrder==0)
			    	{ Collections.sort(mResultList,new SortAmountAsc());}
			    else
			    { Collections.sort(mResultList,new SortAmountDsc());}
			    break;
		    case 5:
			    if (mSortOrder==0)
			    	{ Collections.sort(mResultList,new SortCategoryAsc());}
			    else
			    	{ Collections.sort(mResultList,new SortCategoryDsc());}
			    break;
		    default:
		    	if (mSortOrder==0)
			    	{ Collections.sort(mResultList,new SortTimeAsc());}
			    else
			    	{ Collections.sort(mResultList,new SortTimeDsc());}
			}
		    long t2=new Date().getTime();
		    Log.d(TAG,"sort finished. time consumed:["+(t2-t1)+"]");
		}
	}
	
	/**
	 * Worker body. With mRequestRequery set it queries the selected ids (limited to one account
	 * unless the all-accounts entry is chosen), builds one string map per row and the totals, and
	 * stores them in fields read by message 1; it then always sorts and releases the semaphore.
	 */
	@Override
	public void run() {
		mInSorting=true;
		// build query condition
		if (mRequestRequery){
            Log.d(TAG,"Register query start..");
            int account_id=0;
		    // account_id stays 0 when mAccountPos is -1; otherwise it is the "seq" of the chosen
		    // spinner entry, and -1 selects every listed id regardless of account.
		    if (this.mAccountPos!=-1){
            	SimpleAdapter adapter=(SimpleAdapter)
            	mAccountSpinner.getAdapter();
            	if (adapter.getCount()>=mAccountPos){
            	    HashMap<String,String> map=(HashMap<String,String>)adapter.getItem(mAccountPos);
            		account_id=Integer.valueOf(map.get("seq"));
            		mAccountId=account_id;
            	}
            }
            // Prepare a looper for this worker thread
            Cursor c;
            // Prepares a looper on this fresh worker thread before the managed query is issued
            // from it.
            Looper.prepare();
            if (account_id==-1)
                c=FinanceUtility.myManagedQuery(this,FinanceDatabase.URI_REGISTER,null,
    		        "_id in "+mIdList,null,
                    "time asc");
            else
    		    c=FinanceUtility.myManagedQuery(this,FinanceDatabase.URI_REGISTER,null,
                    "to_account="+account_id+" and "+
   		        	"_id in "+mIdList,null,
                    "time asc");
		    Log.d(TAG,"Register query end.. ");
    		c.moveToFirst();
    		Log.d(TAG,"query count:"+c.getCount());
    		// Rows arrive in ascending time order, so the running balance stored in each map is
    		// chronological even after the list is later re-sorted by another column.
    		mResultList=new ArrayList<HashMap<String,String>>(c.getCount());
    		long current_balance=0;
    		long now=new Date().getTime();
			// Period boundaries: rows at or after the end of the previous week or month count as
			// current, and rows from the end of the period before that up to that boundary count
			// as last.
			long lastWeekTime=FinanceUtility.getNWeekEnd(now,-1);
			long lastMonthTime=FinanceUtility.getNMonthEnd(now,-1);
			long lastLastWeekTime=FinanceUtility.getNWeekEnd(now,-2);
			long lastLastMonthTime=FinanceUtility.getNMonthEnd(now,-2);
    		mCurrentMonthExpense=0;
    		mCurrentWeekExpense=0;
    		mLastMonthExpense=0;
    		mLastWeekExpense=0;
    		for (int i=0;i<c.getCount();i++){
    		    c.moveToPosition(i);
    		    long amount=c.getLong(4);
    		    long time=c.getLong(14);
    		    int to_account=c.getInt(5);
    		    // In the all-accounts view each amount is converted to the home currency before
    		    // summing; a single account sums raw amounts in its own currency.
    		    if (account_id==-1){
    			    current_balance+=getRatedAmount(time,amount,to_account);
    		    }
    		    else{
    			    current_balance+=amount;
    		    }
    		    //add item to hashmap
    		    HashMap<String, String> map=new HashMap<String, String>();
    		    map.put("to_account", ""+to_account);
    		    map.put("time",FinanceUtility.longToDateString(time));
    		    map.put("time_unformatted", ""+time);
    		    map.put("payee_idx", FinanceUtility.getPayeeStringById(c.getInt(19)));
    		    map.put("amount", FinanceUtility.formatAmount(
    		    		FinanceUtility.getAccountCurrency(to_account),amount));
    		    map.put("amount_unformatted",""+amount);
    		    map.put("_id",Long.toString(c.getLong(0)));
    		    String clr=" ";
    		    // Maps the status code in column 1 to the "clr" or "R" label; any other value
    		    // shows as a single space.
    		    switch(c.getInt(1)){
    		    case 42:
    		    	clr="clr";
    		    	break;
    		    case 88:
    		    	clr="R";
    		    	break;
    		    }
    		    map.put("clr_R", clr);
    		    if (account_id==-1)
    		        map.put("balance", FinanceUtility.formatAmount(
    		        		FinanceUtility.getHomeCurrencyId(),current_balance));
    		    else
    		    	map.put("balance", FinanceUtility.formatAmount(
    		    			FinanceUtility.getAccountCurrency(to_account),current_balance));
    		    String category=" ";
    		    int id=c.getInt(6);
    		    // Only negative amounts with a positive category id count as spending; transfers
    		    // and income never add to the four expense totals.
    		    if (id>0 && amount < 0){
    		    	long convertedAmount=amount;
    		    	if (account_id==-1)
    		    	    convertedAmount=getRatedAmount(time,amount,to_account);
    		    	if (time>=lastWeekTime){
    		    	    mCurrentWeekExpense+=convertedAmount;
    		    	}
    		    	if (time>=lastMonthTime){
    	    	        mCurrentMonthExpense+=convertedAmount;
    		    	}
    		    	if (time>=lastLastWeekTime && time < lastWeekTime){
    		    		mLastWeekExpense+=convertedAmount;
    		    	}
    		    	if (time>=lastLastMonthTime && time < lastMonthTime){
    		    		mLastMonthExpense+=convertedAmount;
    		    	}
    		    }
    		    // Save id info to sort by category type
    		    map.put("category_type",
    		    		""+c.getInt(6));
    		    // A non-negative category id shows the category name; otherwise column 8 is read
    		    // as the other account of a transfer, shown as "[this->other]" in the all-accounts
    		    // view and appended as "[other]" after the leading space otherwise.
    		    if (id >= 0)
    	    	    category=FinanceUtility.getCategoryStringBySeq(id);
    		    else{
    		    	id=c.getInt(8);
    		    	if (id >= 0){
    		    		if (mAccountSpinner.getSelectedItemPosition()==0){
    		    			// Show account->account for all account view
    		    		    category="["+
    		    				FinanceUtility.getAccountName(c.getInt(c.getColumnIndex(
    		    			    "to_account")))+
    		    			    "->"+
    		    		        FinanceUtility.getAccountName(id)+"]";
    		    		}
    		    		else{
    		    			category+="["+FinanceUtility.getAccountName(id)+"]";
    		    		}
    		    	}else{
    		    	    Log.w(TAG,"No category and transfer account id!");
    		    	}
    		    }
    		    map.put("category_id", category);
    		    map.put("ref", c.getString(11)==null?" ":c.getString(11));
    		    mResultList.add(map);
    		}// end of loop cursor
    		Log.d(TAG,"mResultList:"+mResultList.size());
    		// Records which account the cached list belongs to and publishes the total for message
    		// 1.
    		mLastAccountPos=this.mAccountPos;
    		mCurrentBalance=current_balance;
		}
		
		// Runs on every call, so a sort-only request re-sorts the cached list without re-querying.
		if (mResultList!=null)
			mResultList=new ArrayList<HashMap<String,String>>(mResultList);
		sort();
		available.release();
		mInSorting=false;
		handler.sendEmptyMessage(1);
	}
	
	/**
	 * Keeps only the parts that parse as long, joined by commas inside parentheses; for example "
	 * (3, 7,x,,12) " becomes "(3,7,12)", and null or nothing valid gives "()".
	 */
	private static String toIdList(String idList){
		StringBuilder sb=new StringBuilder("(");
		if (idList!=null){
			String s=idList.trim();
			if (s.startsWith("("))
				s=s.substring(1);
			if (s.endsWith(")"))
				s=s.substring(0,s.length()-1);
			for (String part:s.split(",")){
				String p=part.trim();
				if (p.length()==0)
					continue;
				try {
					long value=Long.parseLong(p);
					if (sb.length()>1)
						sb.append(',');
					sb.append(value);
				}
				catch (NumberFormatException ex){
					Log.w(TAG,"Ignore id:"+p);
				}
			}
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Starts a worker when the account changed since the last load or when forced; every caller
	 * here passes true.
	 */
	private void updateList(boolean force){
		if (mAccountPos!=mLastAccountPos || force==true){
			startSortThread();
		}
		
	}

	/**
	 * Writes the ending balance with a currency symbol and the four period figures without it, in
	 * the home currency for the all-accounts view and the account's currency otherwise.
	 */
	private void udpateSummary(long balance,long thisWk,long lastWk,
			                   long thisMon,long lastMon){
        //get text view
        TextView tv=(TextView)findViewById(R.id.register_ending_balance);
        if (mAccountId==-1)
            tv.setText(FinanceUtility.formatAmountWithSymbol(
        		         FinanceUtility.getHomeCurrencyId(),balance));
        else
            tv.setText(FinanceUtility.formatAmountWithSymbol(
        	    		 FinanceUtility.getAccountCurrency(mAccountId), balance));
        
        TextView tvThisWk=(TextView)findViewById(R.id.FinanceTextView01);
        TextView tvThisMonth=(TextView)findViewById(R.id.FinanceTextView02);
        TextView tvThisWkDiff=(TextView)findViewById(R.id.FinanceTextView03);
        TextView tvThisMonthDiff=(TextView)findViewById(R.id.FinanceTextView04);
        //set text view for summary
        if (mAccountId==-1){
        	int homeId=FinanceUtility.getHomeCurrencyId();
        	tvThisWk.setText(FinanceUtility.formatAmount(homeId,thisWk));
        	tvThisMonth.setText(FinanceUtility.formatAmount(homeId,thisMon));
        	tvThisWkDiff.setText(FinanceUtility.formatAmount(homeId,lastWk));
        	tvThisMonthDiff.setText(FinanceUtility.formatAmount(homeId,lastMon));
        }
        else{
        	tvThisWk.setText(FinanceUtility.formatAmount(FinanceUtility.getAccountCurrency(mAccountId),thisWk));
        	tvThisMonth.setText(FinanceUtility.formatAmount(FinanceUtility.getAccountCurrency(mAccountId),thisMon));
        	tvThisWkDiff.setText(FinanceUtility.formatAmount(FinanceUtility.getAccountCurrency(mAccountId),lastWk));
        	tvThisMonthDiff.setText(FinanceUtility.formatAmount(FinanceUtility.getAccountCurrency(mAccountId),lastMon));
        }
	}
	
	/**
	 * Creates the opposite leg of a transfer from a copy of the original row's values: accounts
	 * are swapped, the amount negated and converted, the row stored with seq+1, and two link rows
	 * written, one in each direction.
	 */
	void createTransaction(ContentValues cv){
		// Build transaction record
		int toAccount=cv.getAsInteger("to_account");
		int fromAccount=cv.getAsInteger("from_account");
		int seq=cv.getAsInteger("seq");
		long amount=cv.getAsLong("amount");
		cv.put("from_account", toAccount);
		cv.put("to_account", fromAccount);
		//Adjust amount to convert currency type
		int c1=FinanceUtility.getAccountCurrency(fromAccount);
		int c2=FinanceUtility.getAccountCurrency(toAccount);
		// Negated before conversion, so the result of the remainder check below is only positive
		// when the copied amount was negative.
		amount=amount*-1;
		if (c1!=c2){
			double d1=FinanceUtility.getRate(c1);
			double d2=FinanceUtility.getRate(c2);
			// Scales by the ratio of the two rates and truncates; the remainder step then rounds a
			// positive amount up to the next hundred when its last two digits are 50 or more, e.g.
			// 12360 becomes 12400 while 12345 stays as is.
			amount=(long)((double)amount*(d1/d2));
			Log.d(TAG,"amount: "+amount+" round:"+Math.round(amount/100));
			int tmp=(int)(amount%100);
			if (tmp>=50){
				amount=amount+(100-tmp);
			}
			Log.d(TAG,"conveted amount: "+amount);
		}
		cv.put("amount",amount);
		// record in register
		cv.put("seq",seq+1);
		getContentResolver().insert(FinanceDatabase.URI_REGISTER, cv);
		// record in transaction			
		ContentValues cvTransaction=new ContentValues();
		cvTransaction.put("from_id", seq);
		cvTransaction.put("to_id", seq+1);
		getContentResolver().insert(FinanceDatabase.URI_TRANSACTION, cvTransaction);
		// Add mirror transaction item
		cvTransaction.put("to_id", seq);
		cvTransaction.put("from_id", seq+1);
		getContentResolver().insert(FinanceDatabase.URI_TRANSACTION, cvTransaction);		
	}
	
	/**
	 * Draws one register row into a PDF at filename: a title table, then a label/value table from
	 * getRegisterData, continuing onto new pages until all rows fit; if the id does not match
	 * exactly one row it only shows a toast.
	 */
	void createTransactionPdf(long id,String filename) throws Exception{
		// Use pdf jet to create the transaction view
		Cursor c=FinanceUtility.myManagedQuery(this,FinanceDatabase.URI_REGISTER, null, "_id="+id, null, null);
		if (c.moveToFirst() && c.getCount()==1){
			// Use android screen size to generate pdf paper size
			int height=FinanceUtility.getDisplayHeight()/3;
			int width=FinanceUtility.getDisplayWidth()/3;
			FileOutputStream fos=new FileOutputStream(filename);
			try {
			PDF pdf=new PDF(fos);
			Page page=new Page(pdf,new float[]{width,height});
			
			// Create font
			Font f1=new Font(pdf,"AdobeMingStd",-1);
			Font f2=new Font(pdf,CoreFont.TIMES_ROMAN);
			Font f3=new Font(pdf,CoreFont.TIMES_BOLD);
			// set size
			f1.setSize(width/18);
			f2.setSize(width/18);
			f3.setSize(width/18);
			double h1=f1.getHeight();
			double h2=f2.getHeight();
			// Rows are 1.8 times the taller of the fallback and main fonts so either font fits.
			double cellHeight=(h1>h2?h1:h2)*1.8;
			Table table=new Table();
			// draw 1st table
			String title=this.getText(R.string.transaction_detail).toString();
			Cell cell=new Cell(f1);
			cell.setFallbackFont(f2);
			cell.setPadding((float)(cellHeight-f2.getBodyHeight())/2);
			cell.setBrushColor(0xffffff);
			cell.setBgColor(0);
			cell.setText(title);
			cell.setTextAlignment(Align.CENTER);
			cell.setNoBorders();
			List<Cell> row=new ArrayList<Cell>();
			row.add(cell);
			List<List<Cell>> tableData=new ArrayList<List<Cell>>();
			tableData.add(row);
			// The title sits 10% in from the left and 15% down, and the detail table starts at the
			// point where the title ended.
			table.setPosition(width*0.10,height*0.15);
			table.setData(tableData);
			table.setColumnWidth(0, width*0.8f);
			Point point=table.drawOn(page);
			// draw register detail				
			Table table1=new Table();
			tableData=buildTableData(getRegisterData(c),f1,f2,f3,cellHeight);
			table1.setData(tableData);
			table1.setNoCellBorders();
			table1.setPosition(width*0.1,point.getY());
			table1.setColumnWidth(0,width*0.3f);
			table1.setColumnWidth(1,width*0.5f);
			table1.wrapAroundCellText();
			// The last row is the amount, because getRegisterData always adds it last; it gets a
			// bottom border and its colour from whether the formatted text contains a minus sign.
			int count=table1.getColumn(0).size();
			// bottom border
			setTableBorder(table1.getRow(count-1),Border.BOTTOM,0,(float) 1.2);
			//adjust amount cell color
			Cell cell1=table1.getRow(count-1).get(1);
			if(cell1.getText().contains("-"))
			    cell1.setBrushColor(0x8b0000);
			else
				cell1.setBrushColor(0x006400);
			cell1.setFallbackFont(f3);
			// rows keep the height set by the vertical padding; the cell padding goes left and right
			for(int i=0;i<count;i++)
				for(Cell pc:table1.getRow(i)){
					pc.setLeftPadding(width*0.02f);
					pc.setRightPadding(width*0.02f);
				}
			// drawOn draws as many rows as fit; each further page restarts the table 10% from its
			// top until hasMoreData reports nothing left.
			while(true){
				table1.drawOn(page);
				if (table1.hasMoreData()==false)
					break;
				page=new Page(pdf,new float[]{width,height});
				table1.setPosition(width*0.1,height*0.1);
			}
			// save to file
			pdf.flush();
			} finally {
				fos.close();
			}
		}
		else{
			Toast.makeText(this, "No data!",Toast.LENGTH_SHORT).show();
			Log.e(TAG,"No data!");
		}
	}
	
	/**
	 * Returns eight label/value pairs in fixed order ending with the amount; a category id of -1
	 * turns the category row into a transfer row naming from_account, and negative payee or class
	 * ids and blank ref or memo become a single space.
	 */
	List<List<String>> getRegisterData(Cursor c){
		List<List<String>> list=new ArrayList<List<String>>();
		List<String> row=new ArrayList<String>();
		int id;
		// Date
		row.add(this.getText(R.string.string_date).toString());
		row.add(FinanceUtility.longToDateTimeString(c.getLong(c.getColumnIndex("time"))));
		list.add(row);
		// Account
		row=new ArrayList<String>();
		row.add(this.getText(R.string.string_account).toString());
		row.add(FinanceUtility.getAccountName(c.getInt(c.getColumnIndex("to_account"))));
		list.add(row);
		// Payee
		row=new ArrayList<String>();
		int payeeId=c.getInt(c.getColumnIndex("payee_idx"));
		row.add(this.getText(R.string.string_payee).toString());
		if (payeeId>=0)
		    row.add(FinanceUtility.getPayeeStringById(payeeId));
		else
			row.add(" ");
		list.add(row);
		// Category
		row=new ArrayList<String>();
		id=c.getInt(c.getColumnIndex("category_id"));
		if (id!=-1){
			row.add(this.getText(R.string.string_category).toString());
		    row.add(FinanceUtility.getCategoryStringBySeq(id));
		}
		else{
			row.add(this.getText(R.string.transfer_to).toString());
			row.add(FinanceUtility.getAccountName(c.getInt(c.getColumnIndex("from_account"))));
		}
		list.add(row);
		// Class
		row=new ArrayList<String>();
		row.add(this.getText(R.string.string_class).toString());
		int classId=c.getInt(c.getColumnIndex("class_id"));
		if (classId>=0)
			row.add(FinanceUtility.getClassStringById(classId));
		else
			row.add(" ");
		list.add(row);
		// Ref
		row=new ArrayList<String>();
		row.add(this.getText(R.string.string_ref).toString());
		String s=c.getString(c.getColumnIndex("ref"));
		if (s==null || s.trim().compareTo("")==0)
			s=" ";
		row.add(s);
		list.add(row);
		// Note(Memo)
		row=new ArrayList<String>();
		row.add(this.getText(R.string.string_memo).toString());
		s=c.getString(c.getColumnIndex("note"));
		if (s==null || s.trim().compareTo("")==0)
			s=" ";
		row.add(s);
		list.add(row);
		// Amount
		row=new ArrayList<String>();
		row.add(this.getText(R.string.string_amount).toString());
		row.add("  "+FinanceUtility.formatAmount(c.getLong(c.getColumnIndex("amount")))+"  ");
		list.add(row);
		return list;
	}
	
	/**
	 * Turns each label/value pair into cells: the value column is right-aligned, odd rows get a
	 * shaded background, and the first row's value cell gets the bold font and its own colour.
	 */
	List<List<Cell>> buildTableData(List<List<String>> list,Font f1,Font f2,Font f3,double height){
		List<List<Cell>> tableData=new ArrayList<List<Cell>>();
		for(int i=0;i<list.size();i++){
			List<Cell> row=new ArrayList<Cell>();
			List<String> l=list.get(i);
			for (int j=0;j<l.size();j++){
				Cell c=new Cell(f1);
				c.setFallbackFont(f2);
				c.setPadding((float)(height-f2.getBodyHeight())/2);
				c.setText(l.get(j));
				if (j==1)
				    c.setTextAlignment(Align.RIGHT);
				else
					c.setTextAlignment(Align.LEFT);
				if (i%2==1)
				    c.setBgColor(0xf5deb3);
				// header coloring
				if (i==0 && j==1){
					c.setBrushColor(0x00008b);
					c.setFallbackFont(f3);
				}
				row.add(c);
			}
			tableData.add(row);
		}
		return tableData;
	}
	
	/**
	 * Applies the same line width, pen colour and border flag to every cell of the row.
	 */
	void setTableBorder(List<Cell> row,int boarder,int color,float width){
		for (int i=0;i<row.size();i++){
			Cell c=row.get(i);
			c.setLineWidth(width);
			c.setPenColor(color);
			c.setBorder(boarder,true);
		}
	}
	
	/**
	 * Compares the stored millisecond times numerically, oldest first; the unformatted string is
	 * used because the displayed date text would not sort by time.
	 */
	class SortTimeAsc implements Comparator<HashMap<String,String>>
    {
    	public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {    		
    		long v1=Long.valueOf(lhs.get("time_unformatted"));
    		long v2=Long.valueOf(rhs.get("time_unformatted"));
    		return (v2==v1?0:(v1>v2)?1:-1);
    	}    	
    }
    
    /**
     * Same numeric comparison with the result reversed, newest first.
     */
    class SortTimeDsc implements Comparator<HashMap<String,String>>
    {
    	public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {    		
    		long v1=Long.valueOf(lhs.get("time_unformatted"));
    		long v2=Long.valueOf(rhs.get("time_unformatted"));
    		return (v1==v2?0:(v1<v2)?1:-1);
    	}    	
    }
    
    /**
     * Compares ref text lexicographically; a missing ref sorts after any present one, and run()
     * stores " " for a null ref.
     */
    class SortRefAsc implements Comparator<HashMap<String,String>>
    {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1=lhs.get("ref");
			String s2=rhs.get("ref");
			if (s1==null && s2==null)
				return 0;
			else if(s1==null)
				return 1;
			else if (s2==null)
				return -1;
			return s1.compareTo(s2);
		}
    }
    
    /**
     * Reversed text order, with missing refs placed first.
     */
    class SortRefDsc implements Comparator<HashMap<String,String>>
    {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1=lhs.get("ref");
			String s2=rhs.get("ref");
			if (s1==null && s2==null)
				return 0;
			else if(s1==null)
				return -1;
			else if (s2==null)
				return 1;
			return s2.compareTo(s1);
		}
    }
    
    /**
     * Orders by the payee name text stored under "payee_idx", case-sensitively, with missing names
     * last.
     */
    class SortPayeeAsc implements Comparator<HashMap<String,String>>
    {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1=lhs.get("payee_idx");
			String s2=rhs.get("payee_idx");
			if (s1==null && s2==null)
				return 0;
			else if(s1==null)
				return 1;
			else if (s2==null)
				return -1;
			return s1.compareTo(s2);
		}
    }
    
    /**
     * Reversed payee order, missing names first.
     */
    class SortPayeeDsc implements Comparator<HashMap<String,String>>
    {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1=lhs.get("payee_idx");
			String s2=rhs.get("payee_idx");
			if (s1==null && s2==null)
				return 0;
			else if(s1==null)
				return -1;
			else if (s2==null)
				return 1;
			return s2.compareTo(s1);
		}
    }
    
    /**
     * Orders by the "clr"/"R"/space label text, so a blank status sorts before "R", which sorts
     * before "clr".
     */
    class SortClrAsc implements Comparator<HashMap<String,String>>
    {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1=lhs.get("clr_R");
			String s2=rhs.get("clr_R");
			if (s1==null && s2==null)
				return 0;
			else if(s1==null)
				return 1;
			else if (s2==null)
				return -1;
			return s1.compareTo(s2);
		}
    }
    
    /**
     * Reversed status-label order, missing labels first.
     */
    class SortClrDsc implements Comparator<HashMap<String,String>>
    {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1=lhs.get("clr_R");
			String s2=rhs.get("clr_R");
			if (s1==null && s2==null)
				return 0;
			else if(s1==null)
				return -1;
			else if (s2==null)
				return 1;
			return s2.compareTo(s1);
		}
    }
    
    /**
     * Parses the raw integer amounts, so negative amounts sort before positive ones; both values
     * must be present and numeric.
     */
    class SortAmountAsc implements Comparator<HashMap<String,String>>
    {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1=lhs.get("amount_unformatted");
			String s2=rhs.get("amount_unformatted");
			long d1,d2;
			d1=Long.valueOf(s1);
			d2=Long.valueOf(s2);
			return (d1==d2?0:(d1>d2)?1:-1);
		}
    
    }
    
    /**
     * Reversed numeric amount order, largest first.
     */
    class SortAmountDsc implements Comparator<HashMap<String,String>>
    {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1=lhs.get("amount_unformatted");
			String s2=rhs.get("amount_unformatted");
			long d1,d2;
			d1=Long.valueOf(s1);
			d2=Long.valueOf(s2);
			return (d1==d2?0:(d1<d2)?1:-1);
		}
    
    }
    
    /**
     * Compares the displayed category text, so transfer labels starting with a space or "[" group
     * before named categories.
     */
    class SortCategoryAsc implements Comparator<HashMap<String,String>>
    {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1=lhs.get("category_id");
			String s2=rhs.get("category_id");
			if (s1==null && s2==null)
				return 0;
			else if(s1==null)
				return 1;
			else if (s2==null)
				return -1;
			return s1.compareTo(s2);
		}
    }
    
    /**
     * Reversed category text order, missing values first.
     */
    class SortCategoryDsc implements Comparator<HashMap<String,String>>
    {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1=lhs.get("category_id");
			String s2=rhs.get("category_id");
			if (s1==null && s2==null)
				return 0;
			else if(s1==null)
				return -1;
			else if (s2==null)
				return 1;
			return s2.compareTo(s1);
		}
    }
    
	 /**
	  * The home icon opens a calculator dialog here instead of navigating up; every item reports
	  * itself handled.
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item){
	 	 switch (item.getItemId()){
		 case android.R.id.home:
		     CalculatorDialog dialog=new CalculatorDialog(this);
		     dialog.show();
		     break;
		 }
		 return true;
	 }

}
