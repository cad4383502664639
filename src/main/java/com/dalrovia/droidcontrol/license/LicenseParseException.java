/*
 * Checked exception that LicenseReader throws, wrapping the parser failure, when license content
 * cannot be parsed.
 */
package com.dalrovia.droidcontrol.license;

public class LicenseParseException extends Exception {

    public LicenseParseException(Throwable e) {
        super(e);
    }
}
