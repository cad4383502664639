package com.dalrovia.droidcontrol.config;

import com.dalrovia.knx.DataTypeMarker;

/**
 * Base for a control reached through one connection. The key is fixed at construction, while name
 * and refreshInterval can change later.
 */
public abstract class DeviceControl extends BaseConfig {
	
	private final String key;
	
	protected final Connection connection;
	
	protected String name;
	protected int refreshInterval = 0;
	        
    public DeviceControl(String key, Connection connection, String name) {
    	super();
    	
    	this.key = key;
    	this.connection = connection;
    	this.name = name;
	}
    
    public String getKey() {
    	return key;    	
    }

	public Connection getConnection() {
		return connection;
	}

	public String getName() {
		return name;
	}

	/**
	 * Fires a "name" property change with the old and new value, even when the two are equal.
	 */
	public void setName(String name) {
		String oldValue = this.name;
		this.name = name;
		
		firePropertyChange("name", oldValue, name);
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}
	
	public abstract boolean isReadable();
	public abstract boolean isWritable();
	public abstract DataTypeMarker getValueKind();

	/**
	 * Prints as connection name, a colon, then the name, so connection must be non-null here.
	 */
	@Override
	public String toString(){		
		return connection.getName()+":"+name;
	}
}
