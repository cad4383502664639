/*
 * Immutable value holding how a control is placed and styled: horizontal and vertical alignment, a
 * size step, and bold and italic flags. Instances are built either from all five values or from
 * the no-argument defaults, read through getters, and compared by value. equals and hashCode use
 * the same five fields, so equal layouts hash alike.
 */
package com.dalrovia.droidcontrol.config.control;

public class ControlLayout  {
    public static enum HorizontalAlign {
        LEFT,
        CENTER,
        RIGHT;
    }

    public static enum VerticalAlign {
        TOP,
        CENTER,
        BOTTOM;
    }

    public static enum Size {
        SMALL,
        MEDIUM,
        LARGE;
    }

    private final HorizontalAlign horizontal;
    private final VerticalAlign vertical;
    private final Size size;
    private final boolean bold;
    private final boolean italic;

    /**
     * Nothing here is checked for null. equals compares with == and hashCode maps a null field to
     * 0, so a layout with null parts still compares and hashes without error.
     */
    public ControlLayout(HorizontalAlign horizontal, VerticalAlign vertical, Size size, boolean bold, boolean italic) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
    }

    /**
     * Default layout: left, bottom, medium size, neither bold nor italic.
     */
    public ControlLayout() {
        this.horizontal = HorizontalAlign.LEFT;
        this.vertical = VerticalAlign.BOTTOM;
        this.size = Size.MEDIUM;
        this.bold = false;
        this.italic = false;
    }

    public HorizontalAlign getHorizontal() {
        return horizontal;
    }

    public VerticalAlign getVertical() {
        return vertical;
    }

    public Size getSize() {
        return size;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    @Override
    public boolean equals(Object arg) {
        // Enum constants are singletons, so == is enough for the alignment and size fields.
        if (arg instanceof ControlLayout) {
            ControlLayout v = (ControlLayout) arg;
            return
                    v.horizontal == this.horizontal &&
                            v.vertical == this.vertical &&
                            v.size == this.size &&
                            v.bold == this.bold &&
                            v.italic == this.italic;
        }
        // For any other type Object.equals is identity, so this returns false unless arg is this
        // very object; null also lands here and yields false.
        return super.equals(arg);
    }

    @Override
    public int hashCode() {
        int result = horizontal != null ? horizontal.hashCode() : 0;
        result = 31 * result + (vertical != null ? vertical.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (bold ? 1 : 0);
        result = 31 * result + (italic ? 1 : 0);
        return result;
    }
}
