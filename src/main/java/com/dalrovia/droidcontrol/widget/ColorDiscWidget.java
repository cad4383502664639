/*
 * A circular hue and saturation picker. It draws a color disc drawable clipped to a circle,
 * darkens it with a black overlay for the HSV value, places a thumb at the selected point and
 * strokes a ring around the edge. The color lives in the hsv array. Touch positions become hue
 * (angle) and saturation (distance from the center), setColor and the setHsv methods write it
 * directly, and updateThumbPosition turns it back into thumb bounds. Center and radius exist only
 * after onSizeChanged. A listener gets DOWN, MOVE, UP and CANCEL phases, and CANCEL restores the
 * color from before the gesture.
 */
package com.dalrovia.droidcontrol.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalrovia.aycontrol.R;
import com.dalrovia.util.DensityUtils;

public class ColorDiscWidget extends View implements ScrollBlocker {
    private final int strokeWidth;
    private final Drawable discDrawable;
    private final int thumbWidth;
    private final int thumbHeight;
    private final Drawable thumbDrawable;
    /**
     * hsv holds hue in 0..360, saturation in 0..1 and value in 0..1, the layout Color.HSVToColor
     * expects.
     */
    private final float[] hsv = new float[3];
    /**
     * This is a copy taken at ACTION_DOWN and restored on ACTION_CANCEL.
     */
    private final float[] hsvBackup = new float[3];
    private final Path clipPath = new Path();
    private final Paint ringPaint;

    private int centerX;
    private int centerY;
    /**
     * The radius is 0 until onSizeChanged runs. updateThumbPosition then collapses the thumb to
     * empty bounds.
     */
    private float radius;
    private OnSliderChangeListener sliderListener;

    public ColorDiscWidget(final Context context) {
        this(context, null);
    }

