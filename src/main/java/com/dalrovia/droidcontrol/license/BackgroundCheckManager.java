/*
 * Decides, on each checkLicense call, whether a non-default license still stands and which warning
 * stage applies, going by days since first use: under 14 days OK, 14 to 21 a first warning, 21 to
 * 28 a second warning, 28 or more revoked. Each non-default call also stops the single-thread
 * scheduler and builds a new one that runs UpdateTask, which asks the portal for a fresh license
 * through performUpdate and then reschedules itself. failedChecks persists across calls and is
 * only changed inside the synchronized checkLicense, so five unverified calls in a row revoke the
 * license.
 */
package com.dalrovia.droidcontrol.license;

import android.text.format.DateUtils;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.portal.LicenseResult;
import com.dalrovia.droidcontrol.portal.PortalClient;
import com.dalrovia.droidcontrol.portal.StatusCode;
import com.dalrovia.droidcontrol.config.AppLocale;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that checks whether the license is still valid.
 */
public class BackgroundCheckManager {

	/**
	 * Result of checkLicense, from which the caller picks what to show.
	 */
	public enum LicenseStatus {
		
		/**
		 * Default license is active. No background tasks initialized.
		 */
		DEFAULT_LICENSE_ACTIVE,
		
		/**
		 * License is OK, no notification required.
		 */
		OK,
		
		/**
		 * A warning can be displayed.
		 */
		DISPLAY_FIRST_WARNING,
		/**
		 * Returned in place of the first warning once 21 days since first use have passed.
		 */
		DISPLAY_SECOND_WARNING,
		
		/**
		 * License is expired and has been revoked.
		 */
		LICENSE_EXPIRED,
		
		LICENSE_NOT_FOUND;
	}
	
	private static final Logger LOG = LoggerFactory.getLogger("BackgroundCheckManager");
	
	/**
	 * Maximum number of failed checks before license is assumed to be violated.
	 */
	private static final int MAX_FAILED_CHECKS = 5;
	
	/**
	 * Single instance created when the class loads; the constructor already starts a scheduler.
	 */
	private static final BackgroundCheckManager INSTANCE = new BackgroundCheckManager();
	
	
	/**
	 * Replaced by a new executor in scheduleUpdate whenever stopUpdates has shut the previous one
	 * down.
	 */
	private ScheduledExecutorService scheduler;
	private UpdateTask updateTask;
	/**
	 * Counts consecutive checkLicense calls in which either timestamp failed isRecentlyVerified;
	 * reset to 0 by a call where both pass.
	 */
	private int failedChecks = 0;

