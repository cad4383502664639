/*
 * A single callback for objects that can be told to refresh.
 */
package com.dalrovia.connection2;

public interface Refreshable {
    public void refresh();
}
