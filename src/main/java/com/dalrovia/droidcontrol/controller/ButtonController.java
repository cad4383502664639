/*
 * Builds a press-and-hold button for a button control. The down sequence is sent when a touch
 * starts and the up sequence when it ends, both through the inherited connection. The pressed look
 * is set by hand, because this touch listener consumes the events itself. The label can be
 * replaced by an override, and its size is scaled by the app's font size percentage.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.ButtonConfig;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.widget.ButtonWidget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ButtonController extends ConnectedController<ButtonConfig> {

    private static final Logger logger = LoggerFactory.getLogger("ButtonController");

    ButtonController(Realm realm, ButtonConfig config) {
        super(realm, config);
    }

    @Override
    public View createView(final Context context, Resources.Theme theme, RoomLayout roomLayout) {
        ButtonWidget buttonView = new ButtonWidget(context);
        buttonView.setText(resolveLabel(config.getLabel()).getLocalized());
        // The font size setting is a percentage, so 80 turns a 20 px size into 16 px.
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonView.getTextSize() * AppSettings.getActiveFontSize() / 100f);
        // Raw touch events are used instead of clicks, so the down sequence fires as soon as the
        // finger lands and not only on release.
        buttonView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v == null) {
                    logger.error("View is null!");
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        connection.processEvents(config.getButtonDownSequence());
                        v.setPressed(true);
                        // Returning true on ACTION_DOWN keeps this view receiving the rest of the
                        // gesture, including the matching up or cancel.
                        return true;
                    case MotionEvent.ACTION_UP:
                        connection.processEvents(config.getButtonUpSequence());
                        v.setPressed(false);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled touch ends a hold: the up sequence stops what the down
                        // sequence started; a button that acts only on release sends nothing.
                        if (!config.getButtonDownSequence().isEmpty()) {
                            connection.processEvents(config.getButtonUpSequence());
                        }
                        v.setPressed(false);
                        return true;
                    default:
                        // Moves and all other actions are not consumed.
                        return false;
                }
            }
        });

        buttonView.setFocusable(true);
        return buttonView;
    }
}
