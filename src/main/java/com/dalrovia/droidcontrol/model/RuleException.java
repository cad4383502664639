/*
 * Checked exception for a rule that cannot be read or does not fit the profile's controls,
 * carrying a message, a cause or both.
 */
package com.dalrovia.droidcontrol.model;

/**
 * Exceptional circumstances about using rules.
 */
public class RuleException extends Exception {

    public RuleException(String message) {
        super(message);
    }

    public RuleException(Throwable cause) {
        super(cause);
    }

    public RuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
