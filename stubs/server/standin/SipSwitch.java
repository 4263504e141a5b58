// Stand-in, not the operator's servers: the opcode provisioning server (UDP 127.0.0.1:3003) and a small SIP switch (UDP 127.0.0.1:5062: registrar, call peer that echoes the audio, billing into State).
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.b.e.a;
import org.zoolu.b.f.e;

public final class SipSwitch {
	/** The switch that StandIn started, for tests. */
	public static SipSwitch instance;
	private static final String REALM = "cellbery", HOST = "127.0.0.1:5062";
	private static final Random random = new Random();
	/** opcode → the provisioning answer's headers; tests may take one out */
	public static final Map<String, String[]> operators = new HashMap<String, String[]>();
	static {
		operators.put("3101234", new String[] { "si", HOST, "out", HOST, "bal", "http://127.0.0.1:8080/balance?",
				"hd", "Cellbery", "ft", "Cheap calls worldwide", "ptime",
				"{\"type\":\"F\",\"mode\":\"1\",\"values\":\"40000,40002\"}" });
	}

	private final State state;
	private final String nonce = id();
	private DatagramSocket provisioning, sip;
	/** user name → where its REGISTER came from */
	public final Map<String, InetSocketAddress> registered = new ConcurrentHashMap<String, InetSocketAddress>();
	/** DTMF digits received by INFO, in order */
	public final List<String> dtmf = Collections.synchronizedList(new ArrayList<String>());
	/** user names in a call; another INVITE from one of them gets 403 */
	public final Set<String> inCall = ConcurrentHashMap.newKeySet();
	/** the payload of the last RTP packet received */
	public volatile byte[] lastRtp;
	/** tests: no answer to REGISTER (the app shows 2019); 302 to REGISTER (2018) */
	public volatile boolean silent, moved;

	/** A call: our side and the app's side of the dialog (with tags), the app's Contact and address. */
	private static final class Call {
		String id, user, number, local, remote, target;
		InetSocketAddress app;
		DatagramSocket rtp;
		e invite;
		long start;
		int seq = 1;
		boolean billed;
	}

	private final Map<String, Call> calls = new HashMap<String, Call>();
	private Call current;

	public SipSwitch(State state) {
		this.state = state;
	}

	public void start() {
		try {
			provisioning = new DatagramSocket(3003, InetAddress.getLoopbackAddress());
			sip = new DatagramSocket(5062, InetAddress.getLoopbackAddress());
		} catch (SocketException ex) {
			throw new IllegalStateException(ex);
		}
		serve(provisioning);
		serve(sip);
		instance = this;
	}

