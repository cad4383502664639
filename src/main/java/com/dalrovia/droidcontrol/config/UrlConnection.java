/*
 * A connection addressed by a URL set only at construction; isLocal checks the URL's host with
 * HostNameFilter.
 */
package com.dalrovia.droidcontrol.config;

import com.dalrovia.droidcontrol.config.util.HostNameFilter;

import java.net.URL;

public abstract class UrlConnection extends Connection {
	
	private URL url;
	
	public UrlConnection(ConnectionType type, String id, String name, URL url) {
		super(type, id, name);
		
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

	@Override
	public String toString(){
		return "("+getName() + ", " + getType() + ", " + url + ")";
	}

	@Override
	public boolean isLocal() {
		// The url must be non-null here; only its host part is checked, so port and path play no
		// part.
		return HostNameFilter.isLocalHost(url.getHost());
	}
}
