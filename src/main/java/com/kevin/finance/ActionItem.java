package com.kevin.finance;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickActions popup: an icon, a title and what a tap on it does.
 */
public class ActionItem {
	String mTitle;
	Drawable mIcon;
	View.OnClickListener mListener;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}
}
