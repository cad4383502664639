/*
 * Places a control configuration into a page layout together with a label. It is a leaf, so
 * visitors receive it through visit(ControlComponent).
 */
package com.dalrovia.droidcontrol.config.layout;

import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.control.ControlConfig;

/**
 * Control page layout component referencing a control configuration.
 *
 */
public class ControlComponent extends LayoutComponent {
  private final ControlConfig control;
  private LocalizedString label;

  public ControlComponent(ControlConfig control, LocalizedString label) {
    this.control = control;
    this.label = label;
  }

  public ControlConfig getControl() {
    return control;
  }
  
  public LocalizedString getLabel() {
    return label;
  }

  @Override
  public <V> V accept(LayoutVisitor<V> visitor) {
    return visitor.visit(this);
  }

  /**
   * Uses the control's type name, e.g. BLINDS for a BlindsConfig.
   */
  @Override
  public String toString() {
    return control.getControlType().name();
  }
}
