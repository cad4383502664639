/*
 * Holds the four margins shared by every kind of layout constraint. Each margin starts at zero,
 * and each change is reported as its own property event.
 */
package com.dalrovia.droidcontrol.config.layout;

import com.dalrovia.droidcontrol.config.BaseConfig;

/**
 * Abstract base class for layout entry constraints.
 * 
 *
 */
public abstract class LayoutConstraints extends BaseConfig {
  private int marginLeft;
  private int marginTop;
  private int marginRight;
  private int marginBottom;

  protected LayoutConstraints() {
  }

  /**
   * Delegates to the four setters in the order left, top, right, bottom, so observers receive four
   * events in that order rather than one combined event.
   */
  public void setMargins(int left, int top, int right, int bottom) {
    setMarginLeft(left);
    setMarginTop(top);
    setMarginRight(right);
    setMarginBottom(bottom);
  }

  public int getMarginLeft() {
    return marginLeft;
  }

  public void setMarginLeft(int marginLeft) {
    // The old value is read before assignment so the event carries both old and new margins.
    Integer oldMarginLeft = this.marginLeft;
    this.marginLeft = marginLeft;
    
    firePropertyChange("marginLeft", oldMarginLeft, marginLeft);
  }

  public int getMarginTop() {
    return marginTop;
  }

  public void setMarginTop(int marginTop) {
    Integer oldMarginTop = this.marginTop;
    this.marginTop = marginTop;
    
    firePropertyChange("marginTop", oldMarginTop, marginTop);
  }

  public int getMarginRight() {
    return marginRight;
  }

  public void setMarginRight(int marginRight) {
    Integer oldMarginRight = this.marginRight;
    this.marginRight = marginRight;

    firePropertyChange("marginRight", oldMarginRight, marginRight);
  }

  public int getMarginBottom() {
    return marginBottom;
  }

  public void setMarginBottom(int marginBottom) {
    Integer oldMarginBottom = this.marginBottom;
    this.marginBottom = marginBottom;

    firePropertyChange("marginBottom", oldMarginBottom, marginBottom);
  }
}
