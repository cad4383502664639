/*
 * Lays the active profile's rooms out as pages of equal grids inside a horizontal ScreenPager. The
 * row count, column count and spacing come from a template grid in the layout, which is then
 * removed. Every page after the first starts with a back tile in the top-left cell, and a page
 * that cannot hold all remaining rooms ends with a more tile in the bottom-right cell. These
 * tiles, and D-pad presses on edge tiles, scroll the pager by one page through PageScroller, while
 * tapping a room tile runs PinDialog verification and opens the room's details only on success.
 */
package com.dalrovia.droidcontrol.activity;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.connection2.ConnectionErrorDisplayHandler;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.MultiLineTextDrawable;
import com.dalrovia.droidcontrol.ProfileBundle;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.RoomId;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.resources.ProfileResources;
import com.dalrovia.droidcontrol.widget.GridLayout;
import com.dalrovia.droidcontrol.widget.ScreenPager;
import com.dalrovia.util.DensityUtils;
import com.dalrovia.util.ViewCompatHelper;

/**
 * Implements a screen-paged list of rooms, arranged in a grid.
 */
@SuppressLint("InflateParams")
public class RoomTilesListActivity extends BaseRoomListActivity {
    
    private ProfileResources tileResources;
    /**
     * Drawable ids resolved from the theme attributes tileBack and tileMore in onCreate; the back
     * and more tiles take their images from them.
     */
    private int tileMoreResId, tileBackResId;

    private ScreenPager pager;

    /**
     * Animates pager scrolling for every page's tiles and key listeners.
     */
    private PageScroller pageScroller;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ViewCompatHelper.setLowProfileMode(this);
        final ProfileBundle bundle = ProfileManager.getBundle(profileUri);
        tileResources
            = bundle.getResourceLoader(getActivityConfig());
        
        setContentView(R.layout.room_tiles_list);

        final TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = getTheme();
        // The same TypedValue is reused and each resolveAttribute call overwrites it, so each id
        // is read right after its own call.
        theme.resolveAttribute(R.attr.tileBack, typedValue, true);
        tileBackResId = typedValue.resourceId;
        
        theme.resolveAttribute(R.attr.tileMore, typedValue, true);
        tileMoreResId = typedValue.resourceId;

        final ImageView backgroundImageView = (ImageView) findViewById(R.id.tiles_background_image_view);
        final Drawable backgroundDrawable = tileResources.getTilesBackground();
        backgroundImageView.setImageDrawable(backgroundDrawable);

