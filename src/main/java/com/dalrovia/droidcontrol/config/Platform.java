/*
 * Plain enum with two values, ANDROID and IOS, and no data.
 */
package com.dalrovia.droidcontrol.config;

public enum Platform {
	
	ANDROID, IOS;
}
