package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.control.ControlConfig;

/**
 * Base class for controllers that build a view from a control config. reset is a no-op hook.
 */
public abstract class ViewController<C extends ControlConfig> {

    protected final C config;
    private LocalizedString overrideLabel;

    public ViewController(C config) {
        this.config = config;
    }

    void setOverrideLabel(LocalizedString overrideLabel) {
        this.overrideLabel = overrideLabel;
    }

    // Uses the override text unless it is blank
    protected LocalizedString resolveLabel(LocalizedString defaultLabel) {
        // setOverrideLabel must be called first; the override is dereferenced without a null
        // check.
        return !this.overrideLabel.isBlank() ? this.overrideLabel : defaultLabel;
    }

    public abstract View createView(Context context, Resources.Theme theme, RoomLayout roomLayout);

    public void reset() {
    }
}
