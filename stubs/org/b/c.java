/*
 * Stand-in for an outside JSON library that the app ships under obfuscated names:
 * org.b.c is its JSONException, unchecked.
 */
package org.b;

public class c extends RuntimeException {
    public c(String message) {
        super(message);
    }
}
