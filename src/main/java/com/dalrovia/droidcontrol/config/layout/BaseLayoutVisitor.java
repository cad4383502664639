/*
 * Gives visitors a default traversal: a page or squeeze component forwards to its single child,
 * and a grid visits every entry's component. Subclasses must still implement visit for
 * ControlComponent.
 */
package com.dalrovia.droidcontrol.config.layout;

/**
 * Abstract base class for layout component visitors.
 * 
 *
 * @param <V> the visitor return type
 */
public abstract class BaseLayoutVisitor<V> implements LayoutVisitor<V> {
  
  @Override
  public V visit(PageComponent component) {
    return visitEntryComponent(component);
  }

  @Override
  public V visit(GridComponent component) {
    return visitContainer(component);
  }
  
  @Override
  public V visit(SqueezeComponent component) {
    return visitEntryComponent(component);
  }

  /**
   * Requires a child component; the result is whatever visiting that child returns.
   */
  protected V visitEntryComponent(EntryLayoutComponent<?> component) {
    return component.getComponent().accept(this);
  }

  /**
   * The children's results are discarded and null is returned, so a subclass that needs values
   * from a grid overrides this.
   */
  protected V visitContainer(LayoutContainer<?, ?> container) {
    for (final LayoutEntry<?> entry : container.getEntries()) {
      entry.getComponent().accept(this);
    }
    
    return null;
  }
}
