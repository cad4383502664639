/*
 * Shows one room of a profile as a horizontal pager with one view per page of the room's layout.
 * The arguments carry a RoomId, from which onCreate finds the profile, room, layout and realm.
 * onCreateView builds the pages through a layout visitor that creates a controller for each
 * control, and every controller is kept in activeControllers until it is reset. onResume shows
 * connection errors and checks the license, then either rebuilds the view for a new realm or
 * starts a worker that schedules periodic reads. onPause cancels those reads, and a page change
 * repeats the reads when reading per page is on.
 */
package com.dalrovia.droidcontrol.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.connection2.ConnectionErrorDisplayHandler;
import com.dalrovia.connection2.ConnectionErrorHandler;
import com.dalrovia.connection2.Refreshable;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.AyControlApplication;
import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.ProfileBundle;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.ProfilePreferences;
import com.dalrovia.droidcontrol.RoomId;
import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.Orientation;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.Section;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.SipCallConfig;
import com.dalrovia.droidcontrol.config.layout.BackgroundStyle;
import com.dalrovia.droidcontrol.config.layout.ControlComponent;
import com.dalrovia.droidcontrol.config.layout.GridComponent;
import com.dalrovia.droidcontrol.config.layout.GridComponent.GridExtent;
import com.dalrovia.droidcontrol.config.layout.LayoutComponent;
import com.dalrovia.droidcontrol.config.layout.LayoutConstraints;
import com.dalrovia.droidcontrol.config.layout.LayoutEntry;
import com.dalrovia.droidcontrol.config.layout.LayoutVisitor;
import com.dalrovia.droidcontrol.config.layout.PageComponent;
import com.dalrovia.droidcontrol.config.layout.PageComponent.PageConstraints;
import com.dalrovia.droidcontrol.config.layout.SqueezeComponent;
import com.dalrovia.droidcontrol.config.util.ActionCollector;
import com.dalrovia.droidcontrol.controller.ControllerFactory;
import com.dalrovia.droidcontrol.controller.StatefulController;
import com.dalrovia.droidcontrol.controller.ViewController;
import com.dalrovia.droidcontrol.license.BackgroundCheckManager;
import com.dalrovia.droidcontrol.license.LicenseManager;
import com.dalrovia.droidcontrol.license.UsageStatisticsCheck;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.resources.ProfileResources;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.droidcontrol.widget.GridLayout;
import com.dalrovia.droidcontrol.widget.PagedContainer;
import com.dalrovia.droidcontrol.widget.PagedLayout;
import com.dalrovia.droidcontrol.widget.PagedLayout.PageChangeListener;
import com.dalrovia.droidcontrol.widget.PagerControllerFactory;
import com.dalrovia.droidcontrol.widget.PagerControllerFactory.PageSelectedListener;
import com.dalrovia.droidcontrol.widget.PagerControllerFactory.PagerController;
import com.dalrovia.droidcontrol.widget.ScreenPager;
import com.dalrovia.droidcontrol.widget.ScreenPagerHandle;
import com.dalrovia.util.DensityUtils;
import com.dalrovia.util.IntentFlags;
import com.dalrovia.util.Permission;
import com.dalrovia.util.PermissionHandler;
import com.dalrovia.util.UiUtils;
import com.dalrovia.util.ViewCompatHelper;

import java.util.ArrayList;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered with the pager controller as its PageSelectedListener, so page changes come back to
 * onPageSelected.
 */
public class RoomDetailsFragment extends Fragment implements PageSelectedListener {

    private static final Logger logger = LoggerFactory.getLogger("RoomDetailsFragment");

