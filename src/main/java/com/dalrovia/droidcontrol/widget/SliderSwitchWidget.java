/*
 * A slider variant that tells taps from drags. A touch moves the thumb only after travelling past
 * a threshold, and a release before that counts as a click. The SliderListener sees clicks as
 * UP_CLICK at the starting position and drags as MOVE and UP phases.
 */
package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalrovia.aycontrol.R;

public class SliderSwitchWidget extends SliderWidget {

    private boolean dragged;

    public SliderSwitchWidget(Context context) {
        this(context, null);
    }

    public SliderSwitchWidget(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.styleWidgetSliderSwitch);
    }

    public SliderSwitchWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float newPosition = touchToPosition(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                // Unlike the base slider, a press does not jump the thumb; the current position is
                // kept as the reference for the drag threshold and for cancel.
                this.downPosition = position;
                setPressed(true);
                notifyListener(TouchPhase.DOWN, newPosition);
                break;
            case MotionEvent.ACTION_UP:
                if (checkDragStarted(newPosition)) {
                    setSliderPosition(newPosition);
                    setPressed(false);
                    notifyListener(TouchPhase.UP, newPosition);
                } else {
                    // No drag has started, so the thumb stays put and the release is reported as a
                    // click.
                    clickSwitch();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (checkDragStarted(newPosition)) {
                    setSliderPosition(newPosition);
                    notifyListener(TouchPhase.MOVE, newPosition);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setSliderPosition(downPosition);
                setPressed(false);
                notifyListener(TouchPhase.CANCEL, downPosition);
                break;
        }
        return true;
    }

    private void clickSwitch() {
        performClick();
        setPressed(false);
        notifyListener(TouchPhase.UP_CLICK, downPosition);
    }

    private boolean checkDragStarted(float newPosition) {
        if (!dragged) {
            // A drag starts once the touch is more than 0.075 of the track from the start, so from
            // 0.5 it must pass 0.575 or drop below 0.425. It then stays on until the next press.
            dragged = Math.abs(newPosition - downPosition) > 0.075f;
        }
        return dragged;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // In dpad mode, centre or enter clicks the switch. Other keys, and centre or enter outside
        // dpad mode (which enters it), go to the base slider.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) && dpadMode) {
            clickSwitch();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
