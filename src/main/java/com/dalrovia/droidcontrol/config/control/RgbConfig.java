/*
 * Holds the settings of an RGB control: an action list for color changes with one expression per
 * channel, an optional switch with its own action list and expression, a slider send interval, and
 * two display flags. It exposes a fixed set of four variables (red, green, blue and switch) as
 * both the readable and the modifiable variables. A copy under a new id rebuilds the action lists
 * and stores the simplified form of each expression. Expression setters fire property changes; the
 * other setters only assign.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.VariableRef;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link ControlConfig} implementation for RGB controls.
 * 
 *
 */
public class RgbConfig extends ControlConfig {
  /**
   * The constructor stores whatever interval it is given; this constant is a value callers can
   * pass.
   */
  public static final int DEFAULT_SLIDER_SEND_INTERVAL = 200;
  
  public static final VariableRef VAR_RED_VALUE = var("red");
  public static final VariableRef VAR_GREEN_VALUE = var("green");
  public static final VariableRef VAR_BLUE_VALUE = var("blue");
  public static final VariableRef VAR_SWITCH_VALUE = var("switch");

  /**
   * Built once from the four references and wrapped as unmodifiable, so callers of getVariables
   * cannot add or remove entries. The HashSet uses VariableRef's equals and hashCode to decide
   * membership.
   */
  public static final Set<VariableRef> VARIABLES = Collections.unmodifiableSet(new HashSet<>(
      Arrays.asList(VAR_RED_VALUE, VAR_GREEN_VALUE, VAR_BLUE_VALUE, VAR_SWITCH_VALUE)));

  private ActionList rgbSequence;
  private Expression redExpression;
  private Expression greenExpression;
  private Expression blueExpression;
  /**
   * A value of zero makes isSliderSendOnReleaseOnly return true; any other value, e.g. the default
   * 200, makes it false.
   */
  private int sliderSendInterval;
  /**
   * An empty list means hasSwitch reports no switch.
   */
  private ActionList switchSequence;
  private Expression switchExpression;
  private boolean showColorIndicator;
  private boolean showColorPresets;

  /**
   * Every action list and expression passes through protectNull; the interval and the two flags
   * are stored as given.
   */
  public RgbConfig(String id, LocalizedString label, ActionList rgbSequence,
      Expression redExpression, Expression greenExpression, Expression blueExpression,
      int sliderSendInterval, ActionList switchSequence, Expression switchExpression,
      boolean showColorIndicator, boolean showColorPresets) {
    super(id, label);
    
    this.rgbSequence = protectNull(rgbSequence);
    this.redExpression = protectNull(redExpression);
    this.greenExpression = protectNull(greenExpression);
    this.blueExpression = protectNull(blueExpression);
    this.sliderSendInterval = sliderSendInterval;
    this.switchSequence = protectNull(switchSequence);
    this.switchExpression = protectNull(switchExpression);
    this.showColorIndicator = showColorIndicator;
    this.showColorPresets = showColorPresets;
  }

  /**
   * The expressions are not copied by reference: the copy holds whatever simplify() returns for
   * each source expression, while both action lists are rebuilt as new lists with addAll.
   */
  public RgbConfig(String id, RgbConfig config) {
    super(id, config);
    rgbSequence = new ActionList();
    rgbSequence.addAll(config.rgbSequence);
    redExpression = config.redExpression.simplify();
    greenExpression = config.greenExpression.simplify();
    blueExpression = config.blueExpression.simplify();
    sliderSendInterval = config.sliderSendInterval;
    switchSequence = new ActionList();
    switchSequence.addAll(config.switchSequence);
    switchExpression = config.switchExpression.simplify();
    showColorIndicator = config.showColorIndicator;
    showColorPresets = config.showColorPresets;
  }

  @Override
  public ControlType getControlType() {
    return ControlType.RGB;
  }

  @Override
  public <V> V accept(ControlVisitor<V> visitor) {
    return visitor.visit(this);
  }
  
  /**
   * Returns the shared unmodifiable set, the same instance for every RGB configuration.
   */
  @Override
  public Set<VariableRef> getVariables() {
    return VARIABLES;
  }
  
  /**
   * All four variables count as modifiable, so this returns the same set as getVariables.
   */
  @Override
  public Set<VariableRef> getModifiableVariables() {
    return VARIABLES;
  }

  public ActionList getRgbSequence() {
    return rgbSequence;
  }

  public void setRgbSequence(ActionList rgbSequence) {
    this.rgbSequence = rgbSequence;
  }

  public Expression getRedExpression() {
    return redExpression;
  }

  public void setRedExpression(Expression redExpression) {
    final Expression oldRedExpression = this.redExpression;
    this.redExpression = redExpression;
    
    firePropertyChange("redExpression", oldRedExpression, redExpression);
  }

  public Expression getGreenExpression() {
    return greenExpression;
  }

  public void setGreenExpression(Expression greenExpression) {
    final Expression oldGreenExpression = this.greenExpression;
    this.greenExpression = greenExpression;
    
    firePropertyChange("greenExpression", oldGreenExpression, greenExpression);
  }

  public Expression getBlueExpression() {
    return blueExpression;
  }

  public void setBlueExpression(Expression blueExpression) {
    final Expression oldBlueExpression = this.blueExpression;
    this.blueExpression = blueExpression;
    
    firePropertyChange("blueExpression", oldBlueExpression, blueExpression);
  }
  
  public int getSliderSendInterval() {
    return sliderSendInterval;
  }
  
  public void setSliderSendInterval(int interval) {
    this.sliderSendInterval = interval;
  }
  
  /**
   * Derived from the interval rather than stored: with sliderSendInterval 0 it returns true, and
   * with 200 it returns false.
   */
  public boolean isSliderSendOnReleaseOnly() {
    return sliderSendInterval == 0;
  }

  /**
   * The switch exists exactly when switchSequence holds at least one action, so setting an empty
   * list through setSwitchSequence turns this check false.
   */
  public boolean hasSwitch() {
    return !switchSequence.isEmpty();
  }
  
  public ActionList getSwitchSequence() {
    return switchSequence;
  }
  
  /**
   * Pass a non-null list, because hasSwitch calls isEmpty on it; no property change is fired.
   */
  public void setSwitchSequence(ActionList switchSequence) {
    this.switchSequence = switchSequence;
  }
  
  public Expression getSwitchExpression() {
    return switchExpression;
  }
  
  public void setSwitchExpression(Expression switchExpression) {
    final Expression oldSwitchExpression = this.switchExpression;
    this.switchExpression = switchExpression;
    
    firePropertyChange("switchExpression", oldSwitchExpression, switchExpression);
  }
  
  public boolean isShowColorIndicator() {
    return showColorIndicator;
  }
  
  public void setShowColorIndicator(boolean showColorIndicator) {
    this.showColorIndicator = showColorIndicator;
  }
  
  public boolean isShowColorPresets() {
    return showColorPresets;
  }
  
  public void setShowColorPresets(boolean showColorPresets) {
    this.showColorPresets = showColorPresets;
  }

  @Override
  public String toString() {
    return "RGB " + super.toString();
  }
}
