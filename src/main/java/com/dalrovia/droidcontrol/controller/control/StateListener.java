/*
 * Callback that ControlState runs on each registered listener after changes.
 */
package com.dalrovia.droidcontrol.controller.control;

public interface StateListener {
    void onStateChanged(ControlState<?> state, boolean remote);
}
