/*
 * Hosts the room list either as a single pane, where a chosen room opens its details separately,
 * or as a dual pane when the layout contains a navigation drawer and room details are swapped into
 * a side container. onCreate infers the mode from the layout and, for dual pane, configures the
 * drawer and its gestures. On a fresh start it then adds the list fragment, plus a details
 * fragment in dual pane, for the room named by the intent or derived from the profile. Rooms
 * reported by the base class through onRoomLoaded are remembered in pendingRoom so that refresh()
 * can show them again, and refresh() also runs once both SIP and audio permissions are held.
 */
package com.dalrovia.droidcontrol.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalrovia.app.AppContext;
import com.dalrovia.aycontrol.R;
import com.dalrovia.connection2.Refreshable;
import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.RoomId;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.SheetStyle;
import com.dalrovia.droidcontrol.widget.NavigationDrawer;
import com.dalrovia.util.DensityUtils;
import com.dalrovia.util.Permission;
import com.dalrovia.util.PermissionHandler;

/**
 * Activity that lists all top-level configuration rooms and allows the user to select a room.
 */
public class RoomListActivity extends BaseRoomListActivity implements RoomListFragment.OnRoomClickListener, Refreshable {

    /**
     * Exists only in the dual-pane layout; its presence alone decides dualPane.
     */
    private NavigationDrawer drawer;
    private ViewGroup toolbar;
    private ImageView toggleButton;
    private RoomListFragment roomListFragment;
    private boolean dualPane;
    /**
     * Last room passed to onRoomLoaded; replayed by refresh() and dropped on resume in single
     * pane.
     */
    private RoomItem pendingRoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.room_list);
        
        drawer = (NavigationDrawer) findViewById(R.id.room_list_navigation_drawer);
        toolbar = (ViewGroup) findViewById(R.id.toolbar);
        toggleButton = (ImageView) findViewById(R.id.toolbar_toggle_button);

        // A null drawer lookup means the single-pane layout, so toolbar and toggleButton are only
        // used on dual-pane paths.
        dualPane = drawer != null;

        if (dualPane) {
            // Throws for any navigation mode other than the two sheet styles, so a dual-pane
            // layout needs one of them in the profile.
            checkStoragePermission();
        }
        
        applyProfile(profileUri);
        
        // -1 means no room navigation was requested; used below to decide whether details open
        // automatically.
        final int roomNavigation = getIntent().getIntExtra(IntentKeys.roomNavigationExtra, -1);

        // Fragments are added only on a fresh start, because the FragmentManager restores them
        // after recreation; roomListFragment then stays null, so updateListSelection does nothing.
        if (savedInstanceState == null) {
            // The intent's initial room if given, else the default room, else a profile-level id
            // or section 0, room 0.
            RoomId showRoomId = hasPendingSetup();

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();

            roomListFragment = RoomListFragment.newInstance(showRoomId, dualPane);
            trans.add(R.id.room_list_content, roomListFragment);
            if (dualPane) {
                RoomDetailsFragment detailsFragment = RoomDetailsFragment.newInstance(showRoomId);
                trans.add(R.id.room_details_content, detailsFragment);
            }
            trans.commit();

            // In dual pane the details fragment above already shows this room, so the window is
            // only set to wake and show over the lock screen; single pane opens the details unless
            // a room navigation extra is present.
            if (showRoomId.hasSubroom()) {
                if (dualPane) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

                } else if (roomNavigation == -1) {
                    openRoomDetails(showRoomId);
                }
            } else {
                // Only the presence of a default room is checked here; showRoomId already points
                // at it, because no initial room extra was given. An intent naming a room (a push,
                // a room navigation) opens that room instead, so the default room stays closed.
                final Profile profile = ProfileManager.getActiveProfile();
                final Room defaultRoom = profile.getDefaultRoom();
                if (defaultRoom != null && !dualPane && getIntent().getStringExtra(IntentKeys.roomIdExtra) == null) {
                    // For single-pane devices, open the room details immediately
                    openRoomDetails(showRoomId);
                }
            }
        }
        
        handleRoomExtra();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Returning to the list in single pane forgets the remembered room, so a later refresh()
        // does not reopen its details.
        if (!dualPane) {
            pendingRoom = null;
        }
    }

    /**
     * Sets up the dual-pane drawer from the profile's navigation mode: STATIC_SHEET keeps the
     * drawer fixed and hides the toolbar, while MOVING_SHEET makes it collapsible. Gestures are
     * attached only if the drawer then reports itself collapsible.
     */
    private void checkStoragePermission() {
        final SheetStyle navMode = ProfileManager.getBundle(profileUri).getNavigationMode();
        if (navMode != SheetStyle.STATIC_SHEET && navMode != SheetStyle.MOVING_SHEET) {
            throw new IllegalArgumentException("Unsupported navigation mode for RoomListActivity: " + navMode);
        }
        final boolean collapsibleNav = navMode == SheetStyle.MOVING_SHEET;
        drawer.setCollapsible(collapsibleNav);
        if (!collapsibleNav) {
            toolbar.setVisibility(View.GONE);
        }
        drawer.setExpandedListener(new NavigationDrawer.ExpandedListener() {
            @Override
            public void onExpandedFactorChanged(float factor) {
                // Only the fully collapsed (0) and fully expanded (1) ends change the icon;
                // factors in between, seen during a slide, leave it unchanged.
                if (factor == 0f) {
                    toggleButton.setImageResource(R.drawable.polished_expand);
                } else if (factor == 1f) {
                    toggleButton.setImageResource(R.drawable.polished_collapse);
                }
            }
        });
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.toggle();
            }
        });
        
        toolbar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Acting only on key up makes one press toggle once, and every other key returns
                // false so it passes on.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        drawer.toggle();
                        handled = true;
                    }
                }
                return handled;
            }
        });
        if (drawer.isCollapsible()) {
            final GestureDetector detector = new GestureDetector(
                AppContext.getContext(), new RoomGestureListener());
            drawer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // For ACTION_DOWN the detector returns onDown's true, which makes the drawer
                    // keep receiving the rest of the gesture.
                    return detector.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * Returns the room to show first: the initialRoomIdExtra parcelable when present, otherwise
     * the room chosen from the profile.
     */
    private RoomId hasPendingSetup() {
        final RoomId showRoomId = (RoomId) getIntent().getParcelableExtra(IntentKeys.initialRoomIdExtra);
        if (showRoomId != null) {
            return showRoomId;
        } else {
            return requestStoragePermission();
        }
    }

    /**
     * Uses the default room's section and room index when one is set, for example section 1 and
     * room 2 give RoomId(profileUri, 1, 2). A profile with no sections gets an id built from the
     * profile URI alone, and any other profile gets section 0, room 0.
     */
    private RoomId requestStoragePermission() {
        final Profile profile = ProfileManager.getBundle(profileUri).getProfile();

        // if the default room is set, we will show this
        final Room defaultRoom = profile.getDefaultRoom();
        final RoomId loadRoomId;
        if (defaultRoom != null) {
            loadRoomId = new RoomId(
                profileUri, defaultRoom.getSection().getIndex(), defaultRoom.getIndex());
        } else if (profile.getSectionCount() == 0) {
            loadRoomId = RoomId.fromProfileUri(profileUri);
        } else {
            loadRoomId = new RoomId(profileUri, 0, 0);
        }
        return loadRoomId;
    }
    
    @Override
    public void onRoomClicked(RoomItem room) {
        openRoom(room);
    }

    @Override
    public void refresh() {
        // Does nothing until onRoomLoaded has stored a room.
        if (pendingRoom != null) {
            showRoom(pendingRoom);
        }
    }

    @Override
    protected void onRoomLoaded(RoomItem room, SlideDirection direction) {
        // Kept so that refresh() can show the room again when its connection comes back.
        pendingRoom = room;
        // Dual pane replaces the details fragment beside the list; single pane opens the details
        // with the slide animation for the direction.
        if (dualPane) {
            showRoomDetails(room.roomId, direction);
        } else {
            openRoomDetailsAnimated(room.roomId, direction);
        }
    }
    
    @Override
    protected void openNextRoom(int direction) {
        super.openNextRoom(direction);
        // Keeps the list's selected row in step with the room navigated to.
        updateListSelection(getNextRoom(direction));
    }
    
    @Override
    protected void openPreviousRoom(int direction) {
        super.openPreviousRoom(direction);
        updateListSelection(getPreviousRoom(direction));
    }
    
    private void updateListSelection(RoomItem item) {
        if (roomListFragment != null) {
            roomListFragment.selectRoom(item);
        }
    }
    
    /**
     * Replaces whatever details fragment occupies room_details_content. It is reached only in dual
     * pane, so drawer is non-null, and a collapsible drawer is collapsed so the new details are
     * visible.
     */
    private void showRoomDetails(RoomId roomId, SlideDirection direction) {
        RoomDetailsFragment detailsFragment = RoomDetailsFragment.newInstance(roomId);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.replace(R.id.room_details_content, detailsFragment);
        trans.setCustomAnimations(getEnterAnimation(direction), getExitAnimation(direction));
        trans.commit();

        if (drawer.isCollapsible()) {
            drawer.collapse();
        }
    }

    @Override
    protected void onPermissionGranted(String permissionName) {
        // Only SIP and audio grants matter, and the refresh waits until both are held, so the
        // first of the two grants does nothing.
        final Permission perm = Permission.fromManifestName(permissionName);
        if (perm == Permission.USE_SIP || perm == Permission.RECORD_AUDIO) {
            setTitleClickListener();
        }
    }

    private void setTitleClickListener() {
        if (PermissionHandler.hasAllPermissions(Permission.USE_SIP, Permission.RECORD_AUDIO)) {
            refresh();
        }
    }

    /**
     * Drives the collapsible drawer: a double tap expands it, a single tap inside the content
     * while it is open collapses it, and a fast horizontal fling collapses it (leftward) or
     * expands it (rightward).
     */
    private final class RoomGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final int doubleTapTimeout;

        /**
         * Time of the last tap-to-collapse; it starts at 0, so the first double tap always passes
         * the timeout check.
         */
        private long lastTapTime;

        public RoomGestureListener() {
            this.doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // The true result for down is what makes the touch listener consume the gesture, so
            // tap, double-tap and fling callbacks follow.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap on open content collapses the drawer on its first tap-up, and this
            // check stops the double-tap callback from expanding it again within doubleTapTimeout.
            boolean process = SystemClock.elapsedRealtime() - lastTapTime > doubleTapTimeout;
            if (process) {
                drawer.expand();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (drawer.getExpandedFactor() > 0F && drawer.isInContentBounds(e.getX(), e.getY())
                ) {
                drawer.collapse();
                lastTapTime = SystemClock.elapsedRealtime();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean processed = false;

            // Converted to dp so that the 2000 threshold means the same physical speed at every
            // screen density.
            velocityX = DensityUtils.pixelsToDp(velocityX);
            velocityY = DensityUtils.pixelsToDp(velocityY);

            // Needs at least 2000 dp/s horizontally and no more vertical than horizontal speed:
            // (-2500, 800) collapses, while (1500, 0) is ignored and returns false.
            if (Math.abs(velocityX) >= 2000 && Math.abs(velocityY) <= Math.abs(velocityX)) {

                if (velocityX < 0F) {
                    drawer.collapse();
                } else {
                    drawer.expand();
                }

                processed = true;
            }

            return processed;
        }
    }
}
