/*
 * Touch events drive a small state machine through setState. ACTION_DOWN or the first move at the
 * top records a start Y; moves turn the scaled distance into header padding and a pull or release
 * state; ACTION_UP turns a release state into REFRESHING and calls the listener. setState alone
 * changes the tip text, the arrow animation, the progress bar and the header padding, and it
 * ignores repeats. Every event is still passed to ListView, so normal scrolling keeps working.
 */
package com.kevin.finance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView whose row 0 is a pull-down header (list_head). Pulling the list down past the header's
 * height and releasing calls the OnRefreshListener; the header stays open until
 * onRefreshComplete(). The header is collapsed (negative top padding) while idle, and stays in
 * the list even when pulling is not allowed, so data rows always start at position 1.
 */
public class FinancePullDownListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * States of the header, kept in mState.
	 */
	static final int DONE = 0;
	static final int PULL_TO_REFRESH = 1;
	static final int RELEASE_TO_REFRESH = 2;
	static final int REFRESHING = 3;
	// The header opens by half the finger's travel.
	static final int RATIO = 2;

	View mHeadView;
	ImageView mArrow;
	ProgressBar mProgressBar;
	TextView mTips;
	TextView mLastUpdated;
	/**
	 * Full header height. It is both the distance needed to reach RELEASE_TO_REFRESH and the
	 * padding used to hide the header.
	 */
	int mHeadHeight;
	int mState = DONE;
	/**
	 * -1 means no pull is being tracked. Otherwise it holds the Y where the list was at its top.
	 */
	float mStartY = -1;
	boolean mAllowPullDown = true;
	boolean mShowProgressBar = true;
	String mPullText = "";
	String mRefreshText = "";
	String mReleaseText = "";
	OnRefreshListener mRefreshListener;
	RotateAnimation mFlip;
	RotateAnimation mFlipBack;

	public FinancePullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeadView = LayoutInflater.from(context).inflate(R.layout.list_head, this, false);
		mArrow = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTips = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdated = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		// The header is measured unconstrained before any layout, so its natural height is known
		// at construction.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadHeight = mHeadView.getMeasuredHeight();
		// A top padding of minus the full height pushes the header's content out of view.
		mHeadView.setPadding(0, -mHeadHeight, 0, 0);
		// With isSelectable false the header row cannot be selected or clicked.
		addHeaderView(mHeadView, null, false);

		// fillAfter keeps the arrow at its final angle once the flip ends, until the next
		// animation or clearAnimation.
		mFlip = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mFlip.setDuration(250);
		mFlip.setFillAfter(true);
		mFlipBack = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mFlipBack.setDuration(250);
		mFlipBack.setFillAfter(true);
	}

	public void setTipText(String pull, String refresh, String release) {
		mPullText = pull;
		mRefreshText = refresh;
		mReleaseText = release;
		mTips.setText(pull);
	}

	public void setLastUpdatedText(String text) {
		mLastUpdated.setText(text);
	}

	public void setProgressBarVisible(boolean visible) {
		mShowProgressBar = visible;
	}

	public void setAllowPullDown(boolean allow) {
		mAllowPullDown = allow;
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void onRefreshComplete() {
		setState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// No pull is tracked while disabled or already refreshing. The event still goes to super
		// below.
		if (mAllowPullDown && mState != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull can start only when row 0 is showing.
				mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// The pull starts where the list reaches its top, if it was scrolled down before.
				if (mStartY < 0 && getFirstVisiblePosition() == 0)
					mStartY = ev.getY();
				if (mStartY >= 0) {
					// The cast comes before the division. With a 300px move, pulled is 150; with a
					// header height of 100 that gives RELEASE_TO_REFRESH and a top padding of 50.
					// A -1px move gives 0, which means DONE.
					int pulled = (int) (ev.getY() - mStartY) / RATIO;
					if (pulled > 0) {
						setState(pulled >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						mHeadView.setPadding(0, pulled - mHeadHeight, 0, 0);
						// Keeps the header row at the top while it is stretched.
						setSelection(0);
					} else
						setState(DONE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Clears the start point so the next gesture begins fresh.
				mStartY = -1;
				// Only a real ACTION_UP in the release state refreshes. ACTION_CANCEL always falls
				// back to DONE.
				if (mState == RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
					setState(REFRESHING);
					if (mRefreshListener != null)
						mRefreshListener.onRefresh();
				} else
					setState(DONE);
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	void setState(int state) {
		// Repeated moves in the same state return early, so animations and padding are not
		// restarted.
		if (state == mState)
			return;
		switch (state) {
		case PULL_TO_REFRESH:
			mTips.setText(mPullText);
			// The arrow flips back only when leaving the release state, since only that state
			// flipped it.
			if (mState == RELEASE_TO_REFRESH)
				mArrow.startAnimation(mFlipBack);
			break;
		case RELEASE_TO_REFRESH:
			mTips.setText(mReleaseText);
			mArrow.startAnimation(mFlip);
			break;
		case REFRESHING:
			mTips.setText(mRefreshText);
			mArrow.clearAnimation();
			mArrow.setVisibility(View.GONE);
			mProgressBar.setVisibility(mShowProgressBar ? View.VISIBLE : View.GONE);
			// Zero padding shows the whole header for as long as the refresh runs.
			mHeadView.setPadding(0, 0, 0, 0);
			break;
		case DONE:
			mTips.setText(mPullText);
			mArrow.clearAnimation();
			mArrow.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			// Hides the header again, as in the constructor.
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			break;
		}
		mState = state;
	}
}
