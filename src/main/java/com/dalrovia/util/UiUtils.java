package com.dalrovia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrovia.app.AppContext;
import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.control.ControlLayout;
import com.dalrovia.droidcontrol.license.LicenseManager;
import com.dalrovia.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog, toast and action bar helpers. Only showDialogOnUiThread posts itself to the UI thread;
 * the other dialog methods must be called on that thread.
 */
public class UiUtils
{
	private static final Logger logger = LoggerFactory.getLogger("UiUtil");

	public static void showErrorDialog(final Activity activity, int message)
	{
		showMessageDialog(activity, R.string.title_error, message);
	}

	public static void showMessageDialog(Activity activity, int title, int message)
	{
		showDialogOnUiThread(activity, activity.getString(title), activity.getString(message), null);

	}

	public static void showErrorDialog(final Activity activity, int message, final Runnable onClose)
	{
		showMessageDialog(activity, R.string.title_error, message, onClose);
	}

	public static void showMessageDialog(final Activity activity, int title, int message, final Runnable onClose)
	{
		showDialogOnUiThread(activity, activity.getString(title), activity.getString(message), onClose);
	}

	public static void showMessageDialog(final Activity activity, String title, String message)
	{
		showDialogOnUiThread(activity, title, message, null);
	}

	public static void showErrorDialog(final Activity activity, String message, final Runnable onClose)
	{
		showDialogOnUiThread(activity, activity.getString(R.string.title_error), message, onClose);
	}

