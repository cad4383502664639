/*
 * A fixed rows by columns container that also turns D-pad left and right presses at its outer
 * edges into page changes. onMeasure splits the available space evenly into column widths and row
 * heights, then measures each visible child exactly to the cell span from its GridParams, clamped
 * to the grid. onLayout places the children over the same spans and, if a page change listener is
 * set, gives the leftmost and rightmost focusable child of each row a key listener that pages.
 * propagatePageChangeListener uses this grid's own GridParams to decide whether it touches its
 * parent's left or right edge. onLayout reads the arrays that onMeasure fills.
 */
package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dalrovia.aycontrol.R;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

public class GridLayout extends PagedLayout {
    private final int rowCount;
    private final int columnCount;
    private final int rowSpacing;
    private final int columnSpacing;

    /**
     * These are filled by onMeasure and read by onLayout through the columnStart, spanWidth,
     * rowStart and spanHeight helpers.
     */
    private int[] columnWidths;
    private int[] rowHeights;

    /**
     * One Pair is made ahead of time for each cell, so onLayout can key and look up viewsByCell
     * without allocating.
     */
    private Pair<Integer, Integer>[][] cells;

    // Whether this grid sits at the left or right edge of its parent; set in propagatePageChangeListener().
    private boolean atLeftEdge = true;
    private boolean atRightEdge = true;

    // A reusable map, used in onLayout().
    private final HashMap<Pair<Integer, Integer>, View> viewsByCell = new HashMap<Pair<Integer, Integer>, View>();

    // Views that received an edge key listener in the last onLayout().
    private final ArrayList<View> keyNavigationViews = new ArrayList<View>();

    public GridLayout(final Context context) {
        this(context, null);
    }

    public GridLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridLayout(final Context context, final int rowCount, final int columnCount, final int rowSpacing, final int columnSpacing) {
        super(context);

        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.rowSpacing = rowSpacing;
        this.columnSpacing = columnSpacing;

        initCells();
    }

