/*
 * Lists the recorded price history of one item, newest first, from the stuff-history content
 * provider, and marks the single highest and lowest prices with icons. onCreate reads the item id
 * from the launching intent. onResume rebuilds the row maps and a fresh adapter every time the
 * activity returns, so the list stays current. The adapter shows a map button on rows that carry a
 * location, and tapping it opens a geo intent built from that location.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinanceStuffHistory extends Activity {
	final static String TAG="FinanceStuffHistory";
	/**
	 * Item whose history is shown; it stays -1 when the intent has no "id" extra, and the query
	 * then filters on stuff_id=-1.
	 */
	int mId=-1;
	ArrayList<HashMap<String, String>> mList;
	ListView mListView;
	MyAdapter mAdapter;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setTheme(Finance_androidActivity.mThemeId);
		setContentView(R.layout.stuff_history_list);
		if(android.os.Build.VERSION.SDK_INT>=11)
			if(getParent()==null)
			{
				getActionBar().setDisplayShowTitleEnabled(false);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		Bundle data=getIntent().getExtras();
		if(data.containsKey("id"))
			mId=data.getInt("id");
		mListView=(ListView)findViewById(R.id.listView1);
	}

	@Override
	public void onResume() {		
		super.onResume();
		mList=new ArrayList<HashMap<String, String>>();
		ContentResolver cr=getContentResolver();
		int maxInd, minInd;
		// Indexes of the highest and lowest price rows; the strict comparisons below keep the
		// first (newest) row on ties.
		maxInd=minInd=-1;
		long maxPrice=Long.MIN_VALUE;
		long minPrice=Long.MAX_VALUE;
		Cursor c=cr.query(FinanceDatabase.URI_STUFF_HISTORY, null, "stuff_id="+mId, null, "time desc");
		for(int i=0;(c!=null)&&(i<c.getCount());i++)
		{
			c.moveToPosition(i);
			HashMap<String, String> map=new HashMap<String, String>();
			long price=c.getLong(c.getColumnIndex("price"));
			map.put("id", c.getInt(0)+"");
			map.put("mark", "none");
			map.put("price", FinanceUtility.formatAmount(price));
			map.put("time", FinanceUtility.longToDateTimeString(c.getLong(c.getColumnIndex("time"))));
			map.put("location", c.getString(c.getColumnIndex("location")));
			Log.d("FinanceStuffHistory","get location:"+c.getString(c.getColumnIndex("location")));
			mList.add(map);
			if(price>maxPrice)
			{
				maxPrice=price;
				maxInd=i;
			}
			if(price<minPrice)
			{
				minPrice=price;
				minInd=i;
			}
		}
		// Marks are set only for three or more rows whose extremes differ: with prices 5, 9, 3 in
		// list order, row 1 becomes "high" and row 2 "low"; if every price is equal, both indexes
		// stay 0 and nothing is marked.
		if((mList.size()>2)&&(minInd!=maxInd))
		{
			HashMap<String, String> map=mList.get(maxInd);
			map.put("mark", "high");
			map=mList.get(minInd);
			map.put("mark", "low");
		}
		c.close();
		// The "from"/"to" pairs are handed to SimpleAdapter, but MyAdapter.getView binds each row
		// itself.
		mAdapter=new MyAdapter(this, mList, R.layout.stuff_history_list_item,
    			new String[] {"mark","time", "price", "location"},
    			new int[] {R.id.imageView1, R.id.textView1, R.id.textView2, R.id.imageView2});
		mListView.setAdapter(mAdapter);		
	}
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) button opens a CalculatorDialog rather than navigating back, and every
		// item is reported as handled.
		switch(item.getItemId())
		{
			case android.R.id.home:
	        {
	        	CalculatorDialog dlg=new CalculatorDialog(this);
	        	dlg.show();
	            break;
	        }
		}
		return true;
	}

    /**
     * SimpleAdapter subclass that reuses row views through a ViewHolder and maps the "mark" value
     * to a smile, sad or transparent icon.
     */
    class MyAdapter extends SimpleAdapter
    {
    	Context mCtx;
    	String[] mFrom;
    	int mResource;
    	int[] mTo;
    	List<? extends Map<String, ?>> mData;
    	LayoutInflater mInflater;

    	public MyAdapter(Context ctx, List<? extends Map<String, ?>> data,
    			int resource, String[] from, int[] to) {
    		super(ctx, data, resource, from, to);
    		mCtx=ctx;
    		mResource=resource;
    		mData=data;
    		mFrom=from;
    		mTo=to;
            mInflater = (LayoutInflater)ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated once and its child views are cached in its tag; recycled
            // views reuse that holder, so the click listener is attached only once per view.
            if (convertView == null) {
                convertView = mInflater.inflate(mResource, null);
                holder = new ViewHolder();
                holder.mMark=(ImageView)convertView.findViewById(R.id.imageView1);
                holder.mTvTime=(TextView)convertView.findViewById(R.id.textView1);
                holder.mTvPrice=(TextView)convertView.findViewById(R.id.textView2);
                holder.mMap=(ImageView)convertView.findViewById(R.id.imageView2);
                holder.mMap.setOnClickListener(new MyOnClickListener());
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            HashMap<String, String> map=(HashMap<String, String>)mData.get(position);
            
            String mark=map.get("mark");
            if(mark.equals("low"))
            	holder.mMark.setImageResource(R.drawable.smile);
            else
            	if(mark.equals("high"))
                	holder.mMark.setImageResource(R.drawable.sad);
            	else
                	holder.mMark.setImageResource(R.drawable.transparent_shape);
            
            String loc=map.get("location");
            // The map button is hidden when the row has no location, and its tag carries the
            // location text that MyOnClickListener reads.
            if((loc==null)||(loc.equals("")))
            	holder.mMap.setVisibility(View.GONE);
            else
            	holder.mMap.setVisibility(View.VISIBLE);
            holder.mTvTime.setText(map.get("time"));
            holder.mTvPrice.setText(map.get("price"));
            holder.mMap.setTag(map.get("location"));
            return convertView;
        }

        class ViewHolder {
        	ImageView mMark;
        	TextView mTvTime;
        	TextView mTvPrice;
        	ImageView mMap;
        }
		class MyOnClickListener implements View.OnClickListener
		{
			@Override
			public void onClick(View v) {
				String loc=(String)v.getTag();
    			Log.d("FinanceStuffHistory","location:"+loc);
				if((loc!=null)&&(!loc.equals("")))
				{
					FinanceUtility.getStuffName(getApplicationContext(), mId);
					// Only the first two comma-separated fields are kept, so "12.5,30.1,extra"
					// becomes "12.5,30.1" and the URI becomes "geo:12.5,30.1?q=12.5,30.1".
					loc=loc.split(",")[0]+","+loc.split(",")[1];
					String geo = String.format("geo:%s?q=%s",loc,loc);		
					Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
					startActivity(intent);
				}
			}
		}
    }
}
