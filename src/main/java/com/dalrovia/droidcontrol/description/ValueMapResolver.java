/*
 * Turns profile variable ids into names using a map filled once by the constructor; a null
 * collection leaves it empty, so every lookup then falls back to the id in angle brackets.
 */
package com.dalrovia.droidcontrol.description;

import com.dalrovia.droidcontrol.profile.ProfileVariable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Profile variable name resolver.
 */
public class ValueMapResolver implements Resolver {

	private Map<String, String> valueMap = new HashMap<String, String>();

	public ValueMapResolver(final Collection<ProfileVariable> c) {
		// map the variable ids to their names
		if (c != null) {
			for (final ProfileVariable s : c) {
				// A repeated id keeps the last name.
				valueMap.put(s.getId(), s.getName());
			}
		}
	}

	@Override
	public String resolve(final String key) {
		String s = valueMap.get(key);
		if (s == null) {
			s = BracketResolver.DEFAULT.resolve(key);
		}
		return s;
	}

}
