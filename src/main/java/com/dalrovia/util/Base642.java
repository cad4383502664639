package com.dalrovia.util;

import android.util.Base64;

/**
 * Base64 with the platform's flags (Base64.DEFAULT, NO_WRAP, URL_SAFE, ...).
 */
public final class Base642 {

	private Base642() {
	}

	public static byte[] decode(String text, int flags) {
		return Base64.decode(text, flags);
	}
}
