/*
 * Renders a pager position as a row of single characters in a text view, styled by default from
 * the styleScreenPagerHandle theme attribute.
 */
package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.dalrovia.aycontrol.R;

/**
 * Displays one dot per screen, filled for the selected screen.
 */
public class ScreenPagerHandle extends AppCompatTextView {

    public ScreenPagerHandle(Context context) {
        this(context, null);
    }

    public ScreenPagerHandle(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.styleScreenPagerHandle);
    }

    public ScreenPagerHandle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPageIndicator(int selected, int total) {
        setText(buildIndicatorText(selected, total));
    }

    /**
     * Dots are separated by single spaces: total 3 with selected 1 gives three glyphs, of which
     * only the middle one differs. An out-of-range selected leaves every dot unfilled, and a total
     * of 0 or less gives empty text.
     */
    private String buildIndicatorText(int selected, int total) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < total; i++) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            char page = selected == i ? '\u25CF' : '\u25CB';
            sb.append(page);
        }
        return sb.toString();
    }

}
