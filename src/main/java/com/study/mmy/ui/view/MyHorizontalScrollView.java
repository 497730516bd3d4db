/*
 * Keeps a chosen tab of the bar's inner row centred by scrolling the bar to it.
 */
package com.study.mmy.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * 顶部标签栏: a horizontal scroll view whose only child holds the tabs.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Scrolls the bar so that tab {@code index} stands in its middle, smoothly or at once.
	 */
	public void select(int index, boolean smooth) {
		View tab = ((ViewGroup) getChildAt(0)).getChildAt(index);
		// Scroll offset that puts the tab's middle at the bar's middle: a tab at 300 px, 100 px
		// wide, in a 400 px bar gives 300 - 150 = 150. HorizontalScrollView clamps values outside
		// its range.
		int x = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
		if (smooth) {
			smoothScrollTo(x, 0);
		} else {
			scrollTo(x, 0);
		}
	}
}
