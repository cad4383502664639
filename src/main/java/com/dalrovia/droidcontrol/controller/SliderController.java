/*
 * Shows a labelled slider, writes its position into a shared SliderState, and moves the handle
 * back into sync when the state changes elsewhere. A SliderThrottle decides which touch events are
 * written. The dragging flag keeps incoming updates from moving the handle while a finger is on
 * it.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.state.SliderState;
import com.dalrovia.droidcontrol.widget.SliderWidget;
import com.dalrovia.droidcontrol.widget.TouchPhase;

/**
 * A controller for reporting real-valued (floating-point) slider values from a {@link SliderWidget}.
 */
class SliderController extends StatefulController<SliderConfig, SliderState> {
    private SliderWidget slider;
    private boolean dragging;

    SliderController(SliderConfig config, SliderState state) {
        super(config, state);
    }

    @Override
    public View createView(Context context, Resources.Theme theme, RoomLayout roomLayout) {
        slider = new SliderWidget(context);

        slider.setText(resolveLabel(config.getLabel()).getLocalized());

        int textScale = AppSettings.getActiveFontSize();
        // The active font size acts as a percentage of the widget's default text size: 120 with a
        // 30 px default gives 36 px.
        slider.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * slider.getTextSize() / 100);

        slider.setBackgroundOverlay(config.getSliderSymbols());

        slider.setSliderListener(new SliderWidget.SliderListener() {
            // Each view gets its own throttle, so its last-send time starts fresh every time
            // createView runs.
            private final SliderThrottle throttle = new SliderThrottle(config);

            @Override
            public void onSliderChanged(SliderWidget widget, TouchPhase touchPhase, float position) {
                dragging = touchPhase.isActive();

                if (throttle.shouldSend(touchPhase) && state != null) {
                    state.setSliderValue(position);
                }
            }
        });

        slider.setFocusable(true);

        dragging = false;

        return slider;
    }

    @Override
    public void onStateChanged(ControlState<?> state, boolean serverUpdate) {
        // Reads the controller's own state rather than the argument. The update is skipped during
        // a drag so the handle is not pulled from under the finger.
        if (!dragging && this.state != null && slider != null) {
            slider.setSliderPosition((float) this.state.getSliderValue());
        }
    }
}
