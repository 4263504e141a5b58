// Stand-in, not the operator's servers: starts the billing and sign-in API (HttpApi) and the provisioning server and SIP switch (SipSwitch) on 127.0.0.1 with one fresh State.
package standin;

import java.util.Arrays;

public final class StandIn {
	private static State state;

	/** Starts both servers once, seeded; a second call returns the same State. */
	public static synchronized State start() {
		if (state != null) {
			return state;
		}
		State s = new State();
		s.addSubscriber("15550100", "secret", 5.0);
		s.addSubscriber("15550101", "secret", 5.0);
		s.addSubscriber("15550199", "secret", 0.0);
		// the same table as the app's assets/Files/rates.json (cents/min)
		String[] rates = { "1", "1.2", "44", "2.5", "4477", "6.5", "49", "2.2", "33", "2.4", "61", "3.1", "86", "1.9",
				"91", "3.9", "9198", "3.5", "880", "4.8", "8801", "4.5", "92", "5.2", "971", "9.8", "234", "8.5", "63", "11.2" };
		for (int i = 0; i < rates.length; i += 2) {
			s.rates.put(rates[i], Double.valueOf(rates[i + 1]));
		}
		String[] countries = { "1", "USA", "44", "United Kingdom", "49", "Germany", "33", "France", "61", "Australia",
				"86", "China", "91", "India", "880", "Bangladesh", "92", "Pakistan", "971", "United Arab Emirates",
				"234", "Nigeria", "63", "Philippines" };
		for (int i = 0; i < countries.length; i += 2) {
			s.countries.put(countries[i], countries[i + 1]);
		}
		s.vouchers.put("11112222", 2.0);
		s.vouchers.put("33334444", 5.0);
		s.vouchers.put("55556666", 10.0);
		s.providers.put("IND", Arrays.asList(new String[] { "Airtel India", "AIRIN", "100", "1000" },
				new String[] { "Jio 2 USD", "JIOIN", "200", "200" }));
		s.providers.put("USA", Arrays.asList(new String[] { "AT&T USA", "ATTUS", "500", "5000" },
				new String[] { "T-Mobile 10 USD", "TMOUS", "1000", "1000" }));
		try {
			new HttpApi(s).start();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		new SipSwitch(s).start();
		state = s;
		return s;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in: HTTP API on 127.0.0.1:8080, provisioning on UDP 3003, SIP switch on 5062");
		Thread.currentThread().join();
	}
}
