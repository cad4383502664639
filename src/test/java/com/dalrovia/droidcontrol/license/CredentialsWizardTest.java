/*
 * Walks the portal credentials wizard from Settings › Info against a LicensePortal on loopback
 * that never grants a licence. startPortal points the JVM's default HTTPS socket factory at the
 * portal's client context and stopPortal restores it. openWizard stores the portal URL, starts the
 * app and builds the wizard activity, which the other helpers then read. Each test enters
 * credentials, steps with Next and waits for pages and dialogs through LicenceDriver, then
 * compares what the portal recorded for EMAIL with the device key.
 */
package com.dalrovia.droidcontrol.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalrovia.aycontrol.R;
import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.portal.DeviceInfo;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import devices.LicensePortal;

/**
 * The credentials wizard as Settings › Info › Portal credentials opens it, against the portal
 * stand-in on loopback, which always refuses a licence.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsWizardTest {

    /**
     * The account every test logs in with, and the key the portal's installations are looked up
     * by.
     */
    private static final String EMAIL = "owner@home.example";

    private LicensePortal portal;
    /**
     * Holds the JVM-wide factory so it can be put back after each test; otherwise later tests
     * would keep the portal's trust settings.
     */
    private SSLSocketFactory defaultFactory;
    /**
     * Set by openWizard, which must run before any helper that reads views from it.
     */
    private Activity wizard;

    @Before
    public void startPortal() throws Exception {
        portal = new LicensePortal(0, 2);
        // The JVM trusts the stand-in's own certificate; the app's code is left as it is.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The factory is process-wide, so every HttpsURLConnection the app opens during the test
        // uses it.
        HttpsURLConnection.setDefaultSSLSocketFactory(portal.getClientContext().getSocketFactory());
    }

    @After
    public void stopPortal() {
        // Restores the factory first, then closes the portal.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        portal.close();
    }

    /** Starts the app, opens Settings › Info and taps the credentials entry. */
    private void openWizard() throws Exception {
        // Written before the app starts, so the wizard sends its requests to this portal's
        // address.
        AppContext.getDefaultSharedPreferences().edit().putString("portalBaseUrl", portal.getBaseUrl()).commit();
        PreferenceFragment info = LicenceDriver.openSettings(LicenceDriver.startApp(), "InfoPreferencesFragment");
        android.preference.Preference credentials = info.findPreference(info.getString(R.string.info_credentials));
        // Calls the preference's click listener directly, as a tap on the entry would.
        credentials.getOnPreferenceClickListener().onPreferenceClick(credentials);
        wizard = LicenceDriver.build(shadowOf(info.getActivity()).getNextStartedActivity());
    }

    private void enterCredentials(String email, String password) {
        View page = wizard.findViewById(R.id.credentials_view);
        // On the credentials page the first EditText in layout order is the email field and the
        // second is the password field.
        LicenceDriver.find(page, EditText.class, 0).setText(email);
        LicenceDriver.find(page, EditText.class, 1).setText(password);
    }

    private void next() {
        wizard.findViewById(R.id.button_next).performClick();
    }

    private int currentPage() {
        // Pages are children of the ViewFlipper, so the id of the shown child tells which page is
        // current.
        return ((ViewFlipper) wizard.findViewById(R.id.view_flipper)).getCurrentView().getId();
    }

    private void awaitPage(int id) throws Exception {
        LicenceDriver.await(() -> currentPage() == id);
    }

    /** The refusal the stand-in sends ends the wizard's login, and no licence is stored. */
    private void assertRefused(String portalMessage) throws Exception {
        AlertDialog dialog = LicenceDriver.awaitDialog();
        assertEquals(wizard.getString(R.string.error_retrieving_license, portalMessage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The licence is still the default instance for this platform, so the refusal stored
        // nothing.
        assertSame(License.getInstance(AppContext.isChromium()), LicenseManager.getLicense());
        assertEquals("Basic", LicenseManager.getLicenseTypeName(wizard));
    }

    @Test
    public void newDeviceIsRegisteredByNameThenTheLicenceIsRefused() throws Exception {
        openWizard();
        enterCredentials(EMAIL, "secret");
        next();
        // NOTFOUND, and the account has room: the installations list is skipped for the name page
        awaitPage(R.id.credentials_device_name);
        ((EditText) wizard.findViewById(R.id.device_name_text)).setText("Hall tablet");
        next();
        assertRefused("No free licence is left on this account.");
        List<LicensePortal.Installation> installations = portal.getInstallations(EMAIL);
        assertEquals(1, installations.size());
        assertEquals("Hall tablet", installations.get(0).name);
        // The new installation is registered under this device's key, with the name typed on the
        // name page.
        assertEquals(LicenseManager.getDeviceKey(), installations.get(0).iid);
    }

    @Test
    public void fullAccountListsItsInstallationsAndOneIsReplaced() throws Exception {
        // With two installations already on the account, login shows the installations list
        // instead of the name page.
        portal.addInstallation(EMAIL, "old-2", "Android tablet", "Old tablet");
        portal.addInstallation(EMAIL, "old-1", "Android phone", "Hall panel");
        openWizard();
        enterCredentials(EMAIL, "secret");
        next();
        awaitPage(R.id.credentials_installations_view);
        ListView list = (ListView) wizard.findViewById(R.id.credentials_installation_list);
        assertEquals(1, list.getHeaderViewsCount());
        // One header plus the two installations, with the later-added Hall panel at item 1 ahead
        // of Old tablet at item 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Hall panel", ((DeviceInfo) list.getAdapter().getItem(1)).getName());
        assertEquals("Old tablet", ((DeviceInfo) list.getAdapter().getItem(2)).getName());
        assertFalse(wizard.findViewById(R.id.button_next).isEnabled());
        // Position 2 counts the header as 0, so this picks Old tablet, installation old-2.
        list.performItemClick(null, 2, 0);
        next();
        awaitPage(R.id.credentials_device_name);
        ((EditText) wizard.findViewById(R.id.device_name_text)).setText("New tablet");
        next();
        assertRefused("No free licence is left on this account.");
        List<LicensePortal.Installation> installations = portal.getInstallations(EMAIL);
        // Old tablet's entry old-2 is gone and this device takes its place as entry 0 with the new
        // name, while old-1 stays as entry 1.
        assertEquals(2, installations.size());
        assertEquals("old-1", installations.get(1).iid);
        assertEquals(LicenseManager.getDeviceKey(), installations.get(0).iid);
        assertEquals("New tablet", installations.get(0).name);
    }

    @Test
    public void resetPasswordAsksThePortal() throws Exception {
        openWizard();
        // Only the email is needed for a reset, and the empty password does not block the link.
        enterCredentials(EMAIL, "");
        wizard.findViewById(R.id.reset_password_text).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast comes after the portal's reply, so the test polls the looper for it.
        LicenceDriver.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(wizard.getString(R.string.message_password_reset_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingEmailOrPasswordKeepsNextDisabled() throws Exception {
        openWizard();
        View nextButton = wizard.findViewById(R.id.button_next);
        TextView error = (TextView) wizard.findViewById(R.id.credentials_error_message);
        // Validation runs as the fields change. An empty email shows the error text, and an empty
        // password or a malformed address such as not-an-address keeps Next disabled. A full valid
        // pair enables Next and hides the error.
        enterCredentials("", "secret");
        assertFalse(nextButton.isEnabled());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(wizard.getString(R.string.error_no_credentials_entered), error.getText().toString());
        enterCredentials(EMAIL, "");
        assertFalse(nextButton.isEnabled());
        enterCredentials("not-an-address", "secret");
        assertFalse(nextButton.isEnabled());
        enterCredentials(EMAIL, "secret");
        assertTrue(nextButton.isEnabled());
        assertEquals(View.GONE, error.getVisibility());
    }
}
