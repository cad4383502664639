/*
 * Base for connections addressed by host and port, both set only by the constructor; isLocal
 * delegates to HostNameFilter on the host, and toString prints name, type, host and port.
 */
package com.dalrovia.droidcontrol.config;

import com.dalrovia.droidcontrol.config.util.HostNameFilter;

public abstract class HostConnection extends Connection {

	private String host;
	private int port;

	public HostConnection(ConnectionType type, String id, String name, String host, int port) {
		super(type, id, name);

		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
	
	@Override
	public String toString(){
		// The name comes from getName, so a subclass overriding it changes this text.
		return "("+getName() + ", " + getType() + ", " + host + ", " + port + ")";
	}
	
	@Override
	public boolean isLocal() {
		return HostNameFilter.isLocalHost(host);
	}
}
