/*
 * Drives a spring-back slider that sends one of two action sequences while the handle is held off
 * center. SnapperTimer samples the handle position on a fixed tick and calls onSnap, which picks
 * the positive or negative sequence and hands it to the connection. The listener feeds each touch
 * phase to the timer and recentres the handle on release.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.SnapperConfig;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.widget.Slider;
import com.dalrovia.droidcontrol.widget.SliderWidget;
import com.dalrovia.droidcontrol.widget.TouchPhase;

/**
 * A controller for drawing a slider where the handle is placed at the center when it's not being touched.
 */
class SnapperController extends ConnectedController<SnapperConfig> {
    private Slider slider;

    SnapperController(Realm realm, SnapperConfig config) {
        super(realm, config);
    }

    @Override
    public View createView(Context context, Resources.Theme theme, RoomLayout roomLayout) {
        slider = new Slider(context);

        slider.setSliderPosition(0.5f);
        slider.setText(resolveLabel(config.getLabel()).getLocalized());

        int textScale = AppSettings.getActiveFontSize();
        slider.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * slider.getTextSize() / 100);

        slider.setBackgroundOverlay(config.getSliderSymbols());

        // With a send interval of 200 ms, holding the handle at the end adds 0.25 per 50 ms tick,
        // so one sequence fires every 200 ms. Above center fires the positive sequence and below
        // center the negative one.
        final SnapperTimer timer = new SnapperTimer(slider, config.getSnapperSendInterval()) {
            @Override
            protected void onSnap(boolean on) {
                sendSequence(on);
            }
        };

        slider.setSliderListener(new SliderWidget.SliderListener() {
            @Override
            public void onSliderChanged(SliderWidget widget, TouchPhase touchPhase, float position) {
                // The timer sees every phase first, so an UP can still deliver a pending action
                // before the handle is recentred.
                timer.onTouch(touchPhase);

                if (!touchPhase.isActive()) {
                    // Snap back to the starting position.
                    slider.setSliderPosition(0.5f);
                }
            }
        });

        slider.setFocusable(true);

        return slider;
    }

    private void sendSequence(boolean on) {
        ActionList actions = on ? config.getSnapperPositiveSequence() : config.getSnapperNegativeSequence();
        connection.processEvents(actions);
    }
}
