/*
 * Shows the classes stored under FinanceDatabase.URI_CLASS and lets the user add, rename, delete
 * and drag-reorder them. onResume queries the table and rebuilds the adapter, ordering rows by the
 * s2 column when custom sort is on and by name otherwise. It also rewires the drag-sort list, and
 * most edits end by calling onResume again to redisplay. For reordering, mCustomSortList holds row
 * _ids in s2 order: a drop moves one id, and updatePositionBySortList writes each id's index back
 * into s2. Registers and report filters refer to a class by its seq value rather than its _id, so
 * inserts and deletes maintain seq alongside.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Point;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class FinanceClassView extends Activity {
	
	/**
	 * Handles a finished drag by moving one _id inside mCustomSortList and persisting the new
	 * order, for example ids [7,3,9] dropped from 0 to 2 become [3,9,7], giving s2 values 3→0,
	 * 9→1, 7→2.
	 */
	class MyDragListener implements DragSortListView.DropListener {
		@Override
		public void drop(int from, int to) {

			Message msg = new Message();
			msg.what = MSG_DRAG_EVENT;
			msg.arg1 = from;
			msg.arg2 = to;
			
			// The row is read at the old position before the list is changed, so the id taken is
			// the one actually dragged.
			Cursor c= (Cursor)mAdapter.getItem(from);
			if(mCustomSortList!=null){
				// Positions outside the list are ignored; nothing is reordered, but the screen is
				// still refreshed below.
				if(from<mCustomSortList.size() && to<mCustomSortList.size()){
					long id = c.getLong(c.getColumnIndex("_id"));
					mCustomSortList.remove(from);
					mCustomSortList.add(to,id);
					updatePositionBySortList();
				}
			}
			// Re-queries and rebuilds the adapter so the list shows the s2 order just written.
			onResume();
		}
	};
	/**
	 * Supplies the view that follows the finger during a drag: a freshly built row for that
	 * position with its drag handle put into the selected state.
	 */
	class MyFloatViewManger implements DragSortListView.FloatViewManager {

		@Override
		public View onCreateFloatView(int position) {
			// Passing null as the convert view forces a new row, so no row still on screen is
			// reused as the floating copy.
			View v=mAdapter.getView(position, null, mListView);
			
			ImageView iv=(ImageView)v.findViewById(R.id.drag_handle);
			if(iv!=null){
				iv.setSelected(true);
			}
			return v;
		}

		@Override
		public void onDragFloatView(View floatView, Point location, Point touch) {

		}
		@Override
		public void onDestroyFloatView(View floatView) {
		}

	}
	/**
	 * Runs on a worker thread started from the reset dialog: rebuilds the sort list in name order,
	 * writes it to s2, then asks the UI handler to close the progress dialog.
	 */
	class ResetCustomSort implements Runnable {
		@Override
		public void run() {
			updateCustomSortList("name");
			updatePositionBySortList();
			// The dialog is touched only through mHandler, so the dismissal happens on the UI
			// thread, not on this worker.
			mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
		}
	}
	/**
	 * Created by MSG_SHOW_PROGRESS and dismissed by MSG_HIDE_PROGRESS, so a hide message must
	 * never arrive before a show message has set it.
	 */
	ProgressDialog pd;
    private final static String TAG="FinanceClassView";	
    private GestureDetector gestureDetector;
    
    /**
     * Managed cursor behind mAdapter and also read by the click and dialog handlers, which
     * reposition it with mSelectPos before every read.
     */
    private Cursor mCursor=null;
    private DragSortListView mListView;
    static final int MSG_DRAG_EVENT=0;
	static final int MSG_SHOW_PROGRESS=1;
	static final int MSG_HIDE_PROGRESS=2;
	ImageView mBtnCustomSort;
    /**
     * Class _ids in intended display order; an id's index is the s2 value it should hold, and the
     * list is rebuilt from s2 on every onResume.
     */
    ArrayList<Long> mCustomSortList;
    SimpleCursorAdapter mAdapter;
    /**
     * Adapter position of the last tapped or long-pressed row, read later by the edit and delete
     * actions.
     */
    private int mSelectPos=0;
    /**
     * Sets how fast the list auto-scrolls while an item is dragged near an edge, based on w, the
     * drag's relative position in that region.
     */
    private DragSortListView.DragScrollProfile mSsProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			// Up to 0.8 the speed grows gently (w=0.5 gives 5), and beyond it jumps to
			// count/0.005, so with 20 classes it becomes 4000 and the list races to the end.
			if (w > 0.8f) {
				return mAdapter.getCount() / 0.005f;
			} else {
				return 10.0f * w;
			}
		}
	};
    QuickActions qa=null;
    /**
     * Runs on the main thread, so the progress dialog can be shown and hidden from the worker
     * thread through messages.
     */
    Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 and arg2 carry the from and to positions; the handling matches
			// MyDragListener.drop.
			case MSG_DRAG_EVENT: {
				int from = msg.arg1;
				int to = msg.arg2;
				Log.d(TAG, "Receive message from:" + from + " to:" + to);
				Cursor c = (Cursor)mAdapter.getItem(from);
				if(mCustomSortList!=null){
					if(from<mCustomSortList.size() && to<mCustomSortList.size()){
						long id = c.getLong(c.getColumnIndex("_id"));
						mCustomSortList.remove(from);
						mCustomSortList.add(to,id);
						updatePositionBySortList();
					}
				}
				onResume();
				break;
			}
			// A new dialog is created each time, replacing the reference held in pd.
			case MSG_SHOW_PROGRESS:
				pd = new ProgressDialog(FinanceClassView.this);
				pd.setIcon(R.drawable.exclamation_48px);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage(getText(R.string.string_please_wait));
				pd.show();
				break;
			case MSG_HIDE_PROGRESS:
				if(pd.isShowing()){
					pd.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Requires the launching intent to carry an extras bundle, since its keys are read without a
	 * null check. The optional themeId extra is applied before setContentView so the layout is
	 * inflated with that theme.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Bundle extras = getIntent().getExtras();
    	if(extras.containsKey("themeId")){
    		setTheme(extras.getInt("themeId"));
    	}
        setContentView(R.layout.category_viewer);
        // The action bar is set up only when this activity runs on its own; inside a tab host,
        // getParent() is non-null and the parent owns the bar.
        if (Build.VERSION.SDK_INT >= 11 && this.getParent()==null) {
        	getActionBar().setDisplayShowTitleEnabled(false);
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView tv=(TextView)this.findViewById(R.id.tvMsg);
        tv.setText(this.getText(R.string.string_class_viewer));
        mListView = (DragSortListView) findViewById(R.id.listView1);

        ImageButton btn = (ImageButton) findViewById(R.id.btnNew);
        LinearLayout ll = (LinearLayout) this.findViewById(R.id.list_header);
        // Inflates one row layout as a fixed header above the list, so columns line up with the
        // rows.
        LinearLayout header = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(
				R.layout.class_viewer_item, null);
        header.setMinimumHeight(50);
		ll.addView(header);
        // When hosted by a parent activity, touches on the list go through a gesture detector
        // bound to that parent, and they are consumed when it recognizes a gesture.
        if (this.getParent()!=null) {
		  	 this.gestureDetector = new GestureDetector(
				      new MyGestureDetector(this.getParent()));
		  	  View.OnTouchListener gestureListener = new View.OnTouchListener() {
				  	 public boolean onTouch(View v, MotionEvent event) {
				  		 if (gestureDetector.onTouchEvent(event)) {
				  			 return true;
				  		 }
				  		 return false;
				  	 }
				  };
				  mListView.setOnTouchListener(gestureListener);
		 }              
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater factory = LayoutInflater.from(FinanceClassView.this);
                final View textEntryView = factory.inflate(R.layout.report_rename_dialog, null);
                EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
                et.setText("");
                new AlertDialog.Builder(FinanceClassView.this)
                    .setTitle(FinanceClassView.this.getText(R.string.string_add_new_class))
                    .setView(textEntryView)
                    .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
                        	String name=et.getText().toString().trim();
                        	// A blank or whitespace-only name closes the dialog without inserting
                        	// anything and without a message.
                        	if(name.compareTo("")==0){
                        		return;
                        	}
                        	if(FinanceUtility.checkDuplicateClass(name)){
                        		new AlertDialog.Builder(FinanceClassView.this)
        							.setTitle(FinanceClassView.this.getText(R.string.information))
        							.setMessage(R.string.input_empty_duplicate)
        							.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
        								public void onClick(DialogInterface dialog, int whichButton) {
        								}
        							})
        							.create().show();                        		
                        		return;
                        	}
                        	
                        	// The new class gets seq one above the current maximum, so with seq
                        	// values 1, 2 and 5 it receives 6; seq is the key that registers and
                        	// report filters use.
                        	Cursor c = FinanceUtility.myManagedQuery(FinanceClassView.this, FinanceDatabase.URI_CLASS,
                            		    new String[]{"max(seq)"}, 
                            		    null, null, null);
                        	c.moveToFirst();
                            int seq = c.getInt(0)+1;
                        	EditText et1=(EditText)textEntryView.findViewById(R.id.editText2);
                        	String desc=et1.getText().toString().trim();
                        	ContentValues cv = new ContentValues();                        	
                        	cv.put("name", name);
                        	cv.put("description", desc);
                        	cv.put("seq", seq);
                        	getContentResolver().insert(FinanceDatabase.URI_CLASS, cv); 
                        	
                        	/* Set in this class bit is on report by default */
                        	c = FinanceUtility.myManagedQuery(FinanceClassView.this, FinanceDatabase.URI_REPORT,
                    		    new String[]{"name"}, 
                    		    "w10=1", null, null);                        	
                        	// Inserts one class filter row per matching report; with no matching
                        	// rows, getCount() is 0, the loop body never runs, and isLast ends it
                        	// after the last row.
                        	for(c.moveToFirst();c.getCount()>0;c.moveToNext()){
                        		cv = new ContentValues();
                        		cv.put("name", c.getString(0));
                        		cv.put("type", "class");
                        		cv.put("idx", seq);
                        		getContentResolver().insert(FinanceDatabase.URI_REPORT_FILTER, cv);
                        		if(c.isLast()){
                        			break;
                        		}
                        	}
                        	// Redisplays the list so the inserted class appears in the current
                        	// sort order.
                        	onResume();
                        }
                    })
                    .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create().show();
            }
        });
        mBtnCustomSort=(ImageView)findViewById(R.id.btnUser);
        mBtnCustomSort.setVisibility(View.VISIBLE);
        // Toggles custom ordering: the selected state is persisted, the adapter is told to rebind
        // so drag handles show or hide, and onResume re-queries in the new order.
        mBtnCustomSort.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setCustomBtnSelected(!mBtnCustomSort.isSelected());
				mAdapter.notifyDataSetChanged();
				onResume();
			}
		});
        ImageButton ivBtn = (ImageButton)findViewById(R.id.btnResetSort);
        ivBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Asks for confirmation before overwriting the custom order with alphabetical
				// order.
				new AlertDialog.Builder(FinanceClassView.this)
				.setTitle(R.string.warning)
				.setMessage(R.string.reset_custom_sort)
				.setIcon(R.drawable.exclamation_48px)
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// The show message is queued before the thread starts, so it is handled
						// before the worker's hide message.
						mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
						Thread t = new Thread(null, new ResetCustomSort(),"");
						t.start();
					}
				})
				.setNegativeButton(android.R.string.cancel,null).show();
			}
		});
        
        // Restores the saved custom-sort setting; this runs after mBtnCustomSort is assigned,
        // because setCustomBtnSelected uses it.
        setCustomBtnSelected(FinanceUtility.getCustomSortClass());        
    }
    /**
     * Rebuilds mCustomSortList as the _ids of all classes sorted ascending by the column named in
     * string, which is s2 from onResume and name from the reset thread.
     */
    void updateCustomSortList(String string) {
    	mCustomSortList = new ArrayList<Long>();
    	Cursor c = this.getContentResolver().query(FinanceDatabase.URI_CLASS, null,
		        null, null, string + " asc");
    	for(int i=0;i<c.getCount();i++){
    		c.moveToPosition(i);
    		mCustomSortList.add(c.getLong(c.getColumnIndex("_id")));
    	}
    	c.close();
	}
	/**
	 * Stores the flag on the button and in FinanceUtility, and shows the reset button only while
	 * custom sort is on.
	 */
	void setCustomBtnSelected(boolean flag){
        mBtnCustomSort.setSelected(flag);
        FinanceUtility.setCustomSortClass(flag);
        ImageButton ivBtn = (ImageButton)findViewById(R.id.btnResetSort);
        if(flag==true){
        	ivBtn.setVisibility(View.VISIBLE);
        }      
        else {
        	ivBtn.setVisibility(View.GONE);
		}
	}
	/**
	 * Reloads the class list and reinstalls every list listener; it is also called directly after
	 * edits, drops and toggles to refresh the screen.
	 */
	@Override
    public void onResume()
    {
    	super.onResume();
        if(FinanceUtility.getCustomSortClass()==true){
        	mCursor = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_CLASS, null, null, null, "s2 asc");
        }
        else {
        	mCursor = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_CLASS, null, null, null, "name asc");
		}
        // Always built from s2, whatever the display order, so list indices match adapter
        // positions only while custom sort is on, which is also the only time drag handles are
        // visible.
        updateCustomSortList("s2");
    	// The first visible row and its pixel offset are captured before setAdapter, which resets
    	// the scroll, and restored right after it.
    	int mTopRow = mListView.getFirstVisiblePosition();
        mAdapter = new SimpleCursorAdapter(this, R.layout.class_viewer_item, mCursor,
                new String[] {"name","description", "_id"},
                new int[] {R.id.tvMsg,R.id.textView2,R.id.drag_handle});
        // A tap opens the rename dialog directly when the long-click setting is on, and otherwise
        // opens the quick-action popup.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		
    		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
    		 		long arg3) {
    		 	mSelectPos=arg2;
    		 	// Taps are ignored unless this screen is standalone or its tab is the current one.
    		 	if (!isOwnTab()) {
    		 		return;
    		 	}
    		 	if(FinanceUtility.getLongClickShowMenu()){
	         	 	mCursor.moveToPosition(mSelectPos);
	        		String name = mCursor.getString(
	        			mCursor.getColumnIndex("name"));
	        		String desc = mCursor.getString(
		        			mCursor.getColumnIndex("description"));        		
	        		LayoutInflater factory = LayoutInflater.from(FinanceClassView.this);
	                final View textEntryView = factory.inflate(R.layout.report_rename_dialog, null);
	                EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
	                et.setText(name);
	                EditText et1=(EditText)textEntryView.findViewById(R.id.editText2);
	                et1.setText(desc);	                
	                new AlertDialog.Builder(FinanceClassView.this)
	                    .setTitle(FinanceClassView.this.getText(R.string.string_rename_class))
	                    .setView(textEntryView)
	                    .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
	                        	String name=et.getText().toString().trim();
	                        	// A blank name leaves the class unchanged.
	                        	if(name.compareTo("")==0){
	                        		return;
	                        	}
	                        	// Repositioned because the adapter moves the shared cursor while
	                        	// binding rows, so the row found earlier may no longer be current.
	                        	mCursor.moveToPosition(mSelectPos);
	                    		String orgName = mCursor.getString(
	                    			mCursor.getColumnIndex("name"));
	                        	
	                    		// The duplicate check is skipped when the name is unchanged, so
	                    		// only the description can be edited without a false duplicate
	                    		// warning.
	                    		if(orgName.compareTo(name)!=0 && FinanceUtility.checkDuplicateClass(name)){
	                        		new AlertDialog.Builder(FinanceClassView.this)
	        							.setTitle(FinanceClassView.this.getText(R.string.information))
	        							.setMessage(R.string.input_empty_duplicate)
	        							.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
	        								public void onClick(DialogInterface dialog, int whichButton) {
	        								}
	        							})
	        							.create().show();                        		
	                        		return;
	                        	}        	
	                        	
	                        	
	                        	EditText et1=(EditText)textEntryView.findViewById(R.id.editText2);
	                        	String desc=et1.getText().toString().trim();	                            
	                        	mCursor.moveToPosition(mSelectPos);
	                            long id = mCursor.getLong(
	                                mCursor.getColumnIndex("_id"));	                            
	                            ContentValues cv = new ContentValues();
	                        	cv.put("name", name);
	                        	cv.put("description", desc);

	                        	// Only name and description change; seq stays as it is, so
	                        	// registers and report filters keyed by it still point at this
	                        	// class.
	                        	getContentResolver().update(FinanceDatabase.URI_CLASS, cv,
	                                "_id=" + id, null);
	                        }
	                    })
	                    .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        }
	                    }).create().show();
    		 	}
    		 	else {
    		 		showQuickAction(arg1);
				}
    		}
    	});
        // A long-click listener is installed only when that setting is on, and it then opens the
        // quick-action popup.
        if(FinanceUtility.getLongClickShowMenu()){
	        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    		
	    		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
	    		 		long arg3) {
	    		 	mSelectPos=arg2;
	    		 	if (!isOwnTab()) {
	    		 		return true;
	    		 	}
	    			showQuickAction(arg1);        		
	             	return true;
	       		}
	    	});
        }
        int mTopPos = 0;
        View v = mListView.getChildAt(0);
        if (v != null) {
        	mTopPos = v.getTop();
        }        
        mListView.setAdapter(mAdapter);
        mListView.setSelectionFromTop(mTopRow, mTopPos);        
        
        // Drags start as soon as the drag handle is touched; the list's touch listener hands touches
        // to the controller and to the gesture detector.
        DragSortController controller=new DragSortController(mListView);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        mListView.setFloatViewManager(new MyFloatViewManger());        	
        mListView.setOnTouchListener(FinanceUtility.dragAndGestureListener(controller, gestureDetector));
        mListView.setDragEnabled(true);        
        mListView.setDropListener(new MyDragListener());
        mListView.setDragScrollProfile(mSsProfile);
        
        
    	// Only the drag handle is bound here; returning false for other views leaves the name and
    	// description text to the adapter's default binding.
    	mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// _id is mapped to the drag handle only so that this binder is called for that
				// view; the id value itself is never shown.
				if (view.getId() != R.id.drag_handle) {
					return false;
				}
				if(mBtnCustomSort.isSelected()){
					view.setVisibility(View.VISIBLE);
				}
				else {
					view.setVisibility(View.GONE);
				}
				// Returning true stops the adapter from applying its default binding to the
				// handle.
				return true;
			}
        });
        
        
    }
    /**
     * Builds a popup anchored on the tapped row with edit and delete actions; both act on the row
     * at mSelectPos in mCursor.
     */
    void showQuickAction(View v){
  	   qa = new QuickActions(v);
  	   String[] item=getResources().getStringArray(R.array.menu_item_edit_delete);
		 ActionItem edit  = new ActionItem();
		 edit.setTitle(item[0]);
		 edit.setIcon(getResources().getDrawable(R.drawable.document_edit_sticker));
		 edit.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 mCursor.moveToPosition(mSelectPos);
	        		String name = mCursor.getString(
	        			mCursor.getColumnIndex("name"));
	        		String desc = mCursor.getString(
		        			mCursor.getColumnIndex("description"));        		
	        		LayoutInflater factory = LayoutInflater.from(FinanceClassView.this);
	                final View textEntryView = factory.inflate(R.layout.report_rename_dialog, null);
	                EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
	                et.setText(name);
	                EditText et1=(EditText)textEntryView.findViewById(R.id.editText2);
	                et1.setText(desc);	                
	                new AlertDialog.Builder(FinanceClassView.this)
	                    .setTitle(FinanceClassView.this.getText(R.string.string_rename_class))
	                    .setView(textEntryView)
	                    .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
	                        	String name=et.getText().toString().trim();
	                        	if(name.compareTo("")==0){
	                        		return;
	                        	}
	                        	mCursor.moveToPosition(mSelectPos);
	                    		String orgName = mCursor.getString(
	                    			mCursor.getColumnIndex("name"));
	                        	
	                    		if(orgName.compareTo(name)!=0 && FinanceUtility.checkDuplicateClass(name)){
	                        		new AlertDialog.Builder(FinanceClassView.this)
	        							.setTitle(FinanceClassView.this.getText(R.string.information))
	        							.setMessage(R.string.input_empty_duplicate)
	        							.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
	        								public void onClick(DialogInterface dialog, int whichButton) {
	        								}
	        							})
	        							.create().show();                        		
	                        		return;
	                        	}        	
	                        	
	                        	
	                        	EditText et1=(EditText)textEntryView.findViewById(R.id.editText2);
	                        	String desc=et1.getText().toString().trim();	                            
	                        	mCursor.moveToPosition(mSelectPos);
	                            long id = mCursor.getLong(
	                                mCursor.getColumnIndex("_id"));	                            
	                            ContentValues cv = new ContentValues();
	                        	cv.put("name", name);
	                        	cv.put("description", desc);

	                        	getContentResolver().update(FinanceDatabase.URI_CLASS, cv,
	                                "_id=" + id, null);
	                        }
	                    })
	                    .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        }
	                    }).create().show();
	                // The popup is closed once the edit dialog is open, and qa refers to the popup
	                // created by the latest call.
	                if(qa!=null){
	             	   qa.window.dismiss();
	                }
			 }
		 });
		 ActionItem del   = new ActionItem();
		 del.setTitle(item[1]);
		 del.setIcon(getResources().getDrawable(R.drawable.bin_sticker));
		 del.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 // _id and seq are read before the row is deleted; _id removes the class row,
				 // while seq finds its registers and report filters.
				 mCursor.moveToPosition(mSelectPos);
            	 long id = mCursor.getLong(
            			 mCursor.getColumnIndex("_id"));
            	 int seq = mCursor.getInt(
             			 mCursor.getColumnIndex("seq"));

                // The class is deleted first, then its registers get class_id -1 and its class
                // filters are removed; only the custom order list is rebuilt here.
                getContentResolver().delete(FinanceDatabase.URI_CLASS,
                        "_id=" + id, null);

                // Detach registers from the deleted class and drop its report filters.
                ContentValues cv = new ContentValues();
                cv.put("class_id", -1);
                getContentResolver().update(FinanceDatabase.URI_REGISTER, cv,
                        "class_id=" + seq, null);
                getContentResolver().delete(FinanceDatabase.URI_REPORT_FILTER,
                        "type=\"class\" and idx="+seq, 
                        		null);
                updateCustomSortList("s2");
			    if(qa!=null){
		         	   qa.window.dismiss();
			    }
			 }
		 });
		
		 qa.addActionItem(edit);
		 qa.addActionItem(del);
		 qa.setAnimationStyle(QuickActions.ANIM_AUTO);
		 qa.show();
   }
    /**
     * Offers the same edit and delete actions as the quick-action popup, but as a list dialog,
     * where item 0 edits and item 1 deletes the row at mSelectPos.
     */
    void showDialog(){
        new AlertDialog.Builder(this)
	        .setTitle(R.string.string_actions)
	        .setItems(R.array.menu_item_edit_delete, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                switch (which) {
	                case 0:
	                	//edit name and desc.
	                	mCursor.moveToPosition(mSelectPos);
                		String name = mCursor.getString(
                			mCursor.getColumnIndex("name"));
                		String desc = mCursor.getString(
	                			mCursor.getColumnIndex("description"));        		
                		LayoutInflater factory = LayoutInflater.from(FinanceClassView.this);
                        final View textEntryView = factory.inflate(R.layout.report_rename_dialog, null);
                        EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
                        et.setText(name);
                        EditText et1=(EditText)textEntryView.findViewById(R.id.editText2);
                        et1.setText(desc);	                
                        new AlertDialog.Builder(FinanceClassView.this)
                            .setTitle(FinanceClassView.this.getText(R.string.string_rename_class))
                            .setView(textEntryView)
                            .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
                                	String name=et.getText().toString().trim();
                                	if(name.compareTo("")==0){
                                		return;
                                	}
                                	if(FinanceUtility.checkDuplicateClass(name)){
                                		new AlertDialog.Builder(FinanceClassView.this)
                							.setTitle(FinanceClassView.this.getText(R.string.information))
                							.setMessage(R.string.input_empty_duplicate)
                							.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                								public void onClick(DialogInterface dialog, int whichButton) {
                								}
                							})
                							.create().show();                        		
                                		return;
                                	}
                                	
                                	
                                	EditText et1=(EditText)textEntryView.findViewById(R.id.editText2);
                                	String desc=et1.getText().toString().trim();	                            
                                	mCursor.moveToPosition(mSelectPos);
                                    long id = mCursor.getLong(
                                        mCursor.getColumnIndex("_id"));	                            
                                    ContentValues cv = new ContentValues();
                                	cv.put("name", name);
                                	cv.put("description", desc);

                                	getContentResolver().update(FinanceDatabase.URI_CLASS, cv,
                                        "_id=" + id, null);
                                }
                            })
                            .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create().show();
	                	break;
	                case 1:
		            	 //delete
		            	 mCursor.moveToPosition(mSelectPos);
		            	 long id = mCursor.getLong(
		            			 mCursor.getColumnIndex("_id"));
		            	 int seq = mCursor.getInt(
		             			 mCursor.getColumnIndex("seq"));
	
		                getContentResolver().delete(FinanceDatabase.URI_CLASS,
		                        "_id=" + id, null);
		                // Detach registers from the deleted class and drop its report filters.
		                ContentValues cv = new ContentValues();
		                cv.put("class_id", -1);
		                getContentResolver().update(FinanceDatabase.URI_REGISTER, cv,
		                        "class_id=" + seq, null);
		                getContentResolver().delete(FinanceDatabase.URI_REPORT_FILTER,
		                        "type=\"class\" and idx="+seq, 
		                        		null);	 
		                updateCustomSortList("s2");
	                	break;
	                default:
	                	break;
	                }
	            }
	        }).create().show();
        }
    /**
     * Returns true when this activity runs on its own or when tab 4 of the host's tab bar is
     * current; row click handlers use it to ignore input in other cases.
     */
    boolean isOwnTab(){
		// the class viewer is tab 4 of the main tab host
		if(this.getParent()==null || Finance_androidActivity.getTabHost().getCurrentTab()==4){
       	 return true;
        }
        return false;
    }
    /**
     * When embedded, the back press is handed to the host activity so the whole tab screen handles
     * it.
     */
    @Override
    public void onBackPressed() {
    	if(this.getParent()!=null){
    		this.getParent().onBackPressed();
    	}
    	else {
    		super.onBackPressed();
		}
            
    }
    /**
     * FinanceUtility.buildClassList is called on every pause, after any additions, renames,
     * deletions or reorders made on this screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        FinanceUtility.buildClassList();
    }   
    /**
     * Writes each class's index in mCustomSortList into its s2 column, touching only rows whose
     * stored position does not already hold their own id.
     */
    void updatePositionBySortList() {
    	Cursor c = this.getContentResolver().query(FinanceDatabase.URI_CLASS, null,
		        null, null, "s2 asc");
    	// The flag stays true for the whole batch of updates and is cleared only after the cursor
    	// is closed.
    	Finance_androidActivity.mDisableDataObserver=true;
    	for(int i=0;i<c.getCount();i++){
    		c.moveToPosition(i);
    		long id=c.getLong(c.getColumnIndex("_id"));
    		int orgPos=c.getInt(c.getColumnIndex("s2"));
    		// A row is skipped when its current s2 value indexes a list entry equal to its own id,
    		// so unchanged rows cause no write.
    		if(orgPos>=0 && orgPos<mCustomSortList.size()){
    			long sid = mCustomSortList.get(orgPos);
    			if(sid==id){
    				continue;
    			}
    		}    			
    		// An id that is not in the list falls back to position 0.
    		int newPos=0;
    		for(int j=0;j<mCustomSortList.size();j++){
    			long sid = mCustomSortList.get(j);
    			if(id==sid){
    				newPos=j;
    				break;
    			}
    		}
    		ContentValues cv = new ContentValues();
    		// Stored as a short, so positions above 32767 would wrap.
    		cv.put("s2",(short)newPos);
    		this.getContentResolver().update(FinanceDatabase.URI_CLASS, cv,
    		        "_id="+id, null);
    	}
    	c.close();
    	Finance_androidActivity.mDisableDataObserver=false;
		
	}
	/**
	 * The home/up button opens a calculator dialog instead of navigating up. Returning true marks
	 * every menu item as handled.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
        	CalculatorDialog dlg=new CalculatorDialog(this);
        	dlg.show();
        	break;
        }
        return true;
    }

}