    public GridLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridLayout, defStyle, 0);
        // Without attributes the grid is 3 by 3 with no spacing.
        rowCount = a.getInteger(R.styleable.GridLayout_gridRowCount, 3);
        columnCount = a.getInteger(R.styleable.GridLayout_gridColumnCount, 3);
        rowSpacing = a.getDimensionPixelOffset(R.styleable.GridLayout_gridRowSpacing, 0);
        columnSpacing = a.getDimensionPixelOffset(R.styleable.GridLayout_gridColumnSpacing, 0);
        a.recycle();

        initCells();
    }

    @SuppressWarnings("unchecked")
    private void initCells() {
        cells = (Pair<Integer, Integer>[][]) Array.newInstance(Pair.class, new int[]{rowCount, columnCount});
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                cells[i][j] = new Pair<Integer, Integer>(i, j);
            }
        }
    }

    public int getNumberOfRows() {
        return rowCount;
    }

    public int getNumberOfColumns() {
        return columnCount;
    }

    public int getRowSpacing() {
        return rowSpacing;
    }

    public int getColumnSpacing() {
        return columnSpacing;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // For example, width 320 with 10 px padding on each side and 3 columns spaced 5 px apart
        // leaves 320 - 20 - 10 = 290 to share among the columns.
        final int width = widthSize - getPaddingLeft() - getPaddingRight() - ((columnCount - 1) * columnSpacing);
        columnWidths = splitSpace(width, columnCount);

        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int height = heightSize - getPaddingTop() - getPaddingBottom() - ((rowCount - 1) * rowSpacing);
        rowHeights = splitSpace(height, rowCount);

        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            if (child != null && child.getVisibility() != GONE) {
                // Every visible child must carry GridParams, otherwise this cast throws.
                final GridParams lp = (GridParams) child.getLayoutParams();

                // The column is clamped to [0, columnCount-1] and the span to [1, columns
                // remaining]. For example, column 2 with span 4 in a 3-column grid becomes span 1.
                final int column = Math.max(0, Math.min(columnCount - 1, lp.column));
                final int columnSpan = Math.max(1, Math.min(columnCount - column, lp.columnSpan));
                // Margins are subtracted from the span, and the result is floored at 0 for an
                // exact size.
                final int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, spanWidth(column, columnSpan) - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY);

                final int row = Math.max(0, Math.min(rowCount - 1, lp.row));
                final int rowSpan = Math.max(1, Math.min(rowCount - row, lp.rowSpan));
                final int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, spanHeight(row, rowSpan) - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY);

                child.measure(widthSpec, heightSpec);
            }
        }

        // The whole offered size is reported, whatever the spec mode.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Key navigation is only rebuilt when a page change listener has been set.
        final boolean notifyListener = this.pageChangeListener != null;
        viewsByCell.clear();

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            if (child != null && child.getVisibility() != GONE) {
                final GridParams lp = (GridParams) child.getLayoutParams();
                final int column = Math.max(0, Math.min(columnCount - 1, lp.column));
                final int columnSpan = Math.max(1, Math.min(columnCount - column, lp.columnSpan));
                final int columnStart = columnStart(column) + lp.leftMargin + paddingLeft;
                final int width = spanWidth(column, columnSpan) - lp.leftMargin - lp.rightMargin;

                final int row = Math.max(0, Math.min(rowCount - 1, lp.row));
                final int rowSpan = Math.max(1, Math.min(rowCount - row, lp.rowSpan));
                final int rowStart = rowStart(row) + lp.topMargin + paddingTop;
                final int height = spanHeight(row, rowSpan) - lp.topMargin - lp.bottomMargin;

                if (notifyListener) {
                    // Children are keyed by their top-left cell only, so a spanning child counts
                    // in its start column. A later child in the same cell replaces an earlier one.
                    viewsByCell.put(cellAt(row, column), child);
                }

                child.layout(columnStart, rowStart, columnStart + width, rowStart + height);
            }
        }

        if (notifyListener) {
            // Old listeners are removed first, so views that are no longer at an edge stop
            // triggering page changes.
            for (final View view : keyNavigationViews) {
                view.setOnKeyListener(null);
            }
            keyNavigationViews.clear();
            for (int i = 0; i < rowCount; i++) {
                View leftEdge = null;
                View rightEdge = null;
                for (int j = 0; j < columnCount; j++) {
                    final View child = viewsByCell.get(cellAt(i, j));
                    if (child != null) {
                        if (leftEdge == null && child.isFocusable()) {
                            leftEdge = child;
                        }
                        if (child.isFocusable()) {
                            rightEdge = child;
                        }
                    }
                }

                // A row with one focusable child gives it both edge roles. A row with none passes
                // null, which setKeyNavigation ignores.
                if (leftEdge == rightEdge) {
                    setKeyNavigation(leftEdge, atLeftEdge, atRightEdge);
                } else {
                    setKeyNavigation(leftEdge, atLeftEdge, false);
                    setKeyNavigation(rightEdge, false, atRightEdge);
                }
            }
        }
    }

    private Pair<Integer, Integer> cellAt(final int row, final int column) {
        return cells[row][column];
    }

    private void setKeyNavigation(final View view, final boolean left, final boolean right) {
        // Nested GridLayouts never get this listener.
        if (view != null && view.isFocusable() && !(view instanceof GridLayout)) {
            view.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                    if (left && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        pageChangeListener.onPreviousPage();
                    } else if (right && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        pageChangeListener.onNextPage();
                    }
                    // Returning false leaves the key unconsumed, so normal focus movement still
                    // happens after the page callback.
                    return false;
                }
            });
            keyNavigationViews.add(view);
        }
    }

    private int columnStart(final int column) {
        // With widths [97, 97, 96] and 5 px spacing, column 2 starts at 194 + 10 = 204.
        return sumRange(columnWidths, 0, column) + (columnSpacing * column);
    }

    private int spanWidth(final int column, final int columnSpan) {
        // Spacing is counted only between spanned columns. With the same widths, column 0 span 2
        // is 194 + 5 = 199.
        return sumRange(columnWidths, column, column + columnSpan) + ((columnSpan - 1) * columnSpacing);
    }

    private int rowStart(final int row) {
        return sumRange(rowHeights, 0, row) + (rowSpacing * row);
    }

    private int spanHeight(final int row, final int rowSpan) {
        return sumRange(rowHeights, row, row + rowSpan) + ((rowSpan - 1) * rowSpacing);
    }

    private int[] splitSpace(int availableSpace, final int splitBy) {
        final int[] result;

        if (splitBy == 1) {
            result = new int[]{availableSpace};
        } else {
            result = new int[splitBy];

            for (int i = 0; i < splitBy; i++) {
                // Each slice is the rounded share of what remains, so the last slice absorbs the
                // rounding and the total matches exactly. For example, 290 over 3 gives 97, then
                // 97 (193 / 2 = 96.5 rounds up), then 96.
                final int current = Math.round((float) availableSpace / (splitBy - i));
                result[i] = current;
                availableSpace -= current;
            }
        }

        return result;
    }

    private int sumRange(final int[] values, final int from, final int to) {
        int result = 0;
        for (int i = from; i < to; i++) {
            result += values[i];
        }

        return result;
    }

    @Override
    protected void propagatePageChangeListener(final PageChangeListener listener) {
        final ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof GridParams) {
            final GridParams params = (GridParams) lp;
            // This grid is at the left edge only when it starts in its parent's first column.
            atLeftEdge = params.column == 0;

            final int parentColumnCount = getParentColumns();
            // A value of -1 means the parent is not a GridLayout and counts as the right edge.
            // Otherwise the span must end at the parent's last column; for example, column 2 span
            // 2 in a 4-column parent ends at 4.
            atRightEdge = parentColumnCount == -1 || params.column + params.columnSpan == parentColumnCount;

            if (atLeftEdge || atRightEdge) {
                // We can attach a listener to the grid.
                setPageChangeListener(listener);
            }
        } else if (lp instanceof PagedContainer.PagedLayoutParams) {
            // If the parent isn't a GridLayout, we presume that this is the
            // only child of the PagedContainer. Hence the grid is both the
            // leftmost and the rightmost element.
            atLeftEdge = atRightEdge = true;
            setPageChangeListener(listener);
        }
    }

    private int getParentColumns() {
        final ViewParent parent = getParent();
        if (parent != null && parent instanceof GridLayout) {
            return ((GridLayout) parent).columnCount;
        }

        return -1;
    }

    public static class GridParams extends ViewGroup.MarginLayoutParams {
        public final int row;
        public final int column;
        public final int rowSpan;
        public final int columnSpan;

        public GridParams(final int row, final int column, final int rowSpan, final int columnSpan) {
            // The width and height of 0 are never used, because onMeasure passes exact specs. Row,
            // column and spans are clamped to the grid when used, not here.
            super(0, 0);
            this.row = row;
            this.column = column;
            this.rowSpan = rowSpan;
            this.columnSpan = columnSpan;
        }
    }
}
