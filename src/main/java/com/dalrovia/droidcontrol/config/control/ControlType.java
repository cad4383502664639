/*
 * Enumerates the kinds of control a configuration can describe, such as switches, sliders, labels
 * and viewers.
 */
package com.dalrovia.droidcontrol.config.control;

public enum ControlType {
    BLINDS,
    BUTTON,
    MEDIA_BUTTON,
    LABEL,
    RGB,
    SCENE_BUTTON,
    SIP_CALL,
    SLIDER,
    SLIDER_SWITCH,
    SNAPPER,
    SNAPPER_SWITCH,
    SQUEEZE_BOX_REMOTE,
    SWITCH,
    VALUE_DISPLAY,
    WEBCAM_VIEWER;
}
