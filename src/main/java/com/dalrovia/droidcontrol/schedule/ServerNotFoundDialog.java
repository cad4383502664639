/*
 * Shows an alert dialog with a fixed title and message and three buttons. Each button forwards to
 * one method of the caller's ServerNotFoundListener: positive to onRetry, neutral to
 * onEnterAddress, negative to onCancel.
 */
package com.dalrovia.droidcontrol.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalrovia.aycontrol.R;

/**
 * A dialog that should be presented when the server has not been found.
 * 
 */
public class ServerNotFoundDialog {

	/**
	 * A button click invokes one of these callbacks. No cancel listener is set, so closing the
	 * dialog without pressing a button invokes none of them.
	 */
	public static interface ServerNotFoundListener {
		void onRetry();

		void onEnterAddress();

		void onCancel();
	}

	/**
	 * The dialog is shown at once, so the context must be able to display a dialog. The listener
	 * must be non-null, because the click handlers call it directly.
	 */
	public static void showServerNotFoundDialog(Context context, final ServerNotFoundListener listener) {
		new AlertDialog.Builder(context).setTitle(R.string.title_server_not_found_dialog).setMessage(R.string.message_server_not_found_dialog)
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onRetry();
					}

				}).setNeutralButton(R.string.enter_address, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onEnterAddress();

					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).show();
	}
}
