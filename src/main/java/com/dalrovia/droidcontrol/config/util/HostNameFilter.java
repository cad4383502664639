package com.dalrovia.droidcontrol.config.util;

import java.util.regex.Pattern;

/**
 * Tells host names from numeric IP addresses, and local from remote hosts.
 */
public final class HostNameFilter {

	private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

	private HostNameFilter() {
	}

	/**
	 * True for a name that is not a numeric IPv4 or IPv6 address, such as "home.example.org".
	 */
	public static boolean isHostName(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		return !IPV4.matcher(name).matches() && name.indexOf(':') < 0;
	}

	/**
	 * True for loopback, "localhost", private (site-local) and link-local IPv4 addresses and
	 * names under ".local".
	 */
	public static boolean isLocalHost(String host) {
		if (host == null || host.isEmpty()) {
			return false;
		}
		String name = host.toLowerCase();
		if (name.equals("localhost") || name.endsWith(".local") || name.equals("::1")) {
			return true;
		}
		if (!IPV4.matcher(name).matches()) {
			return false;
		}
		String[] parts = name.split("\\.");
		int first = Integer.parseInt(parts[0]);
		int second = Integer.parseInt(parts[1]);
		return first == 127
				|| first == 10
				|| (first == 172 && second >= 16 && second <= 31)
				|| (first == 192 && second == 168)
				|| (first == 169 && second == 254);
	}
}