    /**
     * Host activity from onAttach, used as the Context for every view and controller built in
     * populatePager.
     */
    private Activity activity;
    private Profile profileConfig;
    /**
     * Room found by findPage; null when the RoomId has no room position or the section is missing.
     */
    private Room pageConfig;
    /**
     * Layout shown by this fragment; null makes onCreateView inflate the incompatible layout and
     * skips sendSettings.
     */
    private RoomLayout layoutConfig;
    private PagerController pagerController;
    /**
     * Realm the controllers and reads were built on; onResume replaces it when ProfileManager
     * returns a different instance.
     */
    private Realm session;
    /** Held by each sendSettings worker while it closes, subscribes and reads. */
    private final Object settingsLock = new Object();
    /**
     * Created on each onResume and installed in ProfileManager, then cleared and dropped in
     * onPause.
     */
    private ConnectionErrorDisplayHandler connectionErrorView;
    /**
     * Every controller created while building the pages; reset and emptied before a rebuild, on
     * reattach and in onDestroy.
     */
    private final HashSet<ViewController<?>> activeControllers = new HashSet<ViewController<?>>();
    /**
     * Page the pager opens on: the RoomId's subroom index, or 0 when it has none.
     */
    private int initialPage;
    private ProfileResources drawableLoader;
    private ProfileUri profileUri;
    /**
     * Set while building views when any control is a SipCallConfig; checked after all pages are
     * built to request SIP permissions.
     */
    private boolean hasSipCall;

