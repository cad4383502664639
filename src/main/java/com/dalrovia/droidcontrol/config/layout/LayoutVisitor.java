package com.dalrovia.droidcontrol.config.layout;

/**
 * Visitor interface for control page layout components. An implementing visitor
 * is passed to {@link LayoutComponent#accept(LayoutVisitor)}, which calls back
 * the visit overload matching the component type.
 * Implementations that handle only some of the component types may sub-class
 * {@link BaseLayoutVisitor}.
 * 
 *
 * @param <V> the type returned by the visitor
 */
public interface LayoutVisitor<V> {
  /**
   * There is one overload per concrete component type. A new component type needs an overload here
   * and in every implementation.
   */
  V visit(PageComponent component);
  V visit(GridComponent component);
  V visit(SqueezeComponent component);
  V visit(ControlComponent component);
}
