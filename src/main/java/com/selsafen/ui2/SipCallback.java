package com.selsafen.ui2;

import org.zoolu.b.f.e;

/** What the provisioning server answered to an opcode request. */
public interface SipCallback {
	void onResponse(e rsp);

	void onTimeout();

	void onInvalidOpcode();
}
