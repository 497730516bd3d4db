/*
 * Puts the inflated header above the content as child 0 and shows it by changing its top margin.
 * onInterceptTouchEvent stores the down point and claims a downward drag. onTouchEvent then moves
 * the header with the finger, and on release it either hides the header or starts a refresh.
 * mRefreshing stays true until onHeaderRefreshComplete, and while it is true no new pull is taken.
 */
package com.study.mmy.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.study.mmy.R;

/**
 * 下拉刷新: the header hides above the content; a downward drag with the content at its top pulls it
 * into view. Let go past its height, it stays and the listener is called; else it hides again.
 */
public class PullToRefreshView extends LinearLayout {
	private View mHeaderView = null;
	private int mHeaderHeight = 0;
	private int mTouchSlop = 0;
	private float mDownX = 0, mDownY = 0;
	private boolean mRefreshing = false;
	private OnHeaderRefreshListener mOnHeaderRefreshListener = null;

	public static interface OnHeaderRefreshListener {
		public abstract void onHeaderRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.mobile7_ge_refresh_header, this, false);
		// Read from the layout params set by the header layout, before any measure pass.
		mHeaderHeight = mHeaderView.getLayoutParams().height;
		// A negative margin equal to the height puts the whole header above the top edge.
		setHeaderTopMargin(-mHeaderHeight);
		addView(mHeaderView, 0);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	/** Hides the header and ends the refresh. */
	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		setHeaderTopMargin(-mHeaderHeight);
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
	}

	/** Takes a downward drag while the content is at its top and no refresh runs. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float dy = ev.getY() - mDownY;
			// Child 1 is the content, since the header is child 0. When canScrollVertically(-1) is
			// false, the content is at its top.
			return !mRefreshing && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)
					&& !getChildAt(1).canScrollVertically(-1);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Measured from the down point that onInterceptTouchEvent stored.
		int dy = (int) (ev.getY() - mDownY);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// With a 60 px header, a 20 px pull gives a margin of -40 and shows the header's
			// lowest 20 px. An upward drag keeps it hidden.
			setHeaderTopMargin(Math.max(dy, 0) - mHeaderHeight);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release short of the full height hides the header. At or past it, the header stays
			// fully shown and the listener runs at once, inside this event.
			if (dy < mHeaderHeight) {
				setHeaderTopMargin(-mHeaderHeight);
			} else {
				mRefreshing = true;
				setHeaderTopMargin(0);
				if (mOnHeaderRefreshListener != null) {
					mOnHeaderRefreshListener.onHeaderRefresh(this);
				}
			}
			break;
		}
		return true;
	}
}
