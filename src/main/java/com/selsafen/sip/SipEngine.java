package com.selsafen.sip;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.selsafen.model.Account;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.b.a.b;
import org.zoolu.b.f.e;

/**
 * A small SIP user agent over UDP: provisioning requests, registration and the calls of SipCall.
 * The engine also serves as the app's SIP client (sipClient), opcode requester (opcodeRequester)
 * and registration (getRegistration()).
 */
public class SipEngine extends Service {
	/** How long a request waits for an answer (ms); a provisioning server gets PROVISION_TIMEOUT. */
	static final long TIMEOUT = 4000, PROVISION_TIMEOUT = 2000, RESEND = 500;
	private static SipEngine instance;
	private static final Random random = new Random();

	public final SipCall call = new SipCall(this), callHandler = call;
	public final SipEngine sipClient = this, opcodeRequester = this;

	/** The answer to a request; null when none came. */
	interface Reply {
		void on(e rsp);
	}

	/** A request waiting for its final answer, sent again every RESEND ms until then. */
	private static final class Transaction {
		e request;
		InetSocketAddress to;
		Reply reply;
		boolean authorized;
		int sent;
		ScheduledFuture<?> resend;
	}

	private final Map<String, Transaction> transactions = new ConcurrentHashMap<String, Transaction>();
	private DatagramSocket socket;
	private ScheduledExecutorService timer;
	private Handler main;
	private ScheduledFuture<?> refresh;
	private b target;
	private final String registerCallId = id(), registerTag = id();
	private int registerSeq;
	Account account;
	/** Where requests go: the outbound proxy, else the SIP server. */
	InetSocketAddress server;
	String localIp = "127.0.0.1";

	public static SipEngine getInstance() {
		return instance;
	}

