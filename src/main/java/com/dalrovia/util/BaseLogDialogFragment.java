/*
 * Dialog fragment that lists recent log lines and lets the user send or clear them; subclasses
 * supply the view, list, action button, logging switch and two report values. onStart binds an
 * adapter to logLines, applies the logging preference, and turns logging off if storage permission
 * is missing or storage is unmounted. It then starts a LogLoader, which fetches entries on a
 * background thread and refills logLines on the UI thread. sendLogs writes logLines to a shareable
 * file and emails it, falling back to a toast plus clipboard copy of the report body.
 */
package com.dalrovia.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dalrovia.app.AppContext;
import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.Density;
import com.dalrovia.droidcontrol.config.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.AndroidLogger;

/** Shows the log in a dialog. */
public abstract class BaseLogDialogFragment extends DialogFragment
{
	/** Logger for this class. */
	private static final Logger log = LoggerFactory.getLogger("BaseLogDialogFragment");

	/**
	 * Backing list of the adapter; LogLoader replaces its contents in place, so the adapter sees
	 * them after notifyDataSetChanged, and sendLogs writes exactly what is shown.
	 */
	private final ArrayList<String> logLines = new ArrayList<String>();
	private ArrayAdapter<String> logAdapter;
	/**
	 * Shared with LogLoader: its constructor creates the dialog, and onLogsLoaded or onPause
	 * dismisses it.
	 */
	private ProgressDialog progressDialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (dialog != null && dialog.getWindow() != null)
		{
			// Window features must be requested before the dialog's content is set, so this
			// happens at creation rather than later.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return createLogView(inflater, container);
	}

	protected boolean isExternalStorageMounted()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	protected void showStorageError()
	{
		UiUtils.showMessageDialog(getActivity(), R.string.cancel, R.string.message_error_log);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		ListView listView = getLogListView();
		logAdapter = new ArrayAdapter<String>(getActivity(), R.layout.log_list_item, logLines);
		listView.setAdapter(logAdapter);
		// Anchors the list to the bottom, so the last lines of logLines are in view when it opens.
		listView.setStackFromBottom(true);

		// The saved preference is applied first; the checks below may then override it with false.
		setLoggingEnabled(AndroidLogger.getLoggingPreference());

		if (!PermissionHandler.hasPermission(Permission.WRITE_EXTERNAL_STORAGE))
		{
			// The request does not wait for the user's answer; logging is switched off regardless,
			// and logs are still loaded below.
			PermissionHandler.requestPermissions(getActivity(), Permission.WRITE_EXTERNAL_STORAGE);
			disableLogging();
		}
		else if (!isExternalStorageMounted())
		{
			showStorageError();
			disableLogging();
		}

		loadLogs();
	}

	private void disableLogging()
	{
		setLoggingEnabled(false);
		// Persisting false means the next onStart reads false from the preference as well.
		AndroidLogger.setLoggingPreference(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		// Nulling the field lets onLogsLoaded skip the dismiss when a load finishes after the
		// fragment has paused.
		progressDialog = null;
	}

	protected void loadLogs()
	{
		// Each call creates a new loader, which replaces progressDialog; the number is passed
		// unchanged as the entry count to AndroidLogger.getLastLogEntries.
		new LogLoader(36864).execute();
	}

	public void sendLogs()
	{
		// Built before the file so that the failure path can copy it to the clipboard.
		String errorMessage = buildReportBody();
		Uri logFileUri;
		try
		{
			logFileUri = LogUtil.createLogFileUri(logLines);
			if (logFileUri == null)
			{
				// A null URI (directory could not be created) is turned into an IOException, so
				// both failures take the same toast-and-clipboard path.
				throw new IOException("Log file could not be created.");
			}
		}
		catch (IOException ex)
		{
			UiUtils.showToast(getActivity(), getString(R.string.message_could_not_open_mail_app),
					Toast.LENGTH_LONG);
			LogUtil.copyToClipboard(getActivity(), errorMessage);
			return;
		}
		LogUtil.sendLogByEmail(getActivity(), logFileUri, errorMessage);
	}

	public void dismissDialog()
	{
		getDialog().dismiss();
	}

	public void clearLogs()
	{
		AndroidLogger.deleteLogFiles();
		loadLogs();
		Button sendButton = getActionButton();
		if (sendButton != null)
		{
			// Disabled at once; the reload's onLogsLoaded later sets it again from the reloaded
			// line count.
			sendButton.setEnabled(false);
		}
	}

	/**
	 * Body is the problem prompt, blank lines, a do-not-modify note, then one "key: value" line
	 * each for version, device, platform, display class, density, packets per second and
	 * confirmation.
	 */
	protected String buildReportBody()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(getString(R.string.message_enter_problem_description))
				.append("\n\n\n")
				.append(getString(R.string.please_dont_modify))
				.append("App version: ").append(AppContext.getVersionName())
				.append("\nDevice: ").append(android.os.Build.MANUFACTURER).append(" ")
				.append(android.os.Build.MODEL)
				.append("\nPlatform: ").append(Platform.ANDROID.name()).append(" ")
				.append(android.os.Build.VERSION.RELEASE)
				.append("\nDisplay size: ").append(DeviceUtil.getDisplaySize().name())
				.append("\nDisplay density: ").append(Density
						.fromDpi(AppContext.getResources().getDisplayMetrics().densityDpi)
						.name())
				.append("\nPackets per second: ").append(getPacketsPerSecond())
				.append("\nWait for confirmation: ").append(isConfirmationRequired())
				.append("\n");
		return builder.toString();
	}

	protected abstract View createLogView(LayoutInflater inflater, ViewGroup container);

	protected View.OnClickListener dismissListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			dismissDialog();
		}
	};
	protected final View.OnClickListener clearListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			clearLogs();
		}
	};
	protected final View.OnClickListener sendListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			sendLogs();
		}
	};

	protected abstract ListView getLogListView();

	protected abstract void setLoggingEnabled(boolean logging);

	protected abstract Button getActionButton();

	protected abstract int getPacketsPerSecond();

	protected abstract boolean isConfirmationRequired();

	private class LogLoader extends AsyncTask<Void, Void, List<String>>
	{
		private final int logCount;
		/**
		 * Set on the background thread and read in onPostExecute on the UI thread.
		 */
		private IOException loadError;

		public LogLoader(int logCount)
		{
			this.logCount = logCount;
			// The constructor runs on the calling thread, so the progress dialog is created before
			// execute() and shown in onPreExecute.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.message_loading_logs));
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog.show();
		}

		@Override
		protected List<String> doInBackground(Void... params)
		{
			List<String> logs = null;
			try
			{
				logs = AndroidLogger.getLastLogEntries(logCount);
			}
			catch (IOException ex)
			{
				loadError = ex;
			}
			// Null on error; onLogsLoaded checks loadError first, so a null list never reaches
			// addAll.
			return logs;
		}

		@Override
		protected void onPostExecute(List<String> logs)
		{
			onLogsLoaded(logs);
		}

		protected void onLogsLoaded(List<String> logs)
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if (loadError != null)
			{
				UiUtils
						.showErrorDialog(getActivity(), R.string.error_reading_log);
				log.error("Error reading log.", loadError);
				// A read error closes the whole log fragment after showing the error dialog.
				dismiss();
			}
			else
			{
				logLines.clear();
				logLines.addAll(logs);
				logAdapter.notifyDataSetChanged();
				Button button = getActionButton();
				if (button != null)
				{
					// Enabled only when at least one line was loaded.
					button.setEnabled(logs.size() > 0);
				}
			}
		}
	}
}
