package com.dalrovia.droidcontrol.config.layout;

/**
 * Known background styles for grid components.
 * 
 *
 */
public enum BackgroundStyle {
  /**
   * NONE is the default style of every new GridComponent.
   */
  NONE,
  MEDIA_CONTROL_FRAME
}
