package com.dalrovia.droidcontrol;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.sip.SipManager;
import android.support.v4.app.FragmentManager;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.config.AppLocale;
import com.dalrovia.droidcontrol.sip.IncomingSipCallReceiver;
import com.dalrovia.util.StrictModeUtil;

import java.util.Locale;

/**
 * Central class to maintain global state of the app.
 */
public class AyControlApplication extends Application {

    /**
     * Must run before anything reads preferences, because BaseSettings obtains them through
     * AppContext.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        StrictModeUtil.relaxStrictMode();
        FragmentManager.enableDebugLogging(true);
        AppContext.register(this);

        // Force the configured locale in the application context
        Configuration appConfiguration = getBaseContext().getResources().getConfiguration();
        Locale appLocale = AppLocale.getInstance().getLocale();
        // change locale only if it is different from the current user locale
        if (!appLocale.equals(appConfiguration.locale)) {
            appConfiguration.locale = appLocale;
            getBaseContext().getResources().updateConfiguration(appConfiguration, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Not called from onCreate. Registers the incoming call receiver only where SipManager reports
     * VoIP support, and does nothing otherwise.
     */
    public void registerSipReceiver() {
        // Initialize the SIP receiver for receiving incoming SIP calls
        if (SipManager.isVoipSupported(this)) {
            IncomingSipCallReceiver.getInstance().register();
        }
    }
}
