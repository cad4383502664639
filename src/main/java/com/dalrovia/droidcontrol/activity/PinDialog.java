/*
 * Gates an action behind a PIN prompt: a room without a subtitle passes at once, otherwise a
 * dialog compares the typed PIN with the room's description and runs the callback only on a match.
 */
package com.dalrovia.droidcontrol.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrovia.app.AppContext;
import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.util.UiUtils;

class PinDialog {
	
	private final Context context;

	public PinDialog(Context context) {
		this.context = context;
	}

	public void verify(final Room room, final PinCallback callback) {
		if(!room.hasSubtitle()) {
			// Here the callback runs before verify returns; in the PIN case it runs later, from
			// the button click.
			callback.onVerified();
		} else {
			final View pinLayout = View.inflate(context, R.layout.dialog_pin_verification, null);
			final EditText pinField = (EditText) pinLayout.findViewById(R.id.registrationCode);
			
			new AlertDialog.Builder(context)
			       .setView(pinLayout)
			       .setIcon(android.R.drawable.ic_dialog_alert)
			       .setTitle(R.string.enter_pin_dialog_title)
					.setPositiveButton(R.string.enter_pin_button_proceed,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only surrounding whitespace is ignored, so " 1234 " matches
									// a description of "1234"; everything else, case included,
									// must match exactly.
									if(pinField.getText().toString().trim().equals(room.getDescription())) {
										callback.onVerified();
									} else {
										// A wrong PIN only shows a toast while the dialog still
										// closes, so retrying needs a new call to verify.
										UiUtils.showToast(AppContext.getContext(),
                                                context.getString(R.string.enter_pin_invalid_pin), Toast.LENGTH_SHORT);
									}
								}
							})
			       .setNegativeButton(R.string.enter_pin_button_cancel, null)
			       .show();
		}
	}

	public interface PinCallback {
		public void onVerified();
	}
}
