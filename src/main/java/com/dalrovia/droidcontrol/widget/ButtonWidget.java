/*
 * An AppCompat button that paints a tinted background drawable, taken from the buttonBackground
 * style attribute, underneath its normal content. The constructor mutates the drawable and tints
 * it white. setColor multiplies the drawable by the new color and redraws, onSizeChanged stretches
 * the drawable to the view's bounds, and draw paints it before handing over to the superclass.
 */
package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dalrovia.aycontrol.R;

public class ButtonWidget extends android.support.v7.widget.AppCompatButton {
  private final Drawable drawable;
  private int color;

  public ButtonWidget(final Context context) {
    this(context, null);
  }

  public ButtonWidget(final Context context, final AttributeSet attrs) {
    this(context, attrs, R.attr.styleWidgetButton);
  }

  public ButtonWidget(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Button, defStyle, 0);
    final Drawable background = a.getDrawable(R.styleable.Button_buttonBackground);
    a.recycle();

    // mutate() gives this view its own drawable state, so the color filter set below does not
    // change other users of the same resource.
    drawable = background == null ? null : background.mutate();

    // The color field starts at 0, which differs from white, so this call always applies the first
    // filter.
    setColor(Color.WHITE);
  }

  public int getColor() {
    return color;
  }

  public void setColor(final int color) {
    // An unchanged color returns early, so setting the same color again causes no redraw.
    if (this.color != color) {
      this.color = color;

      if (drawable != null) {
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        invalidate();
      }
    }
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    if (drawable != null) {
      drawable.setBounds(0, 0, w, h);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    // The tinted drawable is painted first so that the button's own background and text end up on
    // top of it.
    if (drawable != null) {
      drawable.draw(canvas);
    }

    super.draw(canvas);
  }
}
