/*
 * Predicate on entry names; ACCEPT_ALL passes every name, including null.
 */
package com.dalrovia.zip;

public interface EntryFilter {
    boolean accepts(String entryName);

    EntryFilter ACCEPT_ALL = new EntryFilter() {
        @Override
        public boolean accepts(String entryName) {
            return true;
        }
    };
}
