/*
 * A LinearLayout with a checked flag that does two things: it adds state_checked to its drawable
 * state so selectors can react, and it pushes the flag down to every direct child that implements
 * Checkable. toggle and setChecked share one path, which refreshes the drawable state before
 * updating the children.
 */
package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckedLinearLayout extends LinearLayout implements Checkable {
  private static final int[] checkedStateSet = new int[]{android.R.attr.state_checked};

  private boolean checked;

  public CheckedLinearLayout(final Context context) {
    super(context);

    checked = false;
  }

  public CheckedLinearLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    checked = false;
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  public void setChecked(final boolean checked) {
    // Only a real change refreshes the drawable state and walks the children, so repeated calls
    // with the same value do nothing.
    if (this.checked != checked) {
      this.checked = checked;

      refreshDrawableState();

      final int count = getChildCount();
      for (int i = 0; i < count; i++) {
        final View child = getChildAt(i);
        if (child instanceof Checkable) {
          ((Checkable) child).setChecked(checked);
        }
      }
    }
  }

  @Override
  public void toggle() {
    setChecked(!checked);
  }

  @Override
  protected int[] onCreateDrawableState(final int extraSpace) {
    // One extra slot is reserved because mergeDrawableStates writes state_checked into the
    // returned array.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (checked) {
      mergeDrawableStates(drawableState, checkedStateSet);
    }
    return drawableState;
  }
}