    public ColorDiscWidget(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.styleWidgetColorDisc);
    }

    public ColorDiscWidget(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorDisc, defStyle, 0);
        final int thumbResId = a.getResourceId(R.styleable.ColorDisc_colorDiscThumb, 0);
        // The thumb is required, so a style without it fails at construction.
        if (thumbResId == 0) {
            throw new IllegalArgumentException("Missing colorDiscThumb attribute");
        }
        final int ringColor = a.getColor(R.styleable.ColorDisc_colorDiscRingColor, Color.WHITE);
        // The stroke width defaults to 3dp in whole pixels. It sets the ring width and also
        // shrinks the usable disc radius by half its size.
        strokeWidth = a.getDimensionPixelSize(R.styleable.ColorDisc_colorDiscStrokeWidth, DensityUtils.dpToPixelsRounded(3f));
        a.recycle();

        final Resources res = context.getResources();
        discDrawable = res.getDrawable(R.drawable.color_disc);

        thumbDrawable = res.getDrawable(thumbResId);
        thumbWidth = thumbDrawable == null ? 0 : thumbDrawable.getIntrinsicWidth();
        thumbHeight = thumbDrawable == null ? 0 : thumbDrawable.getIntrinsicHeight();

        ringPaint = new Paint();
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(strokeWidth);

        // The hsv array starts all zero, which is black, so white always differs here. It gives
        // hue 0, saturation 0 and value 1, which puts the thumb at the center.
        setColor(Color.WHITE);
        updateThumbPosition();
    }

    @Override
    protected boolean verifyDrawable(final Drawable who) {
        // Accepting the thumb here lets the invalidateDrawable calls in selectPoint redraw the
        // thumb's dirty area.
        return who == thumbDrawable || super.verifyDrawable(who);
    }

    /**
     * The y difference is flipped so that up is positive, matching the counterclockwise angle
     * convention. Only hue and saturation change, and value is kept.
     */
    public void selectPoint(final float x, final float y) {
        final float deltaX = x - centerX;
        final float deltaY = centerY - y;
        hsv[0] = computeAngle(deltaX, deltaY);
        hsv[1] = computeSaturation(deltaX, deltaY);

        // The first call invalidates the old thumb area and the second the new one, so both the
        // old and new positions are redrawn.
        invalidateDrawable(thumbDrawable);
        updateThumbPosition();
        invalidateDrawable(thumbDrawable);
    }

    /**
     * This returns degrees counterclockwise from the positive x axis. For example, (-1, 1) gives
     * atan -45 plus 180, which is 135, and (1, -1) gives -45 plus 360, which is 315. A point
     * straight right, (1, 0), yields 360, not 0.
     */
    private float computeAngle(final float deltaX, final float deltaY) {
        float angle = 0f;

        // A vertical offset is handled apart to avoid dividing by zero. The exact center gives 0.
        if (deltaX == 0) {
            if (deltaY > 0) {
                angle = 90f;
            } else if (deltaY < 0) {
                angle = 270f;
            }
        } else {
            final double atan = Math.atan(deltaY / deltaX);
            angle = (float) (atan / Math.PI) * 180f;

            if (deltaX > 0) {
                if (deltaY <= 0) {
                    angle += 360f;
                }
            } else {
                angle += 180f;
            }
        }

        return angle;
    }

    private float computeSaturation(final float deltaX, final float deltaY) {
        final float length = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        // The distance is divided by the inner radius, radius minus half the stroke using integer
        // halving, then clamped to [0, 1]. With radius 97 and stroke 6 the inner radius is 94, so
        // a touch 47 px out gives 0.5, and anything outside the disc gives 1.
        return Math.max(Math.min(length / (radius - (strokeWidth / 2)), 1f), 0f);
    }

    public void setColor(final int color) {
        // The conversion is skipped when the current hsv already produces this exact ARGB color,
        // so hue and saturation stay as they are.
        if (Color.HSVToColor(hsv) != color) {
            Color.colorToHSV(color, hsv);
            updateThumbPosition();
            invalidate();
        }
    }

    /**
     * out must have room for at least three floats.
     */
    public void getHsv(final float[] out) {
        out[0] = hsv[0];
        out[1] = hsv[1];
        out[2] = hsv[2];
    }

    public void setHsvValue(final float value) {
        setHsvComponents(hsv[0], hsv[1], value);
    }

    public void setHsv(final float[] newHsv) {
        setHsvComponents(newHsv[0], newHsv[1], newHsv[2]);
    }

    public void setHsvComponents(final float h, final float s, final float v) {
        // Each component is clamped to its range before it is stored. Redrawing happens only when
        // an input differs from the stored value.
        if (hsv[0] != h || hsv[1] != s || hsv[2] != v) {
            hsv[0] = Math.min(Math.max(h, 0), 360);
            hsv[1] = Math.min(Math.max(s, 0), 1);
            hsv[2] = Math.min(Math.max(v, 0), 1);
            updateThumbPosition();
            invalidate();
        }
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    public void setSliderListener(final OnSliderChangeListener listener) {
        sliderListener = listener;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        // The view is square, using the smaller offered dimension, and resolveSize then applies
        // each spec's mode.
        final int size = Math.min(w, h);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // The view's state, including the pressed state set by onTouchEvent, is forwarded so
        // stateful disc and thumb drawables can change appearance.
        applyStateTo(discDrawable);
        applyStateTo(thumbDrawable);

        invalidate();
    }

    private void applyStateTo(final Drawable drawable) {
        if (drawable != null && drawable.isStateful()) {
            drawable.setState(getDrawableState());
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        final int contentWidth = w - (paddingRight + paddingLeft);
        final int contentHeight = h - (paddingBottom + paddingTop);
        // For example, w=300 and h=200 with no padding give size 200, left 50, top 0 and center
        // (150, 100). With a 6 px stroke the radius is 97, so the ring's outer edge lands on the
        // square's edge.
        final int size = Math.min(contentWidth, contentHeight);

        final int left = paddingLeft + ((contentWidth - size) / 2);
        final int top = paddingTop + ((contentHeight - size) / 2);

        centerX = left + (size / 2);
        centerY = top + (size / 2);
        radius = (size - strokeWidth) / 2f;

        // The disc is inset by one pixel less than the stroke on each side so that its rim sits
        // under the ring.
        final int inset = strokeWidth - 1;

        discDrawable.setBounds(left + inset, top + inset, left + size - inset, top + size - inset);
        updateThumbPosition();
    }

    private void updateThumbPosition() {
        // Before layout, or when the content area is too small, the thumb gets empty bounds and
        // draws nothing.
        if (radius <= 0) {
            thumbDrawable.setBounds(0, 0, 0, 0);
        } else {
            // For example, with radius 97, stroke 6, s=0.5 and h=90, the distance is 47. The thumb
            // is then centered 47 px above the center, because screen y grows downward and the
            // sine is subtracted.
            final float distance = (radius - (strokeWidth / 2)) * hsv[1];
            final double radians = Math.PI * hsv[0] / 180f;

            final int left = centerX + (int) Math.round(distance * Math.cos(radians)) - (thumbWidth / 2);
            final int top = centerY - (int) Math.round(distance * Math.sin(radians)) - (thumbHeight / 2);

            thumbDrawable.setBounds(left, top, left + thumbWidth, top + thumbHeight);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The circular clip is scoped by save and restore so the ring drawn afterwards is not cut
        // off. Half of its stroke lies outside the radius.
        canvas.save();

        clipPath.reset();
        clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        drawDisc(canvas);
        drawValueShade(canvas);
        drawThumb(canvas);

        canvas.restore();

        drawRing(canvas);
    }

    private void drawDisc(final Canvas canvas) {
        discDrawable.draw(canvas);
    }

    private void drawValueShade(final Canvas canvas) {
        float val = hsv[2];
        if (val < 1) {
            // The overlay alpha is (1 - sqrt(v)) * 255. For example, v=0.25 gives 0.5, which
            // rounds to 128, and v=0 gives opaque black. A value of 1 draws no overlay.
            final int alpha = Math.round((1 - (float) Math.pow(val, 0.5)) * 255);
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
        }
    }

    private void drawThumb(final Canvas canvas) {
        thumbDrawable.draw(canvas);
    }

    private void drawRing(final Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, ringPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The color is saved at the start of each gesture so that a cancel can roll back to
            // it.
            System.arraycopy(hsv, 0, hsvBackup, 0, 3);
        }
        // Every action, CANCEL included, first moves the thumb to the event point. CANCEL then
        // overwrites that with the backup.
        selectPoint(event.getX(), event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                notifyListener(TouchPhase.DOWN, hsv);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                notifyListener(TouchPhase.UP, hsv);
                break;
            case MotionEvent.ACTION_CANCEL:
                // The restore goes through setHsv, which clamps the values, moves the thumb back
                // and redraws.
                setHsv(hsvBackup);
                setPressed(false);
                notifyListener(TouchPhase.CANCEL, hsvBackup);
                break;
            case MotionEvent.ACTION_MOVE:
                notifyListener(TouchPhase.MOVE, hsv);
                break;
            default:
        }
        // Handle all touch events.
        return true;
    }

    /**
     * values must hold at least three floats in h, s, v order. CANCEL passes the restored backup
     * here, not the live array.
     */
    protected void notifyListener(final TouchPhase phase, final float[] values) {
        if (sliderListener != null) {
            sliderListener.onSliderChanged(this, phase, values[0], values[1], values[2]);
        }
    }

    /**
     * A callback for when the disc's thumb is moved.
     */
    public interface OnSliderChangeListener {
        /**
         * A callback when the slider is moved.
         *
         * @param widget the widget the thumb is moved on
         * @param phase  the phase of the touch gesture
         * @param h      the hue component of the color (0 .. 360)
         * @param s      the saturation component of the color (0 .. 1)
         * @param v      the value/lightness component of the color (0 .. 1)
         */
        public void onSliderChanged(ColorDiscWidget widget, TouchPhase phase, float h, float s, float v);
    }
}
