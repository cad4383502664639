package com.dalrovia.droidcontrol.config.layout;

import com.dalrovia.droidcontrol.config.RoomLayout;

/**
 * First-level container representing a control page.
 * 
 *
 */
public class PageComponent extends EntryLayoutComponent<PageComponent.PageConstraints> {
  /**
   * Null until a room layout links this page.
   */
  private RoomLayout roomLayout;
  private String title;
  private final String name;

  public PageComponent(String name, String title, LayoutComponent component,
      PageConstraints constraints) {
    // Wraps the child in a new PageEntry, which throws if the child already belongs to an entry.
    this(name, title, new PageEntry(component, constraints));
  }

  public PageComponent(String name, String title, PageEntry entry) {
    // The entry's parent is set to this page before the fields are assigned.
    super(entry);
    this.title = title;
    this.name = name;
  }

  /**
   * Links this page to a room layout.
   * 
   * @param roomLayout the room layout to which this component is attached
   *        or <code>null</code> to detach it from the current room layout
   */
  public void setRoomLayout(RoomLayout roomLayout) {
    // Moving to another layout requires detaching with null first. Passing null always succeeds.
    if (roomLayout != null && this.roomLayout != null) {
      throw new IllegalStateException("control page layout already linked to a room layout");
    }
    this.roomLayout = roomLayout;
  }

  public RoomLayout getRoomLayout() {
    return roomLayout;
  }

  /**
   * Returns the index of this page in the room layout pages.
   * 
   * @return the page index
   */
  public int getIndex() {
    // Only valid while linked. With no room layout this throws NullPointerException.
    return roomLayout.getItems().indexOf(this);
  }
  
  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public <V> V accept(LayoutVisitor<V> visitor) {
    return visitor.visit(this);
  }

  @Override
  public String toString() {
    return "Page";
  }

  /**
   * Describes a control page.
   * 
   *
   */
  public static final class PageConstraints extends LayoutConstraints {
    @Override
    public String toString() {
      return "PageConstraints";
    }
  }

  public static final class PageEntry extends LayoutEntry<PageConstraints> {
    @SuppressWarnings("synthetic-access")
    public PageEntry(LayoutComponent component, PageConstraints constraints) {
      super(component, constraints);
    }
  }
}