	/**
	 * May be called from any thread; the dialog is built and shown on the activity's UI thread. It
	 * cannot be cancelled with back or an outside tap, so Close is its only exit. onClose, when
	 * given, runs from that button.
	 */
	public static void showDialogOnUiThread(final Activity activity, final String title, final String message, final Runnable onClose)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog alert = new AlertDialog.Builder(activity).create();
				alert.setIcon(R.drawable.alert);
				alert.setTitle(title);
				alert.setMessage(message);
				alert.setCancelable(false);
				alert.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.close), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(onClose != null)
						{
							onClose.run();
						}
					}
				});
				// The dialog is skipped while the activity is finishing, because its window may no
				// longer accept it. onClose then never runs.
				if(!activity.isFinishing())
				{
					alert.show();
				}
			}
		});
	}

	/**
	 * A null context shows nothing. The String overload below does not check for null.
	 */
	public static void showConfirmDialog(Context context, int title, int message, int buttonYesLabel, int buttonNoLabel,
			DialogInterface.OnClickListener yesListener)
	{
		if(context != null)
		{
			showConfirmDialog(context, context.getString(title), context.getString(message), context.getString(buttonYesLabel),
					context.getString(buttonNoLabel), yesListener);
		}
	}

	/**
	 * Yes runs the listener; No only closes the dialog. The dialog is not cancellable, so the user
	 * must pick one of the two.
	 */
	public static void showConfirmDialog(Context context, String title, String message, String yesButtonLabel, String noButtonLabel,
			DialogInterface.OnClickListener listener)
	{
		AlertDialog alert = new AlertDialog.Builder(context).create();
		alert.setIcon(context.getResources().getDrawable(R.drawable.alert));
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setCancelable(false);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, yesButtonLabel, listener);
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, noButtonLabel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				return;
			}
		});
		alert.show();
	}

	public static void showWarningDialog(Activity activity, String message, boolean isClosedApp)
	{
		showWarningDialog(activity, activity.getString(R.string.title_warning), message, isClosedApp);
	}

	public static void showWarningDialog(final Activity activity, final String title, final String message, final boolean isClosedApp)
	{
		showWarningDialog(activity, title, message, isClosedApp, null);
	}

	public static void showWarningDialog(final Activity activity, final String message, final Intent onClose)
	{
		showWarningDialog(activity, activity.getString(R.string.title_warning), message, false, onClose);
	}

	/**
	 * isClosedApp takes precedence: when it is set, the activity finishes and onClose is never
	 * started.
	 */
	private static void showWarningDialog(final Activity activity, final String title, final String message, final boolean isClosedApp, final Intent onClose)
	{
		AlertDialog alert = new AlertDialog.Builder(activity).create();
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setCancelable(false);
		alert.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.close), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(isClosedApp)
				{
					activity.finish();
				}
				else if(onClose != null)
				{
					activity.startActivity(onClose);
				}
			}
		});

		// The reminder time is recorded every time a warning is shown, before the dialog appears.
		LicenseManager.updateLastReminderTime();
		alert.show();
	}

	/**
	 * Force the overflow menu button to show even on devices that have a
	 * permanent menu key.
	 */
	public static void enableOverflowMenuButton(Context context)
	{
		// Clears the private sHasPermanentMenuKey flag of ViewConfiguration through reflection.
		// Any failure is logged at debug level, and the menu key setting stays as it was.
		try
		{
			ViewConfiguration config = ViewConfiguration.get(context);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch(Exception ex)
		{
			logger.debug("Error while trying to display ActionBar overflow menu", ex);
		}
	}

	public static void setActionBarVisible(AppCompatDelegate activity)
	{
		// A null activity is ignored here. The overloads taking AppCompatActivity do not check for null.
		if(activity != null)
		{
			setActionBarVisible(activity.getSupportActionBar(), true);
		}
	}

	public static void setActionBarVisible(AppCompatActivity activity)
	{
		setActionBarVisible(activity.getSupportActionBar(), true);
	}

	public static void setActionBarVisible(AppCompatActivity activity, boolean visible)
	{
		setActionBarVisible(activity.getSupportActionBar(), visible);
	}

	public static void setActionBarVisible(ActionBar actionBar, boolean visible)
	{
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(visible);
		}
	}

	public static void setActionBarIcon(AppCompatActivity activity, int iconResId)
	{
		// Does nothing when the activity has no action bar.
		if(activity.getSupportActionBar() != null)
		{
			activity.getSupportActionBar().setIcon(iconResId);
		}
	}

	public static void setActionBarOption(AppCompatActivity activity, int option)
	{
		// Does nothing when either the activity or its action bar is null.
		if(activity != null && activity.getSupportActionBar() != null)
		{
			activity.getSupportActionBar().setDisplayOptions(option);
		}
	}

	/**
	 * Show a {@link android.widget.Toast} to the screen.
	 *
	 * @param context
	 *            context in which to fetch strings
	 * @param messageString
	 *            resource identifier of the string
	 * @param duration
	 *            whether to show it for {@link Toast#LENGTH_LONG} or {@link Toast#LENGTH_SHORT}
	 */
	public static void showToast(Context context, int messageString, int duration)
	{
		showToast(context, context.getString(messageString), duration);
	}

	/**
	 * Show a {@link android.widget.Toast} to the screen.
	 *
	 * @param context
	 *            context in which to show the toast
	 * @param message
	 *            the text of the toast message
	 * @param duration
	 *            whether to show it for {@link Toast#LENGTH_LONG} or {@link Toast#LENGTH_SHORT}
	 */
	public static void showToast(Context context, String message, int duration)
	{
		Toast toast = Toast.makeText(context, message, duration);

		// The message text is forced to white, whatever the theme. From target API 30 a text
		// toast has no view of its own to style.
		if(toast.getView() != null)
		{
			TextView toastTextView = (TextView)toast.getView().findViewById(android.R.id.message);
			toastTextView.setTextColor(Color.WHITE);
		}

		toast.show();
	}

	/**
	 * Shows a toast telling the user that the app ran out of memory.
	 */
	public static void showOutOfMemoryToast(Context context)
	{
		showToast(context, context.getString(R.string.error_toast_out_of_memory), Toast.LENGTH_LONG);
	}

	/**
	 * Show the export dialog explaining that a rule file exists at a specific path
	 * and offering to send the file by email.
	 */
	public static void showExportDialog(final Context context, final File exportedFile)
	{
		// The message names the file as parent directory plus file name, e.g. "export/rules.json".
		// Close only dismisses; the email button shares the file.
		UiUtils.showConfirmDialog(context,
				context.getString(R.string.rule_export_dialog_title),
				String.format(context.getString(R.string.rule_export_dialog_format_string),
						exportedFile.getParentFile().getName() + "/" + exportedFile.getName(),
						context.getString(R.string.rule_export_restore_instructions)), context
						.getString(R.string.rule_export_dialog_button_email), context.getString(R.string.close),
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						shareRuleFileByEmail(context, exportedFile);
					}
				});
	}

	private static void shareRuleFileByEmail(Context context, File exportedFile)
	{
		Uri shareUri = getShareUri(exportedFile);
		if(shareUri == null)
		{
			return;
		}
		Intent shareIntent = IntentFlags.createEmailIntent(context.getString(R.string.rule_export_email_subject),
				context.getString(R.string.rule_export_email_message) + "\n\n" + context.getString(R.string.rule_export_restore_instructions), "",
				shareUri, "application/json");
		context.startActivity(shareIntent);
	}

	/**
	 * Shares a copy placed in a cache subdirectory, not the original path, served through the
	 * FileProvider authority from LogUtil.
	 */
	private static Uri getShareUri(File localSourceFile)
	{
		Context context = AppContext.getContext();
		File sharedFile = copyToSharedCache(localSourceFile);
		if(sharedFile == null)
		{
			return null;
		}
		return FileProvider.getUriForFile(context, LogUtil.getProviderAuthority(), sharedFile);
	}

	/**
	 * Copies the file into the shared files directory of the cache, keeping its name.
	 * Returns null if the copy failed.
	 */
	private static File copyToSharedCache(File localSourceFile)
	{
		File sharedFile = null;
		Context context = AppContext.getContext();
		String fileNameWithExtension = localSourceFile.getName();

		File targetFile = new File(new File(context.getCacheDir(), context.getString(R.string.shared_files_dir)), fileNameWithExtension);

		File parent = targetFile.getParentFile();
		// The directory is created only when missing. If that fails, no copy is tried and null is
		// returned.
		if(parent != null && !parent.isDirectory() && !parent.mkdirs())
		{
			logger.error("Error creating directory {}", parent);
		}
		else
		{
			try
			{
				FileUtils.copyFile(localSourceFile, targetFile);
				sharedFile = targetFile;
			}
			catch(IOException e)
			{
				logger.error("Error copying file", e);
			}
		}
		return sharedFile;
	}

	/**
	 * Apply text alignment and styling from the given layout to a text view.
	 * 
	 * @param tv
	 *            TextView
	 * @param style
	 *            layout providing alignment and style
	 */
	public static void applyTextStyle(TextView tv, ControlLayout style)
	{
		// Bold gives bold, italic gives italic, and both give bold italic. With neither,
		// the typeface is left untouched, so a reused view keeps any earlier style.
		tv.setGravity(toGravity(style.getHorizontal(), style.getVertical()));
		if(style.isBold())
		{
			if(style.isItalic())
			{
				tv.setTypeface(null, Typeface.BOLD_ITALIC);
			}
			else
			{
				tv.setTypeface(null, Typeface.BOLD);
			}
		}
		else if(style.isItalic())
		{
			tv.setTypeface(null, Typeface.ITALIC);
		}
	}

	/**
	 * Returns the android.view.Gravity for the given alignments.
	 * 
	 * @param horizontal
	 *            Horizontal text alignment
	 * @param vertical
	 *            Vertical text alignment
	 * @return Android Gravity flags.
	 */
	private static int toGravity(ControlLayout.HorizontalAlign horizontal, ControlLayout.VerticalAlign vertical)
	{
		// START and END mirror in right-to-left layouts, unlike LEFT and RIGHT. The two axes are
		// OR-ed, e.g. RIGHT with BOTTOM gives END | BOTTOM.
		int result;

		switch(horizontal)
		{
		case LEFT:
			result = Gravity.START;
			break;
		case RIGHT:
			result = Gravity.END;
			break;
		case CENTER:
			result = Gravity.CENTER_HORIZONTAL;
			break;
		// Only an enum constant without a case here reaches this branch. A null alignment throws
		// NullPointerException at the switch instead.
		default:
			throw new IllegalArgumentException("Illegal horizonal alignment: " + horizontal);
		}

		switch(vertical)
		{
		case TOP:
			result |= Gravity.TOP;
			break;
		case BOTTOM:
			result |= Gravity.BOTTOM;
			break;
		case CENTER:
			result |= Gravity.CENTER_VERTICAL;
			break;
		default:
			throw new IllegalArgumentException("Illegal vertical alignment: " + vertical);
		}

		return result;
	}

}
