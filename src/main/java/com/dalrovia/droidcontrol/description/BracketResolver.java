package com.dalrovia.droidcontrol.description;

/**
 * Fallback resolver that wraps the key in angle brackets.
 */
public class BracketResolver implements Resolver {

	public static final Resolver DEFAULT = new BracketResolver();

	private BracketResolver() {
		// no-op.
	}

	@Override
	public String resolve(final String key) {
		return "<" + key + ">";
	}

}
