package com.dalrovia.droidcontrol.config;

public abstract class Connection extends BaseConfig {
	
	public static enum ConnectionType {		
		HTTP(false),
		IR(false),
		KNX(true), 
		SONOS(false), 
		JS(true);
		
		/**
		 * True only for KNX and JS.
		 */
		private final boolean secured;
		
		private ConnectionType(boolean secured) {
			this.secured = secured;
		}
	};
	
	private final ConnectionType type;
	private final String key;
	protected String value;

	/**
	 * Argument order is type, key, value; key is returned by getId and value by getAddress.
	 */
	public Connection(ConnectionType p, String key, String value) {
		super();
		this.key = key;
		this.value = value;
		this.type = p;
	}
	
	public String getId() {
		return key;
	}
	
	public String getAddress() {
		return value;
	}
	
	public ConnectionType getType() {
		return type;
	}
	
	public abstract boolean isLocal();
}
