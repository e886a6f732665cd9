/*
 * Shows the category list in a drag-sortable list where the user can open an editor, delete a
 * category once nothing refers to it, and reorder categories while custom sorting is on. onResume
 * reloads the list from FinanceUtility, rebuilds the sub-category row ranges and the id order
 * list, and binds a fresh adapter while keeping the scroll position. During a drag the float view
 * manager clamps the floating row: a sub-category stays inside its parent's block, and a parent
 * lands only above or below whole blocks. On drop the new order is written to each category's s2
 * column, and the content observer and mHandler send later changes and reset completion back to
 * onResume.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FinanceCategoryView extends Activity {
	public static final String TAG = "FinanceViewCategory";

	/**
	 * A parent block in list rows: topRow is the parent row just above the first child, and
	 * bottomRow is the last child row.
	 */
	class SubCategoryRange {
		public int topRow;
		public int bottomRow;
	}

	ArrayList<SubCategoryRange> mSubRange;
	int mDragItemLevel = 0;
	int mDragPos = -1;
	int mLastDragY = 0;
	boolean mStartDrag = false;

	/**
	 * Scans mList once. A level 1 or deeper row following level 0 rows opens a range at the row
	 * before it, and the next level 0 row closes it at the row before that, or the list's end at
	 * its last row. Example: levels [0,1,1,0,0,1,1,0] give {0,2} and {4,6}, and [0,1,1] gives
	 * {0,2}. If the list starts with a child, topRow is -1.
	 */
	void buildRangeList() {
		mSubRange = new ArrayList<SubCategoryRange>();
		boolean begin = true;
		for (int i = 0; i < mList.size(); i++) {
			final HashMap<String, String> item = mList.get(i);
			int level = Integer.valueOf(item.get("level"));
			if (level >= 1 && begin) {
				SubCategoryRange range = new SubCategoryRange();
				range.topRow = i - 1;
				mSubRange.add(range);
				begin = false;
			} else if (level == 0 && !begin) {
				SubCategoryRange range = mSubRange.get(mSubRange.size() - 1);
				range.bottomRow = i - 1;
				begin = true;
			}
		}
		if (!begin) {
			mSubRange.get(mSubRange.size() - 1).bottomRow = mList.size() - 1;
		}
	}

	/**
	 * Ranges are in ascending row order, so the loop stops at the first range whose parent row
	 * lies past pos (null) or that contains pos, both ends inclusive, so the parent row counts.
	 * Example: with {0,2} and {5,7}, pos 6 gives the second range and pos 3 or 8 gives null.
	 */
	SubCategoryRange getSubRange(int pos) {
		SubCategoryRange range = null;
		for (int i = 0; i < mSubRange.size(); i++) {
			range = mSubRange.get(i);
			if (pos < range.topRow) {
				range = null;
				break;
			} else if (pos >= range.topRow && pos <= range.bottomRow) {
				break;
			}
		}
		return (range != null && pos <= range.bottomRow) ? range : null;
	}

	int mDragDir;
	static final int DRAG_UP = 0;
	static final int DRAG_DOWN = 1;

	int mFloatViewHeight;

	/**
	 * Past 0.8 the speed is the row count divided by 0.1, so 30 rows give 300. Below that it grows
	 * linearly, so w 0.5 gives 5.
	 */
	private final DragSortListView.DragScrollProfile mSsProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, final long t) {
			if (w > 0.8f) {
				return ((float) mAdapter.getCount()) / 0.1f;
			} else {
				return 10.0f * w;
			}
		}
	};

	QuickActions qa = null;
	

	/**
	 * Both actions act on mSelectPos, which the item click and long-click listeners set before
	 * calling this. Titles come from the first two entries of the string array.
	 */
	void showQuickAction(View v) {
		qa = new QuickActions(v);
		String[] item = getResources().getStringArray(
				R.array.menu_item_edit_delete);
		ActionItem edit = new ActionItem();
		edit.setTitle(item[0]);
		edit.setIcon(getResources()
				.getDrawable(R.drawable.document_edit_sticker));
		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mList != null) {
					long i = Long
							.valueOf(((HashMap<String, String>) mAdapter.getItem(mSelectPos)).get("_id"));
					startCategoryEditor(i);
					if (qa != null) {
						qa.window.dismiss();
					}
				}
			}

		});
		ActionItem del = new ActionItem();
		del.setTitle(item[1]);
		del.setIcon(getResources().getDrawable(R.drawable.bin_sticker));
		del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mList != null) {
					// Deletion is refused, with a toast showing the count, if any register or
					// scheduled transaction uses this category's seq. It is also refused if any
					// category has this row's idx as parent_idx. Only after all three checks pass
					// are the category and its report filter rows removed.
					final HashMap<String, String> map = (HashMap<String, String>) mAdapter.getItem(mSelectPos);
					int seq = Integer.valueOf(map.get("seq"));
					int idx = Integer.valueOf(map.get("idx"));
					Cursor c = FinanceUtility.myManagedQuery(
							FinanceCategoryView.this,
							FinanceDatabase.URI_REGISTER, null, "category_id="
									+ seq, null, null);
					c.moveToFirst();
					if (c.getCount() > 0) {
						Toast.makeText(
								FinanceCategoryView.this,
								getText(R.string.warn_category_delete)
										.toString() + c.getCount(),
								Toast.LENGTH_SHORT).show();
					} else {
						c = FinanceUtility.myManagedQuery(
								FinanceCategoryView.this,
								FinanceDatabase.URI_SCHEDULED_TRANSACTION,
								null, "category_id=" + seq, null, null);
						c.moveToFirst();
						if (c.getCount() > 0) {
							Toast.makeText(
									FinanceCategoryView.this,
									getText(R.string.warn_category_delete)
											.toString() + c.getCount(),
									Toast.LENGTH_SHORT).show();
						} else {
							c = FinanceUtility
									.myManagedQuery(
											FinanceCategoryView.this,
											FinanceDatabase.URI_CATEGORY,
											null,
											"parent_idx=" + idx, null, null);
							c.moveToFirst();
							if (c.getCount() > 0) {
								Toast.makeText(
										FinanceCategoryView.this,
										getText(
												R.string.warn_category_delete_sub)
												.toString() + c.getCount(),
										Toast.LENGTH_SHORT).show();
							} else {
								getContentResolver().delete(
										FinanceDatabase.URI_CATEGORY,
										"seq=" + seq, null);
								getContentResolver()
										.delete(FinanceDatabase.URI_REPORT_FILTER,
												"type='category' and idx="
														+ seq, null);
								// Removing the row locally updates the display at once; the delete
								// also triggers the content observer, which schedules a full
								// reload.
								mList.remove(mSelectPos);
								mAdapter.notifyDataSetChanged();
								if (qa != null) {
									qa.window.dismiss();
								}
							}
						}
					}
				}
			}
		});
		qa.addActionItem(edit);
		qa.addActionItem(del);
		qa.setAnimationStyle(QuickActions.ANIM_AUTO);
		qa.show();
	}

	DragSortListView mListView;
	private SimpleAdapter mAdapter;
	/**
	 * Row maps keyed by _id, seq, idx, level, name and income_expense, in display order; onResume
	 * replaces this list each time.
	 */
	List<HashMap<String, String>> mList;
	/**
	 * Category ids in the current display order; each id's index is the value written to its s2
	 * column.
	 */
	ArrayList<Long> mCustomSortList;
	private int mSelectPos;
	ProgressDialog pd;

	private GestureDetector gestureDetector;

	ContentObserver categoryCo;

	/**
	 * What values mHandler handles in handleMessage.
	 */
	static final int MSG_DRAG_EVENT = 0;

	static final int MSG_SHOW_PROGRESS = 1;

	static final int MSG_HIDE_PROGRESS = 2;

	static final int MSG_RESUME = 3;

	class MyDragListener implements
			DragSortListView.DropListener {
		@Override
		public void drop(int from, int to) {
			Message msg = new Message();
			msg.what = MSG_DRAG_EVENT;
			msg.arg1 = from;
			msg.arg2 = to;
			// The reorder is applied synchronously inside the drop callback.
			updateCursorByList(from, to);
		}
	}

	ImageView mBtnCustomSort;
	ImageView mBtnReset;
	
	

	/**
	 * Pass -1 for a new category. getExtras is dereferenced without a null check, so this activity
	 * must be started with extras; themeId is passed on so the editor uses the same theme.
	 */
	private void startCategoryEditor(long id) {
		Intent act = new Intent(this, FinanceCategoryEditor.class);

		act.putExtra("_id", id);
		Bundle b = getIntent().getExtras();
		if (b.containsKey("themeId")) {
			act.putExtra("themeId",
					b.getInt("themeId"));
		}
		startActivity(act);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// The theme must be set before setContentView for it to apply to the inflated views.
		if (b.containsKey("themeId")) {
			setTheme(b.getInt("themeId"));
		}
		setContentView(R.layout.category_viewer);
	// The action bar is set up only on API 11 and later, and only when the activity stands alone
	// rather than inside a parent.
	if (Build.VERSION.SDK_INT >= 11 && getParent() == null) {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mListView = (DragSortListView)findViewById(R.id.listView1);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				mSelectPos = arg2;
				// When the long-click menu option is on, a tap opens the editor and a long press
				// shows the popup; otherwise a tap shows the popup. isOwnTab ignores clicks while
				// another tab is showing.
				if (isOwnTab()) {
					boolean btn = FinanceUtility.getLongClickShowMenu();
					if (btn) {
						long i = Long.valueOf(((HashMap<String, String>) mAdapter.getItem(mSelectPos)).get(
								"_id"));
						startCategoryEditor(i);
					} else {
						showQuickAction(arg1);
					}
				}
			}
		});
		if (FinanceUtility.getLongClickShowMenu()) {
			mListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							mSelectPos = arg2;
							if (isOwnTab()) {
								showQuickAction(arg1);
							}
							return true;
						}
					});
		}
		// add header to the list
		LinearLayout ll = (LinearLayout) findViewById(R.id.list_header);
		// A copy of the row layout, fixed at 50 pixels, is added as a header above the list.
		LinearLayout _ll = (LinearLayout) LayoutInflater
				.from(getBaseContext())
				.inflate(R.layout.category_viewer_item, null);
		_ll.setMinimumHeight(50);
		android.view.ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 50);
		_ll.setLayoutParams(lp);
		ll.addView(_ll);

		ImageButton btn = (ImageButton) findViewById(R.id.btnNew);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCategoryEditor(-1);
			}
		});

		if (getParent() != null) {
			// When embedded, list touches go to a gesture detector built with the parent activity.
			// onResume later installs a listener that hands touches to the drag controller and to
			// this detector.
			gestureDetector = new GestureDetector(
					new MyGestureDetector(getParent()));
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

		// A null handler means onChange runs on a binder thread; it only posts a delayed message
		// to mHandler.
		categoryCo = new CategoryCO(null);
		getContentResolver().registerContentObserver(
				FinanceDatabase.URI_CATEGORY, true, categoryCo);

		mBtnCustomSort = (ImageView)findViewById(R.id.btnUser);
		mBtnCustomSort.setVisibility(View.VISIBLE);
		mBtnCustomSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggling rebuilds the cached category lists so they follow the new sort mode. It
				// then reloads through onResume so drag handles show or hide.
				boolean selected = mBtnCustomSort.isSelected();
				setCustomBtnSelected(!selected);
				FinanceUtility.buildCategoryList();
				FinanceUtility.buildCategoryAccountList();
				
				mAdapter.notifyDataSetChanged();
				// reload the list
				onResume();
			}

		});
		mBtnReset = (ImageView)findViewById(R.id.btnResetSort);
		mBtnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(FinanceCategoryView.this)
						.setTitle(R.string.warning)
						.setMessage(R.string.reset_custom_sort)
						.setIcon(R.drawable.exclamation_48px)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// The spinner is shown through mHandler and the reset runs
										// on a worker thread. ResetCustomSort sends
										// MSG_HIDE_PROGRESS when it finishes.
										mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
										Thread thread = new Thread(null,
												new ResetCustomSort(), "");
										thread.start();
									}
								})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}

		});

		setCustomBtnSelected(FinanceUtility.getCustomSortCategory());
	}

	/**
	 * Persists the flag, and shows the reset button only while custom sorting is on.
	 */
	void setCustomBtnSelected(boolean flag) {
		mBtnCustomSort.setSelected(flag);
		FinanceUtility.setCustomSortCategory(flag);
		ImageButton btn = (ImageButton)this.findViewById(R.id.btnResetSort);
		if (flag) {
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(categoryCo);
		super.onDestroy();
	}

	void updateCustomSortList(List<HashMap<String, String>> list) {
		mCustomSortList = new ArrayList<Long>();
		for (int i = 0; i < list.size(); i++) {
			final HashMap<String, String> map = list.get(i);
			long id = Long.valueOf(map.get("_id"));
			mCustomSortList.add(id);
		}
	}

	class MyFloatViewManger implements
			DragSortListView.FloatViewManager {

		@Override
		public View onCreateFloatView(int position) {
			// Records the start row and its level; mStartDrag makes the view binder paint rows of
			// another level red, so the list is redrawn here.
			mDragPos = position;
			mStartDrag = true;
			HashMap<String, String> map = (HashMap<String, String>) mAdapter.getItem(position);
			mDragItemLevel = Integer.valueOf(map.get("level"));
			View v = mAdapter.getView(position, null, mListView);
			ImageView iv = (ImageView) v.findViewById(R.id.drag_handle);
			if (iv != null) {
				iv.setSelected(true);
			}
			mAdapter.notifyDataSetChanged();
			return v;
		}

		@Override
		public void onDragFloatView(View floatView, Point location,
				Point touch) {
			int topPos = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			int rowHeight = floatView.getHeight();
			if (rowHeight < 60) {
				rowHeight = 60;
			}
			int mTopPos = 0;
			if (v != null) {
				mTopPos = v.getTop();
			}
			// Estimates the row under the float view, with a row height of at least 60 pixels.
			// Example: first visible 10, first child top -20, location.y 130 and height 60 give 10
			// + 150 / 60 = 12.
			int pos = topPos + (location.y - mTopPos) / rowHeight;

			if (pos < 0 || pos >= mAdapter.getCount()) {
				return;
			}

			final HashMap<String, String> item = (HashMap<String, String>) mAdapter.getItem(pos);
			int level = Integer.valueOf(item.get("level"));

			// A child keeps scrolling by touch off and is clamped between the bottom of its parent
			// row and one row above the bottom of its last child. Each bound applies only while
			// that row is on screen, because getChildAt takes indices relative to the first
			// visible row.
			if (mDragItemLevel >= 1) {
				mListView.setScrollByTouch(false);
				// sub
				// 1.which range we are in.
				SubCategoryRange range = getSubRange(mDragPos);
				if (range == null) {
					Log.e(TAG, "pos:" + pos + " not fall in sub range!");
					return;
				}
				// 2.located position in pixel
				View top = mListView.getChildAt(range.topRow - topPos);
				View bottom = mListView.getChildAt(range.bottomRow - topPos);
				int topPosY = mListView.getTop();
				int bottomPosY = mListView.getBottom();
				if (top != null) {
					topPosY = top.getBottom();
				}
				if (bottom != null) {
					bottomPosY = bottom.getBottom();
				}

				if (location.y < topPosY && range.topRow > topPos) {
					location.y = topPosY;
				} else if (location.y > bottomPosY - rowHeight
						&& range.bottomRow < mListView.getLastVisiblePosition()) {
					location.y = bottomPosY - rowHeight;
				}
			} else {
				// parent
				if (mLastDragY > touch.y) {
					mDragDir = DRAG_UP;
				} else if (mLastDragY < touch.y) {
					mDragDir = DRAG_DOWN;
				} else {
					if (mListView.getScrollDir() == 1) {
						mDragDir = DRAG_DOWN;
					} else if (mListView.getScrollDir() == 0) {
						mDragDir = DRAG_UP;
					} else {
						location.y = mLastDragY;
					}
				}

				// When moving down, one row ahead is checked so that the next block's parent row
				// is treated as a block the dragged parent must not enter.
				SubCategoryRange range;
				if (mDragPos > pos) {
					range = getSubRange(pos);
				} else {
					if (mDragDir == DRAG_UP) {
						range = getSubRange(pos);
					} else {
						range = getSubRange(pos + 1);
					}
				}
				if (range != null) {
					mListView.setScrollByTouch(true);
					View top = mListView.getChildAt(range.topRow - topPos);
					View bottom = mListView.getChildAt(range.bottomRow - topPos);
					int topPosY = mListView.getTop();
					int bottomPosY = mListView.getBottom();
					if (top != null) {
						topPosY = top.getTop();
					}
					if (bottom != null) {
						bottomPosY = bottom.getBottom();
					}
					int height = bottomPosY - topPosY;

					// In the upper half of a block the row snaps to the block's top, or one row
					// higher when the dragged row started above the block; otherwise it snaps to
					// the block's bottom. This keeps a parent from landing between another parent
					// and its children.
					if (location.y <= height / 2 + topPosY
							&& range.topRow > topPos) {
						if (mDragPos >= range.topRow) {
							location.y = topPosY;
						} else if (mDragPos < range.topRow) {
							location.y = topPosY - rowHeight;
						}
					} else if (location.y <= height / 2 + topPosY
							&& range.topRow >= topPos) {
						Log.d(TAG, "do nothing!");
					} else {
						if (mDragPos >= range.topRow) {
							location.y = bottomPosY;
						} else {
							location.y = bottomPosY - rowHeight;
						}
					}
				}
			}
			// Saved so the next call can tell the drag direction.
			mLastDragY = touch.y;
		}

		@Override
		public void onDestroyFloatView(View floatView) {
			// Ends the red highlighting on the next bind.
			mStartDrag = false;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		mList = FinanceUtility.getCategoryList();
		// The first entry of the shared list is dropped before display; ResetCustomSort drops it
		// too, so positions in both lists match.
		mList.remove(0);
		// Ranges and the id order must be rebuilt from the new mList before the drag handlers and
		// adapter use them.
		buildRangeList();
		updateCustomSortList(mList);

		// A new controller is attached on every resume; a drag starts when the drag_handle view is
		// pressed.
		DragSortController controller = new DragSortController(mListView);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		mListView.setFloatViewManager(new MyFloatViewManger());
		mListView.setOnTouchListener(FinanceUtility.dragAndGestureListener(controller, gestureDetector));
		mListView.setDragEnabled(true);
		mListView.setDropListener(new MyDragListener());

		mAdapter = new SimpleAdapter(this, mList,
				R.layout.category_viewer_item,
				new String[] { "name", "income_expense", "_id", "level" },
				new int[] { R.id.text1, R.id.text2, R.id.drag_handle,
						R.id.background });
		// Binding rules: text2 shows income for "0", expense for "1", and is blank otherwise. The
		// drag handle is visible only under custom sort. Level 0 rows get a background chosen by
		// theme type, children get none, and during a drag rows whose level differs from the
		// dragged row's are painted red.
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				boolean binded = false;
				if (view.getId() == R.id.text2) {
					TextView tv = (TextView) view;
					if (textRepresentation.compareTo("0") == 0) {
						tv.setText(getText(R.string.string_income).toString());
					} else if (textRepresentation.compareTo("1") == 0) {
						tv.setText(getText(R.string.string_expense).toString());
					} else {
						tv.setText("");
					}
					binded = true;
				} else if (view.getId() == R.id.drag_handle) {
					if (FinanceUtility.getCustomSortCategory()) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					binded = true;
				} else if (view.getId() == R.id.background) {
					if (textRepresentation.compareTo("0") == 0) {
						// set parent category light color
						if (FinanceUtility.getThemeType() == FinanceUtility.THEME_WHITE) {
							view.setBackgroundResource(R.drawable.list_item_white);
						} else {
							view.setBackgroundResource(R.drawable.list_item_black);
						}
					} else {
						view.setBackgroundResource(0);
					}

					if (mStartDrag) {
						// is in drag
						int level = Integer.valueOf(textRepresentation);
						if (level != mDragItemLevel) {
							view.setBackgroundResource(R.drawable.list_item_red);
						}
					}

					binded = true;
				}
				return binded;
			}
		});
		// setAdapter resets the scroll, so the first visible row and its pixel offset are saved
		// first and restored afterwards.
		int mTopRow = mListView.getFirstVisiblePosition();
		View v = mListView.getChildAt(0);
		int mTopPos = 0;
		if (v != null) {
			mTopPos = v.getTop();
		}
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		mListView.setSelectionFromTop(mTopRow, mTopPos);
	}

	@Override
	public void onBackPressed() {
		// When embedded, back is handled by the parent activity.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * True when standalone, or when the host's tab host is on tab index 4.
	 */
	boolean isOwnTab() {
		boolean currentTab = false;
		// may added into other, so check its parent
		if (getParent() == null) {
			currentTab = true;
		} else if (Finance_androidActivity.getTabHost().getCurrentTab() == 4) {
			currentTab = true;
		}
		return currentTab;
	}

	/**
	 * Turns custom sort off to build the default order and captures its ids, then writes them as
	 * s2. It then turns custom sort back on and rebuilds both cached lists. This runs on the
	 * worker thread started by the reset dialog.
	 */
	class ResetCustomSort implements Runnable {
		@Override
		public void run() {
			FinanceUtility.setCustomSortCategory(false);
			FinanceUtility.buildCategoryList();
			List<HashMap<String, String>> list = FinanceUtility
					.getCategoryList();
			list.remove(0);
			updateCustomSortList(list);
			updatePositionBySortList();
			FinanceUtility.setCustomSortCategory(true);
			FinanceUtility.buildCategoryList();
			FinanceUtility.buildCategoryAccountList();
			mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
		}
	};

	Thread mScrollThread = null;

	private class CategoryCO extends ContentObserver {
		public CategoryCO(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean onSelf) {
			super.onChange(onSelf);
			// Skips changes while mDisableDataObserver is set. Otherwise it delays the reload by
			// 500 ms.
			if (Finance_androidActivity.mDisableDataObserver) {
				// do nothing due to update notification
			} else {
				// delay 500ms
				mHandler.sendEmptyMessageDelayed(MSG_RESUME, 500);
			}
		}
	}

	/**
	 * Reads every category ordered by s2 and rewrites only rows whose s2 is out of range or does
	 * not hold their id in mCustomSortList. The observer is disabled meanwhile so each update does
	 * not schedule a reload. Example: with order [7,3,9], id 3 stored at s2 0 gets 1; ids missing
	 * from the list get 0.
	 */
	void updatePositionBySortList() {
		Finance_androidActivity.mDisableDataObserver = true;
		Cursor c = getContentResolver().query(FinanceDatabase.URI_CATEGORY,
				null, null, null, "s2 asc");
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			long id = c.getLong(c.getColumnIndex("_id"));
			int orgPos = c.getInt(c
					.getColumnIndex("s2"));
			if (orgPos < 0 || orgPos >= mCustomSortList.size()
					|| mCustomSortList.get(orgPos) != id) {
				int newPos = 0;
				for (int j = 0; j < mCustomSortList.size(); j++) {
					if (mCustomSortList.get(j) == id) {
						newPos = j;
						break;
					}
				}
				ContentValues cv = new ContentValues();
				cv.put("s2",
						(short) newPos);
				getContentResolver().update(
						FinanceDatabase.URI_CATEGORY,
						cv,
						"_id=" + id,
						null);
			}
		}
		c.close();
		Finance_androidActivity.mDisableDataObserver = false;
	}

	void dumpSortList() {
		for (int i = 0; i < mCustomSortList.size(); i++) {
			Log.d(TAG, "pos:" + i + " Id:" + mCustomSortList.get(i));
		}
	}

	void updateCursorByList(int from, int to) {
		// The moved row's id is read from the adapter before onResume replaces the list.
		final HashMap<String, String> map = (HashMap<String, String>) mAdapter.getItem(from);
		if (mCustomSortList != null && from < mCustomSortList.size() && to < mCustomSortList.size()) {
			long id = Long.valueOf(map.get("_id"));
			// Remove then insert gives the new order. Example: [a,b,c,d] with from 0 and to 2
			// becomes [b,c,d], then [b,c,a,d].
			mCustomSortList.remove(from);
			mCustomSortList.add(to, id);
			updatePositionBySortList();
		}
		
		// The caches are rebuilt and the list reloaded even when the indices are out of range.
		FinanceUtility.buildCategoryList();
		FinanceUtility.buildCategoryAccountList();
		onResume();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DRAG_EVENT:
				int from = msg.arg1;
				int to = msg.arg2;
				Log.d(TAG, "Receive message from:" + from + " to:" + to);
				updateCursorByList(from, to);
				break;
			case MSG_SHOW_PROGRESS: {
				pd = new ProgressDialog(FinanceCategoryView.this);
				pd.setIcon(R.drawable.exclamation_48px);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage(getText(R.string.string_please_wait));
				pd.show();
			}
				break;
			// The reset changed the stored order, so the list is reloaded after the spinner
			// closes.
			case MSG_HIDE_PROGRESS:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				onResume();
				break;
			case MSG_RESUME:
				onResume();
				break;
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home action opens a CalculatorDialog instead of navigating up; every item is
		// reported as handled.
		case android.R.id.home:
			CalculatorDialog dialog = new CalculatorDialog(this);
			dialog.show();
			break;
		}
		return true;
	}

}
