/*
 * Shows a single-choice list of profiles with Load and Delete buttons and reports the user's
 * choice to a ProfileActionListener. The choice starts at the active profile and is updated in
 * selectedUri as rows are tapped. Load reports it only when it differs from the active profile.
 * The Delete handler is replaced once the dialog is shown, so tapping Delete keeps the list open:
 * it refuses the active profile with an error dialog, and otherwise asks for confirmation before
 * deleting, notifying the transfer service and closing the list.
 */
package com.dalrovia.droidcontrol.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.config.qualifier.ResourceKey;
import com.dalrovia.droidcontrol.config.DeviceClass;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.droidcontrol.service.ProfileTransferService;

import java.util.Iterator;
import java.util.List;

/**
 * Dialog listing the available profiles, allowing one to be loaded or deleted.
 */
class ProfileSelectDialog {

	private final Context context;
	/**
	 * Profile in use when the dialog was built; it is used to preselect a row and to block loading
	 * or deleting that same profile.
	 */
	private final ProfileUri activeUri;
	private final ResourceKey settings;
	private ProfileUri selectedUri;

	public ProfileSelectDialog(Context context, ProfileUri activeUri, ResourceKey settings) {
		this.context = context;
		// Starting the selection at the active profile means pressing Load without tapping a row
		// does nothing, because Load skips the active profile.
		this.activeUri = selectedUri = activeUri;
		this.settings = settings;
	}

	private ProfileUri getSelectedUri() {
		return selectedUri;
	}

	private void setSelectedUri(ProfileUri uri) {
		this.selectedUri = uri;
	}


	public void showDialog(final ProfileActionListener listener) {
		// Handsets drop an entry below through Iterator.remove, so this list must support removal.
		final List<ProfileUri> profiles = ProfileManager.listProfiles();

		final boolean isHandSetDevice = settings.size == DeviceClass.HANDSET_16_9 || settings.size == DeviceClass.HANDSET_3_2;
		// hide the tiles demo on handset devices
		if (isHandSetDevice) {
			for (Iterator<ProfileUri> iterator = profiles.iterator(); iterator.hasNext(); ) {
				final ProfileUri uri = iterator.next();
				// Removing the entry before the names are built keeps items and profiles in the
				// same order, so the row index passed to the click handler picks the right
				// profile.
				if (uri.getKey().equals("demo-tiles")) {
					iterator.remove();
				}
			}
		}

		final String[] items = getProfileNames(profiles);
		// Is -1 when the active profile is not in the list, which leaves no row checked while
		// selectedUri still holds the active profile.
		int selected = indexOfActiveProfile(profiles);

		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.manage_profiles_dialog_title)
				.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only records the tap; nothing is reported until a button is
								// pressed.
								setSelectedUri(profiles.get(which));
							}
						}
				)
				.setPositiveButton(context.getString(R.string.load), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final ProfileUri uri = getSelectedUri();
								if (!uri.equals(activeUri)) {
									listener.onSelect(uri);
								}
							}
						}
				)
				.setNegativeButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
							// Needed only to create the Delete button; its listener is replaced in
							// onShow, where the button exists.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// this handler will be overridden
							}
						}
				).create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialogInterface) {
				// -2 is the value of DialogInterface.BUTTON_NEGATIVE, so this is the Delete
				// button.
				final Button nbutton = dialog.getButton(-2);
				final View.OnClickListener oreginallistener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getSelectedUri().equals(activeUri)) {
							ProfileSelectDialog.this.showError(context.getString(
									R.string.error_cannot_delete_active_profile));
						} else {
							confirmDelete(listener, dialogInterface, getSelectedUri());
						}
					}

				};
				// Setting the button's own click listener replaces the handler that would dismiss
				// the dialog, so it stays open while the error or confirmation dialog is shown.
				nbutton.setOnClickListener(oreginallistener);
				nbutton.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(
						android.R.drawable.ic_menu_delete), null, null, null);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(context.getResources()
						.getDrawable(R.drawable.ic_menu_archive), null, null, null);
			}
		});
		dialog.show();
	}

	/**
	 * Return a readable name of the room
	 * 
	 * @param uri
	 *            ProfileUri of the room
	 * @return the name of the room
	 */
	private String getProfileName(ProfileUri uri) {
		// Uses the localized profile label, which is also the text shown in the list row.
		return ProfileManager.getBundle(uri).getProfileLabels().getLocalized();
	}

	private String[] getProfileNames(List<ProfileUri> uris) {
		String[] names = new String[uris.size()];
		int i = 0;
		for (ProfileUri uri : uris) {
			names[i++] = getProfileName(uri);
		}

		return names;
	}

	/**
	 * Linear search by equals; returns the index of the first match, or -1 if there is none.
	 */
	private int indexOfActiveProfile(List<ProfileUri> uris) {
		int i = 0;
		for (ProfileUri uri : uris) {
			if (uri.equals(activeUri)) {
				return i;
			}
			i++;
		}

		return -1;
	}

	private void showError(final String msg) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.title_error))
				.setMessage(msg)
				.setNeutralButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * Cannot be cancelled with back or an outside tap, so the user has to choose Delete or Cancel.
	 */
	private void confirmDelete(final ProfileActionListener listener, final DialogInterface dialog,
	                           final ProfileUri uri) {
		AlertDialog alert = new AlertDialog.Builder(context).create();
		alert.setIcon(context.getResources().getDrawable(R.drawable.alert));
		alert.setTitle(context.getString(R.string.title_delete_profile));
		String prompt = String.format(context.getString(R.string.confirm_delete_profile), getProfileName(uri));
		alert.setMessage(prompt);
		alert.setCancelable(false);

		alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface alertDialog, int which) {
						// Deletes first, then tells the transfer service the profiles changed,
						// then closes the list dialog, whose rows are now out of date.
						listener.onDelete(uri);
						ProfileTransferService.notifyProfilesChanged();
						dialog.dismiss();
					}
				}

		);

		// Cancel only closes this confirmation, leaving the profile list open.
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface alertDialog, int which) {
					}
				}

		);
		alert.show();
	}

	/**
	 * onSelect is called only for a profile other than the active one, and onDelete only after the
	 * user confirms.
	 */
	public static interface ProfileActionListener {

		public void onSelect(ProfileUri uri);

		public void onDelete(ProfileUri uri);
	}
}
