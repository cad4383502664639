/*
 * Holds the settings of a blinds control: a shared label, an indicator type, and for each of the
 * down and up sides a label plus one action list for a click and one for a long press. Instances
 * are built either from individual values or as a copy of another blinds configuration under a new
 * id, and the copy gets its own action lists and label objects. Changes to the single-label flag
 * and to the two side labels are announced through firePropertyChange. The action-list and symbol
 * setters only assign the field.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.LocalizedString;

/**
 * {@link ControlConfig} implementation for blinds controls.
 * 
 *
 */
public class BlindsConfig extends StatelessControlConfig {
  private boolean useSingleLabel;
  private IndicatorType symbols;
  private LocalizedString downLabel;
  private ActionList downClickSequence;
  private ActionList downLongPressSequence;
  private LocalizedString upLabel;
  private ActionList upClickSequence;
  private ActionList upLongPressSequence;

  /**
   * The four action lists pass through protectNull before being stored, while the labels and the
   * indicator type are stored exactly as given.
   */
  public BlindsConfig(String id, LocalizedString label,
                      boolean useSingleLabel, IndicatorType symbols,
                      LocalizedString downLabel, ActionList downClickSequence, ActionList downLongPressSequence,
                      LocalizedString upLabel, ActionList upClickSequence, ActionList upLongPressSequence) {
    super(id, label);
    
    this.useSingleLabel = useSingleLabel;
    this.symbols = symbols;
    this.downLabel = downLabel;
    this.downClickSequence = protectNull(downClickSequence);
    this.downLongPressSequence = protectNull(downLongPressSequence);
    this.upLabel = upLabel;
    this.upClickSequence = protectNull(upClickSequence);
    this.upLongPressSequence = protectNull(upLongPressSequence);
  }

  /**
   * Copies another blinds configuration under a new id. Each action list is rebuilt as a new
   * ActionList filled with addAll, and each label is built with the LocalizedString copy
   * constructor, so adding or removing actions on the copy leaves the source's lists untouched;
   * the flag and indicator type are copied by value.
   */
  public BlindsConfig(String id, BlindsConfig config) {
    super(id, config);
    useSingleLabel = config.useSingleLabel;
    symbols = config.symbols;
    downLabel = new LocalizedString(config.downLabel);
    downClickSequence = new ActionList();
    downClickSequence.addAll(config.downClickSequence);
    downLongPressSequence = new ActionList();
    downLongPressSequence.addAll(config.downLongPressSequence);
    upLabel = new LocalizedString(config.upLabel);
    upClickSequence = new ActionList();
    upClickSequence.addAll(config.upClickSequence);
    upLongPressSequence = new ActionList();
    upLongPressSequence.addAll(config.upLongPressSequence);
  }
  
  @Override
  public ControlType getControlType() {
    return ControlType.BLINDS;
  }

  @Override
  public <V> V accept(ControlVisitor<V> visitor) {
    return visitor.visit(this);
  }
  
  public boolean isUseSingleLabel() {
    return this.useSingleLabel;
  }
  
  public void setUseSingleLabel(boolean flag) {
    // The previous value is captured before the assignment so the event can carry both the old and
    // the new value.
    final Boolean oldUseSingleLabel = this.useSingleLabel;
    this.useSingleLabel = flag;
    
    firePropertyChange("useSingleLabel", oldUseSingleLabel, flag);
  }
  
  public IndicatorType getSymbols() {
    return this.symbols;
  }
  
  /**
   * No property change is fired here, unlike setUseSingleLabel and the two label setters.
   */
  public void setSymbols(IndicatorType symbols) {
    this.symbols = symbols;
  }
  
  public LocalizedString getDownLabel() {
    return this.downLabel;
  }
  
  public void setDownLabel(LocalizedString label) {
    final LocalizedString oldDownLabel = this.downLabel;
    this.downLabel = label;
    
    firePropertyChange("downLabel", oldDownLabel, label);
  }

  public ActionList getDownClickSequence() {
    return downClickSequence;
  }

  /**
   * Replaces the list reference itself without a property change; the argument is stored as given,
   * without passing through protectNull as the constructor does.
   */
  public void setDownClickSequence(ActionList downClickSequence) {
    this.downClickSequence = downClickSequence;
  }

  public ActionList getDownLongPressSequence() {
    return downLongPressSequence;
  }

  public void setDownLongPressSequence(ActionList downLongPressSequence) {
    this.downLongPressSequence = downLongPressSequence;
  }

  public LocalizedString getUpLabel() {
    return this.upLabel;
  }
  
  public void setUpLabel(LocalizedString label) {
    final LocalizedString oldUpLabel = this.upLabel;
    this.upLabel = label;
    
    firePropertyChange("upLabel", oldUpLabel, label);
  }
  
  public ActionList getUpClickSequence() {
    return upClickSequence;
  }

  public void setUpClickSequence(ActionList upClickSequence) {
    this.upClickSequence = upClickSequence;
  }

  public ActionList getUpLongPressSequence() {
    return upLongPressSequence;
  }

  public void setUpLongPressSequence(ActionList upLongPressSequence) {
    this.upLongPressSequence = upLongPressSequence;
  }

  @Override
  public String toString() {
    return "Blinds " + super.toString();
  }
}
