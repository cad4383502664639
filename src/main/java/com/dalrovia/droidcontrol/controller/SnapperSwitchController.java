/*
 * Combines a toggle with a spring-back slider, both backed by a SnapperSwitchState. Clicks flip
 * the switch value. While the handle is held off center, SnapperTimer reports a direction on each
 * send, and that direction is written into the state rather than sent as actions. The handle
 * returns to center on release, and onStateChanged syncs only the toggle.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.SnapperSwitchConfig;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.state.SnapperSwitchState;
import com.dalrovia.droidcontrol.widget.SliderSwitch;
import com.dalrovia.droidcontrol.widget.SliderWidget;
import com.dalrovia.droidcontrol.widget.TouchPhase;

/**
 * A controller for drawing a slider switch where the handle is placed at the center when it's not being touched.
 */
class SnapperSwitchController extends StatefulController<SnapperSwitchConfig, SnapperSwitchState> {
    private SliderSwitch snapperSwitch;

    SnapperSwitchController(SnapperSwitchConfig config, SnapperSwitchState state) {
        super(config, state);
    }

    @Override
    public View createView(Context context, Resources.Theme theme, RoomLayout roomLayout) {
        snapperSwitch = new SliderSwitch(context);

        snapperSwitch.setSliderPosition(0.5f);
        snapperSwitch.setText(resolveLabel(config.getLabel()).getLocalized());

        int textScale = AppSettings.getActiveFontSize();
        snapperSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * snapperSwitch.getTextSize() / 100);

        snapperSwitch.setBackgroundOverlay(config.getSliderSymbols());

        snapperSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != null) {
                    // Writes the inverse of the shown value. The widget follows once the state
                    // reports back in onStateChanged.
                    state.setSwitchOn(!snapperSwitch.isChecked());
                }
            }
        });

        // on is true when the handle is above center and false below it. At full deflection the
        // timer fires at most once per send interval.
        final SnapperTimer timer = new SnapperTimer(snapperSwitch, config.getSnapperSendInterval()) {
            @Override
            protected void onSnap(boolean on) {
                if (state != null) {
                    state.setDirection(on);
                }
            }
        };

        snapperSwitch.setSliderListener(new SliderWidget.SliderListener() {
            @Override
            public void onSliderChanged(SliderWidget widget, TouchPhase touchPhase, float position) {
                timer.onTouch(touchPhase);

                // The timer has already seen the release, so recentring here does not lose a
                // pending step.
                if (!touchPhase.isActive()) {
                    // Snap back to the starting position.
                    snapperSwitch.setSliderPosition(0.5f);
                }
            }
        });

        snapperSwitch.setFocusable(true);

        return snapperSwitch;
    }

    @Override
    public void onStateChanged(ControlState<?> state, boolean serverUpdate) {
        if (this.state != null && snapperSwitch != null) {
            snapperSwitch.setChecked(this.state.isSwitchOn());
        }
    }
}
