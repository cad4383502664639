/*
 * Fills its bounds with a solid background color, then splits each given string into pieces that
 * fit the bounds' width minus padding on both sides. The pieces are drawn top to bottom with one
 * Paint whose text size is 15dp. Line breaks fall wherever the character count runs out, not at
 * word boundaries.
 */
package com.dalrovia.droidcontrol;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.dalrovia.util.DensityUtils;

/**
 * Draws a background color and lines of text.
 */
public class MultiLineTextDrawable extends Drawable {
    private final int color;
    private final Paint paint;
    private final String[] lines;

    public MultiLineTextDrawable(String... lines) {
        this(Color.DKGRAY, Color.WHITE, lines);
    }

    public MultiLineTextDrawable(int color, int textColor, String... lines) {
        this.color = color;

        paint = new Paint();
        paint.setColor(textColor);
        paint.setTextSize(DensityUtils.dpToPixels(15f));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);
        paint.setAntiAlias(true);

        this.lines = lines;
    }

    @Override
    public void draw(Canvas canvas) {
        // draw background
        canvas.drawColor(color);

        // draw lines
        Rect bounds = getBounds();
        float padding = DensityUtils.dpToPixels(8f);
        // The baseline starts one font spacing below the top padding and grows by one more spacing
        // before each piece, so the first piece sits at padding plus two spacings; e.g. padding
        // 8px and spacing 20px put baselines at 48, 68, 88.
        float y = padding + paint.getFontSpacing();
        for (String line : lines) {
            int lineLength = line.length();
            int lineStart = 0;
            while (lineStart < lineLength) {
                // breakText measures forward from lineStart and returns how many characters fit in
                // the padded width.
                int chars = paint.breakText(line, lineStart, lineLength, true, (float) bounds.width() - 2 * padding, null);
                // Zero means not even one character fits, as when the bounds are narrower than
                // twice the padding; stopping avoids an endless loop and drops the rest of this
                // string.
                if (chars == 0) {
                    break;
                }
                String pieceOfLine = line.substring(lineStart, lineStart + chars);
                lineStart += chars;
                y += paint.getFontSpacing();
                canvas.drawText(pieceOfLine, padding, y, paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Only the background alpha decides opacity, because drawColor covers the whole canvas
        // before any text is drawn.
        return Color.alpha(color) == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
