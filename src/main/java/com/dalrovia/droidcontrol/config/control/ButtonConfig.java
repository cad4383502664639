/*
 * Holds a button control's two action lists, one for the down event and one for the up event, on
 * top of the id and label kept by StatelessControlConfig. It can be built from values or copied
 * from another button configuration under a new id.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.LocalizedString;

/**
 * {@link ControlConfig} implementation for button controls.
 * 
 *
 */
public class ButtonConfig extends StatelessControlConfig {
  private ActionList buttonDownSequence;
  protected ActionList buttonUpSequence;

  /**
   * Note the argument order: the up sequence comes before the down sequence. Both pass through
   * protectNull.
   */
  public ButtonConfig(String id, LocalizedString label, ActionList buttonUpSequence,
      ActionList buttonDownSequence) {
    super(id, label);
    this.buttonUpSequence = protectNull(buttonUpSequence);
    this.buttonDownSequence = protectNull(buttonDownSequence);
  }

  /**
   * The copy gets new lists filled via addAll, so editing them does not alter the source's lists.
   */
  public ButtonConfig(String id, ButtonConfig config) {
    super(id, config);
    buttonDownSequence = new ActionList();
    buttonDownSequence.addAll(config.buttonDownSequence);
    buttonUpSequence = new ActionList();
    buttonUpSequence.addAll(config.buttonUpSequence);
  }

  @Override
  public ControlType getControlType() {
    return ControlType.BUTTON;
  }
  
  @Override
  public <V> V accept(ControlVisitor<V> visitor) {
    return visitor.visit(this);
  }
  
  @Override
  public String toString() {
    return "Button " + super.toString();
  }
  
  public ActionList getButtonUpSequence() {
    return buttonUpSequence;
  }

  public void setButtonUpSequence(ActionList buttonUpSequence) {
    this.buttonUpSequence = buttonUpSequence;
  }

  public ActionList getButtonDownSequence() {
    return buttonDownSequence;
  }

  public void setButtonDownSequence(ActionList buttonDownSequence) {
    this.buttonDownSequence = buttonDownSequence;
  }
}
