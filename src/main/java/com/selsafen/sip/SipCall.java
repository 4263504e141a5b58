/*
 * Holds at most one SIP call at a time and drives it from dial or an incoming INVITE to its end.
 * dial, or a peer's INVITE arriving through request, sets the dialog fields and opens the RTP
 * socket. connected starts the RtpPlayer once the call is answered. end clears callId and stops
 * the audio, so isInCall turns false. The public entries are synchronized on the object because
 * engine threads deliver responses and peer requests while other callers use hangup, accept or
 * sendDtmf. Progress goes to the engine as numeric statuses.
 */
package com.selsafen.sip;

import android.content.Intent;

import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.utils.ProximityService;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.b.f.e;

/** The one call the engine holds, outgoing or incoming, and its audio. */
public class SipCall {
	/**
	 * Static, so they can be read without a SipCall reference; end does not clear them.
	 */
	public static String incomingNumber, remoteNumber;
	private final SipEngine engine;
	/** The dialog: its Call-ID (null when there is no call), our party and the peer's (with tags), the peer's Contact. */
	private String callId, local, remote, target;
	/** The INVITE in progress, ours or the peer's. */
	private e invite;
	private InetSocketAddress peer;
	private boolean incoming, answered;
	private int seq;
	private DatagramSocket rtp;
	private RtpPlayer player;

	SipCall(SipEngine engine) {
		this.engine = engine;
	}

	public synchronized boolean isInCall() {
		return callId != null;
	}

	/** Calls the number: INVITE with our audio offer; the answers become statuses 2010, 2009, 2008 or an error. */
	public synchronized void dial(String number) {
		// Drops any current call without telling the peer; that call's late responses are then
		// caught by the callId check in progress.
		end();
		remoteNumber = number;
		String host = engine.account.host;
		// The local copy id is bound into the reply callback, so progress can tell responses to
		// this INVITE from those to an earlier, dropped one.
		final String id = callId = SipEngine.id();
		incoming = false;
		peer = engine.server;
		local = "\"" + engine.account.displayName + "\" <sip:" + engine.account.userName + "@" + host + ">;tag="
				+ SipEngine.id();
		remote = "<sip:" + number + "@" + host + ">";
		// The RTP socket must exist before offer(), which writes its local port into the SDP.
		openRtp();
		invite = engine.request("INVITE", "sip:" + number + "@" + host, local, remote, callId, 1);
		invite.body = offer();
		invite.add("Contact", engine.contact()).add("Content-Type", "application/sdp");
		engine.start(invite, peer, new SipEngine.Reply() {
			public void on(e rsp) {
				progress(id, rsp);
			}
		}, false, SipEngine.TIMEOUT);
	}

	private synchronized void progress(String id, e rsp) {
		// A null response means the transaction timed out, and it is handled as 408.
		int code = rsp == null ? 408 : rsp.code();
		// A response for a call that is no longer current: a 2xx means the peer answered anyway,
		// so the dialog is acknowledged and closed at once with a BYE at the next CSeq.
		if (!id.equals(callId)) {
			if (code >= 200 && code < 300) { // answered as we cancelled: ACK, then BYE
				String uri = uri(rsp.e("Contact").e()), from = rsp.e("From").e(), to = rsp.e("To").e();
				engine.send(engine.request("ACK", uri, from, to, id, rsp.seq()), peer);
				engine.start(engine.request("BYE", uri, from, to, id, rsp.seq() + 1), peer, ignore, false, SipEngine.TIMEOUT);
			}
			return;
		}
		// 100 gives 2010 and any other 1xx, such as 180, gives 2009. A 2xx stores the peer's
		// tagged To, its Contact as the in-dialog target and the CSeq, then sends the ACK and
		// starts the audio.
		if (code == 100) {
			engine.status(2010);
		} else if (code < 200) {
			engine.status(2009); // 180, 183
		} else if (code < 300) {
			remote = rsp.e("To").e();
			target = uri(rsp.e("Contact").e());
			seq = rsp.seq();
			engine.send(inDialog("ACK", seq), peer);
			connected(rsp.body);
		} else {
			end();
			// Any final code of 300 or more ends the call: 402 maps to 2016, 403 to 2017, and any
			// other code, such as 486, to 2007.
			engine.status(code == 402 ? 2016 : code == 403 ? 2017 : 2007);
		}
	}

	/** Cancels a call not yet answered, ends an answered one (BYE), declines one that rings here. */
	public synchronized void hangup() {
		if (callId == null) {
			return;
		}
		if (answered) {
			// The BYE takes the next CSeq after the last one used; after an answered dial with
			// CSeq 1, the BYE goes out with 2.
			engine.start(inDialog("BYE", ++seq), peer, ignore, false, SipEngine.TIMEOUT);
		} else if (incoming) {
			engine.send(invite.reply(603, "Decline").set("To", local), peer);
		} else {
			// The CANCEL repeats the INVITE's request URI, CSeq and Via so it matches the pending
			// INVITE. The true flag keeps the engine from retrying it with credentials.
			e cancel = engine.request("CANCEL", invite.line.split(" ")[1], local, invite.e("To").e(), callId, invite.seq());
			engine.start(cancel.set("Via", invite.e("Via").e()), peer, ignore, true, SipEngine.TIMEOUT);
		}
		// The call ends here without waiting for the peer's answer; late responses then fail the
		// callId check in progress.
		end();
	}

