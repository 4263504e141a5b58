package com.selsafen.model;

/**
 * The SIP account as AppConfig.loadSettings and SettingsPreferenceActivity.loadSipAccount read it
 * from the stored settings.
 */
public class Account {
	public String userName;
	public String password;
	public String host;
	public int port;
	public String outboundHost;
	public int outboundPort;
	public String opcode;
	public String displayName;
	public String realm;
	public boolean valid;
	public boolean enabled;
}
