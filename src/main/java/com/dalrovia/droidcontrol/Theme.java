/*
 * Lists the selectable themes, each pairing a style resource with a display-name string resource;
 * getDisplayName looks up the name at call time, so it follows the current resources.
 */
package com.dalrovia.droidcontrol;

import com.dalrovia.aycontrol.R;
import com.dalrovia.app.AppContext;

public enum Theme {
	POLISHED(R.style.PolishedTheme, R.string.theme_name_polished),
	BROWN(R.style.BrownTheme, R.string.theme_name_brown),
	WHITE(R.style.WhiteTheme, R.string.theme_name_white);

	private final int styleResId;
	private final int nameResId;

	private Theme(int styleResId, int nameResId) {
		this.styleResId = styleResId;
		this.nameResId = nameResId;
	}

	public int getStyleResId() {
		return styleResId;
	}

	public String getDisplayName() {
		return AppContext.getResources().getString(nameResId);
	}
}
