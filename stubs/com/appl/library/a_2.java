/*
 * Stand-in for the com.appl.library carousel view (an outside library no registry here serves;
 * the app names it by its obfuscated name a_2). A plain horizontal carousel over an Adapter:
 * one child per item, all the same size, side by side with a gap of spacing * child width,
 * scrolled and flung by touch. Only the members the app calls.
 */
package com.appl.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

public class a_2 extends ViewGroup {

    private float spacing = 0.5F;
    private int childWidth = 200;
    private int childHeight = 200;
    private int slowDownCoefficient = 1;

    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private float downX;

    public a_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollTo(clamp(getScrollX() + Math.round(distanceX)), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(getScrollX(), 0, -Math.round(velocityX / Math.max(1, slowDownCoefficient)), 0,
                        0, maxScroll(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    /** The gap between two children, as a fraction of the child width. */
    public void setSpacing(float spacing) {
        this.spacing = spacing;
        requestLayout();
    }

    public void setChildWidth(int width) {
        this.childWidth = width;
        requestLayout();
    }

    public void setChildHeight(int height) {
        this.childHeight = height;
        requestLayout();
    }

    /** Flings are slowed down by this divisor. */
    public void setSlowDownCoefficient(int coefficient) {
        this.slowDownCoefficient = coefficient;
    }

    public void setAdapter(Adapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
        scrollTo(0, 0);
    }

    private int step() {
        return Math.round(childWidth * (1 + spacing));
    }

    private int maxScroll() {
        return Math.max(0, (getChildCount() - 1) * step());
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(maxScroll(), x));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(getDefaultSize(childWidth, widthMeasureSpec),
                resolveSize(childHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /** The first child sits in the middle when not scrolled; the others follow to its right. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = (r - l - childWidth) / 2;
        int top = (b - t - childHeight) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            int x = left + i * step();
            getChildAt(i).layout(x, top, x + childWidth, top + childHeight);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            gestureDetector.onTouchEvent(event);
            return false;
        case MotionEvent.ACTION_MOVE:
            // A horizontal drag beyond the touch slop is the carousel's; taps stay with the child.
            return Math.abs(event.getX() - downX) > touchSlop;
        default:
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(clamp(scroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }
}
