/*
 * Lays out two children, named by the drawerNavigation and drawerContent attributes: a navigation
 * pane at the left padding edge and a content pane to its right. In collapsible mode,
 * expandedFactor sets the pane width between collapsedSize and expandedSize. The content is laid
 * out after the collapsed width and pushed right by translationX, so it slides instead of being
 * re-measured. In fixed mode the pane takes its full width and the content fills the rest. expand,
 * collapse and toggle change the factor either directly or through FactorAnimation, and each
 * change moves the children, fades the scrim and informs the ExpandedListener.
 */
package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dalrovia.aycontrol.R;
import com.dalrovia.util.ViewCompatHelper;

public class NavigationDrawer extends ViewGroup {

    /**
     * Pane width when fully open, read from the navigation child's layout width in
     * onFinishInflate.
     */
    private int expandedSize;

    /**
     * 0 means collapsed and 1 fully expanded; setExpandedFactor rejects anything outside that
     * range.
     */
    private float expandedFactor = 0f;

    private boolean collapsible;

    private ExpandedListener listener;
    private View navigationView;
    private View contentView;
    private final int collapsedSize;
    private final int navigationId;
    private final int contentId;
    /**
     * Zero durations make expand and collapse jump without animating.
     */
    private final int expandDuration;
    private final int collapseDuration;
    private final int scrimColor;

    public NavigationDrawer(Context context) {
        this(context, null);
    }