	public static SipEngine getRegistration() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		main = new Handler(Looper.getMainLooper());
		timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "sip-timer");
				t.setDaemon(true);
				return t;
			}
		});
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			throw new IllegalStateException(e);
		}
		Thread receiver = new Thread(new Runnable() {
			public void run() {
				receive();
			}
		}, "sip-receive");
		receiver.setDaemon(true);
		receiver.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		shutdown();
		super.onDestroy();
	}

	/** Stops the call audio, the timers and the socket. */
	public void shutdown() {
		call.end();
		timer.shutdownNow();
		socket.close();
	}

	/** The SIP server to register with; null takes the one stored by provisioning. */
	public void setTarget(b target) {
		this.target = target;
	}

	/** Asks the provisioning servers (the primary, then the secondary) for the value under the name. */
	public void request(String value, String name) {
		ask(value, name, AppConfig.PRIMARY_SERVER, AppConfig.SECONDARY_SERVER);
	}

	private void ask(final String value, final String name, String hostPort, final String next) {
		InetSocketAddress to = address(hostPort, 5060);
		localIp = localIp(to);
		String uri = "<sip:" + hostPort + ">";
		e req = request("OPTIONS", "sip:" + hostPort, uri + ";tag=" + id(), uri, id(), 1).add(name, value);
		start(req, to, new Reply() {
			public void on(e rsp) {
				if (rsp == null && next != null) {
					ask(value, name, next, null);
				} else if (rsp == null) {
					StartActivity.instance.onTimeout();
				} else if (rsp.code() == 200) {
					StartActivity.instance.onResponse(rsp);
				} else if (rsp.code() >= 300) {
					StartActivity.instance.onInvalidOpcode();
				}
			}
		}, true, PROVISION_TIMEOUT);
	}

	/** Registers the stored account (status 1000, 403, 2018 moved, 2019 no answer) and keeps it registered. */
	public synchronized void register() {
		account = SettingsPreferenceActivity.loadSipAccount(this);
		if (target == null) {
			target = new b(account.host, account.port);
		}
		server = account.outboundHost.equals("") ? new InetSocketAddress(target.host, target.port)
				: new InetSocketAddress(account.outboundHost, account.outboundPort);
		localIp = localIp(server);
		sendRegister(3600);
	}

	/** Removes the registration (status 1001). */
	public synchronized void unregister() {
		SipConfig.loggedIn = false;
		if (account != null) {
			sendRegister(0);
		}
		status(1001);
	}

	private synchronized void sendRegister(final int expires) {
		if (refresh != null) {
			refresh.cancel(false);
		}
		String aor = "<sip:" + account.userName + "@" + target.host + ">";
		registerSeq += 2; // the authorized retry takes the number in between
		e req = request("REGISTER", "sip:" + target.host + ":" + target.port, aor + ";tag=" + registerTag, aor,
				registerCallId, registerSeq).add("Contact", contact()).add("Expires", String.valueOf(expires));
		start(req, server, new Reply() {
			public void on(e rsp) {
				int code = rsp == null ? 0 : rsp.code();
				if (expires == 0 || code >= 100 && code < 200) {
					return;
				}
				SipConfig.loggedIn = code == 200;
				if (code == 200) {
					int granted = rsp.d("Expires") ? Integer.parseInt(rsp.e("Expires").e()) : expires;
					refresh = timer.schedule(new Runnable() {
						public void run() {
							sendRegister(expires);
						}
					}, granted * 900L, TimeUnit.MILLISECONDS);
				}
				status(code == 200 ? 1000 : code == 0 ? 2019 : code < 400 ? 2018
						: code == 401 || code == 403 || code == 407 ? 403 : 1001);
			}
		}, false, TIMEOUT);
	}

	/** Sends the status to MainActivity. */
	void status(final int code) {
		main.post(new Runnable() {
			public void run() {
				sendBroadcast(new Intent(SettingsPreferenceActivity.mainAction).putExtra("status", code));
			}
		});
	}

	void onMain(Runnable r) {
		main.post(r);
	}

	String contact() {
		return "<sip:" + account.userName + "@" + localIp + ":" + socket.getLocalPort() + ">";
	}

	/** A request outside or inside a dialog, with a new Via branch. */
	e request(String method, String uri, String from, String to, String callId, int seq) {
		return new e(method + " " + uri + " SIP/2.0").add("Via", via()).add("Max-Forwards", "70").add("From", from)
				.add("To", to).add("Call-ID", callId).add("CSeq", seq + " " + method);
	}

	private String via() {
		return "SIP/2.0/UDP " + localIp + ":" + socket.getLocalPort() + ";rport;branch=z9hG4bK" + id();
	}

	/** Sends the request again until it is answered; after the timeout the reply gets null. */
	void start(e req, InetSocketAddress to, Reply reply, boolean authorized, final long timeout) {
		final Transaction t = new Transaction();
		t.request = req;
		t.to = to;
		t.reply = reply;
		t.authorized = authorized;
		t.resend = timer.scheduleAtFixedRate(new Runnable() {
			public void run() {
				if (++t.sent * RESEND < timeout) {
					send(t.request, t.to);
				} else if (transactions.remove(key(t.request)) != null) {
					t.resend.cancel(false);
					t.reply.on(null);
				}
			}
		}, RESEND, RESEND, TimeUnit.MILLISECONDS);
		transactions.put(key(req), t);
		send(req, to);
	}

	void send(e msg, InetSocketAddress to) {
		byte[] data = msg.toString().getBytes();
		try {
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			// closed by shutdown
		}
	}

	private void receive() {
		byte[] buffer = new byte[8192];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				e msg = e.parse(new String(buffer, 0, packet.getLength()));
				if (msg.code() > 0) {
					answered(msg);
				} else {
					call.request(msg, (InetSocketAddress) packet.getSocketAddress());
				}
			} catch (Exception e) {
				// a closed socket ends the loop; a bad datagram is dropped
			}
		}
	}

	private void answered(e rsp) {
		Transaction t = transactions.get(key(rsp));
		if (t == null) {
			return;
		}
		t.resend.cancel(false);
		int code = rsp.code();
		if (code >= 200) {
			transactions.remove(key(rsp));
			if (code >= 300 && rsp.method().equals("INVITE")) {
				send(request("ACK", t.request.line.split(" ")[1], t.request.e("From").e(), rsp.e("To").e(),
						rsp.e("Call-ID").e(), rsp.seq()).set("Via", t.request.e("Via").e()), t.to);
			}
			if ((code == 401 || code == 407) && !t.authorized) {
				authorize(t.request, rsp);
				start(t.request, t.to, t.reply, true, TIMEOUT);
				return;
			}
		}
		t.reply.on(rsp);
	}

	/** Adds the digest answer (RFC 2617, MD5) to the challenge; the request goes again with the next CSeq. */
	private void authorize(e req, e challenge) {
		String header = challenge.e(challenge.code() == 401 ? "WWW-Authenticate" : "Proxy-Authenticate").e();
		String realm = quoted(header, "realm"), nonce = quoted(header, "nonce"), opaque = quoted(header, "opaque");
		String method = req.method(), uri = req.line.split(" ")[1];
		String ha1 = md5(account.userName + ":" + realm + ":" + account.password);
		String response = md5(ha1 + ":" + nonce + ":" + md5(method + ":" + uri));
		req.set(challenge.code() == 401 ? "Authorization" : "Proxy-Authorization", "Digest username=\""
				+ account.userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
				+ "\", response=\"" + response + "\", algorithm=MD5" + (opaque == null ? "" : ", opaque=\"" + opaque + "\""));
		req.set("CSeq", (req.seq() + 1) + " " + method).set("Via", via());
	}

	private static String key(e msg) {
		return msg.e("Via").param("branch") + msg.method();
	}

	static String quoted(String text, String name) {
		Matcher m = Pattern.compile(name + "=\"?([^\",]*)").matcher(text);
		return m.find() ? m.group(1) : null;
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String id() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	static InetSocketAddress address(String hostPort, int port) {
		int colon = hostPort.indexOf(':');
		return colon < 0 ? new InetSocketAddress(hostPort, port)
				: new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
	}

	/** The local address that packets to the server leave from. */
	private static String localIp(InetSocketAddress to) {
		try {
			DatagramSocket probe = new DatagramSocket();
			probe.connect(to);
			String ip = probe.getLocalAddress().getHostAddress();
			probe.close();
			return ip;
		} catch (IOException e) {
			return "127.0.0.1";
		}
	}
}
