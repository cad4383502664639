/*
 * Wraps a single child component and records sizing parameters for it: horizontal and vertical
 * weights, a weight range, and a maximum height and width. The child is linked through a
 * SqueezeEntry handed to EntryLayoutComponent. The parameters are plain fields whose setters store
 * values without range checks or property events.
 */
package com.dalrovia.droidcontrol.config.layout;

/**
 * A control page layout component used to adjust the size of a single child component.
 * 
 *
 */
public class SqueezeComponent
    extends EntryLayoutComponent<SqueezeComponent.SqueezeConstraints> {
  private float weightX = 1;
  private float weightY = 1;
  private float minWeight = 0;
  /**
   * Until setWeightRange or setMaxSize is called, the upper limits hold the largest float and int
   * values.
   */
  private float maxWeight = Float.MAX_VALUE;
  private int maxHeight = Integer.MAX_VALUE;
  private int maxWidth = Integer.MAX_VALUE;

  /**
   * A null entry is accepted and leaves the component without a child.
   */
  public SqueezeComponent(SqueezeEntry entry) {
    super(entry);
  }
  
  public SqueezeComponent(LayoutComponent component, SqueezeConstraints constraints) {
    this(new SqueezeEntry(component, constraints));
  }

  public void setWeight(float weightX, float weightY) {
    this.weightX = weightX;
    this.weightY = weightY;
  }

  public void setWeightRange(float minWeight, float maxWeight) {
    this.minWeight = minWeight;
    this.maxWeight = maxWeight;
  }

  /**
   * Height is the first argument and width the second.
   */
  public void setMaxSize(int maxHeight, int maxWidth) {
    this.maxHeight = maxHeight;
    this.maxWidth = maxWidth;
  }
  
  public float getWeightX() {
    return weightX;
  }

  public float getWeightY() {
    return weightY;
  }
  
  public float getMinWeight() {
    return minWeight;
  }
  
  public float getMaxWeight() {
    return maxWeight;
  }
  
  public int getMaxHeight() {
    return maxHeight;
  }

  public int getMaxWidth() {
    return maxWidth;
  }

  @Override
  public <V> V accept(LayoutVisitor<V> visitor) {
    return visitor.visit(this);
  }
  
  @Override
  public String toString() {
    return "Squeeze";
  }
  
  /**
   * Describes the size properties of a squeeze component's child component.
   * 
   *
   */
  public static final class SqueezeConstraints extends LayoutConstraints {
    @Override
    public String toString() {
      return "SqueezeConstraints";
    }
  }

  public static final class SqueezeEntry
      extends LayoutEntry<SqueezeComponent.SqueezeConstraints> {
    @SuppressWarnings("synthetic-access")
    public SqueezeEntry(LayoutComponent component,
        SqueezeConstraints constraints) {
      // The LayoutEntry constructor rejects null arguments and attaches the component to this
      // entry.
      super(component, constraints);
    }
  }
}
