/*
 * Shows a profile's rooms as a list in which the first room of each section carries an upper-cased
 * section header, each row has a themed icon, and every row but the last of its section has a
 * divider. In onAttach the host activity becomes the click listener and its theme is resolved into
 * a map from RoomIcon to drawable resource; onCreate then loads the flattened room list, finds the
 * requested room's index and builds an adapter that shares that map. onActivityCreated configures
 * the ListView and, when selection is allowed, scrolls to and checks the requested room. Row
 * clicks and Enter keys go from the adapter through onRoomItemClick and onListItemClick to the
 * listener. onResume and onPause register and clear a connection error view with ProfileManager,
 * and onResume also applies a selectRoom call that arrived before the adapter existed.
 */
package com.dalrovia.droidcontrol.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.connection2.ConnectionErrorDisplayHandler;
import com.dalrovia.connection2.ConnectionErrorHandler;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.RoomId;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.RoomIcon;
import com.dalrovia.droidcontrol.widget.CheckedRelativeLayout;
import com.dalrovia.util.DensityUtils;
import com.dalrovia.util.ViewCompatHelper;
import com.dalrovia.widget.ItemAdapter;

import java.util.HashMap;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoomListFragment extends ListFragment {
    /**
     * Builds the fragment's argument bundle; the room id picks the profile and the room to select,
     * and allowSelection switches on single-choice checking in onActivityCreated and
     * onListItemClick.
     */
    public static RoomListFragment newInstance(RoomId roomId, boolean allowSelection) {
        final RoomListFragment fragment = new RoomListFragment();
        final Bundle args = new Bundle();
        args.putParcelable(IntentKeys.roomIdExtra, roomId);
        args.putBoolean(IntentKeys.allowSelectionExtra, allowSelection);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Used only by the adapter, to warn when a room's icon has no resolved drawable.
     */
    private static final Logger LOG = LoggerFactory.getLogger("RoomListFragment");

    /**
     * Set by casting the host activity in onAttach, so an activity that does not implement
     * OnRoomClickListener fails there with a ClassCastException.
     */
    private OnRoomClickListener listener;
    /**
     * Kept from onAttach because onCreate passes it to the adapter as its context, and onAttach
     * runs before onCreate.
     */
    private Activity activity;

    /**
     * Rooms of every section in list order, as built by RoomItem.loadRooms; onRoomItemClick
     * searches it to turn a clicked item back into a list position.
     */
    private RoomItem[] rooms;
    /**
     * Index of the requested room, or -1 when the room id carries no room position; it stays 0
     * when no room id argument was given.
     */
    private int selectedPosition;

    /**
     * Filled by loadRoomSymbols and passed by reference to the adapter, so the adapter always
     * reads the entries resolved from the current activity's theme.
     */
    private final HashMap<RoomIcon, Integer> symbolResourceIds = new HashMap<RoomIcon, Integer>();
    /**
     * Non-null only between onResume and onPause.
     */
    private ConnectionErrorDisplayHandler connectionErrorView;
    /**
     * Holds a selectRoom request made while no adapter was set; onResume applies it once and then
     * clears it.
     */
    private RoomItem pendingSelection;

    public RoomListFragment() {
    }

    /**
     * The listener and activity are stored before the icons are resolved, and all three happen
     * before onCreate needs them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.listener = (OnRoomClickListener) activity;
        this.activity = activity;
        loadRoomSymbols(activity);
    }

    private void loadRoomSymbols(Activity activity) {
        // Cleared first so that the map holds only entries resolved from this activity's theme
        // after a re-attach.
        symbolResourceIds.clear();
        
        // One TypedValue is reused for every icon; this works because resolveRoomSymbol copies
        // resourceId into the map right after each resolve call.
        final TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = activity.getTheme();
        // Each call maps one RoomIcon to the drawable its theme attribute points at; a RoomIcon
        // with no call here has no entry and is drawn with DEFAULT_SYMBOL by loadSymbolDrawable.
        resolveRoomSymbol(theme, typedValue, RoomIcon.ALARM, R.attr.iconRoomSymbolAlarm);
        resolveRoomSymbol(theme, typedValue, RoomIcon.BATHROOM, R.attr.iconRoomSymbolBathroom);
        resolveRoomSymbol(theme, typedValue, RoomIcon.BEDROOM, R.attr.iconRoomSymbolBedroom);
        resolveRoomSymbol(theme, typedValue, RoomIcon.BLINDS, R.attr.iconRoomSymbolBlinds);
        resolveRoomSymbol(theme, typedValue, RoomIcon.CAMERA, R.attr.iconRoomSymbolCamera);
        resolveRoomSymbol(theme, typedValue, RoomIcon.CAUTION, R.attr.iconRoomSymbolCaution);
        resolveRoomSymbol(theme, typedValue, RoomIcon.COMPACT_DISC, R.attr.iconRoomSymbolCompactDisc);
        resolveRoomSymbol(theme, typedValue, RoomIcon.DINNER, R.attr.iconRoomSymbolDinner);
        resolveRoomSymbol(theme, typedValue, RoomIcon.DISPLAY, R.attr.iconRoomSymbolDisplay);
        resolveRoomSymbol(theme, typedValue, RoomIcon.DOOR, R.attr.iconRoomSymbolDoor);
        resolveRoomSymbol(theme, typedValue, RoomIcon.DOOR_OPEN, R.attr.iconRoomSymbolDoorOpen);
        resolveRoomSymbol(theme, typedValue, RoomIcon.DOUBLE_BED, R.attr.iconRoomSymbolDoubleBed);
        resolveRoomSymbol(theme, typedValue, RoomIcon.ENTERTAINMENT, R.attr.iconRoomSymbolEntertainment);
        resolveRoomSymbol(theme, typedValue, RoomIcon.FLOWER, R.attr.iconRoomSymbolFlower);
        resolveRoomSymbol(theme, typedValue, RoomIcon.FLOWER_POT, R.attr.iconRoomSymbolFlowerPot);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GARAGE, R.attr.iconRoomSymbolGarage);
        resolveRoomSymbol(theme, typedValue, RoomIcon.HEATING, R.attr.iconRoomSymbolHeating);
        resolveRoomSymbol(theme, typedValue, RoomIcon.HI_FI, R.attr.iconRoomSymbolHiFi);
        resolveRoomSymbol(theme, typedValue, RoomIcon.INFO, R.attr.iconRoomSymbolInfo);
        resolveRoomSymbol(theme, typedValue, RoomIcon.IPOD, R.attr.iconRoomSymbolIPod);
        resolveRoomSymbol(theme, typedValue, RoomIcon.KIDS_ROOM, R.attr.iconRoomSymbolKidsRoom);
        resolveRoomSymbol(theme, typedValue, RoomIcon.KITCHEN, R.attr.iconRoomSymbolKitchen);
        resolveRoomSymbol(theme, typedValue, RoomIcon.LAUNDRY, R.attr.iconRoomSymbolLaundry);
        resolveRoomSymbol(theme, typedValue, RoomIcon.LIGHT, R.attr.iconRoomSymbolLight);
        resolveRoomSymbol(theme, typedValue, RoomIcon.LIVING_ROOM, R.attr.iconRoomSymbolLivingRoom);
        resolveRoomSymbol(theme, typedValue, RoomIcon.LOCKER, R.attr.iconRoomSymbolLocker);
        resolveRoomSymbol(theme, typedValue, RoomIcon.NOTEBOOK, R.attr.iconRoomSymbolNotebook);
        resolveRoomSymbol(theme, typedValue, RoomIcon.POOL, R.attr.iconRoomSymbolPool);
        resolveRoomSymbol(theme, typedValue, RoomIcon.POWER_SOCKET, R.attr.iconRoomSymbolPowerSocket);
        resolveRoomSymbol(theme, typedValue, RoomIcon.PROJECTION, R.attr.iconRoomSymbolProjection);
        resolveRoomSymbol(theme, typedValue, RoomIcon.PROJECTOR, R.attr.iconRoomSymbolProjector);
        resolveRoomSymbol(theme, typedValue, RoomIcon.REMOTE, R.attr.iconRoomSymbolRemote);
        resolveRoomSymbol(theme, typedValue, RoomIcon.SAUNA, R.attr.iconRoomSymbolSauna);
        resolveRoomSymbol(theme, typedValue, RoomIcon.SOUND, R.attr.iconRoomSymbolSound);
        resolveRoomSymbol(theme, typedValue, RoomIcon.STAIRCASE, R.attr.iconRoomSymbolStaircase);
        resolveRoomSymbol(theme, typedValue, RoomIcon.SUNBED, R.attr.iconRoomSymbolSunbed);
        resolveRoomSymbol(theme, typedValue, RoomIcon.TOILET_PAPER, R.attr.iconRoomSymbolToiletPaper);
        resolveRoomSymbol(theme, typedValue, RoomIcon.UMBRELLA, R.attr.iconRoomSymbolUmbrella);
        resolveRoomSymbol(theme, typedValue, RoomIcon.UMBRELLA_BASKET, R.attr.iconRoomSymbolUmbrellaBasket);
        resolveRoomSymbol(theme, typedValue, RoomIcon.WARDROBE, R.attr.iconRoomSymbolWardrobe);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_002, R.attr.iconRoomSymbolGemicon002);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_004, R.attr.iconRoomSymbolGemicon004);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_007, R.attr.iconRoomSymbolGemicon007);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_011, R.attr.iconRoomSymbolGemicon011);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_012, R.attr.iconRoomSymbolGemicon012);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_013, R.attr.iconRoomSymbolGemicon013);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_014, R.attr.iconRoomSymbolGemicon014);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_015, R.attr.iconRoomSymbolGemicon015);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_016, R.attr.iconRoomSymbolGemicon016);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_017, R.attr.iconRoomSymbolGemicon017);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_018, R.attr.iconRoomSymbolGemicon018);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_019, R.attr.iconRoomSymbolGemicon019);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_021, R.attr.iconRoomSymbolGemicon021);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_023, R.attr.iconRoomSymbolGemicon023);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_025, R.attr.iconRoomSymbolGemicon025);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_027, R.attr.iconRoomSymbolGemicon027);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_028, R.attr.iconRoomSymbolGemicon028);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_032, R.attr.iconRoomSymbolGemicon032);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_033, R.attr.iconRoomSymbolGemicon033);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_036, R.attr.iconRoomSymbolGemicon036);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_038, R.attr.iconRoomSymbolGemicon038);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_039, R.attr.iconRoomSymbolGemicon039);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_040, R.attr.iconRoomSymbolGemicon040);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_041, R.attr.iconRoomSymbolGemicon041);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_042, R.attr.iconRoomSymbolGemicon042);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_043, R.attr.iconRoomSymbolGemicon043);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_044, R.attr.iconRoomSymbolGemicon044);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_046, R.attr.iconRoomSymbolGemicon046);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_048, R.attr.iconRoomSymbolGemicon048);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_050, R.attr.iconRoomSymbolGemicon050);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_051, R.attr.iconRoomSymbolGemicon051);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_052, R.attr.iconRoomSymbolGemicon052);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_053, R.attr.iconRoomSymbolGemicon053);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_054, R.attr.iconRoomSymbolGemicon054);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_055, R.attr.iconRoomSymbolGemicon055);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_056, R.attr.iconRoomSymbolGemicon056);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_057, R.attr.iconRoomSymbolGemicon057);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_058, R.attr.iconRoomSymbolGemicon058);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_059, R.attr.iconRoomSymbolGemicon059);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_060, R.attr.iconRoomSymbolGemicon060);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_063, R.attr.iconRoomSymbolGemicon063);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_069, R.attr.iconRoomSymbolGemicon069);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_070, R.attr.iconRoomSymbolGemicon070);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_071, R.attr.iconRoomSymbolGemicon071);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_076, R.attr.iconRoomSymbolGemicon076);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_082, R.attr.iconRoomSymbolGemicon082);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_084, R.attr.iconRoomSymbolGemicon084);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_085, R.attr.iconRoomSymbolGemicon085);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_086, R.attr.iconRoomSymbolGemicon086);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_088, R.attr.iconRoomSymbolGemicon088);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_091, R.attr.iconRoomSymbolGemicon091);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_092, R.attr.iconRoomSymbolGemicon092);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_094, R.attr.iconRoomSymbolGemicon094);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_095, R.attr.iconRoomSymbolGemicon095);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_098, R.attr.iconRoomSymbolGemicon098);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_105, R.attr.iconRoomSymbolGemicon105);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_112, R.attr.iconRoomSymbolGemicon112);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_113, R.attr.iconRoomSymbolGemicon113);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_121, R.attr.iconRoomSymbolGemicon121);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_123, R.attr.iconRoomSymbolGemicon123);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_124, R.attr.iconRoomSymbolGemicon124);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_125, R.attr.iconRoomSymbolGemicon125);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_126, R.attr.iconRoomSymbolGemicon126);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_131, R.attr.iconRoomSymbolGemicon131);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_133, R.attr.iconRoomSymbolGemicon133);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_137, R.attr.iconRoomSymbolGemicon137);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_138, R.attr.iconRoomSymbolGemicon138);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_146, R.attr.iconRoomSymbolGemicon146);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_156, R.attr.iconRoomSymbolGemicon156);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_157, R.attr.iconRoomSymbolGemicon157);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_160, R.attr.iconRoomSymbolGemicon160);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_171, R.attr.iconRoomSymbolGemicon171);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_172, R.attr.iconRoomSymbolGemicon172);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_173, R.attr.iconRoomSymbolGemicon173);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_174, R.attr.iconRoomSymbolGemicon174);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_175, R.attr.iconRoomSymbolGemicon175);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_176, R.attr.iconRoomSymbolGemicon176);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_177, R.attr.iconRoomSymbolGemicon177);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_178, R.attr.iconRoomSymbolGemicon178);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_179, R.attr.iconRoomSymbolGemicon179);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_180, R.attr.iconRoomSymbolGemicon180);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_181, R.attr.iconRoomSymbolGemicon181);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_186, R.attr.iconRoomSymbolGemicon186);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_187, R.attr.iconRoomSymbolGemicon187);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_188, R.attr.iconRoomSymbolGemicon188);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_189, R.attr.iconRoomSymbolGemicon189);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_190, R.attr.iconRoomSymbolGemicon190);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_191, R.attr.iconRoomSymbolGemicon191);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_193, R.attr.iconRoomSymbolGemicon193);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_195, R.attr.iconRoomSymbolGemicon195);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_197, R.attr.iconRoomSymbolGemicon197);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_198, R.attr.iconRoomSymbolGemicon198);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_199, R.attr.iconRoomSymbolGemicon199);
        resolveRoomSymbol(theme, typedValue, RoomIcon.GEMICON_209, R.attr.iconRoomSymbolGemicon209);
    }

    /**
     * Resolves with reference following switched on, so resourceId is the final resource rather
     * than an intermediate attribute; the boolean result of resolveAttribute is not checked.
     */
    private void resolveRoomSymbol(Resources.Theme theme, TypedValue typedValue, RoomIcon icon, int attributeId) {
        theme.resolveAttribute(attributeId, typedValue, true);
        symbolResourceIds.put(icon, typedValue.resourceId);
    }

    /**
     * Fallback icon for rooms whose icon has no entry in symbolResourceIds; its own entry comes
     * from the DOOR line in loadRoomSymbols.
     */
    private static final RoomIcon DEFAULT_SYMBOL = RoomIcon.DOOR;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument may be absent; in that case no rooms are loaded and selectedPosition keeps
        // its default.
        final RoomId roomId = getArguments().getParcelable(IntentKeys.roomIdExtra);
        if (roomId != null) {
            // The profile is loaded before RoomItem.loadRooms reads it through
            // ProfileManager.getBundle, so these two calls must keep this order.
            ProfileManager.getBundle(roomId.profileUri).getProfile();
            rooms = RoomItem.loadRooms(roomId.profileUri);
            // indexOfRoom throws IllegalStateException when the id names a room position that is
            // not in the loaded list, so a room id from a different profile layout fails here.
            selectedPosition = indexOfRoom(roomId, rooms);
        }

        // Uses the activity stored in onAttach as the adapter context, together with the shared
        // icon map.
        setListAdapter(new RoomListAdapter(activity, this, rooms, symbolResourceIds));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looks up the connection_error container in the host activity's layout; once it is
        // registered with ProfileManager, connection errors are shown there while the fragment is
        // resumed.
        connectionErrorView = new ConnectionErrorDisplayHandler(getActivity(),
                (ViewGroup) getActivity().findViewById(R.id.connection_error));
        ProfileManager.updateErrorHandler(connectionErrorView);

        // Applies a selection deferred by selectRoom now that onCreate has set the adapter; it is
        // cleared either way, so it runs at most once.
        if (pendingSelection != null) {
            selectRoom(pendingSelection);
        }
        pendingSelection = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The handler is unregistered before its view is cleared, so no error is routed to a
        // handler that has already been torn down.
        ProfileManager.updateErrorHandler((ConnectionErrorHandler) null);
        if (connectionErrorView != null) {
            connectionErrorView.clear();
            connectionErrorView = null;
        }
    }

    /**
     * The list view exists only from this point on, so all list configuration is done here rather
     * than in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ListView listView = getListView();
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Shown by ListFragment when the adapter has no rows.
        setEmptyText(getResources().getString(R.string.no_rooms_found));

        if (getArguments().getBoolean(IntentKeys.allowSelectionExtra, false)) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Only on first creation; when state is restored, the initial scroll and check are not
            // reapplied over it.
            if (savedInstanceState == null) {
                final int rowHeight = getRowHeight();
                if (selectedPosition >= 0) {
                    // Puts the selected row two row heights below the top, so two rows stay
                    // visible above it; for example, a 64dp row at density 2 is 128px, which
                    // places the row 256px down.
                    listView.setSelectionFromTop(selectedPosition, rowHeight * 2);
                    listView.setItemChecked(selectedPosition, true);
                }
            }
        }
        // Lets the focusable row layouts take focus, which is what makes their Enter-key listener
        // in bindView reachable.
        listView.setItemsCanFocus(true);
    }

    /**
     * Reads the styleRoomListRoom theme attribute, which must refer to a style, and returns that
     * style's layout_height in pixels. A non-reference value throws IllegalStateException, and a
     * style with no height gives 64dp rounded to pixels.
     */
    private int getRowHeight() {
        final Activity activity = getActivity();

        // Read the row height from the room list item style.
        final TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.styleRoomListRoom, typedValue, true);
        if (typedValue.type != TypedValue.TYPE_REFERENCE) {
            throw new IllegalStateException();
        }

        final int[] attrs = new int[] { android.R.attr.layout_height };
        // With a reference type, data holds the style resource id, which is the style whose
        // attributes are read.
        final TypedArray ta = activity.obtainStyledAttributes(typedValue.data, attrs);
        final int rowHeight = ta.getDimensionPixelSize(0, DensityUtils.dpToPixelsRounded(64.0F));
        // The TypedArray is recycled only after the size has been read out of it.
        ta.recycle();
        return rowHeight;
    }

    /**
     * Also reached through onRoomItemClick, since rows handle their own clicks; it checks the row
     * only when selection is allowed and then reports the item to the listener.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final RoomItem item = (RoomItem) l.getAdapter().getItem(position);

        if (getArguments().getBoolean(IntentKeys.allowSelectionExtra, false)) {
            getListView().setItemChecked(position, true);
        }

        listener.onRoomClicked(item);
    }

    /**
     * Entry point for row click and Enter-key listeners. It maps the item to its list position
     * through the rooms array and then takes the same path as a ListView click, passing the view
     * id as the row id.
     */
    public void onRoomItemClick(RoomItem item, View view) {
        final int position = indexOfRoom(item.roomId, rooms);
        onListItemClick(getListView(), view, position, view.getId());
    }

    /**
     * Linear search by RoomId equality over the flattened list. For example, with sections of 2
     * and 3 rooms, the id for section 1, room 0 is found at index 2. An id with no room position
     * returns -1, and an id that is not found throws.
     */
    private int indexOfRoom(RoomId roomId, RoomItem[] rooms) {
        if (roomId.hasRoomPosition()) {
            int i = 0;
            for (RoomItem room : rooms) {
                if (room.roomId.equals(roomId)) {
                    return i;
                }
                i += 1;
            }
            throw new IllegalStateException("selected room not found");
        }
        return -1;
    }

    /**
     * Only scrolls to the matching row with setSelection and does not check it; it stops at the
     * first match and does nothing when no row matches. Called before onCreate, it stores the item
     * for onResume instead.
     */
    public void selectRoom(RoomItem item) {
        final RoomListAdapter adapter = (RoomListAdapter) getListAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (((RoomItem) adapter.getItem(i)).roomId.equals(item.roomId)) {
                    setSelection(i);
                    break;
                }
            }
        } else {
            // No adapter yet; the selection is applied in onResume.
            pendingSelection = item;
        }
    }

    /**
     * Must be implemented by the host activity, as onAttach casts it to this type.
     */
    public static interface OnRoomClickListener {
        public void onRoomClicked(RoomItem item);
    }

    /**
     * Binds RoomItem rows into room_list_item views and reads drawables from the fragment's icon
     * map.
     */
    private static final class RoomListAdapter extends ItemAdapter<RoomItem> {
        private final RoomListFragment fragment;
        private final HashMap<RoomIcon, Integer> symbolResourceIds;

        public RoomListAdapter(Context context, RoomListFragment fragment, RoomItem[] rooms,
                               HashMap<RoomIcon, Integer> symbolResourceIds) {
            super(context, R.layout.room_list_item, rooms);
            this.fragment = fragment;
            this.symbolResourceIds = symbolResourceIds;
        }

        @Override
        protected void bindView(int position, View view, final RoomItem item) {
            final RoomViewHolder holder = RoomViewHolder.from(view);
            final Room config = item.config;
            // Both flags come from the room's index within its own section, so a section with a
            // single room gets a header and no divider.
            final boolean firstRoom = config.getIndex() == 0;
            final boolean lastRoom = config.getIndex() == config.getSection().getRoomCount() - 1;

            holder.sectionName.setVisibility(firstRoom ? View.VISIBLE : View.GONE);
            if (firstRoom) {
                // Header text for sections is all-caps.
                holder.sectionName.setText(config.getSection().getLabel().getLocalized().toUpperCase(Locale.getDefault()));
            }
            holder.roomName.setText(config.getLabel().getLocalized());
            holder.roomIcon.setImageDrawable(loadSymbolDrawable(config.getIcon()));
            holder.divider.setVisibility(lastRoom ? View.GONE : View.VISIBLE);
            // The listeners are replaced on every bind, so a recycled row view always reports the
            // item it currently shows.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onRoomItemClick(item, v);
                }
            });
            holder.rootLayout.setOnEnterKeyListener(new CheckedRelativeLayout.OnEnterKeyListener() {
                @Override
                public void onEnterKey(CheckedRelativeLayout v) {
                    fragment.onRoomItemClick(item, v);
                }
            });
        }

        /**
         * A missing entry is logged and replaced by the DEFAULT_SYMBOL entry; the context used for
         * getResources is inherited from ItemAdapter.
         */
        private Drawable loadSymbolDrawable(RoomIcon icon) {
            Integer resId = symbolResourceIds.get(icon);
            if (resId == null) {
                LOG.warn("Room symbol not found: {}", icon);
                resId = symbolResourceIds.get(DEFAULT_SYMBOL);
            }
            return context.getResources().getDrawable(resId);
        }

        /**
         * Cached in the row view's tag so that view lookup, text scaling and background tiling run
         * once per row view instead of on every bind.
         */
        private static final class RoomViewHolder {
            public final CheckedRelativeLayout rootLayout;
            public final TextView sectionName;
            public final TextView roomName;
            public final ImageView roomIcon;
            public final ImageView divider;

            /**
             * Only the first bind of a view builds a holder. This matters because the constructor
             * scales the current text size, and a second scaling would compound it.
             */
            public static RoomViewHolder from(View view) {
                RoomViewHolder holder = (RoomViewHolder) view.getTag();
                if (holder == null) {
                    holder = new RoomViewHolder(view);
                    view.setTag(holder);
                }
                return holder;
            }

            private RoomViewHolder(View view) {
                rootLayout = (CheckedRelativeLayout) view.findViewById(R.id.room_list_item);
                sectionName = (TextView) view.findViewById(R.id.section_name); {
                    // Honor text size preference.
                    final float preferredTextSize = AppSettings.getActiveFontSize();
                    // Scales the layout's size by the font size preference taken as a percentage;
                    // for example, 20px at 120 becomes 24px.
                    sectionName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            sectionName.getTextSize() * preferredTextSize / 100);
                }
                roomName = (TextView) view.findViewById(R.id.room_name); {
                    // Honor text size preference.
                    final float preferredTextSize = AppSettings.getActiveFontSize();
                    roomName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            roomName.getTextSize() * preferredTextSize / 100);
                }
                roomIcon = (ImageView) view.findViewById(R.id.room_icon);
                divider = (ImageView) view.findViewById(R.id.room_list_divider);

                // On releases below Jelly Bean the divider is given a hardware layer.
                if (ViewCompatHelper.isBelowJellyBean()) {
                    ViewCompatHelper.setLayerTypeHardware(divider);
                }

                applyTiledBackground();
            }

            /**
             * Sets REPEAT tiling on the middle layer only when the header background is a
             * LayerDrawable with exactly three layers whose second layer is a BitmapDrawable; any
             * other background is left unchanged.
             */
            private void applyTiledBackground() {
                // Tile the middle layer of a three-layer section header background.
                final Drawable background = sectionName.getBackground();
                if (background instanceof LayerDrawable) {
                    final LayerDrawable layerDrawable = (LayerDrawable) background;
                    if (layerDrawable.getNumberOfLayers() == 3) {
                        final Drawable layer2 = layerDrawable.getDrawable(1);
                        if (layer2 instanceof BitmapDrawable) {
                            ((BitmapDrawable) layer2).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        }
                    }
                }
            }
        }
    }
}
