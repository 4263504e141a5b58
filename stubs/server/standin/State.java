// Stand-in, not the operator's back end: the state that the billing and sign-in API stand-in
// (HttpApi) and the provisioning server and SIP switch stand-in (SipSwitch) share. Fresh at each start.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class State {

	public static final class Subscriber {
		public final String mobileNo, userName, password;
		public double balance;

		Subscriber(String mobileNo, String password, double balance) {
			this.mobileNo = mobileNo;
			this.userName = "OTP" + mobileNo;
			this.password = password;
			this.balance = balance;
		}
	}

	/** A finished call as the switch recorded it, for softphoneRequestJson.jsp. */
	public static final class CallRecord {
		public String userName, destination, startTime;
		public long durationSeconds;
		public double amount;
	}

	/** A payment (voucher, top-up) or a transfer, for the history requests. */
	public static final class Entry {
		public String userName, other, type, time;
		public double amount, balanceBefore;
	}

	/** user name → subscriber */
	public final Map<String, Subscriber> subscribers = new LinkedHashMap<String, Subscriber>();
	/** mobile number → one-time code issued by otprequest */
	public final Map<String, String> otps = new LinkedHashMap<String, String>();
	/** prefix → rate in cents/min, the same table as the app's bundled rates */
	public final Map<String, Double> rates = new LinkedHashMap<String, Double>();
	public final List<CallRecord> calls = new ArrayList<CallRecord>();
	public final List<Entry> payments = new ArrayList<Entry>();
	public final List<Entry> transfers = new ArrayList<Entry>();
	/** country calling code → country name, for checkrates */
	public final Map<String, String> countries = new LinkedHashMap<String, String>();
	/** voucher PIN → amount; each PIN once (usedPins) */
	public final Map<String, Double> vouchers = new LinkedHashMap<String, Double>();
	public final Set<String> usedPins = new HashSet<String>();
	/** three-letter country code → mobile recharge providers {description, code, minimum, maximum} (cents) */
	public final Map<String, List<String[]>> providers = new LinkedHashMap<String, List<String[]>>();

	public synchronized Subscriber addSubscriber(String mobileNo, String password, double balance) {
		Subscriber s = new Subscriber(mobileNo, password, balance);
		subscribers.put(s.userName, s);
		return s;
	}

	public synchronized Subscriber find(String userName) {
		return subscribers.get(userName);
	}

	/** The rate of the longest known prefix of the number, in cents/min, or -1. */
	public synchronized double rateFor(String number) {
		for (int i = number.length(); i > 0; i--) {
			Double rate = rates.get(number.substring(0, i));
			if (rate != null) {
				return rate;
			}
		}
		return -1;
	}
}
