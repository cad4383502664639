/*
 * Unchecked exception thrown for unknown codes, bad address text and reads past the end of a
 * packet.
 */
package com.dalrovia.knx;

public class KnxException extends RuntimeException {
	public KnxException(String msg) {
		super(msg);
	}

	public KnxException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
