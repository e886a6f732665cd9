/*
 * Shows a strip of ActionItems in a popup above or below an anchor view. The constructor inflates
 * the layout and sets up the PopupWindow once. show then inflates one view per added item into the
 * track. It measures the whole popup, chooses a side, and clamps the popup to the screen. It then
 * shifts the visible arrow over the anchor's centre and picks an entry animation before showing.
 * Items must be added before show, which is the only place their views are created.
 */
package com.kevin.finance;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Row menu popup: a strip of ActionItems shown below the anchor row, or above it when there is
 * no room below, with an arrow pointing at the anchor's centre. Item handlers dismiss it through
 * window; touching outside or the back key dismisses it too.
 */
public class QuickActions {
	/**
	 * Animation choices for setAnimationStyle; ANIM_AUTO, the default, picks one of the other
	 * three from the anchor's horizontal position in show.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;

	public PopupWindow window;
	View mAnchor;
	View mRoot;
	LinearLayout mTrack;
	ImageView mArrowUp;
	ImageView mArrowDown;
	/**
	 * Item order here is the order of the views in the strip, so callers address an item by the
	 * index at which it was added.
	 */
	ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();
	int mAnimStyle = ANIM_AUTO;

	public QuickActions(View anchor) {
		mAnchor = anchor;
		Context ctx = anchor.getContext();
		// Inflated with no parent, because the PopupWindow sizes the content itself to wrap it.
		mRoot = LayoutInflater.from(ctx).inflate(R.layout.quickaction, null);
		mTrack = (LinearLayout) mRoot.findViewById(R.id.tracks);
		mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);

		window = new PopupWindow(ctx);
		window.setContentView(mRoot);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is what lets an outside touch or the back key dismiss the popup.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Focusable so that the back key goes to the popup and can dismiss it.
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	public void setAnimationStyle(int style) {
		mAnimStyle = style;
	}

	public void show() {
		LayoutInflater inflater = LayoutInflater.from(mAnchor.getContext());
		for (ActionItem item : mItems) {
			// Inflated against mTrack without attaching, so the item gets LinearLayout params, and
			// is then added explicitly.
			View v = inflater.inflate(R.layout.action_item, mTrack, false);
			((ImageView) v.findViewById(R.id.icon)).setImageDrawable(item.mIcon);
			((TextView) v.findViewById(R.id.title)).setText(item.mTitle);
			v.setOnClickListener(item.mListener);
			mTrack.addView(v);
		}
		mTrack.startAnimation(AnimationUtils.loadAnimation(mAnchor.getContext(), R.anim.rail));

		int[] loc = new int[2];
		// The anchor's screen position is the base for both the popup's x and y and the arrow's
		// offset.
		mAnchor.getLocationOnScreen(loc);
		DisplayMetrics dm = mAnchor.getResources().getDisplayMetrics();
		int anchorCenter = loc[0] + mAnchor.getWidth() / 2;

		// The down arrow is hidden before measuring, so the measured size includes a single arrow,
		// as the shown popup will; width is capped at the screen width and height is unbounded.
		mArrowDown.setVisibility(View.GONE);
		mRoot.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int width = mRoot.getMeasuredWidth();
		int height = mRoot.getMeasuredHeight();

		// Below the anchor when it fits, otherwise above it with the arrow at the bottom.
		boolean below = loc[1] + mAnchor.getHeight() + height <= dm.heightPixels;
		// Example with a screen 1920 high and a popup 300 high: an anchor at 1500 and 100 tall
		// ends at 1900 ≤ 1920, so the popup goes below; an anchor at 1600 does not fit, so the
		// popup goes above at y = 1300.
		ImageView arrow = below ? mArrowUp : mArrowDown;
		mArrowUp.setVisibility(below ? View.VISIBLE : View.GONE);
		mArrowDown.setVisibility(below ? View.GONE : View.VISIBLE);

		// Centres the popup on the anchor and clamps it to the screen. On a screen 1080 wide with
		// a popup 600 wide, an anchor centre of 100 gives −200 and is clamped to 0. A centre of
		// 1000 gives 700 and is clamped to 480.
		int x = Math.max(0, Math.min(anchorCenter - width / 2, dm.widthPixels - width));
		int y = below ? loc[1] + mAnchor.getHeight() : loc[1] - height;
		arrow.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) arrow.getLayoutParams();
		// The margin puts the arrow's middle under the anchor centre: with x = 0, centre 100 and
		// an arrow 40 wide, the margin is 80. The cast requires the arrow's layout params to be
		// LinearLayout params.
		lp.leftMargin = Math.max(0, anchorCenter - x - arrow.getMeasuredWidth() / 2);
		arrow.setLayoutParams(lp);

		int anim = mAnimStyle;
		// On a screen 1080 wide, a centre below 270 grows from the left, one above 810 grows from
		// the right, and any other grows from the centre.
		if (anim == ANIM_AUTO) {
			if (anchorCenter < dm.widthPixels / 4)
				anim = ANIM_GROW_FROM_LEFT;
			else if (anchorCenter > dm.widthPixels * 3 / 4)
				anim = ANIM_GROW_FROM_RIGHT;
			else
				anim = ANIM_GROW_FROM_CENTER;
		}
		// Each direction has a drop-down style for a popup shown below and a pop-up style for one
		// shown above.
		switch (anim) {
		case ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left);
			break;
		case ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right);
			break;
		default:
			window.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center);
			break;
		}
		window.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}
}
