/*
 * Builds a plain text label from the SqueezeBox remote config, with no input handling and no
 * state.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.SqueezeBoxRemoteConfig;

/**
 * Static control element with no onClick handler.
 */
class SqueezeBoxRemoteController extends ViewController<SqueezeBoxRemoteConfig> {

    SqueezeBoxRemoteController(SqueezeBoxRemoteConfig config) {
        super(config);
    }

    @Override
    public View createView(Context context, Resources.Theme theme, RoomLayout roomLayout) {
        TextView tv = new TextView(context);

        tv.setBackgroundColor(0x30FF0000);

        // The label text is used as configured, without resolveLabel.
        tv.setText(config.getLabel().getLocalized());

        int textScale = AppSettings.getActiveFontSize();
        // Scaled as a percentage of the TextView's default size, like the other controls.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * tv.getTextSize() / 100);

        tv.setGravity(Gravity.CENTER_VERTICAL);
        // The padding values are in pixels.
        tv.setPadding(5, 5, 5, 5);

        return tv;
    }
}