        final ViewGroup infoLayout = (ViewGroup) findViewById(R.id.room_tiles_info_area);
        if (backgroundDrawable != null) {
            infoLayout.setBackgroundDrawable(null);
        }
        final TextView infoMessage = (TextView) findViewById(R.id.room_tiles_info_message);
        infoMessage.setText(bundle.getProfile().getWelcomeMessage().getLocalized());
        infoMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoMessage.getTextSize()
            * AppSettings.getActiveFontSize() / 100F);

        final ImageView infoImageView = (ImageView) findViewById(R.id.room_tiles_info_logo);
        final Drawable logoDrawable = tileResources.getTilesLogo();
        if (logoDrawable == null) {
            infoImageView.setVisibility(View.GONE);
        } else {
            infoImageView.setImageDrawable(logoDrawable);
        }
        
        pager = (ScreenPager) findViewById(R.id.room_tiles_pager);
        if (backgroundDrawable != null) {
            pager.setBackgroundDrawable(null);
        }
        
        pageScroller = new PageScroller(pager);
        
        pager.setHorizontalFadingEdgeEnabled(true);
        // Fading edges 64 dp wide hint at neighbouring pages.
        pager.setFadingEdgeLength(DensityUtils.dpToPixelsRounded(64F));

        final GridLayout templateLayout = (GridLayout) findViewById(R.id.room_tiles_content_grid);
        final int rowCount = templateLayout.getNumberOfRows();
        final int columnCount = templateLayout.getNumberOfColumns();
        final int rowSpacing = templateLayout.getRowSpacing();
        final int colSpacing = templateLayout.getColumnSpacing();
        // The template only supplies dimensions; removing it keeps it from becoming an empty first
        // page.
        pager.removeView(templateLayout);

        int pageNumber = 0;
        int index = 0;

        // Each pass builds one page, and fillGridPage returns the first unplaced index; no rooms
        // means no pages. For a 3 x 3 grid with 20 rooms, page 0 holds rooms 0-7 plus a more tile,
        // page 1 holds rooms 8-14 between back and more tiles, and page 2 holds rooms 15-19 after
        // a back tile.
        while (index < rooms.size()) {
            final GridLayout layout = new GridLayout(this, rowCount,
                columnCount, rowSpacing, colSpacing);
            index = fillGridPage(layout, index, pageNumber);
            layout.setLayoutParams(new ViewGroup.MarginLayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            pager.addView(layout);
            ++pageNumber;
        }
        
        final RoomId showRoomId = (RoomId) getIntent().getParcelableExtra(
            IntentKeys.initialRoomIdExtra);
        if (showRoomId != null) {
            openRoomDetails(showRoomId);
        }
        
        applyProfile(profileUri);
        handleRoomExtra();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ProfileManager.updateErrorHandler(new ConnectionErrorDisplayHandler(this,
            (ViewGroup) findViewById(R.id.connection_error)));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Places rooms from startIndex row by row and returns the exclusive end index. Capacity is
     * rows times columns, minus one cell for a back tile on any page after the first and one for a
     * more tile when the rest still does not fit.
     */
    private int fillGridPage(final GridLayout layout, int startIndex, final int pageNumber) {
        final LayoutInflater inflater = LayoutInflater.from(this);

        final int rowCount = layout.getNumberOfRows();
        final int columnCount = layout.getNumberOfColumns();
        
        int capacity = rowCount * columnCount;

        final boolean needsPreviousTile = startIndex > 0;
        if (needsPreviousTile) {
            --capacity;
        }
        // Measured against capacity already reduced for the back tile: with 3 x 3 and 8 rooms left
        // on a later page, 8 > 8 is false, so no more tile is added.
        final boolean needsNextTile = rooms.size() - startIndex > capacity;
        if (needsNextTile) {
            --capacity;
        }
       
        int rowIndex = 0;
        int columnIndex = 0;
        
        if (needsPreviousTile) {
            final View previousPageTile = createPreviousPageTile(inflater, layout, pageNumber);
            setPreviousPageKeyListener(previousPageTile, pageNumber, true);
            // The back tile takes cell (0,0), so rooms on this page begin in column 1 of row 0.
            columnIndex++;
        }
        
        final int endIndex = Math.min(startIndex + capacity, rooms.size());
        for (int i = startIndex; i < endIndex; i++) {
            final RoomItem room = rooms.get(i);
            final View tileView = createRoomTile(inflater, layout, rowIndex, columnIndex, room);

            // Column 0 is reached here only in rows after the first; D-pad left on such a tile
            // scrolls back a page.
            if (columnIndex == 0 && needsPreviousTile) {
                setPreviousPageKeyListener(tileView, pageNumber);
            }
            
            columnIndex++;
            
            // The room completing a row is in the right-most column, so D-pad right on it moves on
            // when a next page exists. The reduced capacity keeps rooms out of the bottom-right
            // cell, for example 3 x 3 with both tiles places 7 rooms and leaves (2,2) free.
            if (columnIndex == columnCount) {
                if (needsNextTile) {
                    setNextPageKeyListener(tileView, pageNumber);
                }
                
                rowIndex++;
                columnIndex = 0;
            }
        }
        
        if (needsNextTile) {
            final View nextPageTile = createNextPageTile(inflater, layout, pageNumber);
            setNextPageKeyListener(nextPageTile, pageNumber, true);
        }

        // endIndex becomes the next page's startIndex.
        return endIndex;
    }
    
    /**
     * Room-tile variant: reacts only to D-pad right, leaving Enter to the tile's own click
     * handler.
     */
    private void setNextPageKeyListener(final View view, final int pageNumber) {
        setNextPageKeyListener(view, pageNumber, false);
    }
    
    /**
     * Always returns false, so the pager's normal focus movement still runs alongside the scroll.
     * On the more tile, releasing Enter or D-pad center also moves focus to the view on its right
     * before scrolling.
     */
    private void setNextPageKeyListener(final View view, final int pageNumber, final boolean listenForClick) {
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        scrollToPage(pageNumber + 1);
                    }
                } else if (listenForClick && event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        view.focusSearch(View.FOCUS_RIGHT).requestFocus();
                        scrollToPage(pageNumber + 1);
                    }
                }
                return false;
            }
        });
    }
    
    private void setPreviousPageKeyListener(final View view, final int pageNumber) {
        setPreviousPageKeyListener(view, pageNumber, false);
    }
    
    /**
     * Mirror of the next-page listener, using D-pad left and FOCUS_LEFT and scrolling to
     * pageNumber - 1.
     */
    private void setPreviousPageKeyListener(final View view, final int pageNumber, final boolean listenForClick) {
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        scrollToPage(pageNumber - 1);
                    }
                } else if (listenForClick && event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        view.focusSearch(View.FOCUS_LEFT).requestFocus();
                        scrollToPage(pageNumber - 1);
                    }
                }
                return false;
            }
        });
    }
    
    /**
     * Back tile in cell (0,0), whose background is the theme's tileBack image; clicking it scrolls
     * one page back.
     */
    private View createPreviousPageTile(LayoutInflater inflater, GridLayout parentLayout,
        final int pageNumber) {
        final View tileView = inflater.inflate(R.layout.room_tile, null);

        final TextView tileLabel = (TextView) tileView.findViewById(R.id.tile_label);
        tileLabel.setText(R.string.tiles_previous_page);
        tileLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tileLabel.getTextSize()
            * AppSettings.getActiveFontSize() / 100F);
        
        final ImageView tileImage = (ImageView) tileView.findViewById(R.id.tile_image);
        final Drawable drawable = checkStoragePermission();
        if (drawable != null) {
            tileImage.setBackgroundDrawable(drawable);
        }
        
        final GridLayout.GridParams gridParam = new GridLayout.GridParams(0, 0, 1, 1);
        tileView.setLayoutParams(gridParam);
        parentLayout.addView(tileView);

        tileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToPage(pageNumber - 1);
            }
        });

        return tileView;
    }
    
    /**
     * Back-tile drawable loaded from the theme-resolved tileBackResId.
     */
    private Drawable checkStoragePermission() {
        return getResources().getDrawable(tileBackResId);
    }
    
    private View createNextPageTile(LayoutInflater inflater, GridLayout parentLayout,
        final int pageNumber) {
        final View tileView = inflater.inflate(R.layout.room_tile, null);

        final TextView tileLabel = (TextView) tileView.findViewById(R.id.tile_label);
        tileLabel.setText(R.string.tiles_next_page);
        tileLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tileLabel.getTextSize()
            * AppSettings.getActiveFontSize() / 100F);

        final ImageView tileImage = (ImageView) tileView.findViewById(R.id.tile_image);
        final Drawable drawable = hasPendingSetup();
        if (drawable != null) {
            tileImage.setBackgroundDrawable(drawable);
        }
        
        // Bottom-right cell: a 3 x 4 grid puts the tile at row 2, column 3, the cell fillGridPage
        // leaves free.
        final GridLayout.GridParams gridParam = new GridLayout.GridParams(
            parentLayout.getNumberOfRows() - 1, parentLayout.getNumberOfColumns() - 1, 1, 1);
        tileView.setLayoutParams(gridParam);
        parentLayout.addView(tileView);
        
        tileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToPage(pageNumber + 1);
            }
        });
        
        return tileView;
    }


    /**
     * More-tile drawable loaded from the theme-resolved tileMoreResId.
     */
    private Drawable hasPendingSetup() {
        return getResources().getDrawable(tileMoreResId);
    }
    
    private View createRoomTile(LayoutInflater inflater, GridLayout grid, int row, int col,
        final RoomItem room) {
        final View tileView = inflater.inflate(R.layout.room_tile, null);
        
        // Checked after inflating but before anything is added to the grid, so a bad room leaves
        // the page unchanged.
        if (room == null || room.config == null) {
            throw new IllegalArgumentException("Room reference must not be null");
        }

        final TextView tileLabel = (TextView) tileView.findViewById(R.id.tile_label);
        tileLabel.setText(room.config.getLabel().getLocalized());
        tileLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tileLabel.getTextSize()
            * AppSettings.getActiveFontSize() / 100F);
        
        final ImageView tileImage = (ImageView) tileView.findViewById(R.id.tile_image);
        // Never null, because getRoomDrawable falls back to a MultiLineTextDrawable when the
        // profile has no tile image.
        final Drawable drawable = getRoomDrawable(room.config);
        if (drawable != null) {
            tileImage.setImageDrawable(drawable);
        }
        
        final GridLayout.GridParams gridParam = new GridLayout.GridParams(row, col, 1, 1);
        tileView.setLayoutParams(gridParam);
        grid.addView(tileView);
        
        tileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PinDialog dialog = new PinDialog(RoomTilesListActivity.this);
                // Details open only from the onVerified callback.
                dialog.verify(room.config, new PinDialog.PinCallback() {
                    @Override
                    public void onVerified() {
                        openRoomDetails(room.roomId);
                    }
                });
            }
        });

        return tileView;
    }

    /**
     * The target is pageNumber times the pager width, at 200 ms per page of distance: from page 0
     * to page 2 on a 1080 px pager, destX is 2160 and the duration 400 ms. Nothing happens when
     * already at the target.
     */
    private void scrollToPage(int pageNumber) {
        final int pageWidth = pager.getWidth();
        final int scrollX = pager.getScrollX();
        final int destX = pageWidth * pageNumber;

        if (scrollX != destX) {
            final int duration = Math.round(Math.abs(destX - scrollX) / (float) pageWidth * 200F);
            pageScroller.smoothScrollTo(scrollX, destX, duration);
        }
    }
    
    private Drawable getRoomDrawable(Room room) {
        Drawable drawable = tileResources.getRoomTile(room);
        if (drawable == null) {
            drawable = new MultiLineTextDrawable();
        }
        return drawable;
    }

    @Override
    protected void onRoomLoaded(RoomItem room, SlideDirection direction) {
        openRoomDetailsAnimated(room.roomId, direction);
    }

    /**
     * Scrolls a view horizontally by stepping a Scroller once per animation frame.
     */
    private static final class PageScroller implements Runnable {

        private final View view;
        private final Scroller scroller;

        public PageScroller(View view) {
            this.view = view;
            this.scroller = new Scroller(view.getContext(),
                new DecelerateInterpolator(1.5F));
        }

        public void smoothScrollTo(int oldX, int newX, int duration) {
            // Cancels a running animation so two scrolls never step the view at once; the new
            // scroll starts from oldX.
            view.removeCallbacks(this);
            scroller.startScroll(oldX, 0, newX - oldX, 0, duration);
            view.postOnAnimation(this);
        }

        @Override
        public void run() {
            // computeScrollOffset stays true until the scroll finishes; the final position is
            // still applied on the last frame, and then no further frame is posted.
            final boolean animate = scroller.computeScrollOffset();
            view.scrollTo(scroller.getCurrX(), 0);
            if (animate) {
                view.postOnAnimation(this);
            }
        }
    }
}
