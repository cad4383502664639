package com.dalrovia.droidcontrol.config.util;

import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.MediaButtonConfig;

/**
 * Gives the text that names a control: its label in the current language, or for a media button
 * without a label, a text made by formatMediaButtonLabel.
 */
public abstract class ControlLabelFormatter {

	public String describe(ControlConfig control) {
		LocalizedString label = control.getLabel();
		boolean blank = label == null || label.isBlank();
		if (blank && control instanceof MediaButtonConfig) {
			return formatMediaButtonLabel((MediaButtonConfig) control);
		}
		return blank ? "" : label.getLocalized();
	}

	protected abstract String formatMediaButtonLabel(MediaButtonConfig button);
}
