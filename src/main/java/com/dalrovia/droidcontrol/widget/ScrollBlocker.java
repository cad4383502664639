package com.dalrovia.droidcontrol.widget;

/**
 * Marker for views on which the pager ignores flings and scrolls.
 */
public interface ScrollBlocker {
}
