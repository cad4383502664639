/*
 * Pairs a toggle with a slider in one widget and keeps both in a SliderSwitchState. Clicks flip
 * the switch value, slider moves are throttled into the slider value, and onStateChanged copies
 * both values back to the widget. The switch is always synced, while the slider position is left
 * alone during a drag so the finger keeps control of the handle.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.SliderSwitchConfig;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.state.SliderSwitchState;
import com.dalrovia.droidcontrol.widget.SliderSwitchWidget;
import com.dalrovia.droidcontrol.widget.SliderWidget;
import com.dalrovia.droidcontrol.widget.TouchPhase;

/**
 * A controller for drawing a control with a button and a value slider.
 * The button can be programmed to toggle between two states.
 */
class SliderSwitchController extends StatefulController<SliderSwitchConfig, SliderSwitchState> {
    private SliderSwitchWidget sliderSwitch;
    private boolean dragging;

    SliderSwitchController(SliderSwitchConfig config, SliderSwitchState state) {
        super(config, state);
    }

    @Override
    public View createView(Context context, Resources.Theme theme, RoomLayout roomLayout) {
        sliderSwitch = new SliderSwitchWidget(context);

        sliderSwitch.setText(resolveLabel(config.getLabel()).getLocalized());

        int textScale = AppSettings.getActiveFontSize();
        sliderSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * sliderSwitch.getTextSize() / 100);

        sliderSwitch.setBackgroundOverlay(config.getSliderSymbols());

        // The new value is the inverse of what the widget shows now. The widget itself changes
        // when onStateChanged applies the state.
        sliderSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != null) {
                    state.setSwitchOn(!sliderSwitch.isChecked());
                }
            }
        });

        sliderSwitch.setSliderListener(new SliderWidget.SliderListener() {
            private final SliderThrottle throttle = new SliderThrottle(config);

            @Override
            public void onSliderChanged(SliderWidget widget, TouchPhase touchPhase, float position) {
                // Updated on every touch phase, including phases the throttle drops, so
                // onStateChanged knows whether a finger is down.
                dragging = touchPhase.isActive();

                if (throttle.shouldSend(touchPhase) && state != null) {
                    state.setSliderValue(position);
                }
            }
        });

        sliderSwitch.setFocusable(true);

        // Each new view starts as not dragging, whatever the previous view last reported.
        dragging = false;

        return sliderSwitch;
    }

    @Override
    public void onStateChanged(ControlState<?> state, boolean serverUpdate) {
        if (sliderSwitch != null && this.state != null) {
            sliderSwitch.setChecked(this.state.isSwitchOn());

            if (!dragging) {
                sliderSwitch.setSliderPosition((float) this.state.getSliderValue());
            }
        }
    }
}
