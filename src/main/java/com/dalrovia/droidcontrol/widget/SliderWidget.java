/*
 * Draws a horizontal slider on a CompoundButton: a track tinted by a left-to-right gradient, the
 * button's own drawing, optional indicator overlays, and a thumb placed by a position from 0 to 1.
 * Touch maps the x coordinate to a position and reports each DOWN, MOVE, UP or CANCEL phase to a
 * SliderListener. Keys work through a dpad mode, switched by centre or enter, in which left and
 * right step the thumb and a separate thumb drawable is shown. The tinted track is rendered into a
 * bitmap when the size or gradient colors change, so drawing only copies it.
 */
package com.dalrovia.droidcontrol.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.control.IndicatorType;
import com.dalrovia.util.UiUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SliderWidget extends CompoundButton implements ScrollBlocker {
    private final static Logger LOG = LoggerFactory.getLogger("SliderWidget");

    protected float position = 0f;

    /**
     * Overlay resource ids per IndicatorType; an id of 0 comes from an unset attribute and means
     * no overlay.
     */
    private final int arrowPrimaryId;
    private final int arrowSecondaryId;
    private final int invertedArrowPrimaryId;
    private final int invertedArrowSecondaryId;
    private final int lightPrimaryId;
    private final int lightSecondaryId;
    private final int signPrimaryId;
    private final int signSecondaryId;
    private final int volumePrimaryId;
    private final int volumeSecondaryId;
    /**
     * Position at the start of the current touch, restored when the gesture is cancelled.
     */
    protected float downPosition;
    private int gradientStartColor = Color.BLACK;
    private int gradientEndColor = Color.WHITE;

    private final Drawable normalThumb;
    private final Drawable dpadThumb;
    private Drawable thumb;
    private final Drawable trackDrawable;
    /**
     * Governs both thumb placement and touch mapping, and is taken from the normal thumb only.
     */
    private final int thumbWidth;

    private final Paint trackPaint;

    private Bitmap gradientBitmap;
    private Drawable primaryOverlay;
    private Drawable secondaryOverlay;
    private SliderListener sliderListener;

    protected boolean dpadMode = false;

    public SliderWidget(Context context) {
        this(context, null);
    }

    public SliderWidget(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.styleWidgetSlider);
    }

    public SliderWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray da = context.obtainStyledAttributes(attrs, R.styleable.Slider, defStyleAttr, 0);

        this.arrowPrimaryId = da.getResourceId(R.styleable.Slider_sliderArrowPrimary, 0);
        this.arrowSecondaryId =
                da.getResourceId(R.styleable.Slider_sliderArrowSecondary, 0);
        this.invertedArrowPrimaryId =
                da.getResourceId(R.styleable.Slider_sliderInvertedArrowPrimary, 0);
        this.invertedArrowSecondaryId =
                da.getResourceId(R.styleable.Slider_sliderInvertedArrowSecondary, 0);
        this.lightPrimaryId = da.getResourceId(R.styleable.Slider_sliderLightPrimary, 0);
        this.lightSecondaryId =
                da.getResourceId(R.styleable.Slider_sliderLightSecondary, 0);
        this.signPrimaryId = da.getResourceId(R.styleable.Slider_sliderSignPrimary, 0);
        this.signSecondaryId =
                da.getResourceId(R.styleable.Slider_sliderSignSecondary, 0);
        this.volumePrimaryId = da.getResourceId(R.styleable.Slider_sliderVolumePrimary, 0);
        this.volumeSecondaryId =
                da.getResourceId(R.styleable.Slider_sliderVolumeSecondary, 0);

        this.normalThumb = da.getDrawable(R.styleable.Slider_sliderThumb);
        this.dpadThumb = da.getDrawable(R.styleable.Slider_sliderDpadThumb);
        this.thumb = normalThumb;

        this.trackDrawable = da.getDrawable(R.styleable.Slider_sliderTrack);

        da.recycle();

        int minWidth = getResources().getDimensionPixelSize(R.dimen.min_slider_width);
        // The style must supply sliderThumb; its width, raised to at least min_slider_width, is
        // fixed here for the view's lifetime.
        int drawableWidth = thumb.getIntrinsicWidth();
        this.thumbWidth = Math.max(drawableWidth, minWidth);

        this.trackPaint = new Paint();
        // MULTIPLY makes the gradient tint the track pixels beneath it instead of covering them.
        this.trackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    }

    @Override
    @Deprecated
    public void toggle() {
        // not supported by this type of button
    }

    public void setGradientColors(int startColor, int endColor) {
        // Rebuilds the track only on a real change and only when a track drawable exists.
        if (gradientStartColor != startColor || gradientEndColor != endColor) {
            gradientStartColor = startColor;
            gradientEndColor = endColor;
            if (trackDrawable != null) {
                updateTrack();
                invalidate();
            }
        }
    }

    public void setBackgroundOverlay(IndicatorType type) {
        switch (type) {
            case NONE:
                // Ids of 0 load no drawable, so NONE clears both overlays.
                setOverlayResources(0, 0);
                break;
            case ARROW:
                setOverlayResources(arrowPrimaryId, arrowSecondaryId);
                break;
            case ARROW_INVERTED:
                setOverlayResources(invertedArrowPrimaryId, invertedArrowSecondaryId);
                break;
            case LIGHT:
                setOverlayResources(lightPrimaryId, lightSecondaryId);
                break;
            case SIGN:
                setOverlayResources(signPrimaryId, signSecondaryId);
                break;
            case VOLUME:
                setOverlayResources(volumePrimaryId, volumeSecondaryId);
                break;
        }
    }

    private void setOverlayResources(int primaryId, int secondaryId) {
        primaryOverlay = loadDrawable(primaryId);
        secondaryOverlay = loadDrawable(secondaryId);
        invalidate();
    }

    private Drawable loadDrawable(int id) {
        return id == 0 ? null : getResources().getDrawable(id);
    }

    public float getSliderPosition() {
        return position;
    }

    public void setSliderPosition(float position) {
        // Clamps to 0..1, so 1.3 becomes 1 and -0.2 becomes 0. Only a changed value redraws, and
        // no listener is told.
        float pos = Math.max(0, Math.min(1, position));
        if (this.position != pos) {
            this.position = pos;
            invalidate();
        }
    }

    public void setSliderListener(SliderListener listener) {
        this.sliderListener = listener;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Stateful drawables follow the view state, so the thumb and overlays can show pressed or
        // focused looks.
        updateDrawableState(thumb);
        updateDrawableState(primaryOverlay);
        updateDrawableState(secondaryOverlay);
        invalidate();
    }

    private void updateDrawableState(Drawable drawable) {
        if (drawable != null && drawable.isStateful()) {
            drawable.setState(getDrawableState());
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        if (trackDrawable != null) {
            trackDrawable.setBounds(0, 0, width, height);
            // Reuses or replaces the bitmap for the new size before rendering the track into it.
            gradientBitmap = ensureBitmap(gradientBitmap, width, height);
            updateTrack();
        }
    }

    private Bitmap ensureBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap result = null;
        // Sizes are raised to 1 because Bitmap.createBitmap rejects zero or negative dimensions.
        int width = Math.max(1, newWidth);
        int height = Math.max(1, newHeight);
        // A bitmap is reused while each side lies between the needed size and twice it. So 400x100
        // serves 300x80, but it is replaced for 150x80 or 500x100.
        if (bitmap == null || bitmap.getWidth() < width || bitmap.getWidth() > (width * 2) ||
                bitmap.getHeight() < height || bitmap.getHeight() > (height * 2)) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            try {
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                LOG.error("Ran out of memory!");
                UiUtils.showOutOfMemoryToast(getContext());
            }
        } else {
            result = bitmap;
        }
        return result;
    }

    private void updateTrack() {
        if (gradientBitmap != null) {
            Canvas canvas = new Canvas(gradientBitmap);
            trackDrawable.draw(canvas);
            // Tint the track with a horizontal gradient between the paddings
            float left = getPaddingLeft() + 0f;
            int right = getWidth() - getPaddingRight();
            float right2 = right - 0f;
            Shader shader = new LinearGradient(
                    left, 0, right2, 0,
                    gradientStartColor, gradientEndColor,
                    Shader.TileMode.CLAMP);
            trackPaint.setShader(shader);
            canvas.drawPaint(trackPaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Order matters: the track bitmap goes first, then the button's own drawing and the
        // overlays, with the thumb last on top.
        if (gradientBitmap != null) {
            canvas.drawBitmap(gradientBitmap, 0, 0, null);
        }
        super.draw(canvas);
        drawOverlay(canvas, primaryOverlay);
        drawOverlay(canvas, secondaryOverlay);
        drawThumb(canvas);
    }

    private void drawOverlay(Canvas canvas, Drawable drawable) {
        if (drawable != null) {
            int width = getWidth();
            int height = getHeight();
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
    }

    private void drawThumb(Canvas canvas) {
        int width = getWidth();
        // With width 300, thumbWidth 60 and position 0.25, the thumb starts at round(240 * 0.25) =
        // 60. A thumb as wide as the view stays at 0.
        int offset = thumbWidth >= width ? 0 : Math.round((width - thumbWidth) * position);
        thumb.setBounds(offset, 0, offset + thumbWidth, getHeight());
        thumb.draw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float newPosition = touchToPosition(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the position from before the jump, so a cancel can put the thumb back.
                downPosition = position;
                setSliderPosition(newPosition);
                setPressed(true);
                notifyListener(TouchPhase.DOWN, newPosition);
                break;
            case MotionEvent.ACTION_UP:
                setSliderPosition(newPosition);
                setPressed(false);
                notifyListener(TouchPhase.UP, newPosition);
                break;
            case MotionEvent.ACTION_MOVE:
                setSliderPosition(newPosition);
                notifyListener(TouchPhase.MOVE, newPosition);
                break;
            case MotionEvent.ACTION_CANCEL:
                setSliderPosition(downPosition);
                setPressed(false);
                notifyListener(TouchPhase.CANCEL, downPosition);
                break;
        }
        // Returns true for every event while enabled, so the whole gesture keeps arriving here.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (!isEnabled()) {
            handled = false;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Centre and enter switch dpad mode on and off and are consumed either way.
            setDpadMode(!dpadMode);
        } else if (dpadMode) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    setDpadMode(false);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                // Up and down leave dpad mode but are not consumed, so the key stays available to
                // other handlers.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    setDpadMode(false);
                    handled = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Key steps move the thumb and notify the listener of the new position.
                    setSliderPosition(getSliderPosition() - 0.05f);
                    notifyListener(TouchPhase.UP, getSliderPosition());
                    break;
                // Each step is 0.05 of the track, clamped at both ends, and is reported as UP like
                // a finished touch.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    setSliderPosition(getSliderPosition() + 0.05f);
                    notifyListener(TouchPhase.UP, getSliderPosition());
                    break;
                default:
                    handled = super.onKeyDown(keyCode, event);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    protected float touchToPosition(float x) {
        // Centres the touch on the thumb: with thumbWidth 60 and width 300, x = 90 gives (90 - 30)
        // / 240 = 0.25. Touches within half a thumb of either edge clamp to 0 or 1, and thumbWidth
        // / 2 is integer division.
        float scaled = x - thumbWidth / 2;
        return scaled <= 0 ? 0 : scaled >= (getWidth() - thumbWidth) ? 1 : scaled / (getWidth() - thumbWidth);
    }

    protected void notifyListener(TouchPhase phase, float newPosition) {
        if (sliderListener != null) {
            sliderListener.onSliderChanged(this, phase, newPosition);
        }
    }

    protected void setDpadMode(boolean dpadMode) {
        if (this.dpadMode != dpadMode) {
            this.dpadMode = dpadMode;
            // Swaps in the dpad thumb as a visual cue, and subclasses read dpadMode to change
            // their key handling.
            this.thumb = dpadMode ? dpadThumb : normalThumb;
            invalidate();
        }
    }

    public interface SliderListener {

        void onSliderChanged(SliderWidget slider, TouchPhase phase,
                             float position);

    }

}
