// Stand-in, not the operator's billing and sign-in API: answers the app's requests on 127.0.0.1:8080 from the small State.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HttpApi implements HttpHandler {
	private static final String API = "/DIALER/rest/v1/subscriber/";
	private final State state;
	private final Random random = new Random();

	public HttpApi(State state) {
		this.state = state;
	}

	public void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/", this);
		server.start();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), body;
		String name = path.startsWith(API) ? path.substring(API.length())
				: path.equals("/PAYMENT/rest/v1/subscriber/getrcode") ? "getrcode" : path.substring(1);
		try {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			synchronized (state) {
				body = answer(name, p);
			}
		} catch (Exception e) {
			body = "{\"code\":500,\"message\":\"Server Error\"}";
		}
		byte[] bytes = (body == null ? "Not Found" : body).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String name, Map<String, String> p) throws Exception {
		State.Subscriber s = state.find(p.get("subscriberId"));
		if (s != null && !s.password.equals(p.get("subscriberPwd")) && !s.password.equals(p.get("password"))) {
			s = null;
		}
		switch (name) {
		case "otprequest": {
			String mobile = p.get("mobileNo");
			if (mobile == null || !mobile.matches("[0-9]+")) {
				return msg("400", "Invalid Mobile Number");
			}
			state.otps.put(mobile, String.valueOf(1000 + random.nextInt(999000)));
			return msg("200", "OTP sent");
		}
		case "otpverify": {
			String mobile = p.get("mobileNo"), otp = state.otps.get(mobile);
			if (otp == null || !otp.equals(p.get("otpValue"))) {
				return msg("401", "Invalid OTP");
			}
			state.otps.remove(mobile);
			State.Subscriber sub = state.find("OTP" + mobile);
			if (sub == null) {
				sub = state.addSubscriber(mobile, "p" + (100000 + random.nextInt(900000)), 5.0);
			}
			JSONObject data = new JSONObject().put("username", sub.userName).put("password", sub.password)
					.put("mobileNo", sub.mobileNo);
			return new JSONObject(msg("200", "OTP Verified")).put("data", data.toString()).toString();
		}
		case "checkrates": {
			String cc = p.get("countrycode");
			JSONArray records = new JSONArray();
			for (Map.Entry<String, Double> r : state.rates.entrySet()) {
				if (r.getKey().startsWith(cc)) {
					String country = "";
					for (Map.Entry<String, String> c : state.countries.entrySet()) {
						if (r.getKey().startsWith(c.getKey()) && c.getKey().length() >= country.length()) {
							country = c.getValue();
						}
					}
					records.put(new JSONObject().put("CountryName", country + " (" + r.getKey() + ")").put("Rate",
							String.valueOf(r.getValue())));
				}
			}
			return records.length() == 0 ? "{\"status\":\"failure\"}"
					: new JSONObject().put("status", "success").put("records", records).toString();
		}
		case "getrcode": {
			JSONObject o = new JSONObject();
			String[] keys = { "ProductDescription", "ProductCode", "MinimumValue", "MaximumValue" };
			for (int i = 0; i < keys.length; i++) {
				JSONArray a = new JSONArray();
				for (String[] provider : state.providers.getOrDefault(p.get("countryName"), new ArrayList<String[]>())) {
					a.put(provider[i]);
				}
				o.put(keys[i], a);
			}
			return o.toString();
		}
		case "topup": {
			if (s == null) {
				return msg(401, "Invalid Subscriber");
			}
			String[] provider = null;
			for (List<String[]> list : state.providers.values()) {
				for (String[] pr : list) {
					if (pr[1].equals(p.get("rcode"))) {
						provider = pr;
					}
				}
			}
			if (provider == null) {
				return msg(404, "Invalid Provider");
			}
			double amount = Double.parseDouble(p.get("amount"));
			if (amount * 100 < Integer.parseInt(provider[2]) || amount * 100 > Integer.parseInt(provider[3])) {
				return msg(400, "Amount out of range");
			}
			if (amount > s.balance) {
				return msg(402, "Insufficient Balance");
			}
			record(state.payments, s, p.get("mobileNo"), "Mobile Recharge " + provider[0], -amount);
			return msg(200, "Recharge of " + fmt(amount) + " USD to " + p.get("mobileNo") + " Successful");
		}
		case "transferamount": {
			if (s == null) {
				return msg(401, "Invalid Subscriber");
			}
			double amount = Double.parseDouble(p.get("amount"));
			State.Subscriber to = state.find(p.get("to"));
			if (amount <= 0) {
				return msg(400, "Negative / 0 Value is  not allowed");
			} else if (to == null) {
				return msg(404, "INVALID USER");
			} else if (to == s) {
				return msg(400, "You are trying to transfer the amount  yourself");
			} else if (amount > s.balance) {
				return msg(402, "Insufficient Balance In Master Pin");
			}
			record(state.transfers, s, to.userName, "Transfer", -amount);
			to.balance += amount;
			return msg(200, "Transferred " + fmt(amount) + " to " + to.userName);
		}
		case "transferhistory":
		case "paymenthistory": {
			JSONArray records = new JSONArray();
			boolean pay = name.equals("paymenthistory");
			String from = p.get("fromdate"), until = p.get("todate");
			for (State.Entry e : pay ? state.payments : state.transfers) {
				if (s != null && (e.userName.equals(s.userName) || e.other.equals(s.userName))
						&& e.time.compareTo(from) >= 0 && e.time.compareTo(until) <= 0) {
					records.put(pay ? new JSONObject().put("Balance-Before-Payment", fmt(e.balanceBefore))
							.put("Fund-added-Time", e.time).put("Amount-Added", fmt(e.amount)).put("Payment-Type", e.type)
							: new JSONObject().put("To-Account", e.other).put("Transferred-Date", e.time)
									.put("Amount", fmt(-e.amount)).put("From-Account", e.userName));
				}
			}
			return records.length() == 0 ? "{\"status\":\"failure\",\"records\":\"No Record Found\"}"
					: new JSONObject().put("records", records).toString();
		}
		case "rechargepin": {
			String pin = p.get("pin");
			if (s == null) {
				return msg(401, "Invalid Subscriber");
			} else if (state.usedPins.contains(pin)) {
				return msg(409, "PIN already used");
			} else if (!state.vouchers.containsKey(pin)) {
				return msg(404, "Invalid PIN");
			}
			state.usedPins.add(pin);
			record(state.payments, s, pin, "Voucher", state.vouchers.get(pin));
			return msg(200, "Recharge Successful");
		}
		case "balance": {
			JSONObject key = new JSONObject(new String(Base64.getMimeDecoder().decode(p.get("key")), StandardCharsets.UTF_8));
			State.Subscriber sub = state.find(key.optString("pin"));
			if (sub == null || !sub.password.equals(key.optString("password"))) {
				return "Unknown subscriber";
			}
			return Base64.getEncoder().encodeToString(String.format(Locale.US, "%.3f", sub.balance).getBytes(StandardCharsets.UTF_8));
		}
		case "softphoneRequestJson.jsp": {
			JSONArray records = new JSONArray();
			if (s != null && "retrieveLastCallsWithPassword".equals(p.get("actionId"))) {
				List<State.CallRecord> calls = new ArrayList<State.CallRecord>(state.calls);
				Collections.reverse(calls);
				for (State.CallRecord c : calls) {
					if (c.userName.equals(p.get("userId")) && records.length() < Integer.parseInt(p.get("noOfCalls"))) {
						records.put(new JSONObject().put("originaldestinationalias", c.destination)
								.put("callduration", String.valueOf(c.durationSeconds)).put("callamount", fmt(c.amount))
								.put("starttime", c.startTime));
					}
				}
			}
			return records.length() == 0 ? "{\"status\":\"failure\",\"records\":\"No Record Found\"}"
					: new JSONObject().put("records", records).toString();
		}
		default:
			return null;
		}
	}

	/** Adds amount to the subscriber's balance and records it with the time in the apps' format. */
	private static void record(List<State.Entry> list, State.Subscriber s, String other, String type, double amount) {
		State.Entry e = new State.Entry();
		e.userName = s.userName;
		e.other = other;
		e.type = type;
		e.amount = amount;
		e.balanceBefore = s.balance;
		e.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		s.balance += amount;
		list.add(e);
	}

	private static String msg(Object code, String message) throws Exception {
		return new JSONObject().put("code", code).put("message", message).toString();
	}

	private static String fmt(double d) {
		return String.format(Locale.US, "%.2f", d);
	}

	private static Map<String, String> params(String s) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = pair.indexOf('=');
			map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return map;
	}
}
