package com.dalrovia.droidcontrol.config.qualifier;

import com.dalrovia.droidcontrol.config.DeviceClass;

import java.util.HashMap;
import java.util.Locale;

/**
 * Qualifier to access the size details of a device.
 * 
 */
public class SizeQualifier extends Qualifier<DeviceClass> {
	
	/* The qualifier cache: to avoid creating a large number of identical
	 qualifier instances, created qualifiers are stored here and reused when
	 needed */
	private static final HashMap<DeviceClass, SizeQualifier> sizeCache = new HashMap<DeviceClass, SizeQualifier>();

	/**
	 * Parses a size qualifier from String to SizeQualifier.
	 * If no qualifier matching the name is found null is returned.
	 *
	 * @return the new qualifier or null if no matching qualifier is found.
	 */
	public static SizeQualifier fromString(String name) {
		SizeQualifier result;
		// Upper-casing lets the lower-case names made by the constructor round-trip through
		// valueOf. A null name throws.
		name = name.toUpperCase(Locale.ROOT);
		try {
			DeviceClass size = DeviceClass.valueOf(name);
			result = forSize(size);
		} catch (IllegalArgumentException e) {
			// An unknown name surfaces as this exception and becomes the documented null result.
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns the SizeQualifier for the given DeviceClass.
	 * 
	 * @return the cached or newly created SizeQualifier.
	 */
	public static SizeQualifier forSize(DeviceClass size) {
		SizeQualifier result;
		result = sizeCache.get(size);
		// One instance per DeviceClass, so equal sizes always yield the same qualifier object.
		if (result == null) {
			result = new SizeQualifier(size);
			sizeCache.put(size, result);
		}
		return result;
	}

	/**
	 * Creates a new qualifier for the given DeviceClass.
	 */
	private SizeQualifier(DeviceClass size) {
		// The lower-cased enum name is the text used in resource names.
		super(QualifierType.DISPLAY_SIZE, size.name().toLowerCase(Locale.ROOT), size);
	}

	
}
