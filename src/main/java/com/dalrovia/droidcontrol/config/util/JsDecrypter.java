package com.dalrovia.droidcontrol.config.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.regex.Pattern;

/**
 * Recognizes encrypted driver scripts. Encrypted scripts are not supported: they are detected
 * and reported, never decoded.
 */
public final class JsDecrypter {

	private static final Logger log = LoggerFactory.getLogger("JsDecrypter");

	/** One Base64 block, as encrypted code is stored inline or handed on by ProfileResources. */
	private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/]+={0,2}");

	private JsDecrypter() {
	}

	/**
	 * True for code that is not script text: binary content (control characters or bytes that
	 * are not valid text), or a single Base64 block of at least 16 characters, line breaks ignored.
	 */
	public static boolean isEncryptedCode(String code) {
		if (code == null || code.isEmpty()) {
			return false;
		}
		for (int i = 0; i < code.length(); i++) {
			char ch = code.charAt(i);
			if ((ch < 0x20 && ch != '\n' && ch != '\r' && ch != '\t') || ch == '\uFFFD') {
				return true;
			}
		}
		// ProfileResources hands encrypted files on as Base64 wrapped into lines, so white space
		// inside the block is ignored.
		String block = code.replaceAll("\\s+", "");
		return block.length() >= 16 && block.length() % 4 == 0 && BASE64.matcher(block).matches();
	}

	/**
	 * Encrypted scripts are not supported: always throws UnsupportedOperationException.
	 */
	public static String decrypt(byte[] data) {
		log.error("Encrypted driver script ({} bytes) is not supported", data == null ? 0 : data.length);
		throw new UnsupportedOperationException("Encrypted driver scripts are not supported");
	}
}
