/*
 * Holds one SIP account's settings: user name, password, auth user, domain, port, transport, proxy
 * and a keep-alive flag. Port defaults to 5060, transport to UDP and keep-alive to true. User
 * name, domain and port have no setters, so only a constructor sets them. toString renders the
 * account as user@domain.
 */
package com.dalrovia.droidcontrol.config;

public class SipServer extends BaseConfig {

	public enum SipTransport {
		UDP,
		TCP;
	}
	
	private String userName;
	private String password = null;
	private String authUser;
	private String domain;
	/**
	 * toString omits the port while it equals this default.
	 */
	private int port = 5060;
	private SipTransport transport = SipTransport.UDP;
	private String proxy;
	private boolean sendKeepAlive = true;
	
	/**
	 * Leaves userName and domain null, so toString gives "null@null".
	 */
	public SipServer() {
		super();
	}

	/**
	 * password stays null, transport stays UDP and sendKeepAlive stays true.
	 */
	public SipServer(String userName, String domain, int port) {
		super();
		
		this.userName = userName;
		this.domain = domain;
		this.port = port;
	}
	
	/**
	 * Copies every field one by one, so later setter calls on the copy leave other unchanged;
	 * other must be non-null.
	 */
	public SipServer(SipServer other) {
		super();
		
		this.userName = other.userName;
		this.password = other.password;
		this.authUser = other.authUser;
		this.domain = other.domain;
		this.port = other.port;
		this.transport = other.transport;
		this.proxy = other.proxy;
		this.sendKeepAlive = other.sendKeepAlive;
	}

	public String getUserName() {
		return userName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getAuthUser() {
		return authUser;
	}
	
	/**
	 * The parameter name differs from the field; the value is stored in authUser.
	 */
	public void setAuthUser(String authName) {
		this.authUser = authName;
	}
	
	public String getDomain() {
		return domain;
	}

	public int getPort() {
		return port;
	}

	public SipTransport getTransport() {
		return transport;
	}
	
	public void setTransport(SipTransport transport) {
		this.transport = transport;
	}
	
	public String getProxy() {
		return proxy;
	}
	
	public void setProxy(String proxy) {
		this.proxy = proxy;
	}
	
	public boolean isSendKeepAlive() {
		return sendKeepAlive;
	}
	
	public void setSendKeepAlive(boolean sendKeepAlive) {
		this.sendKeepAlive = sendKeepAlive;
	}
	
	/**
	 * Prints userName@domain and appends the port only when it is not 5060: port 5070 gives
	 * userName@domain:5070. A null userName prints as "null".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(userName);
		sb.append('@');
		sb.append(domain);
		
		if (port != 5060) {
			sb.append(':');
			sb.append(port);
		}
		
		return sb.toString();
	}
}
