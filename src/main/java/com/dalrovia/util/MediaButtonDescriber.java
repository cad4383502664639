/*
 * Supplies ControlLabelFormatter with user-facing labels for media buttons by mapping each media
 * button type to a localized string resource. The context passed in is used only to resolve those
 * strings. CUSTOM buttons show their note when one is set.
 */
package com.dalrovia.util;

import android.content.Context;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.control.MediaButtonConfig;
import com.dalrovia.droidcontrol.config.util.ControlLabelFormatter;

public class MediaButtonDescriber extends ControlLabelFormatter
{
	/**
	 * Kept for getString lookups at format time, so the labels follow the context's current locale
	 * resources.
	 */
	private final Context context;

	public MediaButtonDescriber(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns one label per button type; each case assigns res and breaks, so exactly one value
	 * reaches the return.
	 */
	@Override
	protected String formatMediaButtonLabel(MediaButtonConfig button)
	{
		String res;
		switch (button.getMediaButtonType())
		{
			case BACK:
				res = context.getString(R.string.media_button_description_back);
				break;
			case BACKWARD:
				res = context.getString(R.string.media_button_description_backward);
				break;
			case BACKWARD_SKIP:
				res = context.getString(R.string.media_button_description_backward_skip);
				break;
			// A non-empty note is returned verbatim as the label; a null or empty note falls back
			// to the generic custom string.
			case CUSTOM:
			{
				String customName = button.getNote();
				if (customName == null || customName.isEmpty())
				{
					res = context.getString(R.string.media_button_description_custom);
				}
				else
				{
					res = customName;
				}
				break;
			}
			case DOWN:
				res = context.getString(R.string.media_button_description_down);
				break;
			case EIGHT:
				res = context.getString(R.string.media_button_description_eight);
				break;
			case FIVE:
				res = context.getString(R.string.media_button_description_five);
				break;
			case FORWARD:
				res = context.getString(R.string.media_button_description_forward);
				break;
			case FORWARD_SKIP:
				res = context.getString(R.string.media_button_description_forward_skip);
				break;
			case FOUR:
				res = context.getString(R.string.media_button_description_four);
				break;
			case LEFT:
				res = context.getString(R.string.media_button_description_left);
				break;
			case MENU:
				res = context.getString(R.string.media_button_description_menu);
				break;
			case MUTE:
				res = context.getString(R.string.media_button_description_mute);
				break;
			case NINE:
				res = context.getString(R.string.media_button_description_nine);
				break;
			// The constant is OKAY but the resource name ends in _ok.
			case OKAY:
				res = context.getString(R.string.media_button_description_ok);
				break;
			case ONE:
				res = context.getString(R.string.media_button_description_one);
				break;
			case PAUSE:
				res = context.getString(R.string.media_button_description_pause);
				break;
			case PLAY:
				res = context.getString(R.string.media_button_description_play);
				break;
			case POWER:
				res = context.getString(R.string.media_button_description_power);
				break;
			case RIGHT:
				res = context.getString(R.string.media_button_description_right);
				break;
			case SEVEN:
				res = context.getString(R.string.media_button_description_seven);
				break;
			case SIX:
				res = context.getString(R.string.media_button_description_six);
				break;
			case STOP:
				res = context.getString(R.string.media_button_description_stop);
				break;
			case THREE:
				res = context.getString(R.string.media_button_description_three);
				break;
			case TWO:
				res = context.getString(R.string.media_button_description_two);
				break;
			case UP:
				res = context.getString(R.string.media_button_description_up);
				break;
			case VOLUME_DOWN:
				res = context.getString(R.string.media_button_description_volume_down);
				break;
			case VOLUME_UP:
				res = context.getString(R.string.media_button_description_volume_up);
				break;
			case ZERO:
				res = context.getString(R.string.media_button_description_zero);
				break;

			// Any type with no case here throws instead of returning a null label; a null type
			// throws a NullPointerException at the switch itself.
			default:
				throw new IllegalStateException("No description found for MediaButton type "
						+ button.getMediaButtonType());
		}
		return res;
	}
}
