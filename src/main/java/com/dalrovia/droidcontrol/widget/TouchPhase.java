package com.dalrovia.droidcontrol.widget;

/**
 * Phases of a touch gesture.
 */
public enum TouchPhase {
	DOWN,
	UP,
	UP_CLICK,
	MOVE,
	CANCEL;
	
	//	Whether the touch is still in progress
	public boolean isActive() {
		// Only DOWN and MOVE count as active. UP, UP_CLICK and CANCEL end the touch.
		return this == DOWN || this == MOVE;
	}
}
