/*
 * Six states a connection can report, from connected to no network.
 */
package com.dalrovia.connection2;

public enum ConnectionState {
    CONNECTED, CONNECTING, FAILED_TEMPORARILY, DISCONNECTED, NO_MORE_CONNECTIONS, NO_NETWORK
}
