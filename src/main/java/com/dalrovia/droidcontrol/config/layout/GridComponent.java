/*
 * Arranges child layout components in a grid of the given width and height, each placed by a
 * GridExtent giving its row, column and spans. Children are added by wrapping them in a GridEntry
 * and appending it to the inherited observable entry list, whose onAdded hook links the entry back
 * to this grid. Changes to spacing and background are announced through firePropertyChange. The
 * name and size are fixed by the constructor.
 */
package com.dalrovia.droidcontrol.config.layout;

import java.util.Locale;

/**
 * Control page layout component which arranges its entries in a rectangular grid.
 * 
 *
 */
public class GridComponent extends LayoutContainer<GridComponent.GridExtent, GridComponent.GridEntry> {
  private String name;
  private int width;
  private int height;
  private int rowSpacing;
  private int colSpacing;
  private BackgroundStyle backgroundStyle = BackgroundStyle.NONE;

  public GridComponent(String name, int width, int height) {
    this.name = name;
    this.width = width;
    this.height = height;
  }

  /**
   * Creating the entry attaches the component to it, so a component that already belongs to
   * another entry raises IllegalStateException; a null component or extent raises
   * IllegalArgumentException.
   */
  public void addComponent(LayoutComponent component, GridExtent extent) {
    getEntries().add(new GridEntry(component, extent));
  }

  /**
   * Fires two separate events: rowSpacing first, then colSpacing.
   */
  public void setSpacing(int rowSpacing, int colSpacing) {
    setRowSpacing(rowSpacing);
    setColSpacing(colSpacing);
  }
  
  public String getName() {
    return name;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getRowSpacing() {
    return rowSpacing;
  }

  public void setRowSpacing(int rowSpacing) {
    Integer oldRowSpacing = this.rowSpacing;
    this.rowSpacing = rowSpacing;
    
    firePropertyChange("rowSpacing", oldRowSpacing, rowSpacing);
  }

  public int getColSpacing() {
    return colSpacing;
  }

  public void setColSpacing(int colSpacing) {
    Integer oldColSpacing = this.colSpacing;
    this.colSpacing = colSpacing;
    
    firePropertyChange("colSpacing", oldColSpacing, colSpacing);
  }

  public BackgroundStyle getBackgroundStyle() {
    return backgroundStyle;
  }

  public void setBackgroundStyle(BackgroundStyle backgroundStyle) {
    BackgroundStyle oldBackgroundStyle = this.backgroundStyle;
    this.backgroundStyle = backgroundStyle;
    
    firePropertyChange("backgroundStyle", oldBackgroundStyle, backgroundStyle);
  }
  
  @Override
  public Object accept(LayoutVisitor visitor) {
    return visitor.visit(this);
  }
  
  @Override
  public String toString() {
    // Locale.US fixes the number format, so a grid 4 wide and 3 high prints as Grid {4x3}.
    return String.format(Locale.US, "Grid {%dx%d}", width, height);
  }

  /**
   * Describes the size and position of a grid component within a container grid
   * 
   *
   */
  public static final class GridExtent extends LayoutConstraints {
    private int row;
    private int column;
    private int rowSpan;
    private int columnSpan;

    public GridExtent(int row, int column, int rowSpan, int columnSpan) {
      this.row = row;
      this.column = column;
      this.rowSpan = rowSpan;
      this.columnSpan = columnSpan;
    }

    public int getRow() {
      return row;
    }

    public int getColumn() {
      return column;
    }

    public int getRowSpan() {
      return rowSpan;
    }

    public int getColumnSpan() {
      return columnSpan;
    }
    
    @Override
    public String toString() {
      // For row 1, column 2 spanning 1 row and 3 columns, this prints Extent {r:1, c:2, rs:1,
      // cs:3}.
      return String.format(Locale.US, "Extent {r:%d, c:%d, rs:%d, cs:%d}", row, column, rowSpan, columnSpan);
    }
  }

  public static final class GridEntry extends LayoutEntry<GridExtent> {
    /**
     * The LayoutEntry constructor rejects null arguments and attaches the component to this entry.
     */
    public GridEntry(LayoutComponent component, GridExtent extent) {
      super(component, extent);
    }
  }
}
