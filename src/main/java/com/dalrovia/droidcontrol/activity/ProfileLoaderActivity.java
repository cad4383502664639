/*
 * Keeps a profile transfer server running while this screen is in use and shows the user where to
 * send a profile and how each transfer ended. onCreate starts the server on the default port, and
 * the activity registers itself as the service's listener only between onResume and onPause, so
 * server events update the two text views only while the screen is in front. The server is stopped
 * only when the activity really finishes, not when it is recreated. The address shown comes from
 * getDeviceAddresses, which puts non-loopback IPv4 addresses first.
 */
package com.dalrovia.droidcontrol.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileImportResult;
import com.dalrovia.droidcontrol.service.ProfileTransferService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the profile transfer server while shown, tells the user the address and port to push a
 * profile bundle to, and shows the result of each transfer.
 */
public class ProfileLoaderActivity extends AppCompatActivity implements ProfileTransferService.TransferListener {

	private static final Logger logger = LoggerFactory.getLogger("ProfileLoaderActivity");

	private TextView addressView;
	private TextView statusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_loader);
		addressView = (TextView) findViewById(R.id.profile_loader_address);
		statusView = (TextView) findViewById(R.id.profile_loader_status);
		statusView.setText(R.string.profile_loader_waiting);
		ProfileTransferService.start(this, ProfileTransferService.defaultPort);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ProfileTransferService.setListener(this);
	}

	@Override
	protected void onPause() {
		// Clearing the listener before pausing means later server events are no longer passed to
		// this activity.
		ProfileTransferService.setListener(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A configuration change also destroys the activity, but isFinishing is false then, so the
		// server keeps running for the recreated screen.
		if (isFinishing()) {
			ProfileTransferService.stop();
		}
	}

	@Override
	public void onServerStarted(int port) {
		List<String> addresses = getDeviceAddresses();
		// Only the first address is shown; loopback comes first only when no other interface has
		// an IPv4 address, and an empty list shows the no-network text instead.
		String address = addresses.isEmpty() ? getString(R.string.profile_loader_no_network) : addresses.get(0);
		addressView.setText(getString(R.string.profile_loader_address_format, address, port));
	}

	@Override
	public void onProfileImported() {
		statusView.setText(R.string.profile_imported_successfully);
	}

	@Override
	public void onImportFailed(ProfileImportResult result) {
		// Shown as the error title, a colon and the text of the result's error code, which is a
		// string resource id.
		statusView.setText(getString(R.string.error_importing_profile_title) + ": " + getString(result.getErrorCode()));
	}

	@Override
	public void onProfilesChanged() {
		// A change of profiles resets the status to waiting.
		statusView.setText(R.string.profile_loader_waiting);
	}

	/** The device's IPv4 addresses, those of real interfaces first, loopback last. */
	private static List<String> getDeviceAddresses() {
		List<String> addresses = new ArrayList<String>();
		List<String> loopback = new ArrayList<String>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// IPv6 addresses are skipped; each IPv4 one goes to the loopback list or to
					// the main list.
					if (address instanceof Inet4Address) {
						(address.isLoopbackAddress() ? loopback : addresses).add(address.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			// Only getNetworkInterfaces throws here, so on this path nothing was added and the
			// caller gets an empty list.
			logger.warn("Error listing network interfaces", e);
		}
		addresses.addAll(loopback);
		return addresses;
	}
}