    /**
     * Stores the RoomId under IntentKeys.roomIdExtra, where onCreate reads it back.
     */
    public static RoomDetailsFragment newInstance(final RoomId roomId) {
        RoomDetailsFragment fragment = new RoomDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable(IntentKeys.roomIdExtra, roomId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a RoomId the host is finished and every field stays null, so a view created
        // anyway takes the incompatible branch.
        RoomId roomId = getArguments().getParcelable(IntentKeys.roomIdExtra);
        if (roomId == null) {
            activity.finish();
            return;
        }

        profileUri = roomId.profileUri;
        ProfileBundle profileBundle = ProfileManager.getBundle(profileUri);

        profileConfig = profileBundle.getProfile();

        // findPage must run before findLayout, because findLayout reads pageConfig.
        pageConfig = findPage(roomId);
        if (pageConfig != null && pageConfig.getLabel() != null) {
            getActivity().setTitle(pageConfig.getLabel().getLocalized());
        }

        layoutConfig = findLayout(roomId);

        initialPage = roomId.hasSubroom() ? roomId.subroomIndex : 0;
        session = ProfileManager.getRealm(profileUri);
        // The cast requires the host activity to be a BaseActivity; its activity config selects
        // the resource loader used for page backgrounds.
        drawableLoader = profileBundle.getResourceLoader(((BaseActivity) getActivity()).getActivityConfig());
    }

    @Override
    public void onPause() {
        super.onPause();

        if (session != null) {
            // Collects the controls of the whole layout, the same call collectSettings uses when
            // per-page reading is off, and cancels their periodic reads on the realm.
            HashSet<DeviceControl> actions = ActionCollector.collectFromConfig(
                    profileConfig, layoutConfig, new HashSet<DeviceControl>());
            session.cancelPeriodicReads(actions);
            // Removes the Refreshable listener that onResume set on the realm.
            session.setEventListener(null);
        }

        // Detaches this fragment's error display from ProfileManager before it is cleared below.
        ProfileManager.updateErrorHandler((ConnectionErrorHandler) null);
        if (connectionErrorView != null) {
            connectionErrorView.clear();
            connectionErrorView = null;
        }
    }

    /**
     * Looks the room up by section and room index; it returns null when the RoomId carries no room
     * position or the section does not exist.
     */
    Room findPage(RoomId roomId) {
        Room page = null;
        if (roomId.hasRoomPosition()) {
            Section section = profileConfig.getSection(roomId.sectionIndex);
            if (section != null) {
                page = section.getRoom(roomId.roomIndex);
            }
        }
        return page;
    }

    /**
     * A RoomId with a subroom picks the layout by subsectionIndex; otherwise the layout must match
     * the current orientation. For example, a landscape device and a room with only portrait
     * layouts gives null, and the incompatible view is shown.
     */
    RoomLayout findLayout(RoomId roomId) {
        if (pageConfig == null) {
            return null;
        }

        RoomLayout layout;

        if (roomId.hasSubroom()) {
            layout = pageConfig.getLayout(roomId.subsectionIndex);
        } else {
            layout = findLayoutForOrientation(pageConfig);
        }

        return layout;
    }

    /**
     * Returns the first layout whose getOrientation() equals the current orientation, or null if none
     * matches.
     */
    private RoomLayout findLayoutForOrientation(Room room) {
        // Any orientation other than landscape, including undefined, counts as portrait.
        Orientation orientation = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                Orientation.LANDSCAPE : Orientation.PORTRAIT);

        for (RoomLayout layout : room.getLayoutList()) {
            if (orientation == layout.getOrientation()) {
                return layout;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        if (layoutConfig == null) {
            rootView = inflater.inflate(R.layout.room_details_incompatible_fragment, container, false);
        } else {
            rootView = inflater.inflate(R.layout.room_details_fragment, container, false);

            setupPager(rootView);
        }

        return rootView;
    }

    private void setupPager(View rootView) {
        final ScreenPager pager = (ScreenPager) rootView.findViewById(R.id.screen_pager);
        ScreenPagerHandle pagerHandle = (ScreenPagerHandle) rootView.findViewById(R.id.screen_pager_handle);

        // The pages are added before the pager controller is created, so the controller is handed
        // a pager that already has its children.
        populatePager(pager);

        // isFirstPage and isLastPage tell the controller whether this room sits at either end of
        // the whole profile.
        pagerController = PagerControllerFactory.createPagerController(pagerHandle, pager, pageConfig.getName(),
                isFirstPage(), isLastPage(), initialPage);
        pagerController.setPageSelectedListener(this);
        pagerController.setActivity(getActivity());

        // With a single page there is nothing to switch to, so the handle is hidden.
        if (layoutConfig.getItemCount() < 2) {
            pagerHandle.setVisibility(View.GONE);
        }
    }

    /**
     * Compares references with the first room of the first section; it needs the profile to have
     * at least one section.
     */
    private boolean isFirstPage() {
        Section firstSection = profileConfig.getSections().get(0);
        Room firstPage = firstSection.getRoom(0);

        return firstPage == pageConfig;
    }

    /**
     * Compares references with the last room of the last section; with no sections, size() - 1 is
     * -1 and get throws.
     */
    private boolean isLastPage() {
        ArrayList<Section> sections = profileConfig.getSections();
        Section lastSection = sections.get(sections.size() - 1);
        Room lastPage = lastSection.getRoom(lastSection.getRoomCount() - 1);

        return lastPage == pageConfig;
    }

    /**
     * Without a realm nothing is built. If ProfileManager has one by now, onResume is called
     * directly: after a passing license check it sees a realm different from the null session,
     * stores it and detaches and reattaches the fragment, and that builds the view again.
     */
    private void populatePager(final ScreenPager pager) {
        if (session == null) {
            if (ProfileManager.getRealm(profileUri) != null) {
                onResume();
            } else {
                logger.error("Realm is null!");
            }
            return;
        }

        // Every controller built below is bound to this session and profile.
        final ControllerFactory factory = new ControllerFactory(session, profileUri);

        // Controllers from an earlier build are reset first, so only the ones for the new views
        // stay registered.
        if (!activeControllers.isEmpty()) {
            for (ViewController<?> controller : activeControllers) controller.reset();
            activeControllers.clear();
        }

        // builds the view tree for each page of the room layout
        LayoutVisitor<View> roomFactory = new LayoutVisitor<View>() {

            // Each visit method turns one component type into a view; child components are visited
            // through accept(this), so the tree is built depth-first.
            @Override
            public View visit(ControlComponent component) {
                return createControlView(component);
            }

            @Override
            public View visit(GridComponent component) {
                return createGridView(component);
            }

            @Override
            public View visit(PageComponent component) {
                return createFrameView(component);
            }

            @Override
            public View visit(SqueezeComponent component) {
                return createContainerView(component);
            }

            // A page adds no view of its own: it returns its child's view filling the page, with
            // the page margins applied.
            public View createFrameView(PageComponent component) {
                logger.debug("Visiting {}...", component.getRoomLayout());

                LayoutComponent childComponent = component.getComponent();
                PageConstraints constraints = component.getConstraints();

                View childView = childComponent.accept(this);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                        ViewGroup.MarginLayoutParams.MATCH_PARENT,
                        ViewGroup.MarginLayoutParams.MATCH_PARENT);

                applyMargins(params, constraints);

                childView.setLayoutParams(params);

                return childView;
            }

            // Builds a grid of component width by height cells, with row and column spacing
            // converted from dp to pixels, and places each child at its row, column and spans.
            public View createGridView(GridComponent component) {
                int width = component.getWidth();
                int height = component.getHeight();
                int rowSpacingPx = DensityUtils.dpToPixelsRounded(component.getRowSpacing());
                int colSpacingPx = DensityUtils.dpToPixelsRounded(component.getColSpacing());

                GridLayout gridLayout = new GridLayout(activity, width, height, rowSpacingPx, colSpacingPx);
                applyGridBackground(gridLayout, component);

                Iterable<? extends LayoutEntry<?>> entries = component.getEntries();
                for (LayoutEntry<?> entry : entries) {
                    LayoutComponent childComponent = entry.getComponent();
                    View childView = childComponent.accept(this);

                    // A child without a view, such as a control with no controller, is skipped and
                    // its cells stay empty.
                    if (childView != null) {
                        // The cast assumes every grid entry carries GridExtent constraints.
                        GridExtent extent = (GridExtent) entry.getConstraints();
                        GridLayout.GridParams params = new GridLayout.GridParams(extent.getRow(), extent.getColumn(),
                                extent.getRowSpan(), extent.getColumnSpan());

                        applyMargins(params, extent);

                        childView.setLayoutParams(params);
                        gridLayout.addView(childView);
                    }
                }

                return gridLayout;
            }

            // Looks up a theme attribute named "gridBackground" plus the camel-cased style name; a
            // style named FOO_BAR looks up gridBackgroundFooBar. NONE, a missing attribute or one
            // that cannot be resolved leaves the grid without a background, with a warning logged
            // for the last two.
            private void applyGridBackground(GridLayout layout, GridComponent component) {
                BackgroundStyle style = component.getBackgroundStyle();
                if (style == BackgroundStyle.NONE) {
                    return;
                }

                String styleName = "gridBackground" + toCamelCase(style.name());

                Resources resources = activity.getResources();
                // getIdentifier returns 0 when no attribute of that name exists in the package.
                int style_id = resources.getIdentifier(styleName, "attr", activity.getPackageName());

                if (style_id == 0) {
                    logger.warn("Attribute '{}' does not exist!", styleName);
                    return;
                }

                TypedValue typedValue = new TypedValue();
                Theme theme = activity.getTheme();
                // Passing true follows references, so resourceId names the final drawable rather
                // than another attribute.
                if (!theme.resolveAttribute(style_id, typedValue, true)) {
                    logger.warn("Attribute '{}' could not be resolved!", styleName);
                    return;
                }

                layout.setBackgroundResource(typedValue.resourceId);
                // Below Jelly Bean the grid is switched to a hardware layer, as control views are
                // in createControlView.
                if (ViewCompatHelper.isBelowJellyBean()) {
                    ViewCompatHelper.setLayerTypeHardware(layout);
                }
            }

            // Drops each underscore and upper-cases the character after it and the first
            // character, lower-casing the rest. For example "AB_CD" gives "AbCd"; repeated
            // underscores are just dropped, and an empty string gives "".
            private String toCamelCase(String string) {
                StringBuilder result = new StringBuilder();
                boolean uppercase = true;

                for (int i = 0, N = string.length(); i < N; ++i) {
                    char character = string.charAt(i);
                    if (character == '_') {
                        uppercase = true;
                        continue;
                    }

                    if (uppercase) {
                        result.append(Character.toUpperCase(character));
                    } else {
                        result.append(Character.toLowerCase(character));
                    }
                    uppercase = false;
                }

                return result.toString();
            }

            // Wraps the single child in a PagedContainer, whose params carry the weights and size
            // limits from the SqueezeComponent plus the margins from its constraints.
            public View createContainerView(SqueezeComponent container) {
                PagedContainer containerView = new PagedContainer(activity);

                LayoutComponent childComponent = container.getComponent();
                View childView = childComponent.accept(this);

                PagedContainer.PagedLayoutParams params = new PagedContainer.PagedLayoutParams(container.getWeightX(),
                        container.getWeightY(), container.getMinWeight(), container.getMaxWeight(), container.getMaxHeight(), container.getMaxWidth());

                applyMargins(params, container.getConstraints());
                childView.setLayoutParams(params);

                // The same params object is set on the child and passed to addView.
                containerView.addView(childView, params);

                return containerView;
            }

            // A SIP control only sets hasSipCall here; permissions are handled after all pages are
            // built. When the factory returns no controller the result is null, which the grid
            // skips.
            public View createControlView(ControlComponent component) {
                ControlConfig control = component.getControl();
                if (control instanceof SipCallConfig) {
                    hasSipCall = true;
                }
                ViewController<?> controller = factory.createController(control, component.getLabel());

                View controlView = null;
                if (controller != null) {
                    // Registered before its view is created, so later resets reach every
                    // controller built here.
                    activeControllers.add(controller);

                    controlView = controller.createView(activity, activity.getTheme(), layoutConfig);
                    if (controller instanceof StatefulController) {
                        final StatefulController statefulController = (StatefulController) controller;
                        // Pushes the controller's current state into the view it just created,
                        // passing false as the second argument.
                        statefulController.onStateChanged(statefulController.getState(), false);
                    }

                    if (ViewCompatHelper.isBelowJellyBean()) {
                        ViewCompatHelper.setLayerTypeHardware(controlView);
                    }
                }

                return controlView;
            }

            // Converts the four dp margins to pixels; it serves grid, page and container params
            // alike because all of them are MarginLayoutParams.
            private void applyMargins(ViewGroup.MarginLayoutParams params, LayoutConstraints constraints) {
                int left = DensityUtils.dpToPixelsRounded(constraints.getMarginLeft());
                int top = DensityUtils.dpToPixelsRounded(constraints.getMarginTop());
                int right = DensityUtils.dpToPixelsRounded(constraints.getMarginRight());
                int bottom = DensityUtils.dpToPixelsRounded(constraints.getMarginBottom());

                params.setMargins(left, top, right, bottom);
            }
        };

        // One view per layout item, added to the pager in item order, so pager position n is
        // layoutConfig item n, which collectSettings relies on.
        int subRoomCount = layoutConfig.getItemCount();
        for (int which = 0; which < subRoomCount; ++which) {
            PageComponent pageComponent = layoutConfig.getItem(which);
            View roomView = pageComponent.accept(roomFactory);

            // A PagedLayout page in a room with more than one page gets a handler holding its own
            // index, so its previous and next gestures move the outer pager.
            if (roomView instanceof PagedLayout && subRoomCount > 1) {
                PagedLayout pagedLayout = (PagedLayout) roomView;

                pagedLayout.setPageChangeListener(new PageChangeHandler(which));
            }

            // Reads the page background alpha from the profile's preferences on each iteration.
            // The stored string must parse as an integer, or parseInt throws
            // NumberFormatException; Drawable.setAlpha expects 0 to 255.
            final SharedPreferences preferences = ProfilePreferences.profilePreferences(profileConfig);
            final String key = getString(R.string.look_and_feel_background);
            final String defaultValue = getString(R.string.default_alpha);
            final String alphaValue = preferences.getString(key, defaultValue);

            final int alpha = Integer.parseInt(alphaValue);

            // Alpha 0 means no page background. The padding then goes on the page view, as it does
            // inside a background's wrapper.
            if (alpha == 0) {
                applyBottomPadding(roomView);
                pager.addView(roomView);
            } else {
                // Pages without a background drawable are added directly, exactly as with alpha 0.
                Drawable background = drawableLoader.getPageBackground(pageComponent);

                if (background == null) {
                    applyBottomPadding(roomView);
                    pager.addView(roomView);
                } else {
                    background.setAlpha(alpha);

                    FrameLayout wrapper = wrapWithBackground(roomView, background);
                    pager.addView(wrapper);
                }
            }
        }

        if (hasSipCall) {
            // Both USE_SIP and RECORD_AUDIO are needed. Missing either one starts a permission
            // request, and the SIP receiver is not registered in this call.
            final boolean hasAllPermissions = PermissionHandler.hasAllPermissions(Permission.USE_SIP, Permission.RECORD_AUDIO);
            if (!hasAllPermissions) {
                PermissionHandler.requestPermissions(getActivity(), Permission.USE_SIP, Permission.RECORD_AUDIO);
            } else {
                initSip();
            }
        }
    }

    /**
     * Registers the application's SIP receiver; reached only when a SIP control exists and both
     * permissions are held.
     */
    private void initSip() {
        ((AyControlApplication) getActivity().getApplication()).registerSipReceiver();
    }

    /**
     * Adds padding_medium to the view's existing bottom padding and keeps the other sides, so
     * existing bottom padding of 4 px and a dimension of 16 px give 20 px.
     */
    private void applyBottomPadding(View view) {
        int delta = getResources().getDimensionPixelSize(R.dimen.padding_medium);

        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();

        view.setPadding(left, top, right, delta + bottom);
    }

    /**
     * Stacks a full-size CENTER_CROP image of the background behind the page view in a new
     * FrameLayout that fills its parent.
     */
    private FrameLayout wrapWithBackground(View v, Drawable background) {
        FrameLayout result = new FrameLayout(activity);
        result.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT,
                ViewGroup.MarginLayoutParams.MATCH_PARENT));

        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT,
                ViewGroup.MarginLayoutParams.MATCH_PARENT));
        imageView.setImageDrawable(background);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        result.addView(imageView);

        // Turns the page's margin params into FrameLayout params with the same size and margins.
        // The cast assumes MarginLayoutParams, which createFrameView sets on every page view.
        v.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) v.getLayoutParams()));
        applyBottomPadding(v);
        result.addView(v);

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The error display is installed before the license check, so errors are shown even when
        // the check stops the rest.
        connectionErrorView = new ConnectionErrorDisplayHandler(getActivity(),
                (ViewGroup) getActivity().findViewById(R.id.connection_error));
        ProfileManager.updateErrorHandler(connectionErrorView);

        // A failed check returns here, before any realm listener or read is set up.
        final boolean valid = checkLicense();
        if (!valid) {// background error check
            return;
        }

        Realm newSession = ProfileManager.getRealm(profileUri);
        // A Refreshable host hears from the realm when its connection comes up again.
        if (newSession != null && activity instanceof Refreshable) {
            newSession.setEventListener((Refreshable) activity);
        }
        // A realm that differs from the stored one, including the first one after a null session,
        // is stored and the fragment rebuilt. This call then returns without sending settings.
        if (newSession != null && session != newSession) {
            session = newSession;
            reattachFragment();
            return;
        }

        // Reads are started only for a layout that exists; the incompatible view has no controls.
        if (layoutConfig != null) {
            sendSettings();
        }
    }

    /**
     * Resets the controllers bound to the old realm; detaching and attaching recreates the view,
     * so onCreateView builds new controllers on the new session. The realm's connection listener
     * is then told it is connecting.
     */
    private void reattachFragment() {
        for (ViewController<?> controller : activeControllers) {
            controller.reset();
        }
        activeControllers.clear();

        getActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
        session.getConnectionStateListener().onConnecting("RoomDetailsFragment waiting for connection");
    }

    /**
     * Warnings show a dialog and let work continue. Expired or missing licenses change
     * LicenseManager state, show a dialog carrying an intent to MainActivity and return false. Any
     * other status throws.
     */
    private boolean checkLicense() {
        // Handed to the license check; when run, it disables ProfileManager.
        Runnable restartCallback = new Runnable() {

            @Override
            public void run() {
                ProfileManager.setEnabled(false);
            }
        };

        final BackgroundCheckManager.LicenseStatus licenseStatus = UsageStatisticsCheck.getInstance().checkLicense(restartCallback);

        boolean continueWork = true;

        switch (licenseStatus) {
            case DEFAULT_LICENSE_ACTIVE:
            case OK:
                // all seems to be fine
                break;
            case DISPLAY_FIRST_WARNING:
                UiUtils.showWarningDialog(getActivity(), getString(R.string.background_check_first_warning), false);
                break;
            case DISPLAY_SECOND_WARNING:
                UiUtils.showWarningDialog(getActivity(), getString(R.string.background_check_second_warning), false);
                break;
            case LICENSE_EXPIRED:
                LicenseManager.setVerified(false);
                UiUtils.showWarningDialog(getActivity(), getString(R.string.background_check_license_expired),
                        createMainIntent());
                continueWork = false;
                break;
            case LICENSE_NOT_FOUND:
                LicenseManager.setOffline(false);
                UiUtils.showWarningDialog(getActivity(), getString(R.string.background_check_license_not_found),
                        createMainIntent());
                continueWork = false;
                break;
            default:
                throw new IllegalStateException("Background check returned invalid result: " + licenseStatus);
        }

        return continueWork;
    }

    /**
     * Intent back to MainActivity with the flags IntentFlags.getFlags(true) returns, used by the
     * blocking license dialogs.
     */
    private Intent createMainIntent() {
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        intent.setFlags(IntentFlags.getFlags(true));
        return intent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resets every controller still registered so none stays attached after the fragment is
        // gone.
        for (ViewController<?> controller : activeControllers) controller.reset();
        activeControllers.clear();
    }

    /**
     * Each call starts its own worker on the session of that moment. The workers take turns, and
     * each collects the set of the page current when its turn comes.
     */
    private synchronized void sendSettings() {
        if (session != null) {
            // The worker keeps the realm of this call even if onResume later replaces session.
            final Realm realm = session;
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    synchronized (settingsLock) {
                        // Runs on the worker thread, so in per-page mode the page is whichever one
                        // pagerController reports when this worker gets the lock.
                        HashSet<DeviceControl> configs = collectSettings();
                        realm.close();

                        for (DeviceControl deviceControl : configs) {
                            logger.debug(deviceControl.getName());
                        }

                        // Both schedulePeriodicReads and readAddresses get the same set; the lock
                        // keeps one worker's close, schedule and read from interleaving with
                        // another's.
                        realm.schedulePeriodicReads(configs);
                        realm.readAddresses(configs);
                    }
                }

            };

            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * With per-page reading on, only the controls under the current page's layout item are
     * collected; for example, with page 2 showing, that is layoutConfig.getItem(2). Otherwise the
     * whole layout is collected.
     */
    private HashSet<DeviceControl> collectSettings() {
        final HashSet<DeviceControl> result;

        if (AppSettings.isReadPerPage()) {
            int currentPage = getCurrentPage();
            PageComponent currentPageConfig = layoutConfig.getItem(currentPage);
            result = ActionCollector.collectFromNode(profileConfig, currentPageConfig, new HashSet<DeviceControl>());
        } else {
            result = ActionCollector.collectFromConfig(profileConfig, layoutConfig, new HashSet<DeviceControl>());
        }

        return result;
    }

    /**
     * Holds the index of the page it was made for and scrolls the outer pager one page back or
     * forward from it. On page 0, going back requests scrollToPage(-1).
     */
    private class PageChangeHandler implements PageChangeListener {

        private final int page;

        private PageChangeHandler(int page) {
            this.page = page;
        }

        @Override
        public void onPreviousPage() {
            // pagerController is null until setupPager runs, so gestures before that do nothing.
            if (pagerController != null) {
                pagerController.scrollToPage(page - 1);
            }
        }

        @Override
        public void onNextPage() {
            if (pagerController != null) {
                pagerController.scrollToPage(page + 1);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (AppSettings.isReadPerPage()) {
            sendSettings();
        }
    }

    /**
     * Returns 0 while no pager controller exists, for example when the incompatible view is shown.
     */
    public int getCurrentPage() {
        return pagerController == null ? 0 : pagerController.getCurrentPage();
    }

    /**
     * Number of pages in the shown layout, or 0 when no layout was found.
     */
    public int getGridSize() {
        if (layoutConfig == null) {
            return 0;
        }

        return layoutConfig.getItemCount();
    }

    /**
     * Null until setupPager runs, and it stays null when the layout is missing.
     */
    public PagerController getPagerController() {
        return pagerController;
    }

}
