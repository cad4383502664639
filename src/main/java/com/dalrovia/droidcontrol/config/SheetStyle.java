/*
 * Three layout styles for a profile; Profile starts with TILES.
 */
package com.dalrovia.droidcontrol.config;

public enum SheetStyle {
	
	STATIC_SHEET,
	MOVING_SHEET,
	TILES	
};