	private void serve(final DatagramSocket socket) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[8192];
				while (true) {
					try {
						DatagramPacket p = new DatagramPacket(buffer, buffer.length);
						socket.receive(p);
						e m = e.parse(new String(buffer, 0, p.getLength()));
						InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
						if (socket == provisioning) {
							provision(m, from);
						} else {
							handle(m, from);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}, "stand-in " + socket.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	private void provision(e m, InetSocketAddress from) throws IOException {
		String[] headers = m.d("opcode") ? operators.get(m.e("opcode").e()) : null;
		if (headers == null) {
			send(provisioning, m.reply(404, "Not Found"), from);
			return;
		}
		e ok = m.reply(200, "OK");
		for (int i = 0; i < headers.length; i += 2) {
			ok.add(headers[i], headers[i + 1]);
		}
		send(provisioning, ok, from);
	}

	private synchronized void handle(e m, InetSocketAddress from) throws IOException {
		Call c = calls.get(m.e("Call-ID").e());
		String method = m.method();
		if (m.code() > 0) {
			answered(c, m, from);
		} else if (method.equals("REGISTER")) {
			register(m, from);
		} else if (method.equals("INVITE") && c == null) {
			invite(m, from);
		} else if (!method.matches("ACK|INVITE")) {
			send(c != null || !method.matches("BYE|INFO") ? m.reply(200, "OK") : m.reply(481, "Call Does Not Exist"), from);
			if (c != null && method.equals("BYE")) {
				finish(c);
			} else if (c != null && method.equals("INFO")) {
				dtmf.add(find(m.body, "Signal=\\s*(\\S)"));
			}
		}
	}

	private void register(e m, InetSocketAddress from) throws IOException {
		if (silent) {
			return;
		}
		if (moved) {
			send(m.reply(302, "Moved Temporarily").add("Contact", "<sip:" + HOST + ">"), from);
			return;
		}
		State.Subscriber s = authorized(m, from);
		if (s != null) {
			String expires = m.e("Expires").e();
			if (expires.equals("0")) {
				registered.remove(s.userName);
			} else {
				registered.put(s.userName, from);
			}
			send(m.reply(200, "OK").add("Contact", m.e("Contact").e()).add("Expires", expires), from);
		}
	}

	/** A caller's INVITE: 402 without balance, 403 while in a call, 404 without a rate, else answered at once. */
	private void invite(e m, InetSocketAddress from) throws IOException {
		State.Subscriber s = authorized(m, from);
		if (s == null) {
			return;
		}
		Call c = new Call();
		c.id = m.e("Call-ID").e();
		c.user = s.userName;
		c.number = find(m.line, "sip:([^@]+)@");
		c.local = m.e("To").e() + ";tag=" + id();
		if (s.balance <= 0) {
			send(m.reply(402, "Payment Required").set("To", c.local), from);
		} else if (inCall.contains(s.userName)) {
			send(m.reply(403, "Forbidden").set("To", c.local), from);
		} else if (state.rateFor(c.number) < 0) {
			send(m.reply(404, "Not Found").set("To", c.local), from);
		} else {
			send(m.reply(100, "Trying"), from);
			send(m.reply(180, "Ringing").set("To", c.local), from);
			c.remote = m.e("From").e();
			c.target = find(m.e("Contact").e(), "<?(sip:[^>;]+)");
			c.app = from;
			c.billed = true;
			e ok = m.reply(200, "OK").set("To", c.local).add("Contact", "<sip:" + HOST + ">");
			send(withAudio(ok, c), from);
			open(c);
		}
	}

	/** Challenges the request, or returns its subscriber; 403 when the digest does not match. */
	private State.Subscriber authorized(e m, InetSocketAddress from) throws IOException {
		a auth = m.e("Authorization");
		if (auth == null || !nonce.equals(quoted(auth.e(), "nonce"))) {
			send(m.reply(401, "Unauthorized").add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\""
					+ nonce + "\", algorithm=MD5"), from);
			return null;
		}
		String user = quoted(auth.e(), "username");
		State.Subscriber s = state.find(user);
		String digest = s == null ? "" : md5(md5(user + ":" + REALM + ":" + s.password) + ":" + nonce + ":"
				+ md5(m.method() + ":" + quoted(auth.e(), "uri")));
		if (!digest.equals(quoted(auth.e(), "response"))) {
			send(m.reply(403, "Forbidden"), from);
			return null;
		}
		return s;
	}

	/** Calls a registered subscriber from the number: an incoming call for the app. */
	public synchronized void callSubscriber(String userName, String fromNumber) throws IOException {
		Call c = new Call();
		c.id = id();
		c.user = userName;
		c.number = fromNumber;
		c.app = registered.get(userName);
		c.local = "<sip:" + fromNumber + "@" + HOST + ">;tag=" + id();
		c.remote = "<sip:" + userName + "@" + HOST + ">";
		c.target = "sip:" + userName + "@" + c.app.getHostString() + ":" + c.app.getPort();
		c.invite = request("INVITE", c).add("Contact", "<sip:" + fromNumber + "@" + HOST + ">");
		send(withAudio(c.invite, c), c.app);
		open(c);
	}

	/** The caller hangs up before the answer. */
	public synchronized void cancelCall() throws IOException {
		e cancel = request("CANCEL", current).set("Via", current.invite.e("Via").e());
		send(cancel.set("To", current.invite.e("To").e()), current.app);
	}

	/** The switch ends the current call (BYE). */
	public synchronized void hangUp() throws IOException {
		current.seq++;
		send(request("BYE", current), current.app);
		finish(current);
	}

	/** An answer of the app: to the switch's INVITE (ACK; a refusal ends the call) or to BYE, CANCEL. */
	private void answered(Call c, e m, InetSocketAddress from) throws IOException {
		if (c == null || !m.method().equals("INVITE") || m.code() < 200) {
			return;
		}
		c.remote = m.e("To").e();
		if (m.code() < 300) {
			c.target = find(m.e("Contact").e(), "<?(sip:[^>;]+)");
			c.start = System.currentTimeMillis();
			send(request("ACK", c), from);
		} else {
			send(request("ACK", c).set("Via", c.invite.e("Via").e()), from);
			finish(c);
		}
	}

	private void open(Call c) {
		c.start = System.currentTimeMillis();
		calls.put(c.id, c);
		inCall.add(c.user);
		current = c;
	}

	/** Ends the call; a call the subscriber made is recorded and billed by the minute. */
	private void finish(Call c) {
		calls.remove(c.id);
		inCall.remove(c.user);
		c.rtp.close();
		if (current == c) {
			current = null;
		}
		if (c.billed) {
			State.CallRecord r = new State.CallRecord();
			r.userName = c.user;
			r.destination = c.number;
			r.durationSeconds = (System.currentTimeMillis() - c.start + 999) / 1000;
			r.amount = Math.ceil(r.durationSeconds / 60.0) * state.rateFor(c.number) / 100;
			r.startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(c.start));
			synchronized (state) {
				state.calls.add(r);
				state.find(c.user).balance -= r.amount;
			}
		}
	}

	/** Adds the SDP offer or answer of an echo socket: each RTP packet goes back to its sender. */
	private e withAudio(e m, Call c) throws IOException {
		final DatagramSocket rtp = c.rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[2048];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buffer, buffer.length);
						rtp.receive(p);
						lastRtp = Arrays.copyOfRange(buffer, 12, p.getLength());
						rtp.send(p);
					}
				} catch (IOException ex) {
					// closed at the call's end
				}
			}
		}, "stand-in rtp");
		t.setDaemon(true);
		t.start();
		m.add("Content-Type", "application/sdp").body = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\n"
				+ "t=0 0\r\nm=audio " + rtp.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
		return m;
	}

	private e request(String method, Call c) {
		return new e(method + " " + c.target + " SIP/2.0").add("Via", "SIP/2.0/UDP " + HOST + ";branch=z9hG4bK" + id())
				.add("From", c.local).add("To", c.remote).add("Call-ID", c.id)
				.add("CSeq", (method.equals("ACK") || method.equals("CANCEL") ? c.invite.seq() : c.seq) + " " + method);
	}

	private void send(e m, InetSocketAddress to) throws IOException {
		send(sip, m, to);
	}

	private static void send(DatagramSocket socket, e m, InetSocketAddress to) throws IOException {
		byte[] data = m.toString().getBytes();
		socket.send(new DatagramPacket(data, data.length, to));
	}

	private static String quoted(String text, String name) {
		return find(text, name + "=\"?([^\",]*)");
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String id() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}
}
