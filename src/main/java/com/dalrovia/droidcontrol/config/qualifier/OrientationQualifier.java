package com.dalrovia.droidcontrol.config.qualifier;

import com.dalrovia.droidcontrol.config.Orientation;

/**
 * Qualifier to access the screen orientation of a device.
 * 
 */
public class OrientationQualifier extends Qualifier<Orientation> {
	
	/* The only orientation qualifier instances */
	public static final OrientationQualifier portrait = new OrientationQualifier("port", Orientation.PORTRAIT);
	/**
	 * Only these two instances exist, so fromString returns one of them or null.
	 */
	public static final OrientationQualifier landscape = new OrientationQualifier("land", Orientation.LANDSCAPE);
	
	/**
	 * Parses an orientation qualifier from String to OrientationQualifier.
	 * If no matching Orientation is found null is returned.
	 * 
	 * @return the matching qualifier or null if no matching qualifier is found.
	 */
	public static OrientationQualifier fromString(String name) {
		OrientationQualifier result;
		// Matching is exact and case-sensitive: only "port" and "land" are accepted. A null name
		// throws.
		if (name.equals(portrait.getName())) {
			result = portrait;
		} else if (name.equals(landscape.getName())) {
			result = landscape;
		} else {
			result = null;
		}
		return result;
	}
	
	/* Prevents external creation of custom orientation qualifiers */
	private OrientationQualifier(String name, Orientation orientation) {
		super(QualifierType.DISPLAY_ORIENTATION, name, orientation);
	}

}
