/*
 * Shows every stored item sorted by its "pos" column in a drag-sortable list, and lets the user
 * add, edit, delete and reorder items. onResume reloads the list from the provider. Dragging only
 * reorders the in-memory list and sets mPosChanged; onPause then writes each row's index back as
 * its new "pos". Taps and long presses open the editor or a QuickActions popup for the row index
 * kept in mSelectPos, but only while this activity runs on its own or its tab is the current one.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class FinanceStuffView extends Activity {
	ContentResolver mCr;
	ArrayList<HashMap<String, String>> mList;
	DragSortListView mListView;
	SimpleAdapter mAdapter;
	ImageView mBtnAdd;

    static final int MSG_DRAG_EVENT = 0;
    static final int MSG_SHOW_PROGRESS = 1;
    static final int MSG_HIDE_PROGRESS = 2;
	private static final String TAG = "FinanceStuffView";
    private GestureDetector gestureDetector;
    /**
     * Row index of the last tap or long press; the QuickActions edit and delete handlers act on
     * this row.
     */
    private int mSelectPos=-1;
    QuickActions qa=null;	                    
    /**
     * Set by a drop and cleared once onPause has saved the order.
     */
    boolean mPosChanged=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setTheme(Finance_androidActivity.mThemeId);
		setContentView(R.layout.category_viewer);
		if(android.os.Build.VERSION.SDK_INT>=11)
			if(getParent()==null)
			{
				getActionBar().setDisplayShowTitleEnabled(false);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		 
		mCr=getContentResolver();
		TextView tv=(TextView)findViewById(R.id.tvMsg);
		tv.setText(getText(R.string.merchandise));
		setupAddButton();
		setupListView();
	}
	void setupAddButton()
	{
		mBtnAdd=(ImageButton)findViewById(R.id.btnNew);
		mBtnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent act=new Intent(FinanceStuffView.this, FinanceStuffEditor.class);
				// An id of -1 asks the editor for a new item.
				act.putExtra("id", -1);
				startActivity(act);
			}
		});
	}
	/**
	 * Reads the row's "_id" string; a missing or non-numeric value yields -1 instead of throwing.
	 */
	int getItemId(int pos)
	{
		HashMap<String, String> map=mList.get(pos);
		int id=-1;
		try
		{
			id=Integer.valueOf(map.get("_id"));
		}
		catch(Exception e){}
		return id;
	}
	
	void setupListView()
	{
		mListView=(DragSortListView)findViewById(R.id.listView1);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mSelectPos=arg2;
				if(isOwnTab())
				{
					// This setting decides the gestures: when true, a tap opens the editor and a
					// long press shows the popup; when false, a tap shows the popup and no
					// long-press listener is installed.
					if(FinanceUtility.getLongClickShowMenu())
					{
						Intent act=new Intent(FinanceStuffView.this, FinanceStuffEditor.class);
						act.putExtra("id", getItemId(mSelectPos));
						startActivity(act);
					}
					else
						showQuickAction(arg1);
				}
			}
		});
		// The setting is read here only once, from onCreate, so the long-press listener is either
		// attached for the whole life of the activity or never.
		if(FinanceUtility.getLongClickShowMenu())
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					mSelectPos=arg2;
					if(isOwnTab())
						showQuickAction(arg1);
					return true;
				}
			});
		DragSortController controller=new DragSortController(mListView);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		mListView.setFloatViewManager(new MyFloatViewManger());
		mListView.setOnTouchListener(controller);
		mListView.setDragEnabled(true);
		mListView.setDropListener(new MyDragListener());
	}
	class MyFloatViewManger implements DragSortListView.FloatViewManager
	{
		@Override
		public void onDragFloatView(View arg0, Point arg1, Point arg2) {
		}

		@Override
		public void onDestroyFloatView(View arg0) {
		}

		/**
		 * The floating row is a fresh view that the adapter builds for the dragged position, with
		 * its handle shown as selected.
		 */
		@Override
		public android.view.View onCreateFloatView(int position) {
			View v=mAdapter.getView(position, null, mListView);
			ImageView iv=(ImageView)v.findViewById(R.id.drag_handle);
			if(iv!=null)
				iv.setSelected(true);
			return v;
		}		
	};
	class MyDragListener implements DragSortListView.DropListener
	{
		@Override
		public void drop(int from, int to) {
	        HashMap<String, String> map=mList.get(from);
	        mList.remove(from);
	        mList.add(to, map);
	        mAdapter.notifyDataSetChanged();
	        mPosChanged=true;
		}		
	};

	@Override
	public void onResume() {		
		super.onResume();
		updateList();
	}
    @Override
	public void onPause() {
		// Every row is updated, not only the moved ones, so pos equals the list index after
		// saving.
		if(mPosChanged)
		{
			for(int i=0;i<mList.size();i++)
			{
				HashMap<String, String> map=mList.get(i);
				int id=Integer.valueOf(map.get("_id"));
				ContentValues cv=new ContentValues();
				cv.put("pos", i);
				mCr.update(FinanceDatabase.URI_STUFF, cv, "_id="+id, null);
			}
			mPosChanged=false;
		}
		super.onPause();
	}
	
	/**
	 * Called from onResume, so items added or edited in FinanceStuffEditor appear on return; it
	 * replaces both the list and the adapter.
	 */
	void updateList()
	{
		Cursor c=mCr.query(FinanceDatabase.URI_STUFF, null, null, null, "pos asc");
		mList=new ArrayList<HashMap<String, String>>();
		for(int i=0;(c!=null)&&(i<c.getCount());i++)
		{
			c.moveToPosition(i);
			HashMap<String, String> map=FinanceDatabase.getHashMap(c, FinanceDatabase.stuff);
			mList.add(map);
		}
		c.close();
		mAdapter=new SimpleAdapter(this, mList, R.layout.payee_viewer_item,
				new String[]{"name","_id"},
				new int[]{R.id.tvMsg, R.id.drag_handle});
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean bHandled=false;
				switch(view.getId())
				{
				// For the handle, the "_id" value is ignored and only visibility is forced;
				// returning false for other views lets SimpleAdapter set the name text itself.
				case R.id.drag_handle:
				{
					view.setVisibility(View.VISIBLE);
					bHandled=true;
					break;
				}					
				}
				return bHandled;
			}
		});
		mListView.setAdapter(mAdapter);
	}
	void showQuickAction(View v)
    {
    	qa=new QuickActions(v);
	    String[] item=getResources().getStringArray(R.array.menu_item_edit_delete);
	    ActionItem edit=new ActionItem();
	    edit.setTitle(item[0]);
	    edit.setIcon(getResources().getDrawable(R.drawable.document_edit_sticker));
	    edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qa.window.dismiss();
				Intent act=new Intent(FinanceStuffView.this, FinanceStuffEditor.class);
				act.putExtra("id", getItemId(mSelectPos));
				startActivity(act);
			}
		});
	    ActionItem del=new ActionItem();
	    del.setTitle(item[1]);
	    del.setIcon(getResources().getDrawable(R.drawable.bin_sticker));
	    del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qa.window.dismiss();
				// The provider row is deleted and the matching list entry is removed directly,
				// without reloading from the provider.
				mCr.delete(FinanceDatabase.URI_STUFF, "_id="+getItemId(mSelectPos), null);
                mList.remove(mSelectPos);
                mAdapter.notifyDataSetChanged();
			}
		});
	    qa.addActionItem(edit);
	    qa.addActionItem(del);
	    qa.setAnimationStyle(QuickActions.ANIM_AUTO);
	    qa.show();
    }
	boolean isOwnTab()
	{
		// True when the activity runs on its own, or when the host's current tab is index 4.
		return (getParent()==null)||(Finance_androidActivity.getTabHost().getCurrentTab()==4);
	}
	@Override
	public void onBackPressed() {		
		// Inside a tab host, back is forwarded to the parent activity.
		if(getParent()!=null)
			getParent().onBackPressed();
		else
			super.onBackPressed();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
}
