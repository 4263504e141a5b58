// Stand-in, not the real org.zoolu SIP stack (an obfuscated library that no registry serves): a SIP header.
package org.zoolu.b.e;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class a {
	public final String name;
	public String value;

	public a(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/** The header's value. */
	public String e() {
		return value;
	}

	/** A parameter of the value (tag, branch, expires), or null. */
	public String param(String name) {
		Matcher m = Pattern.compile(";\\s*" + name + "=([^;,>\\s]+)").matcher(value);
		return m.find() ? m.group(1) : null;
	}
}
