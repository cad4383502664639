/*
 * Shows a remote-control key as an image button that sends the config's button-up event sequence
 * over the connection when clicked. The icon comes from one of two paths. A custom key loads its
 * drawable from the profile's resource bundle. Any other key resolves a theme attribute through
 * the static key-to-attribute map. Both paths wrap the icon in a state drawable that adds the
 * profile theme's focus overlay while the button is focused and not pressed.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.Theme;
import com.dalrovia.droidcontrol.ThemeManager;
import com.dalrovia.droidcontrol.activity.BaseActivity;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.MediaButtonConfig;
import com.dalrovia.droidcontrol.config.control.RemoteKey;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.util.ViewCompatHelper;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MediaButtonController extends ConnectedController<MediaButtonConfig>
{
	//--- constants --------------------------------------------------------------------------------

	private static final Logger log = LoggerFactory.getLogger("MediaButtonController");

	/**
	 * Maps every RemoteKey to the theme attribute holding its icon; the static block below fails
	 * class initialization if a key is left out.
	 */
	private static final HashMap<RemoteKey, Integer> iconAttributes;

	static
	{
		iconAttributes = new HashMap<RemoteKey, Integer>();
		iconAttributes.put(RemoteKey.ZERO, R.attr.mediaIcon0);
		iconAttributes.put(RemoteKey.ONE, R.attr.mediaIcon1);
		iconAttributes.put(RemoteKey.TWO, R.attr.mediaIcon2);
		iconAttributes.put(RemoteKey.THREE, R.attr.mediaIcon3);
		iconAttributes.put(RemoteKey.FOUR, R.attr.mediaIcon4);
		iconAttributes.put(RemoteKey.FIVE, R.attr.mediaIcon5);
		iconAttributes.put(RemoteKey.SIX, R.attr.mediaIcon6);
		iconAttributes.put(RemoteKey.SEVEN, R.attr.mediaIcon7);
		iconAttributes.put(RemoteKey.EIGHT, R.attr.mediaIcon8);
		iconAttributes.put(RemoteKey.NINE, R.attr.mediaIcon9);

		iconAttributes.put(RemoteKey.UP, R.attr.mediaIconUp);
		iconAttributes.put(RemoteKey.DOWN, R.attr.mediaIconDown);
		iconAttributes.put(RemoteKey.LEFT, R.attr.mediaIconLeft);
		iconAttributes.put(RemoteKey.RIGHT, R.attr.mediaIconRight);

		iconAttributes.put(RemoteKey.MUTE, R.attr.mediaIconMute);
		iconAttributes.put(RemoteKey.VOLUME_UP, R.attr.mediaIconVolumeUp);
		iconAttributes.put(RemoteKey.VOLUME_DOWN, R.attr.mediaIconVolumeDown);

		iconAttributes.put(RemoteKey.BACKWARD_SKIP, R.attr.mediaIconBackwardSkip);
		iconAttributes.put(RemoteKey.BACKWARD, R.attr.mediaIconBackward);
		iconAttributes.put(RemoteKey.STOP, R.attr.mediaIconStop);
		iconAttributes.put(RemoteKey.PAUSE, R.attr.mediaIconPause);
		iconAttributes.put(RemoteKey.PLAY, R.attr.mediaIconPlay);
		iconAttributes.put(RemoteKey.FORWARD, R.attr.mediaIconForward);
		iconAttributes.put(RemoteKey.FORWARD_SKIP, R.attr.mediaIconForwardSkip);

		iconAttributes.put(RemoteKey.POWER, R.attr.mediaIconPower);
		iconAttributes.put(RemoteKey.OKAY, R.attr.mediaIconOkay);
		iconAttributes.put(RemoteKey.MENU, R.attr.mediaIconMenu);
		iconAttributes.put(RemoteKey.BACK, R.attr.mediaIconBack);

		// CUSTOM maps to null so the completeness check passes; its icon is loaded from the
		// profile, and resolveIconResource treats the null as no attribute.
		iconAttributes.put(RemoteKey.CUSTOM, null);

		// This checks containsKey rather than a non-null value, so adding a RemoteKey constant
		// without an entry here makes the class fail to load with an IllegalStateException naming
		// that key.
		for(RemoteKey remoteKey : RemoteKey.values())
			if(!iconAttributes.containsKey(remoteKey))
				throw new IllegalStateException("Missing attribute for: " + remoteKey);
	}

	//--- items ------------------------------------------------------------------------------------

	private ProfileUri profile;
	/**
	 * Reused by each resolveAttribute call of this controller to receive the resolved resource id.
	 */
	private final TypedValue typedValue = new TypedValue();

	//--- construction -----------------------------------------------------------------------------

	MediaButtonController(Realm connection, ProfileUri profile, MediaButtonConfig control)
	{
		super(connection, control);
		this.profile = profile;
	}

	//--- methods ----------------------------------------------------------------------------------

	@Override
	public View createView(Context context, Resources.Theme theme, RoomLayout roomLayout)
	{
		final ImageView image = (ImageView)LayoutInflater.from(context).inflate(R.layout.widget_media_button, null);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		if(ViewCompatHelper.isBelowJellyBean()) image.setWillNotCacheDrawing(false);

		// Either icon loader may leave the image without a drawable; the click handler is attached
		// in both cases.
		if(config.getMediaButtonType() == RemoteKey.CUSTOM)
		{
			loadCustomIcon(context, image);
		}
		else
		{
			loadThemeIcon(theme, image);
		}

		image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each click sends the whole button-up sequence from the config.
				connection.processEvents(config.getButtonUpSequence());
			}
		});
		image.setFocusable(true);

		return image;
	}

	private void loadCustomIcon(Context context, final ImageView image)
	{
		// A custom icon needs the activity's configuration to pick the resource loader, so any
		// other context only logs an error and leaves the image empty.
		if(context != null && context instanceof BaseActivity)
		{
			Resources resources = AppContext.getResources();
			BaseActivity activity = (BaseActivity)context;

			Drawable drawable = ProfileManager.getBundle(profile).getResourceLoader(activity.getActivityConfig()).getControlIcon(config, 96, 96);

			if(drawable != null) image.setImageDrawable(buildStateDrawable(resources, drawable));
		}
		else
		{
			log.error("Invalid Context: {}", context);
		}
	}

	private void loadThemeIcon(Resources.Theme theme, final ImageView image)
	{
		final int iconResource = resolveIconResource(theme);
		// Zero means the key has no attribute or the theme defines no resource for it; the image
		// then stays empty.
		if(iconResource != 0)
		{
			Resources resources = AppContext.getResources();

			Drawable drawable = resources.getDrawable(iconResource);
			image.setImageDrawable(buildStateDrawable(resources, drawable));
		}
	}

	private StateListDrawable buildStateDrawable(Resources resources, Drawable drawable)
	{
		Drawable focusOverlay = focusOverlay(resources);

		Drawable focusedDrawable = null;
		// The focused image layers the overlay on top of the icon. If either is null, the other is
		// used alone; if both are null, the focused state gets no drawable.
		if(drawable != null && focusOverlay != null)
			focusedDrawable = new LayerDrawable(new Drawable[] {drawable, focusOverlay});
		else if(drawable != null)
			focusedDrawable = new LayerDrawable(new Drawable[] {drawable});
		else if(focusOverlay != null)
			focusedDrawable = new LayerDrawable(new Drawable[] {focusOverlay});

		StateListDrawable stateDrawable = new StateListDrawable();
		// StateListDrawable uses the first matching entry, so the focused-not-pressed entry must
		// come before the empty state set, which matches every state and serves as the default.
		stateDrawable.addState(new int[] {android.R.attr.state_focused, -android.R.attr.state_pressed}, focusedDrawable);
		stateDrawable.addState(new int[0], drawable);
		return stateDrawable;
	}

	private Drawable focusOverlay(Resources resources)
	{
		Drawable focusOverlay;
		// The overlay colour follows the theme chosen for this controller's profile; themes not
		// listed get a transparent overlay, so the focused icon looks unchanged.
		Theme appTheme = ThemeManager.getThemeForProfile(profile.getKey());
		switch (appTheme)
		{
		case POLISHED:
			focusOverlay = resources.getDrawable(R.color.polished_focus_overlay);
			break;

		case BROWN:
			focusOverlay = resources.getDrawable(R.color.brown_focus_overlay);
			break;

		case WHITE:
			focusOverlay = resources.getDrawable(R.color.white_focus_overlay);
			break;

		default:
			focusOverlay = resources.getDrawable(R.color.transparent);
			break;
		}
		return focusOverlay;
	}

	private int resolveIconResource(Resources.Theme theme)
	{
		RemoteKey mediaButtonType = config.getMediaButtonType();

		Integer attribute = iconAttributes.get(mediaButtonType);
		if(attribute == null)
		{
			log.warn("No attribute found for media button type '{}'", mediaButtonType);
			return 0;
		}

		// Resolving with true follows references, so an attribute that points to another attribute
		// still ends in a concrete resourceId.
		if(!theme.resolveAttribute(attribute, typedValue, true))
		{
			log.warn("No resource defined for media button type '{}'", mediaButtonType);
			return 0;
		}

		return typedValue.resourceId;
	}
}
