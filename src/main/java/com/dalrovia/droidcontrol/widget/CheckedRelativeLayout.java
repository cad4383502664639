/*
 * A RelativeLayout with a checked flag that is mirrored into its drawable state and copied to each
 * direct Checkable child. It can also take over D-pad center and Enter key releases and send them
 * to one OnEnterKeyListener. Without a listener, key events pass through unchanged. toggle and
 * setChecked share one update path.
 */
package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckedRelativeLayout extends RelativeLayout implements Checkable {
  private static final int[] checkedStateSet = new int[]{android.R.attr.state_checked};

  private boolean checked;
  /**
   * This is null until setOnEnterKeyListener is called. While it is null, dispatchKeyEvent falls
   * back to normal dispatch for every key.
   */
  private OnEnterKeyListener enterKeyListener;

  public CheckedRelativeLayout(final Context context) {
    super(context);

    checked = false;
  }

  public CheckedRelativeLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    checked = false;
  }

  public CheckedRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    checked = false;
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  public void setChecked(final boolean checked) {
    // Nothing happens when the value is unchanged, so children are not set again and the drawable
    // state is not refreshed.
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

  /**
   * Pass enter keys to a listener instead of propagating them to the child
   * views.
   */
  @Override
  public boolean dispatchKeyEvent(final KeyEvent event) {
    // Only ACTION_UP is intercepted. The matching ACTION_DOWN of the same key still goes through
    // super to the focused child.
    if (event.getAction() == KeyEvent.ACTION_UP
            && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            && enterKeyListener != null) {
      enterKeyListener.onEnterKey(this);
      // Returning true marks the release as consumed, so no child sees it.
      return true;
    } else {
      return super.dispatchKeyEvent(event);
    }
  }

  @Override
  public void toggle() {
    setChecked(!checked);
  }

  @Override
  protected int[] onCreateDrawableState(final int extraSpace) {
    // The extra slot holds state_checked when mergeDrawableStates adds it.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (checked) {
      mergeDrawableStates(drawableState, checkedStateSet);
    }
    return drawableState;
  }

  /**
   * Passing null turns the enter-key interception off again.
   */
  public void setOnEnterKeyListener(final OnEnterKeyListener listener) {
    enterKeyListener = listener;
  }

  /**
   * An event listener for enter keys.
   */
  public interface OnEnterKeyListener {
    /**
     * This receives the layout whose Enter or D-pad center key was released.
     */
    public void onEnterKey(CheckedRelativeLayout container);
  }
}
