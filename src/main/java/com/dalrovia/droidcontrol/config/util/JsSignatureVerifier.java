package com.dalrovia.droidcontrol.config.util;

import com.dalrovia.droidcontrol.license.SignatureVerifier;

/**
 * Checks the signature of a driver script against the app's public key.
 */
public final class JsSignatureVerifier {

	private JsSignatureVerifier() {
	}

	/**
	 * True only if the signature verifies; with no usable public key every signature is refused.
	 */
	public static boolean verifySignature(byte[] code, byte[] signature) {
		return SignatureVerifier.verify(code, signature);
	}
}
