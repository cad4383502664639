/*
 * Decides which slider touch events become value writes, set up from either an RGB or a slider
 * config.
 */
package com.dalrovia.droidcontrol.controller;

import android.os.SystemClock;

import com.dalrovia.droidcontrol.config.control.RgbConfig;
import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.widget.TouchPhase;

class SliderThrottle {
    private final boolean sendOnMove;
    private final int sendInterval;
    private long lastSendTime = -1;

    public SliderThrottle(RgbConfig config) {
        sendOnMove = !config.isSliderSendOnReleaseOnly();
        sendInterval = config.getSliderSendInterval();
    }

    public SliderThrottle(SliderConfig config) {
        sendOnMove = !config.isSliderSendOnReleaseOnly();
        sendInterval = config.getSliderSendInterval();
    }

    /**
     * DOWN, CANCEL and UP_CLICK never send. For MOVE and UP, a phase that is not active always
     * sends. An active phase sends only if sending on move is enabled and the interval has passed.
     */
    public boolean shouldSend(TouchPhase touchPhase) {
        boolean send = false;

        switch (touchPhase) {
            case DOWN:
            case CANCEL:
            case UP_CLICK:
                // Do not send.
                break;

            case MOVE:
            case UP:
                if (!touchPhase.isActive()) {
                    send = true;
                }
                send = rateLimit(send);
                break;

            default:
                throw new IllegalStateException();
        }

        return send;
    }

    private boolean rateLimit(boolean mustSend) {
        long time = SystemClock.elapsedRealtime();
        boolean send = false;

        // Example with sendInterval 100: moves at 0, 40 and 110 ms send at 0, which is the first
        // send, and at 110, but not at 40. A forced send also restarts the interval.
        if (mustSend || (sendOnMove && (lastSendTime == -1 || time - lastSendTime >= sendInterval))) {
            send = true;
        }

        if (send) {
            lastSendTime = time;
        }

        return send;
    }
}
