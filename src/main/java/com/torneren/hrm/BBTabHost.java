/*
 * A TabHost that reports reselection: when the requested index is already current, the listener
 * gets that tab's tag before the normal switch runs.
 */
package com.torneren.hrm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * TabHost that notifies a listener when the already selected tab is selected
 * again.
 */
public class BBTabHost extends TabHost {
	private OnTabActivatedListener mOnTabActivatedListener;

	public interface OnTabActivatedListener {
		public void OnTabActivated(String tabName);
	}

	public BBTabHost(Context context) {
		super(context);
	}

	public BBTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTabActivatedListener(OnTabActivatedListener l) {
		mOnTabActivatedListener = l;
	}

	/**
	 * The check runs before super.setCurrentTab, so getCurrentTab still holds the old index; with
	 * no listener set, reselection passes straight through.
	 */
	@Override
	public void setCurrentTab(int index) {
		if (index == getCurrentTab() && mOnTabActivatedListener != null) {
			mOnTabActivatedListener.OnTabActivated(getCurrentTabTag());
		}
		super.setCurrentTab(index);
	}
}
