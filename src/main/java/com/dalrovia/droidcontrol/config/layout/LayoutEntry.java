package com.dalrovia.droidcontrol.config.layout;

/**
 * A layout entry combines a child layout component with a set of constraints.
 * 
 *
 * @param <C> the type of the component constraints
 */
public abstract class LayoutEntry<C extends LayoutConstraints> {
  private LayoutComponent parent;
  private final LayoutComponent component;
  private final C constraints;

  /**
   * Both arguments are required. attachEntry runs last, so a component already in another entry
   * fails the constructor only after the null checks.
   */
  protected LayoutEntry(LayoutComponent component, C constraints) {
    if (component == null) {
      throw new IllegalArgumentException();
    } else if (constraints == null) {
      throw new IllegalArgumentException();
    }
    
    this.component = component;
    this.constraints = constraints;
    component.attachEntry(this);
  }

  /**
   * Links this entry to the layout component which owns it.
   * 
   * @param parent the owning layout component
   *        or <code>null</code> to detach it from the current one
   */
  final void setParent(LayoutComponent parent) {
    // Re-parenting needs an explicit detach with null first. Null is always accepted.
    if (parent != null && this.parent != null) {
      throw new IllegalStateException("layout entry already linked to a parent layout component");
    }
    this.parent = parent;
  }
  
  public LayoutComponent getComponent() {
    return component;
  }

  public C getConstraints() {
    return constraints;
  }
  
  @Override
  public String toString() {
    // For example, "Entry {comp=Squeeze, constr=SqueezeConstraints}".
    return String.format("Entry {comp=%s, constr=%s}", component, constraints);
  }
}
