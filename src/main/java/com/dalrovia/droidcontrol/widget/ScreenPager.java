package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out its children side by side as pages, each as wide and high as the pager; scrolling
 * horizontally by one width shows the next page. A fling listener, when set, decides whether a
 * gesture that starts on a child is taken over by the pager.
 */
public class ScreenPager extends ViewGroup {

	/** Told when the pager's size changes, so the current page can stay in view. */
	public static interface OnSizeChangeListener {
		public void onSizeChanged(int width, int height);
	}

	private OnSizeChangeListener sizeChangeListener;

	private GestureDetector flingDetector;

	private OnTouchListener touchListener;

	public ScreenPager(Context context) {
		super(context);
	}

	public ScreenPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScreenPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSizeChangeListener(OnSizeChangeListener listener) {
		this.sizeChangeListener = listener;
	}

	/** The listener sees each gesture before the children; when it handles a scroll or fling, the pager takes the gesture over. */
	public void setOnFlingListener(GestureDetector.OnGestureListener listener) {
		this.flingDetector = listener == null ? null : new GestureDetector(getContext(), listener);
	}

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		super.setOnTouchListener(listener);
		this.touchListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (flingDetector == null || !flingDetector.onTouchEvent(event)) {
			return false;
		}
		// The rest of the gesture goes to the pager's touch listener, which starts it here.
		if (touchListener != null && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			final MotionEvent down = MotionEvent.obtain(event);
			down.setAction(MotionEvent.ACTION_DOWN);
			touchListener.onTouch(this, down);
			down.recycle();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int pageWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		final int pageHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());

		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final int left = i * width + getPaddingLeft();
				final int top = getPaddingTop();
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangeListener != null) {
			sizeChangeListener.onSizeChanged(w, h);
		}
	}

	/** All pages together, so the fading edges show where more pages follow. */
	@Override
	protected int computeHorizontalScrollRange() {
		return Math.max(1, getChildCount()) * getWidth();
	}
}
