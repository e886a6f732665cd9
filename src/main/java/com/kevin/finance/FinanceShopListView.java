/*
 * Shows the shopping lists stored behind FinanceDatabase.URI_SHOPLIST in a drag-sortable list and
 * lets the user add, open, copy, edit, rename and delete them. Every change is written through the
 * ContentResolver and then followed by sendUpdateMessage, which schedules updateList on mHandler.
 * updateList rebuilds mList, mNameSet and mCustomSortList together from the rows in pos order, so
 * the three always describe the same rows. A tap or long press stores mSelectPos and mCurrentItem
 * before showQuickAction runs, and its actions read those fields. Dropping a dragged item reorders
 * mCustomSortList, and updatePositionBySortList then rewrites the pos column to match.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class FinanceShopListView extends Activity {
	private static final String TAG="FinanceShopListView";

	private DragSortListView mListView;
	EditText mEditShopName;
	/**
	 * One map per row with the keys name, id (the _id as a decimal string) and info, in pos order;
	 * list view positions index straight into it.
	 */
	ArrayList<HashMap<String, String>> mList;
	SimpleAdapter mAdapter;
	ContentResolver mCr = null;
	HashMap<String, String> mCurrentItem;
	QuickActions qa = null;
	Cursor mCursor;
	
	private int mSelectPos;
	/**
	 * Holds the names of all loaded lists and is used to reject duplicate names on add and copy;
	 * it stays null until the first updateList, which onResume runs.
	 */
	HashSet<String> mNameSet;
	/**
	 * Holds row _id values in display order, so an index here is the pos that row should have.
	 */
	ArrayList<Integer> mCustomSortList;
	public static final int MSG_UPDATE_LIST = 0;

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(Finance_androidActivity.mThemeId);
		this.setContentView(R.layout.shop_list_view);

		// The action bar exists only from API 11, and it is configured only when this activity is
		// not embedded in a parent activity.
		if (android.os.Build.VERSION.SDK_INT >= 11 && getParent()==null) {
			this.getActionBar().setDisplayShowTitleEnabled(false);
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setupListView();		
		
		mEditShopName = (EditText) findViewById(R.id.editName);
		setupAddButton();
		// mCr is assigned after the listeners are set up, which works only because they use it on
		// user input, after onCreate returns.
		mCr = getContentResolver();
	}

	void setupAddButton() {
		ImageView iv = (ImageView) findViewById(R.id.imageView1);
		iv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String s = mEditShopName.getText().toString().trim();
				// The duplicate check runs on the trimmed text before an empty name is replaced,
				// so empty input is rejected only if a list with an empty name already exists.
				if(mNameSet.contains(s)) {
					showToastShort(getText(R.string.input_empty_duplicate).toString());
				} else {
					//if empty, give the default id
					if (s.equals("")) {
						// Empty input takes the first unused name of the form prefix plus a number
						// from 0 to 99; with "prefix 0" and "prefix 1" taken it picks "prefix 2".
						// If all 100 are taken, s stays empty.
						String prefix = getText(R.string.shop_list).toString() + " ";
						for (int i = 0; i < 100; i++) {
							String l = prefix + i;
							if (mNameSet==null || mNameSet.contains(l)==false) {
								s = l;
								break;
							}
						}
					}
					
					/* get the last POS */
					int pos=0;
					// The new list goes after the highest existing pos: a max(pos) of 4 gives the
					// new row pos 5.
					Cursor c = mCr.query(FinanceDatabase.URI_SHOPLIST, 
							new String[] {"max(pos)"}, null, null, null);
					if (c.moveToFirst()) {
						pos = c.getInt(0);
						pos++;
					}
					c.close();
					
					ContentValues cv = new ContentValues();
					cv.put("name", s);
					cv.put("pos", pos);
					cv.put("time", new Date().getTime());
					cv.put("account", -2);
					cv.put("payee", -2);
					cv.put("class", -2);
					mCr.insert(FinanceDatabase.URI_SHOPLIST, cv);
					
					mEditShopName.setText("");
					// The list is refreshed through the handler rather than directly, so several
					// quick changes cause a single rebuild.
					sendUpdateMessage();
				}
			}
		});

	}

	void showToastShort(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	void showToastLong(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds a popup anchored at v with five actions, titled from report_view_dialog entries 0 to
	 * 4. Every action works on the row at mSelectPos or mCurrentItem, so the click listener must
	 * set these first.
	 */
	void showQuickAction(View v) {
		qa = new QuickActions(v);
		String[] item = getResources().getStringArray(R.array.report_view_dialog);

		ActionItem view = new ActionItem();
		view.setTitle(item[0]);
		view.setIcon(getResources().getDrawable(R.drawable.book_open_bookmark_sticker));
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				qa.window.dismiss();
				Intent act = new Intent(FinanceShopListView.this, FinanceStuffList.class);
				// The id is kept as a string in mList, so it is parsed back to an int here.
				int id = Integer.valueOf(mList.get(mSelectPos).get("id"));
				act.putExtra("id", id);
				startActivity(act);
			}
		});
		
		ActionItem copy = new ActionItem();
		copy.setTitle(item[1]);
		copy.setIcon(getResources().getDrawable(R.drawable.documents_sticker));
		copy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				qa.window.dismiss();			
				
				int id;
				// Copying reads every column of the selected row and inserts it again without _id,
				// so the provider assigns a new id.
				Cursor c = mCr.query(FinanceDatabase.URI_SHOPLIST, null, "_id=" + getListId(mSelectPos), null, null);
				if (c.moveToFirst()&&c.getCount()>0) {
				    ContentValues cv = FinanceDatabase.getContentValues(c, FinanceDatabase.shop_list);
					c.close();
					// "Copy " is prefixed until the name is unused: copying "Milk" while "Copy
					// Milk" exists gives "Copy Copy Milk".
					String name = "Copy " + cv.getAsString("name");
					
					while (mNameSet.contains(name)==true) {
						name = "Copy " + name;
					}
				    cv.put("name", name);
				    cv.remove("_id");
					Uri uri = mCr.insert(FinanceDatabase.URI_SHOPLIST, cv);
					// The new list's id is taken from the last path segment of the URI returned by
					// the insert.
					id = Integer.valueOf(uri.getLastPathSegment());					
					// Every item of the source list is copied to the new list, reset to unchecked,
					// and given register_id -1.
					c = mCr.query(FinanceDatabase.URI_STUFFLIST, null, "shop_list_id=" + getListId(mSelectPos), null, null);
					for (int i=0; i<c.getCount(); i++) {
						c.moveToPosition(i);
						cv = FinanceDatabase.getContentValues(c, FinanceDatabase.stuff_list);
						cv.remove("_id");
						cv.put("checked", 0);
						cv.put("register_id", -1);
						cv.put("shop_list_id", id);
						mCr.insert(FinanceDatabase.URI_STUFFLIST, cv);
					}					
				} else {
					showToastShort("Error to copy!!");
				}
				c.close();
				
				sendUpdateMessage();					
			}
		});
				
		ActionItem edit = new ActionItem();
		edit.setTitle(item[2]);
		edit.setIcon(getResources().getDrawable(R.drawable.document_edit_sticker));
		edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opening the editor is guarded against an index outside mList, and the popup is
				// dismissed in either case.
				if (mSelectPos>=0 && mSelectPos < mList.size()) {
					Intent act = new Intent(FinanceShopListView.this, FinanceShopListEditor.class);
					act.putExtra("id", getListId(mSelectPos));
					startActivity(act);
				}
				qa.window.dismiss();
				
			}
		});
		
		ActionItem rename = new ActionItem();
		rename.setTitle(item[3]);
		rename.setIcon(getResources().getDrawable(R.drawable.pencil_sticker));
		rename.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				qa.window.dismiss();
				
				LayoutInflater factory = LayoutInflater.from(FinanceShopListView.this);
				final View textEntryView = factory.inflate(R.layout.single_edittext, null);
				EditText et = (EditText) textEntryView.findViewById(R.id.editText1);
				// The dialog is prefilled with the current name of the list the user tapped.
				et.setText(mCurrentItem.get("name"));

				new AlertDialog.Builder(FinanceShopListView.this)
						.setTitle(getText(R.string.string_rename_payee)).setView(textEntryView)
						.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								String newName;

								EditText et = (EditText) textEntryView.findViewById(R.id.editText1);
								newName = et.getText().toString().trim();

								// A blank name is ignored without any message. An unchanged name
								// skips the duplicate check and is written back as it is.
								if (newName.compareTo("") != 0) {
									String orgName = mCurrentItem.get("name");
									// Only a changed name is checked against the other lists. If it
									// is a duplicate, an information dialog is shown and the row is
									// left as it was.
									if (orgName.compareTo(newName) != 0 && mNameSet.contains(newName)) {
										new AlertDialog.Builder(FinanceShopListView.this)
												.setTitle(getText(R.string.information))
												.setMessage(R.string.input_empty_duplicate)
												.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
													}
												}).create().show();
									} else {
										int id = Integer.valueOf(mCurrentItem.get("id"));
										ContentValues cv = new ContentValues();
										cv.put("name", newName);
										getContentResolver().update(FinanceDatabase.URI_SHOPLIST, cv, "_id=" + id, null);
										sendUpdateMessage();
									}
								}
							}
						}).setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create().show();
			}
		});
				
		ActionItem del = new ActionItem();
		del.setTitle(item[4]);
		del.setIcon(getResources().getDrawable(R.drawable.bin_sticker));
		del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog dialog = FinanceUtility.getConfirmDeleteDialog(FinanceShopListView.this,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Deleting removes the list row and then every item row whose
								// shop_list_id points to it.
								int id = Integer.valueOf(mCurrentItem.get("id"));
								mCr.delete(FinanceDatabase.URI_SHOPLIST, "_id=" + id, null);
								mCr.delete(FinanceDatabase.URI_STUFFLIST, "shop_list_id=" + id, null);
								
								sendUpdateMessage();
							}
						});
				dialog.show();
				// The popup closes as soon as the confirmation dialog appears; the rows are
				// deleted only if the user confirms.
				qa.window.dismiss();				
			}
		});

		qa.addActionItem(view);
		qa.addActionItem(copy);
		qa.addActionItem(edit);
		qa.addActionItem(rename);
		qa.addActionItem(del);
		qa.setAnimationStyle(QuickActions.ANIM_AUTO);
		qa.show();
	}
	
	public void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so changes made in FinanceStuffList or
		// FinanceShopListEditor show up on return.
		updateList();
	}
			
	void setupListView() {
		mListView = (DragSortListView) findViewById(R.id.listView1);

		DragSortController controller = new DragSortController(mListView);
		controller.setDragHandleId(R.id.drag_handle);
		// A drag starts on touch down, but only on the view with id drag_handle.
		controller.setDragInitMode(DragSortController.ON_DOWN);
		
		mListView.setFloatViewManager(new MyFloatViewManger());
		mListView.setOnTouchListener(controller);
		mListView.setDragEnabled(true);
		mListView.setDropListener(new MyDragListener());
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
				mSelectPos = position;
				mCurrentItem = mList.get(mSelectPos);
				// If getLongClickShowMenu is true, a tap opens the list and a long press shows the
				// menu. If it is false, a tap shows the menu and no long-click listener is
				// registered.
				if (FinanceUtility.getLongClickShowMenu()==true)  {
					Intent act = new Intent(FinanceShopListView.this, FinanceStuffList.class);
					int id2 = Integer.valueOf(mList.get(mSelectPos).get("id"));
					act.putExtra("id", id2);
					startActivity(act);
				} else {
					showQuickAction(view);
				}
			}
		});
		
		if (FinanceUtility.getLongClickShowMenu()==true) {
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							mSelectPos = position;
							mCurrentItem = mList.get(mSelectPos);
							showQuickAction(view);
							return true;
						}
					});			
		}
		
	}
	
	/**
	 * Adds up price times qty over the items of list id and returns a summary of checked against
	 * total counts and amounts. For example, an item priced 250 with qty 3 adds 750 to the total,
	 * and also to the checked amount if it is checked.
	 */
	String getShopListInfo(int id) {
		String info = "";
		int checkedCount = 0;
		int totalCount = 0;
		long checkedAmount = 0;
		long totalAmount = 0;
		
		Cursor c = mCr.query(FinanceDatabase.URI_STUFFLIST, null, "shop_list_id="+id, null, null);
		for(int i=0; c!=null&&i<c.getCount(); i++) {
			c.moveToPosition(i);
			totalCount++;

			int stuffId = c.getInt(c.getColumnIndex("stuff_id"));
			int qty = c.getInt(c.getColumnIndex("qty")) ;
			long amount = FinanceUtility.getStuffPrice(this.getApplicationContext(), stuffId)*qty;
			totalAmount += amount;

			if (c.getInt(c.getColumnIndex("checked")) != 0) {
				checkedCount++;
				checkedAmount += amount;
			}
		}
		
		// A list with no items gets an empty info string, so its second text line stays blank.
		if (totalCount>0) {
			info = String.format("%s: (%d/%d)\t %s: (%s/%s)", 
					getText(R.string.item).toString(), checkedCount, totalCount,
					getText(R.string.string_amount),
					FinanceUtility.formatAmount(checkedAmount),
					FinanceUtility.formatAmount(totalAmount));
		}
		c.close();
		
		return info;
	}
	
	void updateList() {
		mList = new ArrayList<HashMap<String, String>>();

		// Rows are read in pos order, so mList index, list view position and mCustomSortList index
		// all match.
		Cursor c = getContentResolver().query(FinanceDatabase.URI_SHOPLIST, null, null, null, "pos asc");

		mNameSet = new HashSet<String>();
		mCustomSortList = new ArrayList<Integer>();
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);

			HashMap<String, String> map = new HashMap<String, String>();
			String name = c.getString(c.getColumnIndex("name"));
			map.put("name", name);
			int id = c.getInt(c.getColumnIndex("_id"));
			map.put("id", "" + id);
			// The info text costs one extra item query per list, and it is recomputed on every
			// rebuild.
			map.put("info", getShopListInfo(id));

			mList.add(map);
			mNameSet.add(name);
			
			mCustomSortList.add(c.getInt(c.getColumnIndex("_id")));
		}
		c.close();
		
		mAdapter = new SimpleAdapter(this, mList, R.layout.shoplist_item,
				new String[] { "name", "info" }, new int[] { R.id.textName, R.id.textView1 });
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * For each row whose pos does not match its index in mCustomSortList, writes that index as the
	 * new pos. For example, with mCustomSortList [7,3,5], row 3 stored at pos 0 finds 7 at index
	 * 0, so its pos becomes 1. A row missing from the sort list gets pos 0.
	 */
	void updatePositionBySortList() {
		Cursor c = mCr.query(FinanceDatabase.URI_SHOPLIST, null, null, null, "pos asc");
		for (int i=0; i<c.getCount(); i++) {
			c.moveToPosition(i);
			long id = c.getLong(c.getColumnIndex("_id"));
			int orgPos = c.getInt(c.getColumnIndex("pos"));
			// A stored pos outside the sort list's range also forces a rewrite. The Integer is
			// unboxed here, so the comparison with the long id is numeric.
			if (orgPos < 0 || orgPos >= mCustomSortList.size() || mCustomSortList.get(orgPos) != id) {
				int newPos = 0;			
				for (int j=0; j<mCustomSortList.size(); j++) {
					if (id == mCustomSortList.get(j)) {
						newPos = j;
						break;
					}
				}
				ContentValues cv = new ContentValues();
				cv.put("pos", (short)newPos);
				getContentResolver().update(FinanceDatabase.URI_SHOPLIST, cv, "_id="+id, null);
			}
		}
		c.close();
	}
	
	int getListId(int pos) {
		int id = Integer.valueOf(mList.get(pos).get("id"));
		return id;
	}
	
	/**
	 * Any pending update is removed first, so a burst of calls produces one rebuild, 100 ms after
	 * the last call.
	 */
	public void sendUpdateMessage() {
		mHandler.removeMessages(MSG_UPDATE_LIST);
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LIST, 100);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home/up button opens a CalculatorDialog instead of navigating up.
		case android.R.id.home:
			CalculatorDialog dialog = new CalculatorDialog(this);
			dialog.show();
			break;
		}

		return true;
	}
	
	/**
	 * The handler is created with the activity, so updateList runs on the thread that created the
	 * activity.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_LIST:
				updateList();
				break;
			}
		}
	};

	
	class MyDragListener implements DragSortListView.DropListener {
		public void drop(int from, int to) {
			// Positions beyond the current sort list are ignored, which covers drops that arrive
			// after a rebuild shrank the list.
			if (mCustomSortList == null || from >= mCustomSortList.size() || to >= mCustomSortList.size()) {
				return;
			}
			// The id is read from mList before the move. Removing it and then inserting it at to
			// turns [7,3,5] with drop(0,2) into [3,5,7].
			int id = getListId(from);
			mCustomSortList.remove(from);
			mCustomSortList.add(to, id);
			updatePositionBySortList();
			// The list is rebuilt immediately, not through the handler, so the new order shows as
			// soon as the drop ends.
			updateList();
		}
	}	
	
	class MyFloatViewManger implements DragSortListView.FloatViewManager {

		/**
		 * The floating view is a fresh item view built by the adapter for that position, so the
		 * row being dragged keeps its own view.
		 */
		public View onCreateFloatView(int position) {
			/*
			 * Return the list item view as the floating view, with its drag
			 * handle marked as selected.
			 */
			View v = mAdapter.getView(position, null, mListView);
			ImageView iv = (ImageView) v.findViewById(R.id.drag_handle);
			if (iv != null) {
				iv.setSelected(true);
			}

			return v;

		}

		public void onDragFloatView(View floatView, Point floatPoint,
				Point touchPoint) {
			// nothing to do here.
		}

		public void onDestroyFloatView(View floatView) {
		}
	}
	
}
