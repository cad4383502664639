/*
 * Shows the active profile's rooms as tiles in a carousel view, with an optional background image,
 * an optional logo and the profile's welcome message scaled by the font-size setting. The carousel
 * gets an adapter built from an array of the current rooms, and onRoomClicked forwards a chosen
 * room to the base class's openRoom. Rooms loaded by the base class open with
 * openRoomDetailsAnimated, and an initialRoomIdExtra opens that room's details straight away. Each
 * resume installs a new connection error handler bound to this activity's error area.
 */
package com.dalrovia.droidcontrol.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.connection2.ConnectionErrorDisplayHandler;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.ProfileBundle;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.RoomId;
import com.dalrovia.droidcontrol.adapter.RoomTileAdapter;
import com.dalrovia.droidcontrol.resources.ProfileResources;
import com.dalrovia.util.ViewCompatHelper;

public class RoomTilesCarouselActivity extends BaseRoomListActivity implements
    RoomListFragment.OnRoomClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewCompatHelper.setLowProfileMode(this);
        final ProfileBundle bundle = ProfileManager.getBundle(profileUri);
        final ProfileResources resourceLoader = bundle.getResourceLoader(getActivityConfig());

        setContentView(R.layout.room_tiles_carousel);

        final ImageView backgroundImageView = (ImageView) findViewById(R.id.tiles_background_image_view);
        final Drawable backgroundDrawable = resourceLoader.getTilesBackground();

        // Without a profile background the image view keeps whatever the layout gives it.
        if (backgroundDrawable != null) {
            backgroundImageView.setImageDrawable(backgroundDrawable);
        }

        final ViewGroup infoLayout = (ViewGroup) findViewById(R.id.room_tiles_info_area);
        // A custom background replaces the info area's own background so that the image shows
        // through.
        if (backgroundDrawable != null) {
            infoLayout.setBackgroundDrawable(null);
        }
        final TextView infoMessage = (TextView) findViewById(R.id.room_tiles_info_message);
        infoMessage.setText(bundle.getProfile().getWelcomeMessage().getLocalized());
        // The font setting is a percentage: with 120, a 20 px text becomes 24 px.
        infoMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoMessage.getTextSize()
            * AppSettings.getActiveFontSize() / 100F);

        final ImageView infoImageView = (ImageView) findViewById(R.id.room_tiles_info_logo);
        final Drawable logoDrawable = resourceLoader.getTilesLogo();
        if (logoDrawable == null) {
            infoImageView.setVisibility(View.GONE);
        } else {
            infoImageView.setImageDrawable(logoDrawable);
        }


        final com.appl.library.a_2 containerView = (com.appl.library.a_2) findViewById(R.id.room_tiles_carousel);

        containerView.setSpacing(0.4F);
        // Tile size of 150 x 200 dp, converted to pixels for the current density.
        containerView.setChildHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200F, getResources().getDisplayMetrics()));
        containerView.setChildWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150F, getResources().getDisplayMetrics()));
        containerView.setSlowDownCoefficient(1);
        // The adapter receives an array of the rooms as they are now, so it does not follow later
        // additions to rooms.
        containerView.setAdapter(new RoomTileAdapter(this, this, this.rooms.toArray(
            new RoomItem[this.rooms.size()]), resourceLoader));
        
        final RoomId showRoomId = (RoomId) getIntent().getParcelableExtra(
            IntentKeys.initialRoomIdExtra);
        // Opens before applyProfile and handleRoomExtra run, using only the intent's initial room.
        if (showRoomId != null) {
            openRoomDetails(showRoomId);
        }
        
        applyProfile(profileUri);
        
        handleRoomExtra();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set on every resume so connection errors appear in this activity's connection_error area
        // while it is in front.
        ProfileManager.updateErrorHandler(new ConnectionErrorDisplayHandler(this,
            (ViewGroup) findViewById(R.id.connection_error)));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRoomClicked(RoomItem room) {
        openRoom(room);
    }

    @Override
    protected void onRoomLoaded(RoomItem room, SlideDirection direction) {
        // A loaded room opens its details with the slide animation for the direction.
        openRoomDetailsAnimated(room.roomId, direction);
    }
}
