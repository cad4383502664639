package com.dalrovia.droidcontrol.description;

/**
 * Custom resolver for values.
 */
public interface Resolver {

	/**
	 * Resolves a value.
	 * 
	 * @param key - the key to resolve.
	 * @return resolved value.
	 */
	public String resolve(final String key);
}
