package com.dalrovia.droidcontrol.config.qualifier;

import com.dalrovia.droidcontrol.config.Density;

import java.util.HashMap;
import java.util.Locale;

/**
 * Qualifier to access the density of a resource
 * 
 */
public class DensityQualifier extends Qualifier<Density> {
	
	/* The qualifier cache: to avoid creating a large number of identical
	 qualifier instances, created qualifiers are stored here and reused when
	 needed */
	private static final HashMap<Density, DensityQualifier> densityCache = new HashMap<Density, DensityQualifier>();

	/**
	 * Parses a density qualifier from String to DensityQualifier.
	 * If no matching Density is found the result is null.
	 * 
	 * @return the new DensityQualifier or null if no matching qualifier is found.
	 */
	public static DensityQualifier fromString(String name) {
		DensityQualifier result;
		// Upper-casing lets the lower-case names made by the constructor round-trip through
		// valueOf. A null name throws here instead of returning null.
		name = name.toUpperCase(Locale.ROOT);
		try {
			Density density = Density.valueOf(name);
			result = forDensity(density);
		} catch (IllegalArgumentException e) {
			result = null;
		}
		return result;
	}

	/**
	 * Returns the DensityQualifier for the given Density.
	 *
	 * @return the cached or newly created DensityQualifier.
	 */
	public static DensityQualifier forDensity(Density density) {
		DensityQualifier result;
		// One instance per Density, so equal densities always yield the same qualifier object.
		result = densityCache.get(density);
		if (result == null) {
			result = new DensityQualifier(density);
			densityCache.put(density, result);
		}
		return result;
	}

	/**
	 * Creates a new qualifier for the given Density.
	 */
	private DensityQualifier(Density density) {
		// The lower-cased enum name is the text used in resource names and read back by
		// fromString.
		super(QualifierType.DISPLAY_DENSITY, density.name().toLowerCase(Locale.ROOT), density);
	}

	
}
