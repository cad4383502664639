package com.dalrovia.droidcontrol.controller;

import android.os.Handler;
import android.os.Message;

import com.dalrovia.droidcontrol.widget.SliderWidget;
import com.dalrovia.droidcontrol.widget.TouchPhase;
import com.dalrovia.handler.WeakHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * While the slider is held, ticks accumulate its deflection, and each whole unit fires onSnap with
 * the direction. Subclasses decide what a step does.
 */
abstract class SnapperTimer {
    private static final Logger LOG = LoggerFactory.getLogger("SnapperTimer");

    /** The number of milliseconds between ticks while the slider is held. */
    private static final int TICK_DELAY = 50;
    /**
     * One unit of accumulated value equals one fired event.
     */
    private static final float SIGN_THRESHOLD = 1;

    private final SliderWidget slider;
    private final Handler handler = new SnapperHandler(this);
    private final int sendInterval;     // The amount of time in ms between send events

    private float pendingValue = 0;     // A floating-point value containing information on the current state and sign
    private boolean hasSent;

    public SnapperTimer(SliderWidget slider, int sendInterval) {
        // Zero would divide by zero in tick, and a negative value would reverse the direction.
        if (sendInterval <= 0) {
            throw new IllegalArgumentException();
        }

        this.slider = slider;
        this.sendInterval = sendInterval;
    }

    public void onTouch(TouchPhase touchPhase) {
        switch (touchPhase) {
            case DOWN:
                // Start touching
                start();
                break;

            case MOVE:
                // Ignore movement
                break;

            case CANCEL:
            case UP_CLICK:
                // Release without delivering any pending action
                stop(false);
                break;

            case UP:
                // Release and deliver any pending action
                stop(true);
                break;

            default:
                throw new IllegalStateException();
        }
    }

    private void start() {
        pendingValue = 0;
        hasSent = false;
        // The first tick runs at once, so a full deflection with an interval of 50 or less fires
        // on touch down.
        tick();                         // Process the first tick immediately
    }

    private void stop(boolean deliverPending) {
        handler.removeCallbacksAndMessages(null);
        // A short hold that never reached the threshold still fires once on release, unless an
        // event was already fired during this touch.
        if (deliverPending && !hasSent && pendingValue != 0) {
            fire();                     // Deliver the pending event on release
        }
    }

    void tick() {
        // Let the distance between center and finger position determine the up or down speed.
        float distanceFromCenter = 2 * slider.getSliderPosition() - 1;  // Goes from -1 to 1, center = 0
        // At full deflection, one event is fired per sendInterval.
        float delta = distanceFromCenter * TICK_DELAY / sendInterval;

        // Reset the value if the sign transitions to the other side of 0.
        if ((pendingValue < 0 && delta > 0) || (pendingValue > 0 && delta < 0)) {
            // Reversing direction throws away progress made toward the old direction.
            pendingValue = 0;
        }
        pendingValue += delta;

        // Fire off any pending actions.
        if (Math.abs(pendingValue) >= SIGN_THRESHOLD) {
            fire();

            // Subtract the fired event from the pending value, retaining the information about partial keypresses.
            pendingValue -= Math.signum(pendingValue) * SIGN_THRESHOLD;

            // If the value still exceeds the threshold, the sendInterval is too low; drop the excess.
            if (Math.abs(pendingValue) >= SIGN_THRESHOLD) {
                LOG.warn("Snapper value overflow; sendInterval is too low");

                pendingValue = 0;
            }
        }

        scheduleNext();
    }

    private void fire() {
        // Called only while pendingValue is nonzero, so its sign gives the direction.
        boolean on = pendingValue > 0;
        onSnap(on);
        hasSent = true;
    }

    protected abstract void onSnap(boolean on);

    private void scheduleNext() {
        // Schedule the next tick.
        handler.sendEmptyMessageDelayed(0, TICK_DELAY);
    }

    private static class SnapperHandler extends WeakHandler<SnapperTimer> {
        SnapperHandler(SnapperTimer target) {
            super(target);
        }

        @Override
        protected void onMessage(SnapperTimer target, Message msg) {
            target.tick();
        }
    }
}
