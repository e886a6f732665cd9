/*
 * Shows the payee table as a drag-sortable list where the user can add, rename and delete payees,
 * and order them either by name or by a hand-made order kept in the s2 column. onResume is the
 * single place that requeries the table and rebuilds the adapter, drag controller and click
 * listeners, so every change that alters ordering calls it again. m_CustomSortList mirrors the
 * on-screen custom order as row ids; a drop or a reset rewrites it and updatePositionBySortList
 * writes each index back to s2. Payees are referenced elsewhere by their seq value, so deletion
 * also clears register and report-filter rows that carry that seq.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DragScrollProfile;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.mobeta.android.dslv.DragSortListView.FloatViewManager;

import java.util.ArrayList;

public class FinancePayeeView extends Activity {
	private static final String TAG = "FinancePayeeViewer";
	/**
	 * List position of the row last tapped or long-pressed; the rename and delete handlers move
	 * mCursor back to it.
	 */
	private int m_nSelectPos=-1;
	private Cursor mCursor=null;
	private DragSortListView mListView;
	static final int MSG_DRAG_EVENT=0;
	static final int MSG_SHOW_PROGRESS=1;
	static final int MSG_HIDE_PROGRESS=2;
	ProgressDialog pd;
	private GestureDetector gestureDetector;
    SimpleCursorAdapter m_Adapter;
	ImageView m_btnCustomSort;
	/**
	 * Payee _id values in custom display order; index i is the s2 value that row should hold.
	 */
	ArrayList<Long> m_CustomSortList;
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry an extras bundle; themeId in it is optional.
        Bundle mBundle = getIntent().getExtras();
        if (mBundle.containsKey("themeId")) 
        	setTheme(mBundle.getInt("themeId"));
        setContentView(R.layout.category_viewer);
        // The action bar is set up only on Honeycomb or later and only when not embedded inside a
        // parent tab activity.
        if ((Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) && (getParent()==null)) {
	    	getActionBar().setDisplayShowTitleEnabled(false);
	    	getActionBar().setDisplayHomeAsUpEnabled(true);        	
        }

        mListView = (DragSortListView) findViewById(R.id.listView1);
		// When embedded in a tab host, list touches are first offered to a gesture detector built
		// for the parent.
		if (getParent() != null) {
			gestureDetector = new GestureDetector(new MyGestureDetector(getParent()));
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
		
		TextView tv=(TextView)findViewById(R.id.tvMsg);
		tv.setText(getText(R.string.string_payee_viewer));
		ImageButton btn=(ImageButton)findViewById(R.id.btnNew);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    LayoutInflater factory = LayoutInflater.from(FinancePayeeView.this);
			    final View textEntryView = factory.inflate(R.layout.single_edittext, null);
			    EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
			    et.setText("");
			    new AlertDialog.Builder(FinancePayeeView.this)
				.setTitle(getText(R.string.string_payee_new))
				.setView(textEntryView)
				.setPositiveButton(R.string.string_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int btn) {
					    EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
					    String sNewName=et.getText().toString().trim();
					    // An empty or blank name silently cancels the add.
					    if (sNewName.trim().compareTo("") == 0) return;
					    if (FinanceUtility.checkDuplicatePayee(sNewName)) {
							new AlertDialog.Builder(FinancePayeeView.this)
							.setTitle(getText(R.string.information))
							.setMessage(R.string.input_empty_duplicate)
							.setPositiveButton(R.string.string_ok,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
								} ).create().show();
					    	return;
					    } 
                        // The new payee's seq is one above the current maximum, e.g. a highest seq
                        // of 7 gives 8; seq is the key that register rows and report filters use
                        // to point at a payee.
                        Cursor c=FinanceUtility.myManagedQuery(FinancePayeeView.this, FinanceDatabase.URI_PAYEE, new String[]{"max(seq)"}, null, null, null);
                        c.moveToFirst();
                        int nSeq=c.getInt(0)+1;
					    ContentValues values=new ContentValues();
					    values.put("name", sNewName);
                        values.put("seq", nSeq);
					    getContentResolver().insert(FinanceDatabase.URI_PAYEE, values);
					    
					    // Report Filter是否自動選取
                        c=FinanceUtility.myManagedQuery(FinancePayeeView.this, FinanceDatabase.URI_REPORT, new String[]{"name"}, "w10=1", null, null);
                        c.moveToFirst();
                        // The count check keeps the loop from reading an empty cursor; isLast ends
                        // it after the final report row.
                        while (c.getCount() > 0) {
    					    values=new ContentValues();
                            values.put("name", c.getString(0));
                            values.put("type", "payee");
                            values.put("idx", nSeq);
    					    getContentResolver().insert(FinanceDatabase.URI_REPORT_FILTER, values);
    					    if (c.isLast()==true) break;
    					    c.moveToNext();
                        }
					}
				}
				)
				.setNegativeButton(R.string.string_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
			  .create()
			  .show();					
			}
		});
		m_btnCustomSort=(ImageView)findViewById(R.id.btnUser);
		m_btnCustomSort.setVisibility(View.VISIBLE);
		m_btnCustomSort.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling flips and persists the sort mode, then onResume requeries in the new
				// order and rebinds drag handles.
				setCustomBtnSelected(!m_btnCustomSort.isSelected());
				m_Adapter.notifyDataSetChanged();
				onResume();
			}
		});	
		ImageButton ivBtn=(ImageButton)findViewById(R.id.btnResetSort);
        ivBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(FinancePayeeView.this)
               .setTitle(R.string.warning)
               .setMessage(R.string.reset_custom_sort)
               .setIcon(R.drawable.exclamation_48px)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       // The progress dialog is shown through the handler, then the reset runs on
                       // a worker thread, which posts MSG_HIDE_PROGRESS when it ends.
                       mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                       Thread thread=new Thread(null, new ResetCustomSort(), "");
                       thread.start();
                   }
               })
               .setNegativeButton(android.R.string.cancel, null)
               .show();
            }
        });
        // Restores the saved sort mode; m_btnCustomSort must be assigned before this, since the
        // helper reads and updates it.
        setCustomBtnSelected(FinanceUtility.getCustomSortPayee());            
	}
	/**
	 * Keeps the button state, the stored preference and the reset button's visibility in step; the
	 * reset button shows only in custom sort mode.
	 */
	void setCustomBtnSelected(boolean isSelected) {
		m_btnCustomSort.setSelected(isSelected);
		FinanceUtility.setCustomSortPayee(isSelected);
		ImageButton ivBtn=(ImageButton)findViewById(R.id.btnResetSort);
		if (isSelected) ivBtn.setVisibility(View.VISIBLE); else ivBtn.setVisibility(View.GONE);
	}
	void dumpSortList() {
		for (int i=0;i<m_CustomSortList.size();i++) {
			Log.d(TAG,"pos:"+i+" Id:"+String.valueOf(m_CustomSortList.get(i)));
		}
	}

	/**
	 * Rebuilds m_CustomSortList with every payee _id ordered by the given column ascending; "s2"
	 * keeps the current custom order, "name" gives alphabetical order for a reset.
	 */
	void updateCustomSortList(String key) {
		final String id_column="_id";
		String sortby;
		m_CustomSortList=new ArrayList<Long>();
		sortby=key+" asc";
		Cursor c=getContentResolver().query(FinanceDatabase.URI_PAYEE, null, null, null, sortby);
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			long id=c.getLong(c.getColumnIndex(id_column));
			m_CustomSortList.add(id);			
		} 
		c.close();
	}
	/**
	 * Writes each payee's index in m_CustomSortList into its s2 column. Rows whose s2 already
	 * points at their own id in the list are skipped, so a move touches only the shifted rows; an
	 * id not found in the list gets position 0.
	 */
	void updatePositionBySortList() {
		Cursor c;
		final String id_column="_id";
		final String ordered_column="s2";
		c=getContentResolver().query(FinanceDatabase.URI_PAYEE, null, null, null,  ordered_column+" asc");
		// The shared observer flag is raised for the whole batch of updates and lowered once they
		// finish.
		Finance_androidActivity.mDisableDataObserver=true;
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			long id=c.getLong(c.getColumnIndex(id_column));
			int orgPos=c.getInt(c.getColumnIndex(ordered_column));
			int newPos=0;
			if (orgPos >= 0 && orgPos < m_CustomSortList.size() && m_CustomSortList.get(orgPos)==id) continue;
			for (int j=0;j<m_CustomSortList.size();j++) {
				if (id==m_CustomSortList.get(j)) {
					newPos=j;
					break;
				}
			}
			ContentValues values=new ContentValues();
			// The position is stored as a short.
			values.put(ordered_column, (short)newPos);
			getContentResolver().update(FinanceDatabase.URI_PAYEE, values, id_column+"="+id, null);
		}
		c.close();
		Finance_androidActivity.mDisableDataObserver=false;
	}
    @Override
    public void onResume() {
    	super.onResume();    	
    	// Custom mode orders by s2, otherwise by name; m_CustomSortList is rebuilt from s2 either
    	// way so drops apply to the stored custom order.
    	if (m_btnCustomSort.isSelected()==true) 
    		mCursor=FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_PAYEE, null, null, null, "s2 asc");
    	else
    		mCursor=FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_PAYEE, null, null, null, "name asc");
    	updateCustomSortList("s2");
    	// 所欲物件供DragSort+Adapter使用
        m_Adapter = new SimpleCursorAdapter(this, R.layout.payee_viewer_item, mCursor, new String[] {"name","_id"}, new int[] { R.id.tvMsg, R.id.drag_handle });
        int mTopRow,mTopPos=0;
        // The first visible row and its pixel offset are captured before the new adapter replaces
        // the old one and restored after, so rebuilding does not jump the list back to the top.
        mTopRow = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        if (v != null) mTopPos = v.getTop();
        mListView.setAdapter(m_Adapter);
        mListView.setSelectionFromTop(mTopRow, mTopPos);
        
        DragSortController controller = new DragSortController(mListView);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        
        //set the custom drag floater
        mListView.setFloatViewManager(new MyFloatViewManger());
        mListView.setOnTouchListener(FinanceUtility.dragAndGestureListener(controller, gestureDetector));
        mListView.setDragEnabled(true);
        mListView.setDropListener(new MyDragListener());
        mListView.setDragScrollProfile(ssProfile);
        
        // Show the drag handle only in custom sort mode
        m_Adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Returning true for the handle skips the default binding; other views return
				// false and get the default text binding.
				if (view.getId()==R.id.drag_handle) {
					if (m_btnCustomSort.isSelected()) view.setVisibility(View.VISIBLE);
					else view.setVisibility(View.GONE);
					return true;
				}
				return false;
			}
        });   
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long index) {
				m_nSelectPos=position;
				// Clicks are ignored while another tab is showing.
				if (isOwnTab()==false) return;
				// With the long-click menu setting on, a tap opens rename directly and a long
				// press opens the action menu; with it off, a tap opens the action menu and no
				// long-click listener is set.
				if (FinanceUtility.getLongClickShowMenu()) {
		    		mCursor.moveToPosition(m_nSelectPos);
				    LayoutInflater factory = LayoutInflater.from(FinancePayeeView.this);
				    final View textEntryView = factory.inflate(R.layout.single_edittext, null);
				    EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
				    et.setText(mCursor.getString(mCursor.getColumnIndex("name")));
				    new AlertDialog.Builder(FinancePayeeView.this)
					.setTitle(getText(R.string.string_rename_payee))
					.setView(textEntryView)
					.setPositiveButton(R.string.string_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int btn) {
						    EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
						    String sNewName=et.getText().toString().trim();
						    if (sNewName.compareTo("") == 0) return;
						    // The cursor is moved again because it may have been repositioned
						    // while the dialog was open.
						    mCursor.moveToPosition(m_nSelectPos);
						    String name=mCursor.getString(mCursor.getColumnIndex("name"));
						    // The duplicate check runs only when the name actually changed, so
						    // confirming the unchanged name passes.
						    if (name.compareTo(sNewName) != 0 && FinanceUtility.checkDuplicatePayee(sNewName)) {
								new AlertDialog.Builder(FinancePayeeView.this)
								.setTitle(getText(R.string.information))
								.setMessage(R.string.input_empty_duplicate)
								.setPositiveButton(R.string.string_ok,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
									} ).create().show();
						    	return;
						    }
						    long id;
						    id=mCursor.getLong(mCursor.getColumnIndex("_id"));
						    ContentValues values=new ContentValues();
						    values.put("name", sNewName);
						    getContentResolver().update(FinanceDatabase.URI_PAYEE, values, "_id="+id, null);
						}
					}
					)
					.setNegativeButton(R.string.string_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
				  .create()
				  .show();			    
				} else {
					showQuickAction(v);
				}
			}
        });   
		// The long-click listener is registered only in this mode; otherwise taps already open the
		// quick actions.
		if (FinanceUtility.getLongClickShowMenu()) {
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long index) {
					m_nSelectPos=position;
					if (isOwnTab()==false) return true;
					showQuickAction(v);
					return true;
				}
			});
		}
    }
	QuickActions qa=null;
	/**
	 * Builds a popup anchored to the tapped row with edit and delete actions that both act on the
	 * row at m_nSelectPos; qa is kept so either action can close the popup.
	 */
	void showQuickAction(View v) {
	    qa = new QuickActions(v);
	    String[] sItem=getResources().getStringArray(R.array.menu_item_edit_delete);
	    ActionItem actionEdit = new ActionItem();
	    actionEdit.setTitle(sItem[0]);
	    actionEdit.setIcon(getResources().getDrawable(R.drawable.document_edit_sticker));
	    actionEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    LayoutInflater factory = LayoutInflater.from(FinancePayeeView.this);
			    final View textEntryView = factory.inflate(R.layout.single_edittext, null);
			    EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
			    mCursor.moveToPosition(m_nSelectPos);
			    et.setText(mCursor.getString(mCursor.getColumnIndex("name")));
			    new AlertDialog.Builder(FinancePayeeView.this)
				.setTitle(getText(R.string.string_rename_payee))
				.setView(textEntryView)
				.setPositiveButton(R.string.string_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int btn) {
					    EditText et=(EditText)textEntryView.findViewById(R.id.editText1);
					    String sNewName=et.getText().toString().trim();
					    if (sNewName.compareTo("") == 0) return;
					    mCursor.moveToPosition(m_nSelectPos);
					    String name=mCursor.getString(mCursor.getColumnIndex("name"));
					    if (name.compareTo(sNewName) != 0 && FinanceUtility.checkDuplicatePayee(sNewName)) {
							new AlertDialog.Builder(FinancePayeeView.this)
							.setTitle(getText(R.string.information))
							.setMessage(R.string.input_empty_duplicate)
							.setPositiveButton(R.string.string_ok,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
								} ).create().show();
					    	return;
					    }
					    long id;
					    id=mCursor.getLong(mCursor.getColumnIndex("_id"));
					    ContentValues values=new ContentValues();
					    values.put("name", sNewName);
					    getContentResolver().update(FinanceDatabase.URI_PAYEE, values, "_id="+id, null);
					}
				}
				)
				.setNegativeButton(R.string.string_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
			  .create()
			  .show();					
				// The popup is dismissed right after the rename dialog is shown; the rename itself
				// happens only when the dialog is confirmed.
				if (qa!=null) qa.window.dismiss();
			}    	
	    });
	    ActionItem actionDel = new ActionItem();
	    actionDel.setTitle(sItem[1]);
	    actionDel.setIcon(getResources().getDrawable(R.drawable.bin_sticker));
	    actionDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	    		mCursor.moveToPosition(m_nSelectPos);
    			long id=mCursor.getLong(mCursor.getColumnIndex("_id"));
    			// seq is read before the delete because it is the key for the clean-up of register
    			// and report-filter rows.
    			int nSeq=mCursor.getInt(mCursor.getColumnIndex("seq"));
    			getContentResolver().delete(FinanceDatabase.URI_PAYEE, "_id="+id, null);
    			// 刪除後, 原REGISTER指定此PAYEE者改為未指定(-1)
    			ContentValues values=new ContentValues();
    			values.put("payee_idx", -1);
    			// Register entries that used this payee are set to -1 so they no longer point at
    			// the deleted seq.
    			getContentResolver().update(FinanceDatabase.URI_REGISTER, values, "payee_idx="+nSeq, null);
    			getContentResolver().delete(FinanceDatabase.URI_REPORT_FILTER, "type=\"payee\" and idx="+nSeq, null);
    			updateCustomSortList("s2");
    			if (qa!=null) qa.window.dismiss();
			}    	
	    });
	    qa.addActionItem(actionEdit);
	    qa.addActionItem(actionDel);
	    qa.setAnimationStyle(QuickActions.ANIM_AUTO);
	    qa.show();		
	}
    /**
     * Returns true when standalone, or when embedded and the host's current tab index is 4.
     */
    boolean isOwnTab() {
    	if (getParent()==null) return true;
    	TabHost theHost = Finance_androidActivity.getTabHost(); 
    	int nID=theHost.getCurrentTab();
    	if (nID==4) return true;
    	return false;
    }
    @Override
    public void onBackPressed() {
    	// When embedded, Back goes to the parent activity.
    	if (getParent()!=null) 
    		getParent().onBackPressed();
        else super.onBackPressed();
    }
	
	class MyDragListener implements DropListener
	{
		@Override
		public void drop(int from, int to) {
        	Message msg=new Message();
        	msg.what=MSG_DRAG_EVENT;
        	msg.arg1=from;
        	msg.arg2=to;
        	
        	Cursor c;
        	// The dragged row's cursor is read before the list is reordered.
        	c=(Cursor)m_Adapter.getItem(from);
    		if (m_CustomSortList!=null) {
    			// Positions beyond the list are ignored, but onResume still runs to redraw the
    			// list.
    			if (from < m_CustomSortList.size() && to< m_CustomSortList.size()) {
    				long id=c.getLong(c.getColumnIndex("_id"));
    				m_CustomSortList.remove(from);
    				m_CustomSortList.add(to, id);					
    				updatePositionBySortList();					
    			}				
    		}
    		onResume();			
		}
	}
	
	/**
	 * Builds the floating view shown while dragging from the adapter's own row view, with the drag
	 * handle drawn selected.
	 */
	class MyFloatViewManger implements FloatViewManager {

		@Override
		public View onCreateFloatView(int position) {
			View v=m_Adapter.getView(position, null, mListView);
			ImageView iv=(ImageView)v.findViewById(R.id.drag_handle);
			if (iv!=null) iv.setSelected(true);
			return v;
		}

		@Override
		public void onDragFloatView(View floatView, Point location, Point touch) {
		}

		@Override
		public void onDestroyFloatView(View floatView) {
		}
	}
	class ResetCustomSort implements Runnable {
		@Override
		public void run() {
			// Runs off the main thread: the custom order is reset to alphabetical order and
			// written to s2 before the progress dialog is hidden.
			updateCustomSortList("name");	
			updatePositionBySortList();				
			mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
		}
	}
	/**
	 * The handler belongs to the thread that creates the activity, so the dialog work and onResume
	 * here run on the UI thread even when the message comes from ResetCustomSort.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Same reorder as MyDragListener.drop, driven by from and to in arg1 and arg2.
			case MSG_DRAG_EVENT:
				int from=msg.arg1;
				int to=msg.arg2;
				Log.d(TAG,"Receive message from:"+from+" to:"+to);
				Cursor c;
	        	c=(Cursor)m_Adapter.getItem(from);
        		if (m_CustomSortList!=null) {
					if (from < m_CustomSortList.size() && to< m_CustomSortList.size()) {
						long id=c.getLong(c.getColumnIndex("_id"));
						m_CustomSortList.remove(from);
						m_CustomSortList.add(to, id);					
						updatePositionBySortList();					
					}				
        		}
        		onResume();
				break;
			case MSG_SHOW_PROGRESS:
                pd = new ProgressDialog(FinancePayeeView.this);
                pd.setIcon(R.drawable.exclamation_48px);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setMessage(getText(R.string.string_please_wait));
                pd.show();
				break;
			case MSG_HIDE_PROGRESS:
				// Only dismisses if the dialog created by MSG_SHOW_PROGRESS is still up.
				if (pd.isShowing()) pd.dismiss();
				break;
			}
		}
	};
	@Override
	public void onPause() {
		super.onPause();
		// The payee list is rebuilt on leaving so changes made here are picked up elsewhere.
		FinanceUtility.buildPayeeList();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	 		// The action-bar home button opens the calculator dialog rather than navigating up.
	 		case android.R.id.home:
				CalculatorDialog cd=new CalculatorDialog(this);
				cd.show();
				break;
			default: break;
	    }
	    return true;
	}
    private DragScrollProfile ssProfile =
        new DragScrollProfile() {
            @Override
            public float getSpeed(float w, long t) {
                // In the outer 20% of the drag-scroll region the speed is the row count divided by
                // 0.005, i.e. count times 200 (50 rows gives 10000); elsewhere it grows linearly,
                // e.g. w 0.5 gives 5.
                if (w > 0.8f) {
                    return ((float) m_Adapter.getCount()) / 0.005f;
                } else {
                    return 10.0f * w;
                }
            }
    };
}