	/** Answers the call that rings here, with our audio offer. */
	public synchronized void accept() {
		if (callId == null || !incoming || answered) {
			return;
		}
		e ok = invite.reply(200, "OK").set("To", local).add("Contact", engine.contact())
				.add("Content-Type", "application/sdp");
		ok.body = offer();
		engine.send(ok, peer);
		// The peer's INVITE body is its SDP offer, and its address and audio port become the RTP
		// destination.
		connected(invite.body);
	}

	public void answer() {
		accept();
	}

	/** Declines the call that rings here. */
	public synchronized void reject() {
		if (callId != null && incoming && !answered) {
			hangup();
		}
	}

	/** Sends the key to the peer as SIP INFO. */
	public synchronized void sendDtmf(String key) {
		if (answered) {
			e info = inDialog("INFO", ++seq).add("Content-Type", "application/dtmf-relay");
			info.body = "Signal=" + key + "\r\nDuration=160\r\n";
			engine.start(info, peer, ignore, false, SipEngine.TIMEOUT);
		}
	}

	/** A request from the peer. */
	synchronized void request(e req, InetSocketAddress from) {
		String method = req.method();
		// Every ACK, and any INVITE for the current Call-ID (a resend), is ignored.
		boolean ours = req.e("Call-ID").e().equals(callId);
		if (method.equals("ACK") || method.equals("INVITE") && ours) {
			return;
		}
		if (method.equals("INVITE") && callId != null) {
			engine.send(req.reply(486, "Busy Here"), from);
		} else if (method.equals("INVITE")) {
			invite = req;
			peer = from;
			incoming = true;
			callId = req.e("Call-ID").e();
			// Our side of the incoming dialog is the peer's To plus a fresh tag, and that tag goes
			// into the 180, 200 or 603 reply.
			local = req.e("To").e() + ";tag=" + SipEngine.id();
			remote = req.e("From").e();
			target = uri(req.e("Contact").e());
			// seq restarts at 0, so our first in-dialog BYE or INFO uses CSeq 1.
			seq = 0;
			incomingNumber = remoteNumber = user(remote);
			openRtp();
			engine.send(req.reply(180, "Ringing").set("To", local), from);
			engine.onMain(new Runnable() {
				public void run() {
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
					// Service, not from an Activity.
					engine.startActivity(new Intent(engine, IncomingCallActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			});
			engine.status(2011);
		} else {
			// Any other request gets 200 OK, except a BYE or CANCEL for an unknown Call-ID, which
			// gets 481.
			engine.send(ours || !method.matches("BYE|CANCEL") ? req.reply(200, "OK")
					: req.reply(481, "Call Does Not Exist"), from);
			if (ours && method.equals("CANCEL") && !answered) {
				engine.send(invite.reply(487, "Request Terminated").set("To", local), peer);
				end();
				engine.status(2005);
			} else if (ours && method.equals("BYE")) {
				end();
				engine.status(2004);
			}
		}
	}

	/** Ends the call here: no dialog, no audio. */
	synchronized void end() {
		// Clearing callId makes isInCall false and makes progress ignore any pending responses.
		callId = null;
		answered = false;
		if (player != null) {
			player.stop();
			player = null;
		}
		if (rtp != null) {
			rtp.close();
			rtp = null;
		}
	}

	private void connected(String sdp) {
		answered = true;
		// The peer's media address and port come from the first c= and m=audio lines of its SDP.
		// If either line is missing, find returns null and parseInt throws.
		player = new RtpPlayer(rtp, new InetSocketAddress(find(sdp, "c=IN IP4 (\\S+)"),
				Integer.parseInt(find(sdp, "m=audio (\\d+)"))), engine);
		engine.startService(new Intent(engine, ProximityService.class));
		engine.status(2008);
	}

	private e inDialog(String method, int n) {
		return engine.request(method, target, local, remote, callId, n);
	}

	private String offer() {
		// Offers only PCMU (payload type 0) at 8 kHz in 20 ms frames, the format RtpPlayer sends
		// and plays. The RTP port doubles as the session id.
		return "v=0\r\no=- " + rtp.getLocalPort() + " 1 IN IP4 " + engine.localIp + "\r\ns=-\r\nc=IN IP4 "
				+ engine.localIp + "\r\nt=0 0\r\nm=audio " + rtp.getLocalPort()
				+ " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=ptime:20\r\n";
	}

	private void openRtp() {
		try {
			rtp = RtpPlayer.open(engine);
		} catch (SocketException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A shared callback for BYE, CANCEL and INFO, whose answers change nothing here.
	 */
	private static final SipEngine.Reply ignore = new SipEngine.Reply() {
		public void on(e rsp) {
		}
	};

	private static String uri(String nameAddr) {
		return find(nameAddr, "<?(sip:[^>;]+)");
	}

	private static String user(String nameAddr) {
		return find(nameAddr, "sip:([^@>;]+)");
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Returns the first group of the first match, or null when nothing matches; the pattern is
		// compiled on every call.
		return m.find() ? m.group(1) : null;
	}
}
