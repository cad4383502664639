package com.dalrovia.droidcontrol.config.qualifier;

import com.dalrovia.droidcontrol.config.Density;
import com.dalrovia.droidcontrol.config.DeviceClass;
import com.dalrovia.droidcontrol.config.Language;
import com.dalrovia.droidcontrol.config.Orientation;

/**
 * Data structure used to identify a resource and its variations by qualifiers.
 */
public class ResourceKey {
	
	public final Language language;
	public final DeviceClass size;
	public final Orientation orientation;
	public final Density density;
	
	/**
	 * Creates a new key with the given the qualifier details. A resource
	 * lookup will try to return resources matching these details and fall back
	 * to compatible resources if no exact match is available.
	 */
	public ResourceKey(Language language, DeviceClass size, Orientation orientation, Density density) {
		this.language = language;
		this.size = size;
		this.orientation = orientation;
		this.density = density;
	}

	@Override
	public int hashCode() {
		// Every field gets the same multiplier, so swapping values between fields gives the same
		// hash; equals still tells such keys apart. A null field throws here.
		int hash = language.hashCode() * 9901;
		hash += size.hashCode() * 9901;
		hash += orientation.hashCode() * 9901;
		hash += density.hashCode() * 9901;
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof ResourceKey) {
			ResourceKey other = (ResourceKey) o;
			// Fields are compared by reference, so equal keys need the very same value instances.
			result = language == other.language && size == other.size && orientation == other.orientation && density == other.density;
		}
		return result;
	}

	@Override
	public String toString() {
		return "{" + language + ", " + size + ", " + orientation + ", " + density + "}";
	}
	
	
}