    public NavigationDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Both child ids are required and must differ; they are resolved to views only in
        // onFinishInflate, once the children exist.
        TypedArray da = context.obtainStyledAttributes(attrs, R.styleable.NavigationDrawer, defStyle, 0);
        navigationId = da.getResourceId(R.styleable.NavigationDrawer_drawerNavigation, 0);
        if (navigationId == 0) {
            throw new IllegalArgumentException(
                    "The navigation attribute is required and must refer to a valid child.");
        }
        contentId = da.getResourceId(R.styleable.NavigationDrawer_drawerContent, 0);
        if (contentId == 0) {
            throw new IllegalArgumentException(
                    "The content attribute is required and must refer to a valid child.");
        }
        if (navigationId == contentId) {
            throw new IllegalArgumentException(
                    "The content and navigation attributes must refer to different children.");
        }
        collapsible = da.getBoolean(R.styleable.NavigationDrawer_drawerCollapsible, true);
        expandDuration = da.getInt(R.styleable.NavigationDrawer_drawerExpandDuration, 0);
        collapseDuration = da.getInt(R.styleable.NavigationDrawer_drawerCollapseDuration, 0);
        scrimColor = da.getColor(R.styleable.NavigationDrawer_drawerScrimColor, 0);
        collapsedSize = da.getDimensionPixelOffset(R.styleable.NavigationDrawer_drawerCollapsedSize, 0);
        da.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        navigationView = findViewById(navigationId);
        if (navigationView == null) {
            throw new IllegalArgumentException(
                    "The navigation attribute is must refer to an existing child.");
        }
        contentView = findViewById(contentId);
        if (contentView == null) {
            throw new IllegalArgumentException(
                    "The content attribute is must refer to an existing child.");
        }
        // The layout width must be a fixed pixel size, because MATCH_PARENT and WRAP_CONTENT are
        // negative and fail this check whenever collapsedSize is zero or more.
        expandedSize = navigationView.getLayoutParams().width;
        if (expandedSize < collapsedSize) {
            throw new IllegalArgumentException(
                    "Navigation size cannot be smaller than collapsedNavigationSize.");
        }
    }

    public void setExpandedListener(ExpandedListener listener) {
        this.listener = listener;
    }

    /**
     * A mode change needs a new measure and layout pass, since the two modes size and place the
     * children differently.
     */
    public void setCollapsible(boolean collapsible) {
        if (this.collapsible != collapsible) {
            this.collapsible = collapsible;
            invalidate();
            requestLayout();
        }
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public void toggle() {
        // Any partly open state, including one in mid-animation, counts as open and collapses.
        if (expandedFactor == 0f) {
            expand();
        } else {
            collapse();
        }
    }

    public void expand() {
        if (!collapsible) {
            throw new IllegalStateException("Not collapsible");
        }
        if (expandedFactor != 1f) {
            if (expandDuration == 0) {
                setExpandedFactor(1f);
            } else {
                // Scales the time to the distance left: with expandDuration 300 and factor 0.4,
                // the animation runs round(300 * 0.6) = 180 ms.
                int duration = Math.round(expandDuration * (1 - expandedFactor));
                startAnimation(new FactorAnimation(duration, expandedFactor, 1f));
            }
        }
    }

    public void collapse() {
        if (!collapsible) {
            throw new IllegalStateException("Not collapsible");
        }
        if (expandedFactor != 0f) {
            if (collapseDuration == 0) {
                setExpandedFactor(0f);
            } else {
                // The same scaling the other way: at factor 0.4 with collapseDuration 300 the
                // animation takes 120 ms.
                int duration = Math.round(collapseDuration * expandedFactor);
                startAnimation(new FactorAnimation(duration, expandedFactor, 0f));
            }
        }
    }

    public float getExpandedFactor() {
        return expandedFactor;
    }

    /**
     * Setting the current value does nothing, and values outside 0..1 throw. In collapsible mode
     * the pane and content move at once without a full layout pass, and the listener hears every
     * change, including each animation frame.
     */
    public void setExpandedFactor(float value) {
        if (expandedFactor != value) {
            if (value < 0f || value > 1f) {
                throw new IllegalArgumentException("expanded factor " + value);
            }
            expandedFactor = value;
            if (collapsible) {
                updateCollapsing();
            }
            if (listener != null) {
                listener.onExpandedFactorChanged(value);
            }
        }
    }

    public boolean isInContentBounds(float x, float y) {
        // Layout bounds leave out translationX, so the offset is added to both horizontal edges to
        // test where the content is actually drawn.
        float translationX = ViewCompatHelper.getTranslationX(contentView);
        return x >= contentView.getLeft() + translationX && x < translationX + contentView
                .getRight()
                && y >= contentView.getTop() && y < contentView.getBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the pane is even partly open in collapsible mode, a press on the content is taken
        // from the children. onTouchEvent then consumes the rest of that gesture, so the content
        // gets no touches until the drawer is fully collapsed.
        return collapsible && expandedFactor != 0f && event.getAction() == MotionEvent.ACTION_DOWN
                && isInContentBounds(event.getX(), event.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        long drawingTime = getDrawingTime();
        // Only these two children are drawn, navigation first, so the content and then the scrim
        // paint over any overlap.
        drawChild(canvas, navigationView, drawingTime);
        drawChild(canvas, contentView, drawingTime);

        int color = scrimColor;
        if (expandedFactor > 0 && Color.alpha(color) != 0) {
            drawScrim(canvas, color);
        }
    }

    private void drawScrim(Canvas canvas, int color) {
        float translationX = ViewCompatHelper.getTranslationX(contentView);
        float left = contentView.getLeft() + translationX;
        float top = contentView.getTop();
        float right = translationX + contentView.getRight();
        float bottom = contentView.getBottom();
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        // Fades the scrim with the drawer, so alpha 128 at factor 0.5 becomes 64; the clip above
        // limits it to the content where it is currently drawn.
        int alpha = Math.round(Color.alpha(color) * expandedFactor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        canvas.drawColor(Color.argb(alpha, red, green, blue));
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Spec sizes are used whatever the spec mode, and the drawer always takes the full size it
        // is offered.
        int innerWidth = widthSize - (getPaddingLeft() + getPaddingRight());
        int innerHeight = heightSize - (getPaddingTop() + getPaddingBottom());

        if (collapsible) {
            measureCollapsible(innerWidth, innerHeight);
        } else {
            measureExpanded(innerWidth, innerHeight);
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    private void measureCollapsible(int innerWidth, int innerHeight) {
        int navigationWidth = getCollapsibleNavigationWidth();
        measureNavigation(navigationWidth, innerHeight);
        // The content keeps the width left beside the collapsed pane at every factor. Expanding
        // slides it right, so its right part passes the drawer edge instead of the content
        // narrowing.
        measureContent(innerWidth - collapsedSize, innerHeight);
    }

    private void measureExpanded(int innerWidth, int innerHeight) {
        measureNavigation(expandedSize, innerHeight);
        measureContent(innerWidth - expandedSize, innerHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (collapsible) {
            layoutCollapsible();
        } else {
            layoutExpanded();
        }
    }

    private void layoutCollapsible() {
        layoutNavigation();
        layoutContent(collapsedSize);
        applyContentOffset();
    }

    private void layoutExpanded() {
        layoutNavigation();
        layoutContent(expandedSize);
        // Clears any slide left over from collapsible mode, because the content here is already
        // laid out beside the full pane.
        ViewCompatHelper.setTranslationX(contentView, 0f);
    }

    private void updateCollapsing() {
        // Uses the current height, since this runs outside a measure pass each time the factor
        // changes.
        int innerHeight = getHeight() - (getPaddingTop() + getPaddingBottom());

        int navigationWidth = getCollapsibleNavigationWidth();
        measureNavigation(navigationWidth, innerHeight);
        layoutNavigation();

        applyContentOffset();

        invalidate();
    }

    private int getCollapsibleNavigationWidth() {
        int max = expandedSize - collapsedSize;
        // With expandedSize 240, collapsedSize 64 and factor 0.5, this is round(176 * 0.5 + 64) =
        // 152 px.
        return Math.round(max * expandedFactor + collapsedSize);
    }

    private void measureNavigation(int width, int height) {
        LayoutParams lp = navigationView.getLayoutParams();
        // The navigation width is always exact; only its height follows its layout params.
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = makeChildSpec(height, lp.height);
        navigationView.measure(widthSpec, heightSpec);
    }

    private void measureContent(int width, int height) {
        LayoutParams lp = contentView.getLayoutParams();
        int widthSpec = makeChildSpec(width, lp.width);
        int heightSpec = makeChildSpec(height, lp.height);
        contentView.measure(widthSpec, heightSpec);
    }

    /**
     * A fixed size is measured exactly, MATCH_PARENT takes the available size exactly, and
     * WRAP_CONTENT gets it as an upper bound; any other value throws.
     */
    private int makeChildSpec(int size, int param) {
        if (param >= 0) {
            return MeasureSpec.makeMeasureSpec(param, MeasureSpec.EXACTLY);
        } else if (param == LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        } else if (param == LayoutParams.WRAP_CONTENT) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
        } else {
            throw new IllegalStateException();
        }
    }

    private void layoutNavigation() {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = left + navigationView.getMeasuredWidth();
        int bottom = top + navigationView.getMeasuredHeight();
        navigationView.layout(left, top, right, bottom);
    }

    private void layoutContent(int navigationWidth) {
        int left = getPaddingLeft() + navigationWidth;
        int top = getPaddingTop();
        int right = left + contentView.getMeasuredWidth();
        int bottom = top + contentView.getMeasuredHeight();
        contentView.layout(left, top, right, bottom);
    }

    private void applyContentOffset() {
        // With the numbers above, the offset is 0.5 * 176 = 88 px, so content laid out at 64 px
        // has its left edge at 152 px, flush with the pane.
        float offset = expandedFactor * (expandedSize - collapsedSize);
        ViewCompatHelper.setTranslationX(contentView, offset);
    }

    /**
     * Each frame sets the drawer's factor linearly between start and end by the interpolated time,
     * so layout, scrim and listener follow every step.
     */
    private final class FactorAnimation extends Animation {

        private final float start;
        private final float end;

        public FactorAnimation(int duration, float start, float end) {
            setDuration(duration);
            this.start = start;
            this.end = end;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float factor = start + (end - start) * interpolatedTime;
            setExpandedFactor(factor);
        }
    }

    /**
     * Receives every accepted factor change, whether it comes from a direct call or from an
     * animation frame.
     */
    public interface ExpandedListener {
        void onExpandedFactorChanged(float factor);
    }

}
