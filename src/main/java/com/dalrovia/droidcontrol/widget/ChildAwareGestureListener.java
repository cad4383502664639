package com.dalrovia.droidcontrol.widget;

import android.view.GestureDetector;

/**
 * Base gesture listener for listeners that override only selected callbacks, e.g. to ignore flings and scrolls
 * that touch a {@link ScrollBlocker} child.
 */
public abstract class ChildAwareGestureListener extends GestureDetector.SimpleOnGestureListener {
}
