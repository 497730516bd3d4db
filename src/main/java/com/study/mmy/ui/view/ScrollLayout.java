/*
 * Lays its children side by side, each as wide as the layout, and shows one through the horizontal
 * scroll offset. A drag is claimed in onInterceptTouchEvent and followed in onTouchEvent. On
 * release the target page is chosen and snapToScreen starts the Scroller, which mSettle drives one
 * frame at a time. When the scroll ends, mSettle reports the new page to the listener once, using
 * the fling and finger values saved by the last snapToScreen.
 */
package com.study.mmy.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 可滑动的页面: pages side by side, each as wide as the layout, moved by a horizontal drag; let go,
 * they settle on the next or previous page when dragged past half a page or flung, else stay.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Pixels per second, since onTouchEvent asks the tracker for the velocity per 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller = null;
	private VelocityTracker mVelocityTracker = null;
	private OnScreenChangeListener mOnScreenChangeListener = null;
	private int mTouchSlop = 0;
	/**
	 * mCurScreen is the page aimed at, and mShownScreen is the last page reported; the two differ
	 * while a change settles.
	 */
	private int mCurScreen = 0;
	private int mShownScreen = 0;
	private int mOrientation = 0;
	private boolean mByFinger = false;
	private boolean mDragging = false;
	private float mDownX = 0, mDownY = 0, mLastMotionX = 0;

	/** Moves the pages a frame on; once they stand still, tells the listener of a new page. */
	private Runnable mSettle = new Runnable() {

		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				// Reposts itself until the Scroller finishes, so the report below waits for the
				// pages to stand still.
				postOnAnimation(this);
			} else if (mCurScreen != mShownScreen) {
				// For example, a move from page 0 to page 2 gives 1.
				int direction = mCurScreen > mShownScreen ? 1 : -1;
				mShownScreen = mCurScreen;
				if (mOnScreenChangeListener != null) {
					mOnScreenChangeListener.OnScreenChange(mCurScreen, mOrientation, mByFinger, direction);
				}
			}
		}

	};

	public static interface OnScreenChangeListener {
		/**
		 * @param curScreen the page now shown
		 * @param orientation the way the finger flung the pages: 1 rightwards, -1 leftwards, 0 no fling
		 * @param isOk true when a finger's swipe made the change, false when {@link ScrollLayout#snapToScreen} did
		 * @param direction 1 when a later page is shown than before, -1 when an earlier one
		 */
		public abstract void OnScreenChange(int curScreen, int orientation, Boolean isOk, int direction);
	}

	public ScrollLayout(Context context) {
		super(context);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenChangeListener(OnScreenChangeListener listener) {
		mOnScreenChangeListener = listener;
	}

	/** Moves to page {@code whichScreen}. */
	public void snapToScreen(int whichScreen) {
		snapToScreen(whichScreen, 0, false);
	}

	private void snapToScreen(int whichScreen, int orientation, boolean byFinger) {
		// Clamped to existing pages: with two pages, 5 gives 1 and -1 gives 0.
		mCurScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mOrientation = orientation;
		mByFinger = byFinger;
		int delta = mCurScreen * getWidth() - getScrollX();
		// The duration in ms is twice the distance in px, so 480 px to the next page takes 960 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		// Drops a loop still posted, so only one loop advances the Scroller.
		removeCallbacks(mSettle);
		postOnAnimation(mSettle);
	}

	/**
	 * Asks the page shown, so that a pull-to-refresh parent knows whether that page is at its top.
	 */
	@Override
	public boolean canScrollVertically(int direction) {
		View page = getChildAt(mCurScreen);
		// A page index with no child, as in an empty layout, gives false.
		return page != null && page.canScrollVertically(direction);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children get the layout's specs, and onLayout then sets each one to the full width and
		// height anyway.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Page i spans i*width to (i+1)*width, so page 1 of a 480 px layout runs from 480 to
			// 960.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (changed) {
			// After a size change the offset is reset, so the current page stays exactly in view.
			scrollTo(mCurScreen * width, 0);
		}
	}

	/** Takes a drag from the pages once it is more horizontal than vertical. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastMotionX = ev.getX();
			mDownY = ev.getY();
			// A down while the pages still move stops them where they are and claims the gesture
			// at once.
			mDragging = !mScroller.isFinished();
			mScroller.abortAnimation();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// The drag is claimed only when horizontal travel passes the touch slop and exceeds
			// vertical travel. A vertical drag stays with the pages and with the pull-to-refresh
			// parent.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
			}
			break;
		default:
			// Up or cancel resets the claim for the next gesture.
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The content moves opposite to the finger, so a finger moving 20 px left raises the
			// offset by 20. The offset is kept between the first and last page.
			int scrollX = (int) (getScrollX() + mLastMotionX - x);
			scrollTo(Math.max(0, Math.min(scrollX, (getChildCount() - 1) * getWidth())), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			int orientation = Math.abs(velocityX) > SNAP_VELOCITY ? Integer.signum(velocityX) : 0;
			// Without a fling the nearest page wins: at width 480, offset 250 gives 490/480 = 1
			// and offset 230 gives 0. A fling moves one page from mCurScreen, the page before the
			// drag: a rightward finger goes back one page and a leftward finger goes forward one.
			int target = orientation == 0 ? (getScrollX() + getWidth() / 2) / getWidth() : mCurScreen - orientation;
			snapToScreen(target, orientation, true);
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}
}
