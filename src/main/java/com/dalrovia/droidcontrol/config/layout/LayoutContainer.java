package com.dalrovia.droidcontrol.config.layout;

import com.dalrovia.droidcontrol.config.ObservableList;

import java.util.ArrayList;

/**
 * Abstract base class for control page layout components which own a collection
 * of entries.
 * 
 *
 * @param <C> the layout entry constraints type
 * @param <E> the layout entry type
 */
public abstract class LayoutContainer<C extends LayoutConstraints, E extends LayoutEntry<C>>
    extends LayoutComponent {
  /**
   * An added entry gets this container as its parent. A removed one is detached, so it can be
   * added to another container.
   */
  private final ArrayList<E> entries = new ObservableList<E>() {
    @Override
    protected void onAdded(E entry) {
      entry.setParent(LayoutContainer.this);
    }

    // The removal hook receives an Object, hence the unchecked cast back to E.
    @SuppressWarnings("unchecked")
    @Override
    protected void onRemoved(Object oentry) {
      ((E)oentry).setParent(null);
    }
  };

  protected LayoutContainer() {
  }

  /**
   * Returns the collection of layout entries.
   * 
   * @return the layout entries
   */
  public ArrayList<E> getEntries() {
    // The live list is returned, and callers add and remove entries through it.
    return entries;
  }
}
