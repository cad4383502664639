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
	private final String id;
	protected String name;

	/**
	 * Argument order is type, id, name; id is returned by getId and name by getName.
	 */
	public Connection(ConnectionType type, String id, String name) {
		super();
		this.id = id;
		this.name = name;
		this.type = type;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public ConnectionType getType() {
		return type;
	}
	
	public abstract boolean isLocal();
}
