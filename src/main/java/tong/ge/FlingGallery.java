/*
 * Holds exactly one page view at a time, taken from the adapter without a recycled view.
 * onInterceptTouchEvent and onTouchEvent both record the down point, and isSwipe measures from it.
 * On release, a swipe picks the neighbouring position, and moveTo adds the new page, animates both
 * pages across and removes the old one. setAdapter must run before anything is shown, and it
 * always starts at position 0.
 */
package tong.ge;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one adapter page at a time. A horizontal swipe moves one page: right to left to the next,
 * left to right to the previous, stopping at the first and the last page.
 */
public class FlingGallery extends FrameLayout {

	private final int SLIDE_LENGTH = 250;// 翻页动画的时长（毫秒）
	private final int touchSlop;
	private int paddingWidth = 0;
	private Adapter adapter = null;
	private View page = null;
	/**
	 * The adapter position of page; moveTo keeps it within 0 to getCount() - 1.
	 */
	private int current = 0;
	private float downX;
	private float downY;

	public FlingGallery(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPaddingWidth(int width) {
		paddingWidth = width;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		current = 0;
		page = adapter.getView(0, null, this);
		addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean onGalleryTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (isSwipe(event)) {
				// A finger moving left (up X below down X) goes forward. For example, down at 250
				// and up at 50 asks for current + 1.
				moveTo(event.getX() < downX ? current + 1 : current - 1);
			}
			break;
		}
		// Returning true keeps the rest of the gesture here, including the UP that decides the
		// move.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// A clickable page keeps the touch for its click, so a horizontal move is taken over here
		// for the swipe.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		}
		// Once a MOVE passes the slop, the gallery takes over the gesture and the child receives a
		// cancel. The UP then reaches onTouchEvent.
		return event.getAction() == MotionEvent.ACTION_MOVE && isSwipe(event);
	}

	/** A move from the touch-down point past the touch slop, more across than up or down. */
	private boolean isSwipe(MotionEvent event) {
		float dx = Math.abs(event.getX() - downX);
		return dx > touchSlop && dx > Math.abs(event.getY() - downY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return onGalleryTouchEvent(event);
	}

	private void moveTo(int position) {
		if (adapter == null || position < 0 || position >= adapter.getCount()) {
			return;
		}
		// The pages slide side by side, paddingWidth apart. The old page is drawn until its
		// slide ends.
		int shift = (position > current ? 1 : -1) * (getWidth() + paddingWidth);
		View old = page;
		page = adapter.getView(position, null, this);
		current = position;
		addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		slide(page, shift, 0);
		slide(old, 0, -shift);
		removeView(old);
	}

	private void slide(View view, int fromX, int toX) {
		Animation animation = new TranslateAnimation(fromX, toX, 0, 0);
		animation.setDuration(SLIDE_LENGTH);
		view.startAnimation(animation);
	}
}
