/*
 * Runs as a single background check that sends usage statistics to the license portal and applies
 * the license it returns. performUpdate builds the statistics, attaches them only when the
 * profiles part has changed since the last send, records the check time and then requests the
 * license through PortalClient. A successful reply stores the returned token and activates the
 * signed license. A NOTFOUND reply switches to offline mode and resets the license. The method
 * returns true only for a successful reply.
 */
package com.dalrovia.droidcontrol.license;

import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.config.AppLocale;
import com.dalrovia.droidcontrol.portal.LicenseResult;
import com.dalrovia.droidcontrol.portal.PortalClient;
import com.dalrovia.droidcontrol.portal.StatusCode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transmits usage statistics to the license portal and obtains updated license information,
 * which is passed on to the {@link LicenseManager}.
 */
public class UsageStatisticsCheck extends BackgroundCheckManager {

    private static final Logger LOG = LoggerFactory.getLogger("UsageStatisticsBackgroundCheckManager");
    private static final UsageStatisticsCheck INSTANCE = new UsageStatisticsCheck();

    private UsageStatisticsCheck() { }

    public static UsageStatisticsCheck getInstance() {
        return INSTANCE;
    }

    @Override
    protected boolean performUpdate() {

        boolean success;
        String userName = LicenseManager.getUserName();
        String userEmail = LicenseManager.getUserEmail();
        String deviceKey = LicenseManager.getDeviceKey();
        // The token is read through getUserPhone and written back through setUserPhone after a
        // successful reply.
        String token = LicenseManager.getUserPhone();
        try {
            // Stays null when nothing new needs to be sent; the license request is still made with
            // a null statistics argument.
            String usageStatistics = null;
            try {
                org.b.d usage = UsageStatistics.build();
                String serialized = usage.toString();
                org.b.b profilesStatistics = usage.m("profiles");
                // Only the "profiles" part is hashed, because the "meta" part holds the current
                // timestamp and would change the hash on every run. A missing entry hashes as 0.
                int hash = profilesStatistics == null ? 0 : profilesStatistics.toString().hashCode();
                // statistics are only transmitted when the profiles have changed since the last transmission
                if (hash != AppSettings.getUsageStatisticsHash()) {
                    // The stored hash is updated before the request is sent, so if the request
                    // fails the same statistics are not sent again on the next run.
                    AppSettings.setUsageStatisticsHash(hash);
                    usageStatistics = serialized;
                }
                LOG.trace("Usage statistics:\n{}", serialized);
            } catch (org.b.c e) {
                // A serialization failure only skips the statistics; the license request below
                // still goes out.
                LOG.error("Error while serializing usage statistics", e);
            }
            // The check time is recorded before the request, so it is updated even when the
            // request ends in an IOException.
            LicenseManager.updateLastCheckTime();
            LicenseResult manager = new PortalClient(userName, userEmail, AppLocale.getInstance()).getLicense(deviceKey, token, usageStatistics);
            if (manager.isSuccess()) {
                LicenseManager.setUserPhone(manager.getToken());
                LicenseManager.activate(manager.getLicensePList(), manager.getSignature());
                success = true;
            } else {
                // Only a NOTFOUND status resets the license; any other failure leaves the current
                // license and online state unchanged.
                if (manager.getStatus() != null && manager.getStatus().getStatus() == StatusCode.NOTFOUND) {
                    LicenseManager.setOffline(true);
                    LicenseManager.resetLicense();
                }
                success = false;
            }
        } catch (IOException e) {
            // A network failure returns false without changing any license state.
            success = false;
        }
        return success;
    }

}
