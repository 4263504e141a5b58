// Stand-in, not the real org.zoolu SIP stack (an obfuscated library that no registry serves): a SIP address.
package org.zoolu.b.a;

public class b {
	public final String host;
	public final int port;

	public b(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
