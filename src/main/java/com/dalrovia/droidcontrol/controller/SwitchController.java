/*
 * Shows an on/off toggle that writes to a SwitchState on click and mirrors that state back
 * whenever it changes.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.SwitchConfig;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.state.SwitchState;
import com.dalrovia.droidcontrol.widget.ToggleSwitch;

/**
 * The StatefulController constructor registers this controller on the state, so onStateChanged may
 * run before createView. The null checks cover that case.
 */
class SwitchController extends StatefulController<SwitchConfig, SwitchState> {
    private ToggleSwitch switchWidget;

    SwitchController(SwitchConfig config, SwitchState state) {
        super(config, state);
    }

    @Override
    public View createView(Context context, Resources.Theme theme, RoomLayout roomLayout) {
        switchWidget = new ToggleSwitch(context);

        switchWidget.setText(resolveLabel(config.getLabel()).getLocalized());

        int textScale = AppSettings.getActiveFontSize();
        switchWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * switchWidget.getTextSize() / 100);

        switchWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != null) {
                    // Requests the opposite of what the widget shows. The checked mark only
                    // follows once onStateChanged applies the new state.
                    state.setSwitchOn(!switchWidget.isChecked());
                }
            }
        });

        switchWidget.setFocusable(true);

        return switchWidget;
    }

    @Override
    public void onStateChanged(ControlState<?> state, boolean serverUpdate) {
        // Reads the controller's own state, not the argument, which may be any ControlState.
        if (this.state != null && switchWidget != null) {
            switchWidget.setChecked(this.state.isSwitchOn());
        }
    }
}
