/*
 * Shows the associate register table from FinanceDatabase.URI_ASSOCIATE_REGISTER as a list and
 * lets the user open an entry in FinanceAssociatedRegisterEditor or delete it. onCreate wires the
 * list listeners, a header row and the new-entry button. onResume re-queries and rebuilds the
 * adapter, so returning from the editor or deleting a row refreshes the list. Click handlers store
 * the row id in mSelectId before a popup opens, and the popup's actions read it later. Any themeId
 * extra is passed on to the editor, and when hosted inside a parent activity, item actions only
 * respond while isOwnTab holds.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class FinanceAssociatedRegisterView extends Activity {
	public static final String TAG = "FinanceAssociatedRegisterEditor";
	/**
	 * Id of the row last clicked or long-clicked. The edit and delete actions read it after their
	 * popup opens, so it must be set before showQuickAction or showDialog runs.
	 */
	private long mSelectId;
	private SimpleCursorAdapter mAdapter;
	private GestureDetector gestureDetector;
    /**
     * Popup currently shown. It is replaced on every showQuickAction call, and each action
     * dismisses its window after acting.
     */
    QuickActions qa = null;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras() ;
		// The theme is applied before setContentView, so the layout inflates with it.
		if(extras.containsKey("themeId"))
			setTheme( extras.getInt("themeId") );
		setContentView(R.layout.category_viewer);
		// Action bar calls exist only from API 11, which is why the NewApi lint check is
		// suppressed on this method.
		if (Build.VERSION.SDK_INT >= 11 ){
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		TextView tv = (TextView) findViewById(R.id.tvMsg);
		     tv.setText(getText(R.string.associate_view));
			 ListView lv = (ListView) findViewById(R.id.listView1);
			 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, final long id) {
					// Clicks are ignored while this screen is embedded but its tab is not current.
					if(isOwnTab()){
						// The two modes swap gestures: with the long-click menu enabled, a short
						// click opens the editor directly; otherwise a short click opens the
						// edit/delete popup.
						if(FinanceUtility.getLongClickShowMenu()){
							Intent act = new Intent(FinanceAssociatedRegisterView.this, FinanceAssociatedRegisterEditor.class);
							mSelectId = id ;
							act.putExtra("_id", id) ;
							Bundle extras = getIntent().getExtras() ;
							if(extras.containsKey("themeId"))
								act.putExtra("themeId", extras.getInt("themeId")) ;
							startActivityForResult(act, 0);	
						}else{
							mSelectId = id ;
							showQuickAction(view) ;	
						}
					}				
				}
			 });
			 // The long-click listener is only installed in long-click-menu mode. Returning true
			 // consumes the event, so no short click follows it.
			 if(FinanceUtility.getLongClickShowMenu()){
				 lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view,
							int position,
							final long id) {
						mSelectId = id ;
						if(isOwnTab()){
							showQuickAction(view) ;		
						}
						return true;					
					}				
				});
			 }
			 if(getParent() != null){
				 // Swipes on the list are interpreted by MyGestureDetector with the hosting parent
				 // activity, and only when one exists.
				 gestureDetector = new GestureDetector(new MyGestureDetector(getParent()));
			     View.OnTouchListener gestureListener = new View.OnTouchListener() {
			            public boolean onTouch(View v, MotionEvent event) {
			                return gestureDetector.onTouchEvent(event);
			            }
			        };
			        lv.setOnTouchListener(gestureListener);
			 }

			 
			 ImageButton btn = (ImageButton) findViewById(R.id.btnNew);
			 LinearLayout ll = (LinearLayout) findViewById(R.id.list_header) ;
			 // The list item layout is inflated again as a static header row above the list. Its
			 // minimum height of 50 is in pixels.
			 LinearLayout vv = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.associate_list_item, null) ;
			 vv.setMinimumHeight(50) ;
			 ll.addView(vv)	;	     
			 btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent act = new Intent(FinanceAssociatedRegisterView.this, FinanceAssociatedRegisterEditor.class);
						// Passes -1 instead of a selected row id, which sets this path apart from
						// the edit paths that pass mSelectId.
						act.putExtra("_id", -1l) ;
						Bundle extras = getIntent().getExtras() ;
						if(extras.containsKey("themeId"))
							act.putExtra("themeId", extras.getInt("themeId")) ;			
						startActivityForResult(act, 0);						
					}
			 });
	}
	/**
	 * Builds a popup anchored at the clicked view with an edit action and a delete action. Both
	 * act on mSelectId.
	 */
	void showQuickAction(View view){
		qa  = new QuickActions(view);
		ActionItem editItem 	= new ActionItem();
		editItem.setTitle(getText(R.string.string_edit).toString());
		editItem.setIcon(getResources().getDrawable(R.drawable.document_edit_sticker));
		editItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent act = new Intent(FinanceAssociatedRegisterView.this, FinanceAssociatedRegisterEditor.class);
				act.putExtra("_id", mSelectId) ;
				Bundle extras = getIntent().getExtras() ;
				if(extras.containsKey("themeId"))
					act.putExtra("themeId", extras.getInt("themeId")) ;
				startActivityForResult(act, 0);	
				if(qa != null)
					qa.window.dismiss() ;
			}	
		});
		ActionItem deleteItem	= new ActionItem();
		deleteItem.setTitle(getText(R.string.string_delete).toString());
		deleteItem.setIcon(getResources().getDrawable(R.drawable.bin_sticker));
		deleteItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Deletes by id through a where clause built from mSelectId. onResume is then
				// called directly to re-query and rebind the list.
				getContentResolver().delete(FinanceDatabase.URI_ASSOCIATE_REGISTER, "_id="+mSelectId, null) ;
				onResume() ;	
				if(qa != null)
					qa.window.dismiss() ;
			}	
		});
		qa.addActionItem(editItem);
		qa.addActionItem(deleteItem);
		qa.setAnimationStyle(QuickActions.ANIM_AUTO);		
		qa.show();
	}
	/**
	 * Dialog alternative to the popup. The `which` value indexes menu_item_edit_delete: 0 opens
	 * the editor and 1 deletes the row.
	 */
	void showDialog() {
		new AlertDialog.Builder( this )
		.setTitle( R.string.string_actions )
		.setItems( R.array.menu_item_edit_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
				{
					Intent act = new Intent(FinanceAssociatedRegisterView.this, FinanceAssociatedRegisterEditor.class);
					act.putExtra("_id", mSelectId) ;
					Bundle extras = getIntent().getExtras() ;
					if(extras.containsKey("themeId"))
						act.putExtra("themeId", extras.getInt("themeId")) ;
					startActivityForResult(act, 0);							
				}
					break;
				case 1:
					getContentResolver().delete(FinanceDatabase.URI_ASSOCIATE_REGISTER, "_id="+mSelectId, null) ;
					onResume() ;
					break; 	
				}													
			}
		} )
		.create()
		.show();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Queries every row with no projection, selection or sort. A new adapter is built on each
		// resume, so the list reflects changes made elsewhere.
		Cursor c= FinanceUtility.myManagedQuery(this,FinanceDatabase.URI_ASSOCIATE_REGISTER,null,
					 null,null,null);
		c.moveToFirst();	
		Log.d(TAG,"count:"+ c.getCount());
		ListView lv = (ListView) findViewById(R.id.listView1) ;
		mAdapter = new SimpleCursorAdapter(
				this,
				R.layout.associate_list_item,
				c,
				new String[] {"target_account","target_category","type"}, 
				new int[] {R.id.textView2, R.id.textView4, R.id.textView5});
		// The binder formats all three mapped columns itself instead of showing raw values.
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				boolean isBound = false ;
				if(columnIndex == cursor.getColumnIndex("target_account")){
					isBound = true ;
					 ((TextView) view).setText(
		                		FinanceUtility.getAccountName(cursor.getInt(columnIndex))); 			
				}
				 if(columnIndex == cursor.getColumnIndex("target_category")){
					isBound = true ;
					String s =  "" ;
					// The category cell shows the first rule that applies. If both accounts are
					// set (not -1), it shows "fromName => toName"; otherwise the payee; otherwise
					// the category; otherwise an empty string. For example, from=2 and to=5 gives
					// the names of accounts 2 and 5 joined by " => ".
					int from =  cursor.getInt(cursor.getColumnIndex("account_from")) ;
					int to =  cursor.getInt(cursor.getColumnIndex("account_to")) ;
					int payee =  cursor.getInt(cursor.getColumnIndex("payee_id")) ;
					int category =  cursor.getInt(cursor.getColumnIndex("category_id")) ;
					if(from != -1 && to != -1){
						s+= FinanceUtility.getAccountName(from) ;		
						s+= " => " ;
						s+= FinanceUtility.getAccountName(to) ;
					}else if(payee != -1){
						s+= FinanceUtility.getPayeeStringById(payee);
					}else if(category != -1){
						s+= FinanceUtility.getCategoryStringBySeq(category);
					}
						
		                 ((TextView) view).setText(s);
				}
				// Type 0 shows the formatted amount. Any other type shows the rate times 100 with
				// a percent sign, so rate 0.5 becomes "50.0 %" through double-to-string
				// concatenation.
				if((columnIndex == cursor.getColumnIndex("type"))){
					isBound = true ;
					int type = cursor.getInt(columnIndex) ;		
					String s = "" ;
					if(type == 0){
						s+=FinanceUtility.formatAmount(cursor.getLong(cursor.getColumnIndex("amount"))) ;
					}else {
						s+= cursor.getDouble(cursor.getColumnIndex("rate"))*100 ;	
						s += " %" ;
					}
	                 ((TextView) view).setText(s);				
				}
				// Returning false for an unhandled column leaves binding of that column to the
				// adapter's default.
				return isBound ;			
			}
		});
		lv.setAdapter(mAdapter) ;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// No request code is handled here; the refresh after the editor closes comes from
		// onResume, which runs on return.
		switch(requestCode){
		}
	}

	// True when shown standalone or when tab 4 of the host is the current tab
	boolean isOwnTab(){
		return (getParent() == null )|| 
				Finance_androidActivity.getTabHost().getCurrentTab() == 4 ;
	}
	@Override
	public void onBackPressed() {
		// When embedded, Back is forwarded to the hosting parent so the host decides what happens.
		if(getParent() != null)
			getParent().onBackPressed();
		else
			super.onBackPressed();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// The Home/Up button opens a calculator dialog instead of navigating up. Every menu
			// item is reported as handled.
			CalculatorDialog calc = new CalculatorDialog( this ) ;
			calc.show() ;
			break;
		}
		return true;
	}

}
