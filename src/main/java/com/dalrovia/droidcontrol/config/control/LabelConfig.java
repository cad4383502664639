/*
 * Describes a label control that carries only the id and label kept by StatelessControlConfig,
 * adding its control type, visitor dispatch and a text form prefixed with "Label ".
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.LocalizedString;

/**
 * {@link ControlConfig} implementation for label controls.
 * 
 *
 */
public class LabelConfig extends StatelessControlConfig {
  public LabelConfig(String id, LocalizedString label) {
    super(id, label);
  }

  public LabelConfig(String id, LabelConfig config) {
    super(id, config);
  }

  @Override
  public ControlType getControlType() {
    return ControlType.LABEL;
  }

  @Override
  public <V> V accept(ControlVisitor<V> visitor) {
    return visitor.visit(this);
  }

  @Override
  public String toString() {
    return "Label " + super.toString();
  }
}
