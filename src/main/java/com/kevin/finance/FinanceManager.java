/*
 * Answers a fixed set of statistical questions about the transaction register and shows each
 * answer in a dialog when its row is tapped. Each FinanceQuestion pairs a label, an optional pick
 * list and a Calculation. CompositeAdapter draws a spinner for rows that have a pick list and
 * stores the chosen index in mSelectPos, which FinanceQuestion.getResult reads to choose the map
 * it hands to the Calculation. DateSelector posts a message to mHandler, which copies the range
 * into mStartTime/mEndTime, and getDuration turns those into the SQL filter most queries append.
 * Most calculations convert each amount to the home currency by dividing by its account currency's
 * rate.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FinanceManager extends Activity {

	/**
	 * Questions in list order; index i is row i of the adapter and slot i of mSelectPos. Built
	 * once in onCreate.
	 */
	FinanceQuestion[] mQeustions ;

	ListView mListView;
	DateSelector mDateSelector;
	/**
	 * Key for the DateSelector quick-select position, stored in the preferences file named
	 * FinanceAccountView.
	 */
	static final String KEY_TIME_DURATION_POSITION = "manager-time pos";
	static final String TAG="FinanceManager";

	/**
	 * Incremented once per question while the array is built, so each FinanceQuestion gets its own
	 * index; after onCreate it equals the question count (22).
	 */
	int mQuestionsLen=0;
	EditText mDateFrom;
	EditText mDateTo;
	/**
	 * Range bounds compared with the register time column; they are set only by mHandler, so they
	 * stay 0 until DateSelector posts its first message.
	 */
	long mStartTime;
	long mEndTime;
	CompositeAdapter mAdapter;
	int mTimeSelPos;
	/**
	 * Chosen spinner index per question row, indexed like mQeustions; written by the spinner
	 * listener, read by FinanceQuestion.getResult and used to restore the spinner when a row view
	 * is rebound.
	 */
	int[] mSelectPos;
	/**
	 * Bound to the thread that builds the activity; DateSelector reports range changes through it.
	 */
	Handler mHandler  = new Handler(){

	    @Override
	    public void handleMessage(Message msg) {
	    	switch(msg.what){
    		// A message whose what equals the date_selector layout id means the range changed;
    		// copying the bounds here makes the next getDuration use them, and other codes are
    		// ignored.
    		case R.layout.date_selector:
    			mStartTime = mDateSelector.getStart();
    			mEndTime = mDateSelector.getEnd();
    			break;
    		default:
    			break;
	    	}
        }
	};


	/**
	 * One map per question: "s1" holds the label, and "val" holds the pick list only when the
	 * question has one. A missing "val" key is what makes CompositeAdapter hide the spinner.
	 */
	List<Map<String, Object>> getList()
	{

		List<Map<String, Object>> l = new ArrayList<Map<String,Object>>();
		for(int i=0;i<mQeustions.length;i++){
			Map<String, Object> map = new HashMap<String, Object>();
			FinanceQuestion q = mQeustions[i];
			map.put("s1", q.getStr1());
			if( q.getList() !=null)
				map.put("val", q.getList());
			l.add(map);
		}
		return l;
	}
    @SuppressLint("NewApi") @Override
    public void onCreate(Bundle savedInstatnceState) {
    	super.onCreate(savedInstatnceState);

    	Bundle b = this.getIntent().getExtras();
    	// The optional themeId extra is applied before setContentView so the inflated views use
    	// that theme.
    	if (b.containsKey("themeId")){
    		setTheme(b.getInt("themeId"));
    	}


    	setContentView(R.layout.finance_manager_view);
    	// The action bar exists from Honeycomb; it is set up only when this activity is not
    	// embedded in a parent. The home button opens a calculator in onOptionsItemSelected rather
    	// than navigating up.
    	if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB	&& this.getParent()==null){
	    	getActionBar().setDisplayShowTitleEnabled(false);
	     	getActionBar().setDisplayHomeAsUpEnabled(true);
    	}

    	// Array order sets row order. Each entry passes mQuestionsLen++ so its mSelectPos slot
    	// matches its array index; reordering or inserting keeps that match only while every entry
    	// does the same. Entries given a list get a spinner.
    	mQeustions = new FinanceQuestion[]{
    			new FinanceQuestion(R.string.freq_expense_category, null,
    					new GetFreqExpenseCategory(), mQuestionsLen++),
    			new FinanceQuestion(R.string.freq_income_category, null,
    					new GetFreqIncomeCategory(), mQuestionsLen++),
    			new FinanceQuestion(R.string.freq_payee, null,
    					new GetFreqPayee(), mQuestionsLen++),
    			new FinanceQuestion(R.string.freq_class, null,
    					new GetFreqClass(), mQuestionsLen++),
    			new FinanceQuestion(R.string.freq_account, null,
    					new GetFreqAccount(), mQuestionsLen++),
    			new FinanceQuestion(R.string.max_expense, null,
    					new GetMostExpenseCategory(), mQuestionsLen++),
    			new FinanceQuestion(R.string.max_income, null,
    					new GetMostIncomeCategory(), mQuestionsLen++),
    			new FinanceQuestion(R.string.max_in_selected_category, FinanceUtility.getCategoryList(),
    					new GetMostCategroyBySelect(), mQuestionsLen++),
    			new FinanceQuestion(R.string.max_hold_in_account, FinanceUtility.getAccountList(),
    					new GetMostAccountHoldBySelect(), mQuestionsLen++),
    			new FinanceQuestion(R.string.sum_category, FinanceUtility.getCategoryList(),
    					new GetSumCategroyBySelect(), mQuestionsLen++),
    			new FinanceQuestion(R.string.sum_payee, FinanceUtility.getPayeeList(),
    					new GetSumPayeeBySelect(), mQuestionsLen++),
    			new FinanceQuestion(R.string.sum_class, FinanceUtility.getClassList(),
    					new GetSumClassBySelect(), mQuestionsLen++),
    			new FinanceQuestion(R.string.average_pay_category, FinanceUtility.getCategoryList(),
    					new GetAvgCategoryAmountBySelect(), mQuestionsLen++),
    			new FinanceQuestion(R.string.average_pay_payee, FinanceUtility.getPayeeList(),
    					new GetAvgPayeeAmountBySelect(), mQuestionsLen++),
    			new FinanceQuestion(R.string.average_pay_class, FinanceUtility.getClassList(),
    					new GetAvgClassAmountBySelect(), mQuestionsLen++),
    			new FinanceQuestion(R.string.average_days_category, FinanceUtility.getCategoryList(),
    					new GetAvgCategoryDayBySelect(), mQuestionsLen++),
    			new FinanceQuestion(R.string.average_days_payee, FinanceUtility.getPayeeList(),
    					new GetAvgPayeeDayBySelect(), mQuestionsLen++),
    			new FinanceQuestion(R.string.average_days_class, FinanceUtility.getClassList(),
    					new GetAvgClassDayBySelect(), mQuestionsLen++),
    			new FinanceQuestion(R.string.unused_category, null,
    					new GetUnusedCategory(), mQuestionsLen++),
    			new FinanceQuestion(R.string.unused_payee, null,
    					new GetUnusedPayee(), mQuestionsLen++),
    			new FinanceQuestion(R.string.unused_class, null,
    					new GetUnusedClass(), mQuestionsLen++),
    			new FinanceQuestion(R.string.average_record_per_day, null,
    					new GetAvgRegisterPerDay(), mQuestionsLen++)
    	};


    	mListView = (ListView)findViewById(R.id.listView1);


    	// Every question starts with its first pick-list entry chosen.
    	mSelectPos = new int[mQeustions.length];
    	for(int i=0;i<mQeustions.length;i++){
    		mSelectPos[i] = 0;
    	}
    	mDateSelector = (DateSelector)findViewById(R.id.dateSelector1);
    	// The handler must be attached for range changes to reach mStartTime/mEndTime; without it
    	// they stay 0.
    	mDateSelector.setHandler(mHandler);
    	// "s1" maps to text1 and "val" to spinner1, but CompositeAdapter.getView does its own
    	// binding with these keys.
    	mAdapter = new CompositeAdapter(this,
    	                                 getList(),
    	                                 R.layout.finance_manager_list_item,
    	                                 new String[]{"s1","val"},
    	                                 new int[] {R.id.text1, R.id.spinner1});
    	mListView.setAdapter(mAdapter);
    	// The row position arg2 is the question index. getResult runs its database queries on the
    	// UI thread before the dialog is built, and the OK button only closes it.
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0,
					View arg1, final int arg2, long arg3) {
				AlertDialog result;
                result = new AlertDialog.Builder(FinanceManager.this)
                        .setTitle(getText(R.string.information))
                        .setMessage(mQeustions[arg2].getResult())
                        .setPositiveButton(R.string.string_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                    }
                                })
                        .create();
                result.show();
				
			}
    	});
    }


    @Override
    public void onResume()
    {
    	super.onResume();
    	SharedPreferences p = getSharedPreferences("FinanceAccountView", MODE_PRIVATE);
    	// Defaults to position 0 when nothing has been saved yet.
    	mTimeSelPos = p.getInt(KEY_TIME_DURATION_POSITION, 0);
    	mDateSelector.setQuickSelect(mTimeSelPos);
    }


    @Override
    public void onPause()
    {
    	super.onPause();
    	SharedPreferences p = getSharedPreferences("FinanceAccountView", MODE_PRIVATE);
    	SharedPreferences.Editor e = p.edit();
    	e.putInt(KEY_TIME_DURATION_POSITION, mDateSelector.getQuickSelectPos());
    	// commit writes synchronously, so the position is stored before the activity can be
    	// stopped.
    	e.commit();
    }

	/**
	 * Inclusive on both ends; start 1000 and end 2000 give "(time >= 1000 and time<= 2000 )".
	 * Callers append it after " and ", and GetFreqAccount relies on its parentheses being
	 * balanced.
	 */
	String getDuration(){
    	String s = "(time >= " + mStartTime + " and time<= " + mEndTime + " )";
    	return s;
    }
    /**
     * Counts in-range rows per category, keeping only categories whose getCategoryType equals type
     * (callers pass 1 for expense, 0 for income), and returns "name : count" for the top one. It
     * returns an empty string when the range has no rows at all, and no_information when rows
     * exist but none match.
     */
    String getFreqCategory(int type){
    	 String result="";
    	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
				  null, getDuration(), null,"time asc");
		if(c.moveToFirst()){

			HashMap<Integer,Integer> dataset = new HashMap<Integer,Integer>();
			for(int i=0;i<c.getCount();i++){
				c.moveToPosition(i);
				int key=c.getInt(c.getColumnIndex("category_id"));
				// A category_id of -1 marks a record with no category, so it is left out of the
				// count.
				if(key!=-1){
					int d=FinanceUtility.getCategoryType(key);
					if(d==type){
						if(!dataset.containsKey(key)){
							dataset.put(key, 1);
						}else{
							dataset.put(key, dataset.get(key)+1);
						}
					}
				}
			}

			// find the max item
			int id=0;
			int count=0;
			Iterator<Map.Entry<Integer, Integer>> iter = dataset.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, Integer> entry = iter.next();
				// Strict greater-than keeps the first entry the HashMap yields. HashMap order is
				// not fixed, so with counts {3:4, 7:4} either 3 or 7 may be shown.
				if(entry.getValue().intValue()>count){
					count=entry.getValue();
					id=entry.getKey();
				}
			}
			Log.d(TAG,"id:"+id);
			// count is still 0 only when no row matched the type.
			if(count!=0)
				result = FinanceUtility.getCategoryStringBySeq(id)+" : " + count;
			else
				result  = getText(R.string.no_information).toString();
		}
		Log.d(TAG,"result:"+result);
    	return result;
    }

    /**
     * Finds the single largest in-range record by absolute home-currency amount among categories
     * of the given type, and reports its payee, date, category and amount, one per line. An empty
     * range returns an empty string.
     */
    String getMostCategorySingle(int type){
   	 String result="";
   	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
			  null, getDuration(), null,"time asc");

	 long max=0;
	 int cid=-1;
	 long time=0;
	 int payee=0;
		if(c.moveToFirst()){
			for(int i=0;i<c.getCount();i++){
				c.moveToPosition(i);
				int id=c.getInt(c.getColumnIndex("category_id"));

				if(id!=-1){
					int d=FinanceUtility.getCategoryType(id);   // category type: income, expense
					if(d==type){
						long amount=c.getLong(c.getColumnIndex("amount"));
						int account = c.getInt(c.getColumnIndex("to_account"));
						// Cast truncates toward zero: 1000 at rate 2.0 gives 500, and 999 at rate
						// 2.0 gives 499.
						amount=(long) (amount / FinanceUtility.getRate(FinanceUtility.getAccountCurrency(account)));
						// Rows come in ascending time, and >= lets a later record of equal size
						// replace an earlier one, so on ties the latest record wins.
						if(Math.abs(amount) >= Math.abs(max)){
							time=c.getLong(c.getColumnIndex("time"));
							max=amount;
							cid=id;
							payee=c.getInt(c.getColumnIndex("payee_idx"));
						}
					}
				}

			}
			// max stays 0 when no record matched or every match converted to 0.
			if(max != 0){
				result = FinanceUtility.getPayeeStringById(payee) + "\n" +
				         FinanceUtility.longToDateString(time)+ "\n" +
				         FinanceUtility.getCategoryStringBySeq(cid) + "\n" +
						 FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), max);
			}
			else
				result  = getText(R.string.no_information).toString();
		}
		Log.d(TAG,"result:"+result);
   	return result;
   }

    /**
     * type 0 ranks payees, any other value ranks classes. It runs one count query per named entry
     * and returns "name:count" for the highest. Strict > keeps the earlier list entry on ties, and
     * no_information is returned when every count is 0.
     */
    String getFreqPayeeClass(int type){
    	String result = getText(R.string.no_information).toString();
        String typeStr;
        List<HashMap<String, String>> l;
        int max = 0;
        String name = "";
     	if(type == 0){
    		l = FinanceUtility.getPayeeList();
    		typeStr = "payee_idx";
    	}else{
    		l = FinanceUtility.getClassList();
    		typeStr = "class_id";
    	}

    	for(int i=0;i<l.size();i++){
    		HashMap<String, String> map = l.get(i);
    		// Entries with an empty name are skipped and never queried.
    		if(map.get("name").compareTo("")!=0){
    			Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
    					new String[]{"count(_id)"},
    					typeStr + "=" + map.get("seq")  + " and " + getDuration(), null,null);
    			if(c.moveToFirst()){
    				int count = c.getInt(0);
    				if(count > max){
    					max = count;
    					name = map.get("name");
    					Log.d(TAG,name+":"+count);
    				}

    			}
    		}
    	}
    	if(max!=0)
    		result = name +":" +max;

		return result;
    }


    /**
     * For type 0, 1 or 2 (category, payee or class), lists every entry with no register rows in
     * range, one per line, each followed by a newline. It returns an empty string when every entry
     * was used.
     */
    String getUnusedItemList(int type){
    	String result="";
    	List<HashMap<String, String>> l = null;
    	String typeStr="";
    	switch(type){
    	case 0:
    		l=FinanceUtility.getCategoryList();
    		typeStr="category_id=";
    		break;
    	case 1:
    		l=FinanceUtility.getPayeeList();
    		typeStr="payee_idx=";
    		break;
    	case 2:
    		l=FinanceUtility.getClassList();
    		typeStr="class_id=";
    		break;
    	}

    	for(int i=0;i<l.size();i++){
    		 String seq=l.get(i).get("seq");
    		 int id=0;
    		 // A seq that is not an integer leaves id at 0 for the name lookup, while the query
    		 // below still uses the raw seq text.
    		 try {
				 id=Integer.valueOf(seq);
			} catch (Exception e) {
				Log.e(TAG,e.toString());
			}

			Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
					new String[]{"count(_id)"},
					typeStr + seq + " and " + getDuration(), null,null);
			if(c.moveToFirst()){
				int count = c.getInt(0);
				if(count==0){
					 switch(type){
				    	case 0:
				    		result+=FinanceUtility.getCategoryStringBySeq(id)+"\n";
				    		break;
				    	case 1:
				    		result+=FinanceUtility.getPayeeStringById(id)+"\n";
				    		break;
				    	case 2:
				    		result+=FinanceUtility.getClassStringById(id)+"\n";
				    		break;
				    	}   	
				}
			}
    	}
		return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The home/up icon opens CalculatorDialog. Returning true for every item consumes even ids
    	// this switch does not handle.
    	switch(item.getItemId()){
    	case android.R.id.home:
    		CalculatorDialog dialog = new CalculatorDialog(this);
    		dialog.show();
    		break;
    	default:
    		break;
    	}
    	return true;
    }

 /**
  * Keeps SimpleAdapter's constructor but replaces getView, so each row gets its label and, when
  * the row has a pick list, a spinner with its own adapter. mData is the same list passed to
  * super.
  */
 class CompositeAdapter extends SimpleAdapter {
	 private LayoutInflater mInflater;
     private List<Map<String, ?>> mData;
     private int mResource;
     private String[] mFrom;

     /**
      * Holds the child views found once per inflated row, stored as the row view's tag.
      */
     class ViewHolder {
         public TextView text1;
         public Spinner spinner ;
         public TextView text2;
     }
     public CompositeAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,int[] to) {
         super(context, data, resource, from, to);
         mData = (List<Map<String, ?>>)data;
         mResource = resource;
         mFrom = from;
         mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     }
     @Override
     @SuppressWarnings("unchecked")
     public View getView(final int position, View convertView, ViewGroup parent) {
         ViewHolder holder;

         // When convertView is not null, we can reuse it directly, there is no need
         //to re-inflate it. We only inflate a new View when the convertView supplied
         //by ListView is null.
         if (convertView == null) {
             convertView = mInflater.inflate(mResource, null);

             // Creates a ViewHolder and store references to the child views
             // we want to bind data to.
             holder = new ViewHolder();

             holder.text1 = (TextView)convertView.findViewById(R.id.text1);
             holder.spinner = (Spinner)convertView.findViewById(R.id.spinner1);
             holder.text2 = (TextView)convertView.findViewById(R.id.text2);

             convertView.setTag(holder);
         } else {
                 // Get the ViewHolder back to get fast access to the child views.
             holder = (ViewHolder)convertView.getTag();
         }

         // Bind the data efficiently with the holder.
         String s1 = (String)mData.get(position).get(mFrom[0]);

         holder.text1.setText(s1);

         // Row views are recycled, so spinner visibility is set on both branches; otherwise a
         // reused view could keep a spinner from another row.
         if(mData.get(position).containsKey(mFrom[1])){
             // Assumes the pick list stored under "val" is an ArrayList of maps.
             List<Map<String, String>> list = (( ArrayList<Map<String, String>> )mData.get(position).get(mFrom[1]));
             // A fresh adapter is built on every bind, showing each entry's "name" field.
             AnyPosFilterAdapter sa = new AnyPosFilterAdapter(FinanceManager.this, list,
                 R.layout.my_simple_spinner_item, new String[]{"name"}, new int[] { R.id.text1 });
             sa.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
             holder.spinner.setAdapter(sa);
             // The position tag tells the listener which mSelectPos slot to update; it is set
             // again on each bind because the view may have served another row.
             holder.spinner.setTag(Integer.valueOf(position));
             int i = mSelectPos[position];
             // Restores the saved choice only if it still fits the list; otherwise the spinner
             // keeps its adapter's default.
             if(i<sa.getCount()){
            	 holder.spinner.setSelection(i);
                 
             }
             holder.spinner.setOnItemSelectedListener(
            		 new AdapterView.OnItemSelectedListener(){
						@Override
						public void onItemSelected(
								AdapterView<?> arg0,
								View arg1, int arg2,
								long arg3) {
							// The row comes from the tag rather than the captured position, so the
							// listener always writes the slot of the row the view now shows.
							int row=((Integer)arg0.getTag()).intValue();							
							mSelectPos[row]=arg2;
						}

						@Override
						public void onNothingSelected(
								AdapterView<?> arg0) {
						}
            		 });

             holder.spinner.setVisibility(View.VISIBLE);
         }else{
             holder.spinner.setVisibility(View.GONE);
         }
         return convertView;
     }
 }
	/**
	 * Receives the chosen pick-list map, read through its "seq" key, or null when the question has
	 * no list or the saved index is out of range.
	 */
	public interface Calculation{
		public String getResult(Map<String, String> seletList);
	}

	/**
	 * mListPos is this question's index into mSelectPos. mList is null for questions without a
	 * pick list.
	 */
	class FinanceQuestion{
		protected String mString1 = null;
		protected int mListPos=0;
		protected List<? extends Map<String, String>> mList=null;
		Calculation mCal = null;
		public FinanceQuestion(int id,
				List<? extends Map<String, String>> list, Calculation cal, int pos){
			mList = list;
			// The label is resolved through the activity at construction, so questions must be
			// built after the activity is created, as onCreate does.
			mString1 = getText(id).toString();
			mListPos=pos;
			mCal = cal;
		}
		public String getStr1(){
			return mString1;
		}
		public  List<? extends Map<String, String>> getList()
		{
			return mList;
		}
		public String getResult(){
			Map<String, String> map = null;
			// With a list of 3 entries and a saved index of 5, map stays null, and the *BySelect
			// calculations then return no_information.
			if(mList!=null && mList.size()>mSelectPos[mListPos])
				map = mList.get(mSelectPos[mListPos]);

			// Every question built in onCreate passes a calculation, so those questions never
			// reach the fallback.
			if(mCal!=null)
				return mCal.getResult(map);
			else
				return getText(R.string.no_information).toString();
		}
	};

    /**
     * Passes 1, the category type getFreqCategory matches for expenses; GetFreqIncomeCategory
     * passes 0.
     */
    class GetFreqExpenseCategory implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
			String result = "";
			result = getFreqCategory(FinanceDatabase.TYPE_EXPENSE);
			return result;
		}
    };

    class GetFreqIncomeCategory implements Calculation{
    	@Override
		public String getResult(Map<String, String> seletList){
    		String result = "";
			result = getFreqCategory(FinanceDatabase.TYPE_INCOME);
			return result;
		}

    };
    /**
     * Passes 0, which getFreqPayeeClass treats as payees; GetFreqClass passes 1 for classes.
     */
    class GetFreqPayee implements Calculation{
    	@Override
		public String getResult(Map<String, String> seletList){
    		String result = "";
			result = getFreqPayeeClass(0);
			return result;
		}

    };
    class GetFreqClass implements Calculation{
    	@Override
		public String getResult(Map<String, String> seletList){
    		String result = "";
			result = getFreqPayeeClass(1);
			return result;
		}

    };

    /**
     * Counts in-range records per to_account and reports the account with the most as
     * "[name]:count". An empty range yields no groups, so no_information is returned.
     */
    class GetFreqAccount implements Calculation{
    	@Override
		public String getResult(Map<String, String> seletList){
    		String result =getText(R.string.no_information).toString();
    		// count records per account by closing the WHERE clause and commenting out the rest
    		Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
					new String[]{"count(to_account) num", "to_account"},
					getDuration() + ") group by to_account --("  , null,null);
			if(c.moveToFirst()){
				int max =0;
				int seq = 0;
				for(int i=0;i<c.getCount();i++){
					c.moveToPosition(i);
					// With >=, the last group returned wins among equal counts.
					if(c.getInt(0)>=max){
						max=c.getInt(0);
						seq = c.getInt(1);
					}
				}
				result = "["+FinanceUtility.getAccountName(seq)+ "]";
				result += ":" + max;
			}

    		return result;
    	}

    }

    /**
     * Largest single expense record via getMostCategorySingle with type 1; GetMostIncomeCategory
     * uses type 0.
     */
    class GetMostExpenseCategory implements Calculation{
    	@Override
		public String getResult(Map<String, String> seletList){
    		String result = "";
			result = getMostCategorySingle(FinanceDatabase.TYPE_EXPENSE);
			return result;
    	}
    };
    class GetMostIncomeCategory implements Calculation{
    	@Override
		public String getResult(Map<String, String> seletList) {
    		String result = "";
			result = getMostCategorySingle(FinanceDatabase.TYPE_INCOME);
			return result;
    	}
    }
    /**
     * Average home-currency amount per in-range record of the chosen category. sum/count is long
     * division that truncates: 100, 200 and 250 give 550/3 = 183. Signs are kept, so records of
     * opposite sign offset each other.
     */
    class GetAvgCategoryAmountBySelect implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
    		String result =null;
    		result  = getText(R.string.no_information).toString();

    		long sum= 0;
    		int count=0;

		    if(seletList!=null){
		    	// "seq" holds the id matched against category_id.
		    	String id = seletList.get("seq");
		    	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
						  null, "category_id=" + id + " and " + getDuration(), null,null);
				if(c.moveToFirst()){
					for(int i=0;i<c.getCount();i++){
						c.moveToPosition(i);
						long amount = c.getLong(c.getColumnIndex("amount"));
						int account = c.getInt(c.getColumnIndex("to_account"));
						amount=(long) (amount / FinanceUtility.getRate(FinanceUtility.getAccountCurrency(account)));
						sum += amount;
						count++;
					}
				}

				if(count!=0)
					result = FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), (sum/count));
		    }
		    return result;
    	}
   };

    /**
     * Average gap in days between records of the chosen category: the span from first to last
     * record divided by the number of gaps. Four records spanning 9 days give 9 days / 3 gaps = 3
     * days, and the long division truncates.
     */
    class GetAvgCategoryDayBySelect implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
    		String result =null;
    		result  = getText(R.string.no_information).toString();

    		long start=0;
    		long end=0;

			if(seletList!=null){
				String id = seletList.get("seq");
		    	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
						  null, "category_id=" + id + " and " + getDuration(), null,"time asc");
				int count = c.getCount();
				// A gap needs at least two records; with fewer, start and end stay 0.
				if(c.moveToFirst() && count>1){
					c.moveToPosition(0);
					start=c.getLong(c.getColumnIndex("time"));
					c.moveToPosition(count-1);
					end=c.getLong(c.getColumnIndex("time"));
				}

				long days = 0;
				long duration =(end - start);
				// A span under one day leaves no_information rather than showing 0 days.
				if(count>1 && duration>=FinanceUtility.MILIS_IN_DAY){
					days=duration / (FinanceUtility.MILIS_IN_DAY *(count-1));
					result =days + getText(R.string.day).toString();
				}
			}
			return result;
    	}
    };

    /**
     * Same average as the category version, filtered on payee_idx.
     */
    class GetAvgPayeeAmountBySelect implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
    		String result =null;
    		result  = getText(R.string.no_information).toString();

    		long sum= 0;
    		int count=0;

		    if(seletList!=null){
		    	String id = seletList.get("seq");
		    	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
						  null, "payee_idx=" + id  + " and " + getDuration(), null,null);
				if(c.moveToFirst()){
					for(int i=0;i<c.getCount();i++){
						c.moveToPosition(i);
						long amount = c.getLong(c.getColumnIndex("amount"));
						int account = c.getInt(c.getColumnIndex("to_account"));
						amount=(long) (amount / FinanceUtility.getRate(FinanceUtility.getAccountCurrency(account)));
						sum += amount;
						count++;
					}
				}

				if(count!=0)
					result = FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), (sum/count));
		    }
		    return result;
    	}
   };

    /**
     * Same day-gap calculation as the category version, filtered on payee_idx.
     */
    class GetAvgPayeeDayBySelect implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
    		String result =null;
    		result  = getText(R.string.no_information).toString();

    		long start=0;
    		long end=0;

			if(seletList!=null){
				String id = seletList.get("seq");
		    	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
						  null, "payee_idx=" + id + " and " + getDuration(), null,"time asc");
				int count = c.getCount();
				if(c.moveToFirst() && count>1){
					c.moveToPosition(0);
					start=c.getLong(c.getColumnIndex("time"));
					c.moveToPosition(count-1);
					end=c.getLong(c.getColumnIndex("time"));
				}

				long days = 0;
				long duration =(end - start);
				if(count>1 && duration>=FinanceUtility.MILIS_IN_DAY){
					days=duration / (FinanceUtility.MILIS_IN_DAY *(count-1));
					result =days + getText(R.string.day).toString();
				}
			}
			return result;
    	}
    };
    /**
     * Same average as the category version, filtered on class_id.
     */
    class GetAvgClassAmountBySelect implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
    		String result =null;
    		result  = getText(R.string.no_information).toString();

    		long sum= 0;
    		int count=0;

		    if(seletList!=null){
		    	String id = seletList.get("seq");
		    	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
						  null, "class_id=" + id + " and " + getDuration(), null,null);
				if(c.moveToFirst()){
					for(int i=0;i<c.getCount();i++){
						c.moveToPosition(i);
						long amount = c.getLong(c.getColumnIndex("amount"));
						int account = c.getInt(c.getColumnIndex("to_account"));
						amount=(long) (amount / FinanceUtility.getRate(FinanceUtility.getAccountCurrency(account)));
						sum += amount;
						count++;
					}
				}

				if(count!=0)
					result = FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), (sum/count));
		    }
		    return result;
    	}
   };

    /**
     * Same day-gap calculation as the category version, filtered on class_id.
     */
    class GetAvgClassDayBySelect implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
    		String result =null;
    		result  = getText(R.string.no_information).toString();

    		long start=0;
    		long end=0;

			if(seletList!=null){
				String id = seletList.get("seq");
		    	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
						  null, "class_id=" + id + " and " + getDuration(), null,"time asc");
				int count = c.getCount();
				if(c.moveToFirst() && count>1){
					c.moveToPosition(0);
					start=c.getLong(c.getColumnIndex("time"));
					c.moveToPosition(count-1);
					end=c.getLong(c.getColumnIndex("time"));
				}
				long days = 0;
				long duration =(end - start);
				if(count>1 && duration>=FinanceUtility.MILIS_IN_DAY){
					days=duration / (FinanceUtility.MILIS_IN_DAY *(count-1));
					result =days + getText(R.string.day).toString();
				}
			}
			return result;
    	}
    };

    /**
     * Category, payee and class call getUnusedItemList with 0, 1 and 2.
     */
    class GetUnusedCategory implements Calculation{
    	@Override
		public String getResult(Map<String, String> seletList){
    		String result =null;
			result = getUnusedItemList(0);
			return result;
	    }
    };

    class GetUnusedPayee implements Calculation{
    	@Override
		public String getResult(Map<String, String> seletList){
    		String result =null;
			result = getUnusedItemList(1);
			return result;
	    }
    };

    class GetUnusedClass implements Calculation{
    	@Override
		public String getResult(Map<String, String> seletList){
    		String result =null;
			result = getUnusedItemList(2);
			return result;
	     }
    };

    /**
     * Unlike the average, this formats a result even when no record matches, giving a zero amount
     * instead of no_information.
     */
    class GetSumCategroyBySelect implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
    		String result =null;
    		result  = getText(R.string.no_information).toString();

    		long sum= 0;
    		
		    if(seletList!=null){
		    	
		    	String id = seletList.get("seq");
		    	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
						  null, "category_id=" + id + " and " + getDuration(), null,null);
				if(c.moveToFirst()){
					for(int i=0;i<c.getCount();i++){
						c.moveToPosition(i);
						long amount = c.getLong(c.getColumnIndex("amount"));
						int account = c.getInt(c.getColumnIndex("to_account"));
						amount=(long) (amount / FinanceUtility.getRate(FinanceUtility.getAccountCurrency(account)));
						
						sum += amount;
					}
				}
				
				result = FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), (sum));
		    }
		    return result;
    	}
   };

    /**
     * Same sum as the category version, filtered on payee_idx.
     */
    class GetSumPayeeBySelect implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
    		String result =null;
    		result  = getText(R.string.no_information).toString();

    		long sum= 0;
    		
		    if(seletList!=null){
		    	String id = seletList.get("seq");
		    	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
						  null, "payee_idx=" + id + " and " + getDuration(), null,null);
				if(c.moveToFirst()){
					for(int i=0;i<c.getCount();i++){
						c.moveToPosition(i);
						long amount = c.getLong(c.getColumnIndex("amount"));
						int account = c.getInt(c.getColumnIndex("to_account"));
						amount=(long) (amount / FinanceUtility.getRate(FinanceUtility.getAccountCurrency(account)));
						sum += amount;
					}
				}
				result = FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), (sum));
		    }
		    return result;
    	}
   };

    /**
     * Same sum as the category version, filtered on class_id.
     */
    class GetSumClassBySelect implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
    		String result =null;
    		result  = getText(R.string.no_information).toString();

    		long sum= 0;

		    if(seletList!=null){
		    	String id = seletList.get("seq");
		    	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
						  null, "class_id=" + id + " and " + getDuration(), null,null);
				if(c.moveToFirst()){
					for(int i=0;i<c.getCount();i++){
						c.moveToPosition(i);
						long amount = c.getLong(c.getColumnIndex("amount"));
						int account = c.getInt(c.getColumnIndex("to_account"));
						amount=(long) (amount / FinanceUtility.getRate(FinanceUtility.getAccountCurrency(account)));
						sum += amount;
					}
				}
				result = FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), (sum));
		    }
		    return result;
    	}
   };

    /**
     * Largest single record in the chosen category by absolute converted amount, reported as
     * payee, date and amount. The query has no sort order and strict > keeps the first largest row
     * returned.
     */
    class GetMostCategroyBySelect implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
    		String result =null;
    		result  = getText(R.string.no_information).toString();

    		long max= 0;
    		long time=0;
    		int payee=-1;
		    if(seletList!=null){
		    	String id = seletList.get("seq");
		    	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
						  null, "category_id=" + id + " and " + getDuration(), null,null);
				if(c.moveToFirst()){
					for(int i=0;i<c.getCount();i++){
						c.moveToPosition(i);
						long amount = c.getLong(c.getColumnIndex("amount"));
						int account = c.getInt(c.getColumnIndex("to_account"));
						amount=(long) (amount / FinanceUtility.getRate(FinanceUtility.getAccountCurrency(account)));
						
						if(Math.abs(amount) > Math.abs(max)){
							payee = c.getInt(c.getColumnIndex("payee_idx"));
							time= c.getLong(c.getColumnIndex("time"));
							max = amount;
						}
						}
				}
				// max still 0 means no record, or only zero amounts, so no_information is kept.
				if(max != 0){
					result = FinanceUtility.getPayeeStringById(payee) + "\n" +
					         FinanceUtility.longToDateString(time) + "\n" +
							 FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(), max);
				}
		    }
		    return result;
    	}
   };


    /**
     * Looks at the whole register with no date filter. The aggregate query returns a single row of
     * count, oldest time and newest time.
     */
    class GetAvgRegisterPerDay implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
			String result =null;
			result  = getText(R.string.no_information).toString();

			Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
						 new String[]{"count(_id)","min(time)","max(time)" },
						 null, null,null);
			if(c.moveToFirst() && c.getCount()>=1){
				  int count = c.getInt(0);
				  long start= c.getLong(1);
				  long end  = c.getLong(2);

				  // The division is done on longs before conversion to float, so only whole days
				  // count: a span of 2.5 days gives 2.0.
				  float days =(end - start)/ FinanceUtility.MILIS_IN_DAY;
				  float res= 0;
				  if(days>0)
					  res = count/days;

				  result = getText(R.string.string_total).toString() + ":"
						   + count + "\n";
				  // Rates of 1 or more are shown per day, lower rates as their inverse: 10 records
				  // over 4 days give 2.50 per day, and 3 records over 6 days give 0.5, shown as
				  // 2.00 days per record.
				  if(res >= 1.0 )
					  result += String.format("%.2f " + getText(R.string.record_per_day), res);
				  else if(res > 0)
					  result += String.format("%.2f " + getText(R.string.day_per_record), 1/res);

			}
			return result;
		}
	};

	/**
	 * Running balance of the chosen account over its whole history, ignoring the date range, using
	 * raw amounts with no currency conversion. Amounts +100, +50, -30, +20 give totals 100, 150,
	 * 120, 140, so 150 is reported at the second record's time.
	 */
	class GetMostAccountHoldBySelect implements Calculation{
		@Override
		public String getResult(Map<String, String> seletList) {
    		String result =null;
    		result  = getText(R.string.no_information).toString();

    		// Starting at Long.MIN_VALUE lets the first record set max even when the balance is
    		// negative.
    		long max = Long.MIN_VALUE;
    		long time=0;

    		long total = 0;
		    if(seletList!=null){
		    	int accountId = Integer.valueOf(seletList.get("seq"));
		    	Cursor c = FinanceUtility.myManagedQuery(FinanceManager.this, FinanceDatabase.URI_REGISTER,
						  null, "to_account=" + accountId, null,"time asc");
				if(c.moveToFirst()){
					for(int i=0;i<c.getCount();i++){
						c.moveToPosition(i);
						long l=c.getLong(c.getColumnIndex("amount"));
						long t= c.getLong(c.getColumnIndex("time"));
						total += l ;
						// remember the highest running balance and when it was reached
						if(total>max){
							time = t;
							max = total;

						}
					}
					result = FinanceUtility.formatAmount(max);
					result += "\n";
					result += FinanceUtility.longToDateString(time);

				}
		    }
		    return result;
    	}
   };
}
