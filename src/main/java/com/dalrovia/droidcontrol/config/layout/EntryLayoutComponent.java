package com.dalrovia.droidcontrol.config.layout;

/**
 * Abstract base class for layout components with a single child component.
 * 
 *
 * @param <C> the entry constraints type
 */
public abstract class EntryLayoutComponent<C extends LayoutConstraints> extends LayoutComponent {
  private LayoutEntry<C> entry;

  /**
   * A null entry is allowed, and the getters then return null. A non-null entry throws if it
   * already has a parent.
   */
  protected EntryLayoutComponent(LayoutEntry<C> entry) {
    if (entry != null) {
      this.entry = entry;
      entry.setParent(this);
    }
  }
  
  public LayoutComponent getComponent() {
    return entry == null ? null : entry.getComponent();
  }

  public C getConstraints() {
    return entry == null ? null : entry.getConstraints();
  }
}
