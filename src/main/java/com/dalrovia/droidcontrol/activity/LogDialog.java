/*
 * Fills in the hooks of the base log dialog fragment: it inflates the log layout, wires the send,
 * delete and close buttons to listeners inherited from the base class, and reads the packet rate
 * and confirmation flag from AppSettings each time they are asked for.
 */
package com.dalrovia.droidcontrol.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.util.BaseLogDialogFragment;

public class LogDialog extends BaseLogDialogFragment {

	private ListView logListView;
	private Button sendButton;

	@Override
	protected View createLogView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.dialog_log, container, false);

		// Kept in fields because getLogListView and getActionButton return them; both stay null
		// until createLogView has run.
		logListView = (ListView) view.findViewById(R.id.log_list_view);
		// The ListView shows this view instead of its rows whenever its adapter is empty.
		logListView.setEmptyView(view.findViewById(android.R.id.empty));
		sendButton = (Button) view.findViewById(R.id.send_button);
		sendButton.setOnClickListener(sendListener);
		((Button) view.findViewById(R.id.delete_button)).setOnClickListener(clearListener);
		((Button) view.findViewById(R.id.close_button)).setOnClickListener(dismissListener);

		return view;
	}

	@Override
	protected ListView getLogListView() {
		return logListView;
	}

	@Override
	protected void setLoggingEnabled(boolean isEnabled) {
	}

	@Override
	protected Button getActionButton() {
		return sendButton;
	}

	@Override
	protected int getPacketsPerSecond() {
		return AppSettings.getPacketsPerSecond();
	}

	@Override
	protected boolean isConfirmationRequired() {
		return AppSettings.isWaitForConfirmation();
	}
}
