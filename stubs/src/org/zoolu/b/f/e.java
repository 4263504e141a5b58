// Stand-in, not the real org.zoolu SIP stack (an obfuscated library that no registry serves): a SIP message.
package org.zoolu.b.f;

import java.util.ArrayList;
import java.util.List;

import org.zoolu.b.e.a;

public class e {
	/** The request line or the status line. */
	public String line;
	public final List<a> headers = new ArrayList<a>();
	public String body = "";

	public e(String line) {
		this.line = line;
	}

	/** Reads a message from a datagram's text. */
	public static e parse(String text) {
		int end = text.indexOf("\r\n\r\n");
		String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
		e msg = new e(lines[0]);
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0 && !lines[i].regionMatches(true, 0, "Content-Length", 0, colon)) {
				msg.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
		msg.body = end < 0 ? "" : text.substring(end + 4);
		return msg;
	}

	public e add(String name, String value) {
		headers.add(new a(name, value));
		return this;
	}

	/** Replaces the value of the first header of that name, or adds it. */
	public e set(String name, String value) {
		a h = e(name);
		if (h == null) {
			return add(name, value);
		}
		h.value = value;
		return this;
	}

	/** The first header of that name, or null. */
	public a e(String name) {
		for (a h : headers) {
			if (h.name.equalsIgnoreCase(name)) {
				return h;
			}
		}
		return null;
	}

	/** Whether the message holds a header of that name. */
	public boolean d(String name) {
		return e(name) != null;
	}

	/** The status code of a response; 0 for a request. */
	public int code() {
		return line.startsWith("SIP/2.0 ") ? Integer.parseInt(line.substring(8, 11)) : 0;
	}

	/** The method that CSeq names. */
	public String method() {
		String cseq = e("CSeq").e();
		return cseq.substring(cseq.indexOf(' ') + 1).trim();
	}

	/** The CSeq number. */
	public int seq() {
		String cseq = e("CSeq").e();
		return Integer.parseInt(cseq.substring(0, cseq.indexOf(' ')));
	}

	/** A response to this request, with its Via, From, To, Call-ID and CSeq. */
	public e reply(int code, String reason) {
		e rsp = new e("SIP/2.0 " + code + " " + reason);
		for (a h : headers) {
			if (h.name.matches("(?i)Via|From|To|Call-ID|CSeq")) {
				rsp.add(h.name, h.value);
			}
		}
		return rsp;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(line).append("\r\n");
		for (a h : headers) {
			text.append(h.name).append(": ").append(h.value).append("\r\n");
		}
		return text.append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body).toString();
	}
}
