package com.dalrovia.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way digests used for the device key and the password sent to the portal. No secret key is
 * involved: the same input always gives the same output, written as lower-case hex (never a ':').
 */
public class Cipher2 {

	private Cipher2() {
	}

	/**
	 * SHA-256 of the UTF-8 bytes, as 64 hex digits.
	 */
	public static String hash(String value) {
		return digestHex("SHA-256", value);
	}

	/**
	 * The password as the portal receives it: its SHA-256 digest in hex, so the plain text never
	 * leaves the device.
	 */
	public static String encrypt(String value) {
		return digestHex("SHA-256", value);
	}

	private static String digestHex(String algorithm, String value) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(StringUtils.getUtf8Bytes(value));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256.
			throw new IllegalStateException(e);
		}
	}
}
