/*
 * Writes log lines to a dated file in a subdirectory of the cache directory and exposes it as a
 * FileProvider content URI. sendLogByEmail attaches that URI to an email intent whose subject
 * holds the app label and version. If no activity can handle the intent, the message body is
 * copied to the clipboard instead.
 */
package com.dalrovia.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.dalrovia.app.AppContext;
import com.dalrovia.aycontrol.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Log file management and sending by email. */
public class LogUtil
{
	private static final Logger log = LoggerFactory.getLogger("LogUtil");
	/**
	 * Locale.US keeps the date digits and separators fixed whatever the device locale.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/** Save the given lines to a log file and return its URI via a content provider. */
	public static Uri createLogFileUri(ArrayList<String> lines) throws IOException
	{
		Context context = AppContext.getContext();
		// The name is the app label, a hyphen, the yyyy-MM-dd date and ".log"; a second call on
		// the same day rewrites the same file, since FileWriter truncates.
		String fileName = getAppLabel() + "-" + getCurrentDate() + ".log";
		File cacheDir = context.getCacheDir();
		File sharedFilesDir = new File(cacheDir, context.getString(R.string.shared_files_dir));
		File logFile = new File(sharedFilesDir, fileName);
		Uri logFileUri = null;
		File parentFile = logFile.getParentFile();
		// Null is returned only when the directory is missing and cannot be created; callers must
		// treat null as failure.
		if (parentFile != null && !parentFile.isDirectory() && !parentFile.mkdirs())
		{
			log.error("Error creating directory {}", parentFile);
		}
		else
		{
			// Each line is written followed by "\n"; the finally block closes the writer even if a
			// write throws, and the IOException still propagates.
			BufferedWriter out = new BufferedWriter(new FileWriter(logFile));
			try
			{
				for (String line : lines)
				{
					out.write(line + "\n");
				}
				out.flush();
			}
			finally
			{
				out.close();
			}
			// The authority comes from getProviderAuthority, so the URI is built against the
			// package-specific provider name.
			logFileUri = FileProvider.getUriForFile(context, getProviderAuthority(), logFile);
		}
		return logFileUri;
	}

	/** Get the file provider authority. */
	static String getProviderAuthority()
	{
		Context context = AppContext.getContext();
		// Example: package "com.example.app" and resource value "files" give
		// "com.example.app.files".
		return context.getPackageName() + "." + context.getString(R.string.file_provider_authority);
	}

	/** Get app name specified in its manifest. */
	private static String getAppLabel()
	{
		Context context = AppContext.getContext();
		return context.getString(context.getApplicationInfo().labelRes);
	}

	/** Get current date in yyyy-MM-dd format. */
	private static String getCurrentDate()
	{
		return dateFormat.format(new Date());
	}

	/** Send the log file (identified by its URI) by email. */
	public static void sendLogByEmail(final Activity activity, Uri logFileUri, String errorMessage)
	{
		String mimeType = "message/rfc822";
		String addressTo = "support@logs.example";
		// The subject combines the app's manifest label and the version name, as "<label> Android
		// <version> log".
		String subject = String.format("%s Android %s log", activity.getString(activity.getApplicationInfo()
				.labelRes), AppContext.getVersionName());
		Intent intent = IntentFlags.createEmailIntent(subject, errorMessage, addressTo, logFileUri, mimeType);

		try
		{
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException ex)
		{
			UiUtils.showToast(activity, activity.getString(R.string.message_could_not_find_mail_app),
					Toast.LENGTH_LONG);
			// Copying the body lets the user paste the report into another app.
			copyToClipboard(activity, errorMessage);
		}
	}

	public static void copyToClipboard(Activity activity, String text)
	{
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// "Example log" is only the clip's label; the clipboard content is text.
		clipboard.setPrimaryClip(ClipData.newPlainText("Example log", text));
	}
}
