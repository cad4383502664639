/*
 * Callback that receives the whole selection array after each accepted change.
 */
package com.dalrovia.droidcontrol.widget;

public interface SelectionListener {
    void onSelectionChanged(boolean[] checked);

}
