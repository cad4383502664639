package com.dalrovia.droidcontrol.schedule;

import android.content.Intent;
import android.os.Bundle;

import com.dalrovia.droidcontrol.ProfileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent for any activities that interact with an eco pilot server.
 * 
 */
public abstract class ScheduleServerActivity extends ForegroundAwareActivity {
	/**
	 * Every subclass logs under this one fixed tag.
	 */
	private static final Logger log = LoggerFactory.getLogger("SchedulerClientActivity");

	/**
	 * These keys name both the intent extras read in onCreate and the entries in the saved-state
	 * bundle. Code that starts a subclass must use the same names.
	 */
	private static final String KEY_ECO_PILOT_INFO = "ecoPilotInfo";
	private static final String KEY_HAS_SWITCHES = "hasSwitches";
	private static final String KEY_HAS_SLIDERS = "hasSliders";
	private static final String KEY_HAS_BUTTONS = "hasButtons";
	private static final String KEY_HAS_BLINDS = "hasBlinds";
    private static final String KEY_HAS_VALUE_DISPLAYS = "hasValueDisplays";

	/**
	 * Stays null until a serialized form is read successfully from the intent or from saved state.
	 */
	protected ScheduleServerInfo scheduleServerInfo;
	protected boolean hasSwitches;
	protected boolean hasSliders;
	protected boolean hasButtons;
	protected boolean hasBlinds;
    protected boolean hasValueDisplays;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A profile must be active before any of the intent data is read.
		ProfileManager.ensureActive();

		Intent intent = getIntent();
		if (intent != null) {
			String serializedEcoPilotInfo = intent.getStringExtra(KEY_ECO_PILOT_INFO);
			if (serializedEcoPilotInfo != null) {
				try {
					// If this conversion throws org.b.c, only an error is logged and
					// scheduleServerInfo keeps its earlier value, which is null on first creation.
					// The options menu is rebuilt only after a successful read, so it can reflect
					// the new server info.
					scheduleServerInfo = new ScheduleServerInfo(new org.b.d(serializedEcoPilotInfo));
					invalidateOptionsMenu();
				} catch (org.b.c e) {
					log.error("Error deserializing ScheduleServerInfo", e);
				}
			}
			// An absent extra defaults to false, so a subclass sees a feature only when the caller
			// set its flag explicitly.
			hasSwitches = intent.getBooleanExtra(KEY_HAS_SWITCHES, false);
			hasSliders = intent.getBooleanExtra(KEY_HAS_SLIDERS, false);
			hasButtons = intent.getBooleanExtra(KEY_HAS_BUTTONS, false);
			hasBlinds = intent.getBooleanExtra(KEY_HAS_BLINDS, false);
			hasValueDisplays = intent.getBooleanExtra(KEY_HAS_VALUE_DISPLAYS, false);
		} else {
			hasSwitches = false;
			hasSliders = false;
			hasButtons = false;
			hasBlinds = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The server info is saved only when present. On restore the key is then missing and the
		// field is left untouched.
		if (scheduleServerInfo != null) {
			try {
				// The saved string takes the same form that onCreate and onRestoreInstanceState
				// turn back into a ScheduleServerInfo.
				outState.putString(KEY_ECO_PILOT_INFO, scheduleServerInfo.toJson().toString());
			} catch (org.b.c e) {
				log.error("Error serializing ScheduleServerInfo", e);
			}
		}
		outState.putBoolean(KEY_HAS_SWITCHES, hasSwitches);
		outState.putBoolean(KEY_HAS_SLIDERS, hasSliders);
		outState.putBoolean(KEY_HAS_BUTTONS, hasButtons);
		outState.putBoolean(KEY_HAS_BLINDS, hasBlinds);
        outState.putBoolean(KEY_HAS_VALUE_DISPLAYS, hasValueDisplays);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Android calls this only with a non-null bundle, so the bundle needs no null check.
		String serializedEcoPilotInfo = savedInstanceState.getString(KEY_ECO_PILOT_INFO);
		if (serializedEcoPilotInfo != null) {
			try {
				scheduleServerInfo = new ScheduleServerInfo(new org.b.d(serializedEcoPilotInfo));
				invalidateOptionsMenu();
			} catch (org.b.c e) {
				log.error("Error deserializing ScheduleServerInfo", e);
			}
		}
		// Flags absent from the bundle come back as false.
		hasSwitches = savedInstanceState.getBoolean(KEY_HAS_SWITCHES);
		hasSliders = savedInstanceState.getBoolean(KEY_HAS_SLIDERS);
		hasButtons = savedInstanceState.getBoolean(KEY_HAS_BUTTONS);
		hasBlinds = savedInstanceState.getBoolean(KEY_HAS_BLINDS);
        hasValueDisplays = savedInstanceState.getBoolean(KEY_HAS_VALUE_DISPLAYS);
	}
}
