/*
 * Chooses and configures the widget for a webcam viewer control from its configuration alone.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.WebcamViewerConfig;
import com.dalrovia.droidcontrol.widget.VideoStreamWidget;
import com.dalrovia.droidcontrol.widget.WebcamWidget;

class WebcamViewerFactory extends ViewController<WebcamViewerConfig> {

    WebcamViewerFactory(WebcamViewerConfig config) {
        super(config);
    }

    @Override
    public View createView(Context context, Resources.Theme theme, RoomLayout room) {
        // initialize widget
        View view = null;
        // A VideoStreamWidget is used only when the source is not MJPEG and the refresh interval
        // is 0; any other combination gets a WebcamWidget given the URL and that interval.
        if (isSnapshotMode()) {
            view = new VideoStreamWidget(context, config.getUrl());
        } else {
            view = new WebcamWidget(context);
            ((WebcamWidget) view).setUrl(config.getUrl());
            ((WebcamWidget) view).setRefreshInterval(config.getRefreshInterval());
        }
        return view;
    }

    private boolean isSnapshotMode() {
        return !config.isMotionJpeg() && config.getRefreshInterval() == 0;
    }
}
