/*
 * Shows saved reports from the report content provider as a two-level list: rows with w10=1 become
 * groups ordered by w1, and rows with w10=0 that share a group's w1 become its children, sorted by
 * name. Each onResume rebuilds mGroup and mChild and installs a fresh adapter. Tapping or
 * long-pressing a row, depending on a user setting, records the selection in mGroupClickPos and
 * mChildClickPos, then either opens the chart screen or shows a quick-action popup. The popup's
 * actions read that selection to view, clone, edit, rename or delete a report, and the changing
 * actions reload the list through onResume.
 */
package com.kevin.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinanceReportView extends Activity {

	private final static String TAG = "FinanceReportView";
	ExpandableListView mReportList = null;
	/**
	 * One map per group row, with the keys _id, seq, name, utf3, filter_name, utf2 and w10,
	 * rebuilt on every onResume.
	 */
	List<Map<String, String>> mGroup;
	/**
	 * Parallel to mGroup: the entry at index i holds the child maps of group i, and it is empty
	 * when the group has no children.
	 */
	List<List<Map<String, String>>> mChild;
	/**
	 * Expanded flag per group position; it survives reloads as long as the number of groups stays
	 * the same.
	 */
	private boolean[] mGroupExpand;
	/**
	 * Alternating name and description strings: pair i, at indexes 2i and 2i+1, labels group i.
	 */
	String []        mReportNameDesc;
	private int   mGroupClickPos;
	/**
	 * A value of -1 means the selection is a group row, and mGroupClickPos alone identifies it.
	 */
	private int   mChildClickPos;
	private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    /**
     * Popup currently shown; each action dismisses it after running.
     */
    QuickActions qa = null;
    
    @Override
    public void onResume() {
    	super.onResume();
    	Log.d(TAG, "onResume");
    	// Group rows only, ordered by w1 so that group positions line up with the pairs in
    	// mReportNameDesc.
    	Cursor c = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REPORT, null, 
    			 "w10=1", null, " w1 asc ");
    	mGroup = new ArrayList<Map<String, String>>();
    	mChild = new ArrayList<List<Map<String, String>>>();

		// moveToFirst returns false on an empty cursor, so no groups are built; otherwise
		// moveToPosition selects row i.
		for (int i = 0; c.moveToFirst() && i < c.getCount(); i++) {
	        c.moveToPosition(i);
			Map<String, String> g = new HashMap<String, String>();
			g.put("_id"  , "" + c.getLong(c.getColumnIndex("_id")));
			g.put("seq" , "" + c.getInt(c.getColumnIndex("seq")));
			// The first seven groups (i from 0 to 6, while i*2 < 14) get localized labels; for
			// example, i=3 uses indexes 6 and 7. filter_name keeps the raw database name for the
			// edit screen.
			if (i*2 < mReportNameDesc.length) {
				g.put("filter_name", c.getString(c.getColumnIndex("name")));
				g.put("name", mReportNameDesc[i*2]);
				g.put("utf3", mReportNameDesc[i*2+1]);
			} else {
				g.put("name", c.getString(c.getColumnIndex("name")));
				g.put("utf3", c.getString(c.getColumnIndex("utf3")));
				g.put("filter_name", c.getString(c.getColumnIndex("name")));
			}
			g.put("utf2", c.getString(c.getColumnIndex("utf2")));
			g.put("w10", "" + c.getInt(c.getColumnIndex("w10")));
			mGroup.add(g);

			// get child
			int w1 = c.getInt(c.getColumnIndex("w1"));
			// A group's children are the w10=0 rows that carry the same w1 value.
			Cursor c2 = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REPORT, null, 
	    			 "w1=" + w1 + " and w10=0", null, "name asc");
			List<Map<String, String>> childDataList  = new ArrayList<Map<String, String>>();

			if (c2.moveToFirst()) { 
			    for (int j = 0; j < c2.getCount(); j++) { 
			        c2.moveToPosition(j);
			        Map<String, String> childData = new HashMap<String, String>();
	    			childData.put("_id", "" + c2.getLong(c2.getColumnIndex("_id")));
	    			childData.put("seq", "" + c2.getInt(c2.getColumnIndex("seq")));
	    			childData.put("name", c2.getString(c2.getColumnIndex("name")));
	    			childData.put("utf2", c2.getString(c2.getColumnIndex("utf2")));
	    			childData.put("utf3", c2.getString(c2.getColumnIndex("utf3")));
	    			childData.put("w10", "" + c2.getInt(c2.getColumnIndex("w10")));
		        	childDataList.add(childData);		        	
		        }
		    }
			mChild.add(childDataList);
		}
    	
		// Flags are reset only when the group count changes. A clone adds a child rather than a
		// group, so expansion is kept after copying or renaming.
		if (mGroupExpand == null || mGroupExpand.length != mGroup.size()) {
			mGroupExpand = new boolean[mGroup.size()];
			for (int i = 0; i < mGroupExpand.length; i++)
				mGroupExpand[i] = false;
		}

		// Group rows show name and utf3; child rows show utf2 and utf3.
		ButtonExpanableAdapter adapter = new ButtonExpanableAdapter(this,
				mGroup,
				R.layout.report_view_group_item,
				new String[] { "name", "utf3" },
				new int[] { R.id.text1, R.id.text2 },
				mChild,
				R.layout.report_view_child_item,
				new String[] { "utf2", "utf3" },
				new int[] { R.id.text1, R.id.text2 });
		mReportList.setAdapter(adapter);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Applied before setContentView so the layout inflates with the chosen theme.
        setTheme(Finance_androidActivity.mThemeId);
        setContentView(R.layout.report_view);
		mReportList = (ExpandableListView) findViewById(R.id.listView1);
		
		// Touches on the list are passed to a gesture detector built with the parent activity.
		gestureDetector = new GestureDetector(new MyGestureDetector(getParent()));
		gestureListener=new View.OnTouchListener() {
			 public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			  }
		};
		mReportList.setOnTouchListener(gestureListener);
		
		((TextView)findViewById(R.id.tvMsg)).setText(R.string.finance_report_header);
		
		// Filled here because onResume, which follows onCreate, indexes this array for every
		// group.
		mReportNameDesc = new String[14];
		mReportNameDesc[0] = getText(R.string.report_networth_name).toString(); 
		mReportNameDesc[1] = getText(R.string.report_networth_desc).toString();
		mReportNameDesc[2] = getText(R.string.report_account_balance_name).toString(); 
		mReportNameDesc[3] = getText(R.string.report_account_balance_desc).toString(); 
		mReportNameDesc[4] = getText(R.string.report_profit_loss_name).toString(); 
		mReportNameDesc[5] = getText(R.string.report_profit_loss_desc).toString();
		mReportNameDesc[6] = getText(R.string.report_category_name).toString(); 
		mReportNameDesc[7] = getText(R.string.report_category_desc).toString(); 
		mReportNameDesc[8] = getText(R.string.report_class_name).toString(); 
		mReportNameDesc[9] = getText(R.string.report_class_desc).toString(); 
		mReportNameDesc[10] = getText(R.string.report_payee_name).toString(); 
		mReportNameDesc[11] = getText(R.string.report_payee_desc).toString(); 
		mReportNameDesc[12] = getText(R.string.report_income_expense_name).toString(); 
		mReportNameDesc[13] = getText(R.string.report_income_expense_desc).toString(); 
    }
    
    /**
     * Copies every column listed in report_list, reading each by its declared type. It then
     * overrides the identity fields so the copy becomes a new child report with its own filter
     * set.
     */
    private void cloneReport(long id) {
    	ContentValues cv = new ContentValues();
    	Cursor c = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REPORT, null, 
						   "_id=" + id, null, null);
    	
    	if (c.moveToFirst()) {
    		String name = c.getString(c.getColumnIndex("name"));
    		for (int i = 0; i < FinanceDatabase.report_list.size(); i++) {
				RecordStruct rs = FinanceDatabase.report_list.get(i);
				int index = c.getColumnIndex(rs.m_name);
				switch (rs.m_type) {
				case RecordStruct.TYPE_SHORT:
					cv.put(rs.m_name, c.getShort(index));
					break;
				case RecordStruct.TYPE_WORD:
					cv.put(rs.m_name, c.getInt(index));
					break;
				case RecordStruct.TYPE_AMOUNT:
					cv.put(rs.m_name, c.getLong(index));
					break;
				case RecordStruct.TYPE_TIME:
					cv.put(rs.m_name, c.getLong(index));
					break;
				case RecordStruct.TYPE_RATE:
					cv.put(rs.m_name, c.getDouble(index));
					break;
				case RecordStruct.TYPE_UTF:
					cv.put(rs.m_name, c.getString(index));
					break;
				}
			}
            // New report name would be Copy-xxxx, xxxx is original name
    		int type = c.getInt(c.getColumnIndex("w10"));

    		String newUtf2;
    		if (type == 1) {
    			newUtf2 = c.getString(c.getColumnIndex("name"));
    		} else {
    			newUtf2 = c.getString(c.getColumnIndex("utf2"));	
    		}
    		newUtf2 = "Copy-" + newUtf2;
        	// seq and w12 are each one above the current maximum over all reports; for example, if
        	// max(w12) is 7, the copy gets w12 8 and the name "8".
        	Cursor query = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REPORT, 
					   new String[] { "max(seq)", "max(w12)" }, 
					   null, null, null);
   			query.moveToFirst();
    		int seq = query.getInt(0) + 1;
    		int w12 = query.getInt(1) + 1;
    		cv.put("seq" , seq);
    		cv.put("w12" , w12);
            cv.put("utf2", newUtf2);
            // The copy's name is its w12 number, and its filters are keyed by that same value
            // below.
            cv.put("name", "" + w12);
            // The copy is always a child row, and it keeps the source's w1, so it appears under
            // the same group.
            cv.put("w10", 0);
            
   			Uri uri = getContentResolver().insert(FinanceDatabase.URI_REPORT, cv);
   			Log.d(TAG, "database inserted:" + uri.toString());
    		
            // copy filters
    		// query report filters with name
    		Log.d(TAG, "query report filter name:" + name);
   			// Filters belong to a report through the source report's name; each one is re-keyed to
   			// the new w12 value.
   			query = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REPORT_FILTER, null, 
   					"name=?", new String[] { name }, null);
   			query.moveToFirst();
   			Log.d(TAG, "original report filter number:" + query.getCount());
            // The array is sized to the filter count, so a source with no filters gives an empty
            // bulk insert.
            ContentValues[] bulk_insert = new ContentValues[query.getCount()];
       	 	for (int i = 0; i < query.getCount(); i++) {
       	 		ContentValues cv2 = new ContentValues();
           	 	
           	 	cv2.put("name", w12);
           	 	cv2.put("type", query.getString(query.getColumnIndex("type")));
           	 	cv2.put("idx", query.getInt(query.getColumnIndex("idx")));
           	 	bulk_insert[i] = cv2;
           	 	query.moveToNext();      	 		
       	 	}
       	 
            // insert all filters
            getContentResolver().bulkInsert(FinanceDatabase.URI_REPORT_FILTER, bulk_insert);	    		
    	} else {
    		// Reached when no row has this _id.
    		Toast.makeText(this, "Can't find report id: " + id, Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Returns the _id of the child map when a child is selected, and of the group map otherwise.
     */
    long getReportId() {
		Map<String, String> map;
		
		if (mChildClickPos == -1)
			map = mGroup.get(mGroupClickPos);
		else
			map = mChild.get(mGroupClickPos).get(mChildClickPos);
		
		long id = Long.valueOf(map.get("_id")).longValue();
		return id;
    }
    
    /**
     * Builds a new popup anchored at v on every call. Titles come from report_view_dialog at
     * indexes 0 to 4, in the order view, copy, edit, rename, delete.
     */
    void showQuickAction(View v) {
		qa = new QuickActions(v);
		String items[] = getResources().getStringArray(R.array.report_view_dialog);
		
		ActionItem view = new ActionItem();
		view.setTitle(items[0]); // View
		view.setIcon(getResources().getDrawable(R.drawable.book_open_bookmark_sticker));
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 long id = getReportId();
				 Intent newAct = new Intent();
				 newAct.setClass(FinanceReportView.this, FinanceReportCharts.class);				 
				 newAct.putExtra("report_index", id);
				 newAct.putExtra("themeId", Finance_androidActivity.mThemeId);
				 startActivity(newAct);

				 if (qa != null)
					 qa.window.dismiss();
			}
		});

		ActionItem copy = new ActionItem();
		copy.setTitle(items[1]); // Copy
		copy.setIcon(getResources().getDrawable(R.drawable.documents_sticker));
		copy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 long id = getReportId();
				 cloneReport(id);
				 // Rebuilds the lists and the adapter so the new copy shows up under its group.
				 onResume();
				 if (qa != null)
					 qa.window.dismiss();
			}
		});		

		ActionItem edit = new ActionItem();
		edit.setTitle(items[2]); // Edit
		edit.setIcon(getResources().getDrawable(R.drawable.document_edit_sticker));
		edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Map<String, String> map;
				
				if (mChildClickPos == -1)
					map = mGroup.get(mGroupClickPos);
				else
					map = mChild.get(mGroupClickPos).get(mChildClickPos);
				
				long id = Long.valueOf(map.get("_id")).longValue();
				
				Intent newAct = new Intent();
				newAct.setClass(FinanceReportView.this, FinanceReportFilter.class);
				
				// Groups pass filter_name, the raw database name, because their shown name may be
				// a localized label; children pass name.
				String report;
				if (mChildClickPos == -1)
					report = map.get("filter_name");
				else
					report = map.get("name");
				newAct.putExtra("report_name", report);
				newAct.putExtra("_id", id);
				newAct.putExtra("themeId", Finance_androidActivity.mThemeId);
				startActivity(newAct);

				if (qa != null)
					qa.window.dismiss();
			}
		});

		ActionItem rename = new ActionItem();
		rename.setTitle(items[3]); // Rename
		rename.setIcon(getResources().getDrawable(R.drawable.pencil_sticker));
		rename.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Map<String, String> map;
				
				if (mChildClickPos == -1)
					map = mGroup.get(mGroupClickPos);
				else
					map = mChild.get(mGroupClickPos).get(mChildClickPos);
				
				long id = Long.valueOf(map.get("_id")).longValue();

				LayoutInflater factory = LayoutInflater.from(FinanceReportView.this);
	        	final View textEntryView = factory.inflate(R.layout.report_rename_dialog, null);
	        	EditText et1 = (EditText) textEntryView.findViewById(R.id.editText1);
	        	et1.setText(map.get("utf2"));
	        	EditText et2 = (EditText) textEntryView.findViewById(R.id.editText2);
	        	et2.setText(map.get("utf3"));
	        	
	            new AlertDialog.Builder(FinanceReportView.this)
	                .setTitle(getText(R.string.string_rename_report))
	                .setView(textEntryView)
	                .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {

	                    	EditText et = (EditText) textEntryView.findViewById(R.id.editText1);
	                    	String newName = et.getText().toString().trim();
	                    	// A blank title leaves the report unchanged; the description may be
	                    	// empty.
	                    	if (newName.compareTo("") != 0) {
	                    		Map<String, String> map;
				
	                    		// update db and reload gui
	    						if (mChildClickPos == -1)
	    							map = mGroup.get(mGroupClickPos);
	    						else
	    							map = mChild.get(mGroupClickPos).get(mChildClickPos);
	    						
	    						long id = Long.valueOf(map.get("_id")).longValue();
	    						ContentValues cv = new ContentValues();
	    						cv.put("utf2", newName);
	    						cv.put("utf3", ((EditText) textEntryView.findViewById(R.id.editText2)).getText().toString().trim());
	    						// Only the title and description change; name, which keys the
	    						// filters, stays the same.
	    						getContentResolver().update(FinanceDatabase.URI_REPORT, cv, "_id=" + id, null);
	    						// reload list
	    						onResume();
	                    	}	                    		
	                    }
	                })
	                .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                })
	                .create().show();

				if (qa != null)
					qa.window.dismiss();
			}
		});	
		
		// delete item
		ActionItem del = new ActionItem();
		del.setTitle(items[4]); // Delete
		del.setIcon(getResources().getDrawable(R.drawable.bin_sticker));
		del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(FinanceReportView.this)
	            .setTitle(R.string.alert_dialog_confirm_delete)
	            .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	Map<String, String> map;
			
	    				if (mChildClickPos == -1)
	    					map = mGroup.get(mGroupClickPos);
	    				else
	    					map = mChild.get(mGroupClickPos).get(mChildClickPos);
	    						
	    				long id = Long.valueOf(map.get("_id")).longValue();
	    				// The report's name is used as the key to remove its filters after the
	    				// report row is deleted.
	    				String name = map.get("name");

	    				getContentResolver().delete(FinanceDatabase.URI_REPORT, "_id=" + id, null);
	    				getContentResolver().delete(FinanceDatabase.URI_REPORT_FILTER, "name=" + name, null);

	    				// reload list
	    				onResume();
	                }
	            })
	            .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	            .create().show();

				if (qa != null)
					qa.window.dismiss();
			
				// reload list
				onResume();
			}
		});

		qa.addActionItem(view);
		qa.addActionItem(copy);
		qa.addActionItem(edit);
		// Rename and delete are offered only for child rows, so group rows get view, copy and
		// edit.
		if (mChildClickPos != -1) {
			qa.addActionItem(rename);
			qa.addActionItem(del);
		}
		qa.setAnimationStyle(QuickActions.ANIM_AUTO);
		qa.show();
    }
	
    @Override
    public void onBackPressed() {
    	 // Back is handed to the hosting parent activity.
    	 Activity ma = getParent();
    	 ma.onBackPressed();
    }
    
	/**
	 * Replaces the default group and child views so that group rows get an expand toggle button
	 * and every row gets click handling. It keeps its own references to the data and key arrays
	 * for use in these overridden views.
	 */
	class ButtonExpanableAdapter extends SimpleExpandableListAdapter {
		String[] mGroupFrom;
		int[] mGroupTo;
		private List<? extends Map<String, ?>> mGroupData;
		private List<? extends List<? extends Map<String, ?>>> mChildData;
		private LayoutInflater mInflater;
		private int mGroupResource;
		private int mChildResource;
		String[] mChildFrom;
		int[] mChildTo;

		public ButtonExpanableAdapter(
				Context context,
				List<? extends Map<String, ?>> groupData,
				int groupLayout,
				String[] groupFrom,
				int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout,
				String[] childFrom,
				int[] childTo) {

			super(context, groupData, groupLayout, groupFrom, groupTo,
					childData, childLayout, childFrom, childTo);

			mGroupFrom = groupFrom;
			mGroupTo = groupTo;
			mGroupData = groupData;
			mChildData = childData;
			mChildFrom = childFrom;
			mChildTo = childTo;
			mGroupResource = groupLayout;
			mChildResource = childLayout;

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Child rows use only text1 and text2.
		 */
		class ViewHolder {
			public TextView       text1;
			public ImageButton    button1;
			public TextView       text2;
			public LinearLayout   body;
		}

		@Override
		public View getGroupView(
				int groupPosition, 
				boolean isExpanded,
				View convertView, 
				ViewGroup parent) {

			View v;
			ViewHolder holder = null;
			
			if (convertView == null) {
				v = mInflater.inflate(mGroupResource, null);
				
				holder = new ViewHolder();
				holder.text1 = (TextView) v.findViewById(R.id.text1);
				holder.button1 = (ImageButton) v.findViewById(R.id.button1);
				holder.text2 = (TextView) v.findViewById(R.id.text2);
				holder.body = (LinearLayout) v.findViewById(R.id.body);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}

			String s1 = (String) mGroupData.get(groupPosition).get(mGroupFrom[0]);
			String s2 = (String) mGroupData.get(groupPosition).get(mGroupFrom[1]);

			holder.text1.setText(s1);
			holder.text2.setText(s2);
			// The position is stored in the tags so listeners read the current position from the
			// view, even when a view is reused for another group.
			holder.button1.setTag(groupPosition);
			holder.body.setTag(groupPosition);

			// Groups flagged as expanded are expanded again when their view is bound, which
			// restores the state after onResume installs a new adapter.
			if (mGroupExpand[groupPosition]) {
				mReportList.expandGroup(groupPosition);
				holder.button1.setImageResource(R.drawable.toggle_down);
			} else {
				holder.button1.setImageResource(R.drawable.toggle_down_alt);
			}

			// A group with no children shows no toggle, but keeps its space in the layout.
			if (mChildData.get(groupPosition).size() == 0) {
				holder.button1.setVisibility(View.INVISIBLE);
			} else {
				holder.button1.setVisibility(View.VISIBLE);
				holder.button1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						int pos = (Integer) arg0.getTag();

						if (mGroupExpand[pos])
							mReportList.collapseGroup(pos);
						else
							mReportList.expandGroup(pos);

						// The flag flips after each expand or collapse, and the toggle also
						// selects the group.
						mGroupExpand[pos] = !mGroupExpand[pos];
						mGroupClickPos = pos;
						mChildClickPos = -1;
					}
				});	
			}

			holder.body.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int i = (Integer) v.getTag();					
					// set report index
					mGroupClickPos = i;
            		mChildClickPos = -1;
					
					// When the setting is off, a tap opens the popup; when it is on, a tap goes
					// straight to the charts and a long press opens the popup.
					if (!FinanceUtility.getLongClickShowMenu()) {
						showQuickAction(v);
					} else {
						// jump to chart view directly
						long id = Long.valueOf(mGroup.get(mGroupClickPos).get("_id")).longValue();
						Intent newAct = new Intent();
						newAct.setClass(FinanceReportView.this, FinanceReportCharts.class);				 
						newAct.putExtra("report_index", id);
						newAct.putExtra("themeId", Finance_androidActivity.mThemeId);
						startActivity(newAct);
					}
				}
			});
			
			if (FinanceUtility.getLongClickShowMenu()) {
				holder.body.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						int i = (Integer) v.getTag();					
						// set report index
						mGroupClickPos = i;
                		mChildClickPos = -1;
						showQuickAction(v);	
						return true;
		            }
				});
			}
			return v;
		}

		@Override
		public View getChildView(
				int groupPosition,
				int childPosition,
				boolean isLastChild, 
				View convertView,
				ViewGroup parent) {

			View v;
			ViewHolder holder = null;
			if (convertView == null) {
				v = mInflater.inflate(mChildResource, null);

				holder = new ViewHolder();
				holder.text1 = (TextView) v.findViewById(R.id.text1);
				holder.text2 = (TextView) v.findViewById(R.id.text2);

				// The holder and the two positions are stored under view id keys, so the three
				// tags can share one view.
				v.setTag(R.id.button1, holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag(R.id.button1);
			}

			String s1 = (String) mChildData.get(groupPosition).get(childPosition)
					.get(mChildFrom[0]);
			String s2 = (String) mChildData.get(groupPosition).get(childPosition)
					.get(mChildFrom[1]);

			holder.text1.setText(s1);
			holder.text2.setText(s2);
			v.setTag(R.id.text1, groupPosition);
			v.setTag(R.id.text2, childPosition);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Both positions are read from the tapped view, so the selection matches this
					// row even after views have been reused.
					mGroupClickPos = (Integer) v.getTag(R.id.text1);
                	mChildClickPos = (Integer) v.getTag(R.id.text2);

                	if (!FinanceUtility.getLongClickShowMenu()) {
                		showQuickAction(v);
                	} else  {
                		// jump to chart view directly
						long id = Long.valueOf(mChild.get(mGroupClickPos).get(mChildClickPos).get("_id")).longValue();
						Intent newAct = new Intent();
						newAct.setClass(FinanceReportView.this, FinanceReportCharts.class);				 
						newAct.putExtra("report_index", id);
						newAct.putExtra("themeId", Finance_androidActivity.mThemeId);
						startActivity(newAct);
                	}
				}
			});
			
			if (FinanceUtility.getLongClickShowMenu()) {
				v.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						mGroupClickPos = (Integer) v.getTag(R.id.text1);
	                	mChildClickPos = (Integer) v.getTag(R.id.text2);
						showQuickAction(v);
						return true;
		            }
				});
			}

			return v;
		}
	}

}
