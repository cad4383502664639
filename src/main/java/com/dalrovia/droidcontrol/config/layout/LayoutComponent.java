package com.dalrovia.droidcontrol.config.layout;

import com.dalrovia.droidcontrol.config.BaseConfig;

/**
 * Abstract base class for control page layout components.
 *
 */
public abstract class LayoutComponent extends BaseConfig {
  /**
   * Set once by attachEntry and never cleared, so a component stays bound to its first entry.
   */
  private LayoutEntry<?> parentEntry;

  protected LayoutComponent() {
  }

  /**
   * Connects this component to a given entry. A component can be attached
   * to one entry only.
   * 
   * @param entry the entry to which this component should be attached,
   *        must not be <code>null</code>
   */
  final void attachEntry(LayoutEntry<?> entry) {
    // Called from the LayoutEntry constructor, so a second entry for the same component fails
    // while it is being built.
    if (entry == null) {
      throw new IllegalArgumentException();
    } else if (this.parentEntry != null) {
      throw new IllegalStateException("layout component already attached to a parent layout entry");
    }
    this.parentEntry = entry;
  }

  /**
   * Implements the visitor pattern using the double dispatch technique. The
   * visitor's {@link LayoutVisitor#visit(ControlComponent)} method must be
   * called with <code>this</code> as the parameter, for example
   * 
   * <pre>
   * {@code
   *   public <V> V accept(LayoutVisitor<V> visitor) {
   *     return visitor.visit(this);
   *   }
   * }
   * </pre>
   * 
   * @param <V> the type produced by the visitor
   * @param visitor the visitor instance
   * @return the value produced by the visitor
   */
  public abstract <V> V accept(LayoutVisitor<V> visitor);
}
