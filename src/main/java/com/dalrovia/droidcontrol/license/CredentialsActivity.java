/*
 * Runs a ViewFlipper wizard of three pages: credentials, a list of the account's installations,
 * and a device name. Next dispatches on the current page to an AsyncTask that calls PortalClient.
 * LoginTask is the hub: success activates the license and ends with RESULT_OK, while NOTFOUND
 * loads installations and then opens either the list, when every device slot is used, or the name
 * page. Registering a new installation or replacing the selected one reruns LoginTask. The client
 * that LoginTask creates is reused by the later tasks, so a login must come first.
 * refreshFlipperState must follow each page change, since validation and the button labels read
 * currentView.
 */
package com.dalrovia.droidcontrol.license;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dalrovia.binding.CredentialsBinding;
import com.dalrovia.droidcontrol.portal.DeviceInfo;
import com.dalrovia.droidcontrol.portal.DevicesResult;
import com.dalrovia.droidcontrol.portal.LicenseResult;
import com.dalrovia.droidcontrol.portal.PortalClient;
import com.dalrovia.droidcontrol.portal.ResultStatus;
import com.dalrovia.droidcontrol.config.AppLocale;
import com.dalrovia.util.AppResources;
import com.dalrovia.util.UiUtils;
import com.dalrovia.widget.ItemAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsActivity extends android.support.v7.app.AppCompatActivity {

	private static final Logger LOG = LoggerFactory.getLogger("CredentialsActivity");
	
	/**
	 * Id of the first page; isOnFirstPage compares against it to turn Back into Cancel.
	 */
	private static final int CREDENTIALS_VIEW_ID = AppResources.Id.credentials_view;
	/**
	 * When the package name contains this text, the suggested device name gets " EcoButler"
	 * appended.
	 */
	private static final CharSequence SCHEDULE_MARKER = "schedule";
	
	protected ProgressDialog progressDialog;
	private TextView errorMessageView;

	
	// activity state fields
	private boolean replaceExistingDevice = false;
	/**
	 * Devices on the account from the last InstallationsTask; while null, isDeviceNameTaken finds
	 * no clash.
	 */
	private Set<DeviceInfo> installations;
	/**
	 * Set by tapping a list row and required before Next is enabled on the list page; cleared when
	 * Back leaves that page.
	 */
	private DeviceInfo selectedInstallation = null;
	/**
	 * Created by LoginTask or PasswordResetTask; InstallationsTask, RegisterTask and
	 * DeviceNameCheckTask use it as already set.
	 */
	private PortalClient client;

	/**
	 * Cached by refreshFlipperState; validation and onNext read it, so it is stale until the next
	 * refresh.
	 */
	private View currentView;
	
	// page navigation
	private ViewFlipper viewFlipper;
	private Button backButton;
	private Button nextButton;
	
	// page 1
	private EditText emailField;
	private EditText passwordField;
	private CredentialsBinding binding;

	// page 3
	private EditText deviceNameField;

	private ListView installationList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.binding = android.databinding.DataBindingUtil.setContentView(this, AppResources.Layout.credentials);
		// Prefills the fields from stored user info before any text watcher is attached, so this
		// prefill triggers no validation.
		this.binding.setCredentials(LicenseManager.getUserInfo());
		this.emailField = binding.usernameField;
		this.passwordField = binding.passwordField;

		this.viewFlipper = (ViewFlipper) findViewById(AppResources.Id.view_flipper);
		this.backButton = (Button) findViewById(AppResources.Id.button_back);
		this.nextButton = (Button) findViewById(AppResources.Id.button_next);
		TextView resetPasswordText = (TextView) findViewById(AppResources.Id.reset_password_text);
		SpannableString underlinedText = new SpannableString(resetPasswordText.getText());
		// Underlines the whole text so the reset prompt reads as a link.
		underlinedText.setSpan(new UnderlineSpan(), 0, underlinedText.length(), 0);
		resetPasswordText.setText(underlinedText);
		resetPasswordText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onResetPasswordClicked();
			}
		});

		this.deviceNameField = (EditText) findViewById(AppResources.Id.device_name_text);
		String deviceNameSuggestion = Build.MODEL;
		
		Context context = getApplicationContext();
		if (context != null && context.getPackageName().contains(CredentialsActivity.SCHEDULE_MARKER)) {
			deviceNameSuggestion += " EcoButler";
		}
		
		this.deviceNameField.setText(deviceNameSuggestion);

		this.errorMessageView = (TextView) findViewById(AppResources.Id.credentials_error_message);
		this.installationList = (ListView) findViewById(AppResources.Id.credentials_installation_list);
		// The header takes list position 0, which is why the click handler subtracts one.
		this.installationList.addHeaderView(getLayoutInflater().inflate(AppResources.Layout.device_list_header, installationList, false));

		// currentView must be set before attachTextWatchers, because every watcher callback
		// validates against it.
		refreshFlipperState();
		attachTextWatchers();
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage(getString(AppResources.StringRes.contacting_server));
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.setActionBarVisible(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		
		/*  
		 * Action bar back button triggers the same action as the hardware back button.
		 */
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	protected void onResetPasswordClicked() {
		final String email = binding.usernameField.getText().toString();
		// The reset request goes to the address in the username field, so it must pass
		// isValidEmail before the confirm dialog opens.
		if (email.isEmpty() || !isValidEmail(email)) {
			UiUtils.showToast(this, AppResources.StringRes.error_enter_email_address, Toast.LENGTH_LONG);
		} else {
			UiUtils.showConfirmDialog(this, AppResources.StringRes.text_reset_password, AppResources.StringRes.message_confirm_password_reset, android.R.string.yes, android.R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPasswordReset(email);
						}
					});
		}
	}

	protected void requestPasswordReset(String email) {
		new PasswordResetTask().execute(email);
	}

	private void showResetPasswordFailed() {
		UiUtils.showErrorDialog(this, AppResources.StringRes.error_password_reset_failed);
	}
	
	private void refreshFlipperState() {
		this.currentView = viewFlipper.getCurrentView();
		backButton.setText(getString(isOnFirstPage() ? AppResources.StringRes.cancel : AppResources.StringRes.back));
		updateNextButton();
	}
	
	private boolean isOnFirstPage() {
		return (currentView.getId() == CredentialsActivity.CREDENTIALS_VIEW_ID);
	}
	
	public void onBack(View v) {
		// Go back
		if (isOnFirstPage()) {
			// if we're back at the first page, cancel
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// prepare slide left animation
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
			viewFlipper.showPrevious();
			refreshFlipperState();
			
			// Leaving the list page drops the chosen installation, so a later pass has to pick
			// again.
			if(currentView.getId() != AppResources.Id.credentials_installations_view) {
				selectedInstallation = null;
			}
		}
	}

	public void onNext(View v) {
		// Go forward
		// prepare slide right animation
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, AppResources.Anim.slide_in_right));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, AppResources.Anim.slide_out_left));
		
		// Pages only advance later in the tasks or helpers below; the animations set above apply
		// to those showNext calls.
		int id = currentView.getId();
		if (id == AppResources.Id.credentials_view) {
			submitCredentials();
		} else if (id == AppResources.Id.credentials_installations_view) {
			showDeviceNameStep();
		} else if (id == AppResources.Id.credentials_device_name) {
			// True only after passing the list page through showDeviceNameStep; it chooses between
			// replacing the selected installation and registering a new one.
			if (replaceExistingDevice) {
				registerSelectedInstallation();
			} else {
				checkDeviceName();
			}
		}
		// Refreshes right away so the button matches the page while a task is still running.
		refreshFlipperState();
	}
	
	private void submitCredentials() {
		new LoginTask().execute(binding.usernameField.getText().toString(), binding.passwordField.getText().toString());
	}
	
	private void checkDeviceName() {
		new DeviceNameCheckTask().execute(deviceNameField.getText().toString().trim());
	}
	
	private void registerSelectedInstallation() {
		selectedInstallation.getIid();
		new RegisterTask().execute(selectedInstallation.getIid(), deviceNameField.getText().toString().trim());
	}
	
	private void updateNextButton() {
		boolean valid = validateCurrentPage();
		nextButton.setEnabled(valid);
		errorMessageView.setVisibility(valid ? View.GONE : View.VISIBLE);
	}
	
	private boolean validateCurrentPage() {
		boolean valid = true;
		
		int id = this.currentView.getId();
		if (id == AppResources.Id.credentials_view) {
			// The first page needs a well-formed address and a non-empty password before Next is
			// enabled.
			if ( !isValidEmail(this.emailField.getText().toString()) ||  this.passwordField.getText().toString().isEmpty() ) {
				errorMessageView.setText(getString(AppResources.StringRes.error_no_credentials_entered));
				valid = false;
			}
		} else if (id == AppResources.Id.credentials_installations_view) {
			if (selectedInstallation == null) {
				errorMessageView.setText(getString(AppResources.StringRes.error_no_device_selected));
				valid = false;
			}
		} else if (id == AppResources.Id.credentials_device_name) {
			String name = deviceNameField.getText().toString().trim();
			if (name.isEmpty()) {
				errorMessageView.setText(getString(AppResources.StringRes.error_no_device_name));
				valid = false;
			} else if(isDeviceNameTaken(name)) {
				errorMessageView.setText(getString(AppResources.StringRes.error_device_name_exists));
				valid = false;
			}
		} else {
			// Any page id other than the three known pages is treated as an error.
			throw new IllegalStateException("Unhandled view in ViewFlipper: " + this.currentView);
		}
				
		return valid;
	}

	private boolean isValidEmail(String addr){
	    return !addr.isEmpty() && addr.matches(".+@.+\\..{2,}");
	}
	
	private boolean isDeviceNameTaken(String name) {
		if (installations != null) {
			for (DeviceInfo device : installations) {
				// Names compare case-insensitively, and the installation being replaced is
				// skipped. Example: replacing "Tablet" with the name "tablet" is allowed, but
				// taking another device's name is not.
				if (device.getName().equalsIgnoreCase(name) &&
						!(selectedInstallation != null && selectedInstallation == device)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/*  
	 * Add text watchers to update the next button when the user enters information on any page.
	 */
	private void attachTextWatchers() {
		final TextWatcher changeListener = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateNextButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// nothing
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// nothing
			}
		};
		
		// All three fields share one watcher and the same Done handling.
		for (final EditText field : new EditText[] { emailField, passwordField, deviceNameField }) {
			field.addTextChangedListener(changeListener);
			field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean result;
					// The keyboard Done action acts as Next only when the current page validates.
					if (actionId == EditorInfo.IME_ACTION_DONE && nextButton.isEnabled()) {
						onNext(currentView);
						
						InputMethodManager fieldManager = (InputMethodManager)getSystemService(
								Context.INPUT_METHOD_SERVICE);
						fieldManager.hideSoftInputFromWindow(field.getWindowToken(),
								0);
						result = true;
					} else {
						result = false;
					}
					return result;
				}
			});
		}
	}
	
	public void showLicenseError(ResultStatus status) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(AppResources.StringRes.title_error));

		String message = String.format(getString(AppResources.StringRes.error_retrieving_license),
				(status == null) ? getString(AppResources.StringRes.connection_error) : status.getMessage().getLocalized());
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(AppResources.StringRes.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}
	
	public void showError(String message) {
		showDialog(message, true, null);
	}

	public void showMessage(String message, final Runnable onDismiss) {
		showDialog(message, false, onDismiss);
	}

	private void showDialog(String message, boolean isError, final Runnable onDismiss) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setIcon(isError ? android.R.drawable.ic_dialog_alert : AppResources.DrawableRes.icon_info);
		dialog.setTitle(getString(isError ? AppResources.StringRes.title_error : AppResources.StringRes.title_success));
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(AppResources.StringRes.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onDismiss != null) {
					onDismiss.run();
				}
			}
		});
		
		// A finishing activity gets no dialog.
		if (!isFinishing()) {
			dialog.show();
		}
	}
	
	public void onLicenseRegistered(License license) {
		LicenseManager.setUserName(this.emailField.getText().toString());
		LicenseManager.setUserEmail(this.passwordField.getText().toString());
		// Result and finish wait until the success dialog is closed.
		showMessage(getString(AppResources.StringRes.info_device_registered), new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	public void fetchInstallations() {
		new InstallationsTask().execute();
	}

	public void onInstallationsLoaded(DevicesResult devices) {
		if (!devices.isSuccess()) {
			showError(devices.getStatus().getMessage().getLocalized());
		} else {
			this.installations = devices.getDevices();
			// A full account holds exactly the maximum number of devices. Example: maximum 3 with
			// 3 devices shows the list; with 2 it goes to the name page.
			if (this.installations.size() == devices.getMaxDevices()) {
				// the account has no free slot: list the installations, one is picked to replace
				showInstallationList(this.installations);
			} else {
				// a slot is free: skip the list page and register this device by name
				viewFlipper.showNext();
				// showNameEntry advances once more, so from the credentials page this moves two
				// pages, past the list.
				showNameEntry();
			}
		}
	}

	private void showNameEntry() {
		viewFlipper.showNext();
		this.deviceNameField.selectAll();
		refreshFlipperState();
	}

	private void showInstallationList(Set<DeviceInfo> installations) {
		// Show the installation list page
		viewFlipper.showNext();
		refreshFlipperState();
		
		List<DeviceInfo> installationsList = new ArrayList<DeviceInfo>(installations);
		// Sorted with DeviceInfo's natural order so the list appears in a stable sequence.
		Collections.sort(installationsList);
		this.installationList.setItemsCanFocus(false);
		this.installationList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		final ItemAdapter<DeviceInfo> adapter = new InstallationAdapter(this, installationsList.toArray(new DeviceInfo[installationsList.size()]));
		this.installationList.setAdapter(adapter);
		this.installationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// retrieve the value of the installation from the adapter
				selectedInstallation = adapter.getItem(position - 1);
				// A selection enables Next on the list page.
				updateNextButton();
			}
		});
	}
	
	private static final class InstallationAdapter extends ItemAdapter<DeviceInfo> {

		private static final class ViewHolder {

			public static ViewHolder getHolder(View view) {
				// The holder is cached in the view's tag so recycled rows skip findViewById.
				ViewHolder holder = (ViewHolder) view.getTag();
				if (holder == null) {
					holder = new ViewHolder(view);
					view.setTag(holder);
				}
				
				return holder;
			}
			public final TextView nameView;

			private ViewHolder(View view) {
				nameView = (TextView) view.findViewById(android.R.id.text1);
			}
		}

		public InstallationAdapter(Context context, DeviceInfo[] items) {
			super(context, AppResources.Layout.device_list_item, items);
		}

		@Override
		protected void bindView(int position, View view, DeviceInfo item) {
			ViewHolder holder = ViewHolder.getHolder(view);
			String text = item.getName();
			String type = item.getType();
			// A known type goes on a second line under the name.
			if (type != null && !type.isEmpty()) {
				text += "\n" + item.getType();
			}
			holder.nameView.setText(text);
		}
	}

	private void showDeviceNameStep() {
		// Marks the replace path that onNext checks on the name page.
		replaceExistingDevice = true;
		viewFlipper.showNext();
		this.deviceNameField.selectAll();
		refreshFlipperState();
	}
	
	private void showProgress() {
		// Guarded so overlapping tasks never show the dialog twice or dismiss one that is not
		// showing.
		if (!this.progressDialog.isShowing()) {
			this.progressDialog.show();
		}
	}
	
	private void hideProgress() {
		if (this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
	}
	
	private class LoginTask extends AsyncTask<String, Void, LicenseResult> {

		/**
		 * Set on IOException; onPostExecute checks it before reading the result.
		 */
		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected LicenseResult doInBackground(String... args) {
			LicenseResult result = null;

			if (args.length == 2) {
				final String username = args[0];
				final String password = args[1];

				// create an instance of the client
				CredentialsActivity.this.client = new PortalClient(username, password, AppLocale.getInstance());
				try {
					final String deviceKey = LicenseManager.getDeviceKey();
					final String phone = LicenseManager.getUserPhone();
					result = CredentialsActivity.this.client.getLicense(deviceKey, phone);
				} catch (IOException e) {
					this.exception = e;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(LicenseResult result) {
			if (this.exception != null) {
				hideProgress();
				showError(getString(AppResources.StringRes.error_connecting_to_server));
			} else {
				final ResultStatus status = result.getStatus();
				if (status.isNoError()) {
					// The token is kept through setUserPhone and sent as the phone argument on
					// later license requests.
					LicenseManager.setUserPhone(result.getToken());
					final License license = LicenseManager.activate(result.getLicensePList(), result.getSignature());
					hideProgress();
					// activate may return null, which is reported as an invalid license rather
					// than as success.
					if (license == null) {
						showError(getString(AppResources.StringRes.error_invalid_license));
					} else {
						onLicenseRegistered(license);
					}
				} else {
					switch (status.getStatus()) {
					case BADCREDENTIALS:
						hideProgress();
						showError(status.getMessage().getLocalized());
						break;
					case NOTFOUND:
						// Progress stays visible; InstallationsTask hides it when the device list
						// arrives.
						fetchInstallations();
						break;
					default:
						hideProgress();
						showLicenseError(status);
						break;
					}
				}
			}
		}
	}

	private class InstallationsTask extends AsyncTask<Void, Void, DevicesResult> {
		protected DevicesResult doInBackground(Void... args) {
			DevicesResult result = null;
			try {
				result = CredentialsActivity.this.client.getDeviceDescriptions();
			} catch (IOException e) {
			}

			return result;
		}

		protected void onPostExecute(DevicesResult result) {
			hideProgress();

			if (result == null) {
				showError(getString(AppResources.StringRes.error_connecting_to_server));
			} else {
				onInstallationsLoaded(result);
			}
		}
	}
	
	private class RegisterTask extends AsyncTask<String, Void, Void> {

		/**
		 * Stays null when there is no response or an IOException.
		 */
		private ResultStatus result = null;

		protected void onPreExecute() {
			showProgress();
		}

		protected Void doInBackground(String... args) {
			if (args.length == 2) {
				final String installationId = args[0];
				final String deviceName = args[1];
				try {
					this.result = CredentialsActivity.this.client.replaceInstallation(installationId,
							LicenseManager.getDeviceKey(), buildDeviceDescription(),
							deviceName);
				} catch (IOException e) {
				}
			}

			return null;
		}

		protected void onPostExecute(Void dummy) {
			if (this.result == null) {
				hideProgress();
				showError(getString(AppResources.StringRes.error_connecting_to_server));
			} else if (!this.result.isNoError()) {
				hideProgress();
				showError(this.result.getMessage().getLocalized());
			} else {
				// After a replacement, logging in again fetches the license for this device.
				submitCredentials();
			}
		}
	}

	private class DeviceNameCheckTask extends AsyncTask<String, Void, ResultStatus> {
		
		protected void onPreExecute() {
			showProgress();
		}

		protected ResultStatus doInBackground(String... args) {
			ResultStatus result = null;
			if (args.length == 1) {
				final String deviceName = args[0];
				try {
					result = CredentialsActivity.this.client.registerInstallation(LicenseManager.getDeviceKey(),
							buildDeviceDescription(), deviceName);
				} catch (IOException ignored) {
				}
			}

			return result;
		}

		protected void onPostExecute(ResultStatus result) {
			if (result != null && result.isNoError()) {
				// A successful registration is followed by a new login; a null result shows the
				// connection error text through showLicenseError.
				submitCredentials();
			} else {
				hideProgress();
				showLicenseError(result);
			}
		}
	}

	private class PasswordResetTask extends AsyncTask<String, Void, ResultStatus> {

		protected ResultStatus doInBackground(String... params) {
			ResultStatus result = null;
			try {
				// A client built with the email only, and no password, replaces any stored client.
				client = new PortalClient(params[0], null, AppLocale.getInstance());
				result = client.resetPassword();
			} catch (IOException e) {
				LOG.error("Resetting password failed.", e);
			}
			return result;
		}

		protected void onPostExecute(ResultStatus result) {
			if (result == null || !result.isNoError()) {
				LOG.error("Resetting password failed. Response: {}", result);
				showResetPasswordFailed();
			} else {
				UiUtils.showToast(CredentialsActivity.this, AppResources.StringRes.message_password_reset_success, Toast.LENGTH_LONG);
			}
		}
	}

	private String buildDeviceDescription() {
		String typePrefix = readDeviceTypePrefix();
		if (typePrefix == null) {
			typePrefix = "Android";
		}
		// Example: with no meta-data the result is "Android", then Build.DEVICE, then Build.MODEL
		// in parentheses.
		return typePrefix + " " + Build.DEVICE + " (" + Build.MODEL + ")";
	}

	private String readDeviceTypePrefix() {
		ComponentName cName = new ComponentName(getApplicationContext(), CredentialsActivity.class);
		try {
			ActivityInfo ai = getPackageManager().getActivityInfo(cName, PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle != null) {
				// Reads this activity's manifest meta-data; a missing bundle or key yields null
				// and the "Android" prefix.
				return bundle.getString("device_type_prefix");
			}

		} catch (PackageManager.NameNotFoundException e) {
			// should not happen
			throw new IllegalStateException();
		}

		return null;
	}
}
