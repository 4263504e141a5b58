package com.selsafen.sip;

public final class SipConfig {
	/** Whether the account is registered; the engine keeps it, MainActivity clears it when it leaves. */
	public static boolean loggedIn = false;
}
