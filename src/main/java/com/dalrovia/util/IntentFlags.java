package com.dalrovia.util;

import android.content.Intent;
import android.net.Uri;

/**
 * Intent flags for restarting the app's main screen, and the email intent used to send files.
 */
public class IntentFlags
{
	/** Starts the activity as the root of a fresh task; with clearTask the old task's screens are dropped. */
	public static int getRestartFlags(boolean clearTask)
	{
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		if(clearTask)
		{
			flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
		}
		return flags;
	}

	public static int getRestartFlags()
	{
		return getRestartFlags(true);
	}

	/** Starts the activity from outside an activity (a service, a dialog's intent); clearTop brings an existing one to the front. */
	public static int getFlags(boolean clearTop)
	{
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
		if(clearTop)
		{
			flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;
		}
		return flags;
	}

	/** A send intent with subject, text and the attachment; addressTo may be empty. */
	public static Intent createEmailIntent(String subject, String message, String addressTo, Uri attachment, String mimeType)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		if(addressTo != null && !addressTo.isEmpty())
		{
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { addressTo });
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		if(attachment != null)
		{
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		return intent;
	}
}