	protected BackgroundCheckManager() {
		this.scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	public synchronized LicenseStatus checkLicense(Runnable runOnLicenseExpired) {
		LicenseStatus result;
		// With the default license nothing is counted, scheduled or revoked.
		if (LicenseManager.getLicense().equals(License.getInstance(AppContext.isChromium()))) {
			result = LicenseStatus.DEFAULT_LICENSE_ACTIVE;
		} else {
			final long installationTimestamp = LicenseManager.getFirstUseTime();
			final long lastLicenseUpdate = LicenseManager.getLastCheckTime();
	
			final boolean installationVerified = isRecentlyVerified(installationTimestamp);
			final boolean licenseUpdated = isRecentlyVerified(lastLicenseUpdate);
	
			/*
			 * After MAX_FAILED_CHECKS updates, assume the license is invalid.
			 */
			if (installationVerified && licenseUpdated) {
				failedChecks = 0;
			} else {
				LOG.debug("Installation timestamp: {} valid: {}\nUpdate timestamp: {} valid: {}", installationTimestamp, installationVerified, lastLicenseUpdate, licenseUpdated);
				failedChecks++;
				// Example: the fifth failing call in a row raises the count to 5, revokes and
				// returns before any rescheduling.
				if (failedChecks >= MAX_FAILED_CHECKS) {
					LOG.error("License could not be verified. Revoking license.");
					revokeLicense(runOnLicenseExpired);
					return LicenseStatus.LICENSE_EXPIRED;
				}
			}
	
			final long now = System.currentTimeMillis();
			final long deltaInstall = now - installationTimestamp;
			final long deltaUpdate = now - lastLicenseUpdate;
			LOG.debug("License was installed on {}", new Date(installationTimestamp));
			LOG.debug("Last update attempt was on {}", new Date(lastLicenseUpdate));
	
			long initialDelay;
			long interval;
			if (installationVerified && licenseUpdated) {
				// 86400000 ms is 24 hours and 43200000 is 12 hours. Example: last update 6 hours
				// ago gives a first run in 18 hours, then every 12 hours; an update older than 24
				// hours gives a negative delay, clamped to 0 below.
				initialDelay = 86400000 - deltaUpdate;
				interval = 43200000;
			} else {
				// values for retrying an update (after checks failed)
				initialDelay = 1800000;
				// 1800000 ms is 30 minutes for both the first retry and the later ones.
				interval = 1800000;
			}
			/*
			 * Cancel updating and wait
			 */
			stopUpdates();
			try {
				// An interrupt is swallowed, so the method always goes on to reschedule.
				Thread.sleep(500);
			} catch(InterruptedException e) {}
			
			scheduleUpdate(Math.max(initialDelay, 0), interval);
			
			// Day thresholds are counted from first use, not from the last successful update.
			if (deltaInstall < DateUtils.DAY_IN_MILLIS * 14) {
				result = LicenseStatus.OK;
				
			} else if (deltaInstall < DateUtils.DAY_IN_MILLIS * 21) {
				// appropriate delay since installation
				if (isWarningDue()) {
					result = LicenseStatus.DISPLAY_FIRST_WARNING;
				} else {
					result = LicenseStatus.OK;
				}
			} else if (deltaInstall < DateUtils.DAY_IN_MILLIS * 28) {
				// appropriate delay since installation
				if (isWarningDue()) {
					result = LicenseStatus.DISPLAY_SECOND_WARNING;
				} else {
					result = LicenseStatus.OK;
				}
			} else {
				// expired
				revokeLicense(runOnLicenseExpired);
				result = LicenseStatus.LICENSE_EXPIRED;
			}
		}
		
		return result;
	}
	
	/**
	 * Remove any license data, call optional {@link Runnable}
	 * @param runOnLicenseExpired
	 */
	private void revokeLicense(Runnable runOnLicenseExpired) {
		LicenseManager.resetLicense();
		// Setting verified after the reset makes UpdateTask skip the portal unless the default
		// license is active.
		LicenseManager.setVerified(true);

		if (runOnLicenseExpired != null) {
			runOnLicenseExpired.run();
		}
	}
	
	private void scheduleUpdate(long initialDelay, long interval) {
		// Nothing is scheduled while a live scheduler exists, which is why checkLicense calls
		// stopUpdates first.
		if (scheduler == null || scheduler.isShutdown()) {
			scheduler = Executors.newSingleThreadScheduledExecutor();
			if (updateTask == null) {
				updateTask = new UpdateTask(interval);
			}
			scheduler.schedule(updateTask, initialDelay, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Stops the scheduled license updates.
	 */
	public void stopUpdates() {
		LOG.debug("Stopping license update");
		if (this.scheduler != null && !this.scheduler.isShutdown()) {
			scheduler.shutdownNow();
		}
	}
	
	private boolean isWarningDue() {
		long last = LicenseManager.getLastReminderTime();
		// Zero means no reminder has been recorded, so a warning is due at once; otherwise one day
		// must have passed since the last one.
		return last == 0 || System.currentTimeMillis() - last >= ((1) * DateUtils.DAY_IN_MILLIS);
	}

	private boolean isRecentlyVerified(long time) {
		boolean result;
		if (time == 0) {
			result = false;
		} else {
			final long delta = System.currentTimeMillis() - time;
			final long hours = delta / (DateUtils.HOUR_IN_MILLIS);
			// Zero (never recorded) is false; any other time is true unless it lies at least 24
			// whole hours ahead of now, since the division truncates.
			result = hours > -24;
		}
		return result;
	}

	protected boolean performUpdate() {
		boolean response = true;
		final String userName = LicenseManager.getUserName();
		final String userEmail = LicenseManager.getUserEmail();
		final String deviceKey = LicenseManager.getDeviceKey();
		final String phone = LicenseManager.getUserPhone();
		try {
			// The check time is written before the request, so a failed or throwing request still
			// counts as the latest attempt for checkLicense.
			LicenseManager.updateLastCheckTime();
			LicenseResult result = new PortalClient(userName, userEmail, AppLocale.getInstance()).getLicense(deviceKey, phone);
			if (result.isSuccess()) {
				// The returned token is stored through setUserPhone and sent as the phone argument
				// on the next getLicense call.
				LicenseManager.setUserPhone(result.getToken());
				LicenseManager.activate(result.getLicensePList(), result.getSignature());
			} else if (result.getStatus() != null && result.getStatus().getStatus() == StatusCode.NOTFOUND) {
				LicenseManager.setOffline(true);
				LicenseManager.resetLicense();
				response = false;
			} else {
				response = false;
			}
		} catch (IOException e) {
			// In case of connection problems, assume the connection has been lost
			response = false;
		}

		return response;
	}
	
	private class UpdateTask implements Runnable {

		private final long interval;
		
		public UpdateTask(long interval) {
			this.interval = interval;
		}
		
		@Override
		public void run() {
			// The portal is contacted only while unverified or while the default license is
			// active.
			if (!LicenseManager.isVerified() || LicenseManager.getLicense() == License.getInstance(AppContext.isChromium())) {
				if (performUpdate()) {
					LOG.debug("License update attempt was successful");
				} else {
					LOG.warn("License update attempt failed");
				}
			}
			// The task reschedules itself after every run, whatever the outcome, so a single
			// schedule call starts the repeating cycle.
			scheduler.schedule(this, interval, TimeUnit.MILLISECONDS);			
		}		
	}
}
