/*
 * Robolectric tests that drive the sign-in, OTP, balance, call-list, rate, voucher, transfer,
 * scanner and mobile-recharge screens against the server State built in setUp. setUp also creates
 * a SipEngine service, which tearDown destroys. Helpers type into fields, read views, read list
 * rows through the list's own adapter, and build the next screen from the last intent started.
 * Checks that fail before any request are asserted at once; results of background requests are
 * awaited with waitFor.
 */
package com.selsafen.ui2;

import static com.selsafen.ui2.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cellbery.dialer.app.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.selsafen.sip.SipEngine;
import com.selsafen.utils.HttpHelper;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.State;

/** Sign-in, account and payment screens against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {
	/**
	 * The server-side data the screens' requests reach: tests seed subscribers, OTPs and call
	 * records in it and read balances back.
	 */
	private State state;
	/**
	 * Created in setUp and destroyed in tearDown, so no engine outlives a test.
	 */
	private ServiceController<SipEngine> engine;

	@Before
	public void setUp() {
		state = TestSupport.standIn();
		engine = Robolectric.buildService(SipEngine.class).create();
	}

	@After
	public void tearDown() {
		engine.destroy();
	}

	/**
	 * The application's default preferences, the store the activities read, so values written here
	 * are what the screens see.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String dialog() {
		// Only the most recent AlertDialog is read; null when none was shown, while a dialog
		// without a message gives the string "null".
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text of a view in row pos of the screen's list, as its adapter shows it. */
	private static String row(Activity screen, int pos, int id) {
		ListView list = screen.findViewById(R.id.list_view);
		// A null row makes the adapter build a new row view (RowAdapter inflates one), so this
		// works even before the ListView lays out any children.
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	private static void waitForToast(String text) {
		// Polls the latest toast only; if it already has this text, the wait passes at once.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void waitForDialog(String text) {
		waitFor("dialog " + text, () -> text.equals(dialog()));
	}

	/** The activity that the screen started last, started as Android would. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the recorded intent, so successive calls read successive
		// starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, so the screen's onCreate
		// work, including any request it starts, has begun on return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static <T extends Activity> T menu(MainActivity main, int item, Class<T> type) {
		// RoboMenuItem carries only the id, so this exercises MainActivity's item dispatch without
		// inflating the menu.
		main.onOptionsItemSelected(new RoboMenuItem(item));
		return next(main, type);
	}

	/** A new subscriber, signed in and provisioned as StartActivity leaves it. */
	private State.Subscriber signedIn(String mobile, double balance) {
		// The subscriber's userName is OTP plus the number, e.g. OTP15550310, which the screens
		// are later checked against.
		State.Subscriber s = state.addSubscriber(mobile, "secret", balance);
		// commit() writes before returning, so a screen built on the next line reads these values.
		prefs().edit().putString(AppConfig.PREF_USER_NAME_KEY, s.userName).putString(AppConfig.PREF_PASSWORD_KEY, "secret")
				.putString(AppConfig.PHONE_NUMBER_KEY, mobile).putString(AppConfig.HOST_KEY, "127.0.0.1")
				.putString(AppConfig.PREF_PORT_KEY, "5062").putString(AppConfig.OPCODE_KEY, "3101234")
				.putString(AppConfig.BALANCE_URL_KEY, "http://127.0.0.1:8080/balance?").commit();
		return s;
	}

	private static MainActivity main() {
		// Built without extras, so MainActivity gets everything from the preferences signedIn
		// wrote.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The one-time code the stand-in issues for the number, as SignInActivity asks for it. */
	private String issueOtp(String mobile) throws Exception {
		// Posts to the endpoint directly, skipping SignInActivity, then reads back the code State
		// recorded for that number.
		HttpHelper.post(AppConfig.API_BASE_URL + "subscriber/otprequest", Arrays.asList(new BasicNameValuePair("mobileNo", mobile)));
		return state.otps.get(mobile);
	}

	/** The OTP screen of a new user, as SignInActivity leaves it on a fresh install. */
	private StartActivity otpScreen(String mobile) {
		// Only this key is written, so flags set earlier, such as AUTO_LOGIN_KEY in
		// autoLoginReturnsAndThePackageCheck, still apply to the new screen.
		prefs().edit().putString(AppConfig.PHONE_NUMBER_KEY, mobile).commit();
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/** After sign-in the account is stored and provisioning, with the manifest's operator code, opens the main screen. */
	private MainActivity assertSignedIn(StartActivity start, String mobile) {
		// StartActivity finishing is taken as the end of provisioning; only then are the stored
		// values checked.
		waitFor("provisioning", () -> start.isFinishing());
		// E.g. mobile 915550301 gives user name OTP915550301; the password is the one State holds
		// for that user, not one the test chose.
		assertEquals("OTP" + mobile, prefs().getString(AppConfig.PREF_USER_NAME_KEY, null));
		assertEquals(state.find("OTP" + mobile).password, prefs().getString(AppConfig.PREF_PASSWORD_KEY, null));
		// With nothing typed, the display name is the number itself.
		assertEquals(mobile, prefs().getString(AppConfig.DISPLAY_NAME_KEY, null));
		assertEquals("3101234", prefs().getString(AppConfig.OPCODE_KEY, null));
		return next(start, MainActivity.class);
	}

	@Test
	public void otpRequest() {
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		signIn.signIn(null);
		// An empty number fails before any request, so the dialog is there at once.
		assertEquals("Please enter valid Number !", dialog());

		// 555-0300 gets past the empty check; its rejection arrives later as a toast, hence the
		// wait.
		type(signIn, R.id.phNumber, "555-0300");
		signIn.signIn(null);
		waitForToast("Invalid Mobile Number");

		ConnectivityManager cm = (ConnectivityManager) signIn.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the check fails before any request: no OTP exists for 915550300,
		// the typed number with 91 in front.
		shadowOf(cm).setActiveNetworkInfo(null);
		type(signIn, R.id.phNumber, "5550300");
		signIn.signIn(null);
		assertEquals("Please Check your Internet Connection", ShadowToast.getTextOfLatestToast());
		assertNull(state.otps.get("915550300"));

		// Restoring the saved NetworkInfo lets the same typed number reach the server this time.
		shadowOf(cm).setActiveNetworkInfo(network);
		signIn.signIn(null);
		SignInActivity asked = signIn;
		waitFor("the OTP request", () -> asked.isFinishing());
		assertEquals("OTP sent", ShadowToast.getTextOfLatestToast());
		// A 4- to 6-digit code is recorded, and SignInActivity finishes after starting
		// StartActivity.
		assertTrue(state.otps.get("915550300").matches("[0-9]{4,6}"));
		assertEquals(StartActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void otpVerify() {
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		type(signIn, R.id.phNumber, "5550301");
		signIn.signIn(null);
		waitFor("the OTP request", () -> signIn.isFinishing());
		StartActivity start = next(signIn, StartActivity.class);
		start.otpsubmit(null);
		// An empty OTP is refused locally, so the toast is checked at once.
		assertEquals("Please Enter OTP !", ShadowToast.getTextOfLatestToast());

		type(start, R.id.otpNo, "0");
		start.otpsubmit(null);
		waitForToast("Invalid OTP");
		// A wrong code must leave the user name unset: nothing is stored until the OTP is
		// accepted.
		assertEquals("", prefs().getString(AppConfig.PREF_USER_NAME_KEY, ""));

		// The real code is read from State under the 91-prefixed number.
		type(start, R.id.otpNo, state.otps.get("915550301"));
		start.otpsubmit(null);
		waitForToast("OTP Verified");
		MainActivity main = assertSignedIn(start, "915550301");
		// The status line reaches Registered asynchronously, after the main screen has opened.
		waitFor("Registered", () -> "Registered".equals(text(main, R.id.statusMsg)));
	}

	@Test
	public void autoLoginReturnsAndThePackageCheck() {
		// With AUTO_LOGIN_KEY and a stored user name, SignInActivity goes straight to
		// StartActivity, and StartActivity straight to MainActivity without asking for an OTP.
		prefs().edit().putBoolean(AppConfig.AUTO_LOGIN_KEY, true).putString(AppConfig.PREF_USER_NAME_KEY, "OTP15550100")
				.putString(AppConfig.OPCODE_KEY, "3101234").commit();
		next(Robolectric.buildActivity(SignInActivity.class).setup().get(), StartActivity.class);
		assertEquals(MainActivity.class.getName(), shadowOf(otpScreen("15550100")).getNextStartedActivity().getComponent().getClassName());

		// With auto-login off, resend and Back each return to SignInActivity.
		prefs().edit().putBoolean(AppConfig.AUTO_LOGIN_KEY, false).commit();
		StartActivity start = otpScreen("15550100");
		start.resend(null);
		next(start, SignInActivity.class);
		start = otpScreen("15550100");
		start.onBackPressed();
		next(start, SignInActivity.class);

		start = otpScreen("15550100");
		// A different packageName on StartActivity's appInfo makes submit refuse with a toast and
		// keep the screen open, though all fields are filled.
		start.appInfo.packageName = "com.example.copy"; // the same code under another package
		type(start, R.id.username, "OTP15550100");
		type(start, R.id.password, "secret");
		type(start, R.id.displayname, "Me");
		start.submit(null);
		assertEquals("Copyright Infrigement !", ShadowToast.getTextOfLatestToast());
		assertFalse(start.isFinishing());
	}

	/** A GSM SMS-DELIVER PDU from +1234 holding the text in the 7-bit default alphabet (ASCII letters and digits). */
	private static byte[] smsPdu(String text) {
		byte[] head = { 0, 4, 4, (byte) 0x91, 0x21, 0x43, 0, 0, 0x52, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length() };
		// Seven-bit characters pack into bytes rounded up: "Meet at 1030" has 12 characters, so
		// (84 + 7) / 8 = 11 bytes follow the header.
		byte[] pdu = Arrays.copyOf(head, head.length + (text.length() * 7 + 7) / 8);
		for (int i = 0; i < text.length(); i++) {
			// Character i starts at bit i * 7 of the user data; its low bits go into byte bit / 8,
			// shifted left by bit % 8, and the byte cast drops what overflows.
			int bit = i * 7, c = text.charAt(i), at = head.length + bit / 8;
			pdu[at] |= (byte) (c << (bit % 8));
			// At bit % 8 of 0 or 1 all seven bits fit in one byte; from 2 up, the high bits spill
			// over. E.g. i = 1: bit 7, so c << 7 keeps c's lowest bit in the top of the byte and c
			// >> 1 puts the other six in the next.
			if (bit % 8 > 1) {
				pdu[at + 1] |= (byte) (c >> (8 - bit % 8));
			}
		}
		return pdu;
	}

	private static void receiveSms(String text) {
		// One PDU in the pdus extra, with format 3gpp, as SMS receivers read them.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsPdu(text) }).putExtra("format", "3gpp"));
		// Receivers run on the main looper, so idling it delivers the SMS before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void otpFromSms() throws Exception {
		// the telephony system, which holds BROADCAST_SMS, sends the broadcast
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BROADCAST_SMS");
		// The code is issued first so the message can carry the real one.
		String otp = issueOtp("915550302");
		StartActivity start = otpScreen("915550302");
		// A message that merely contains digits must leave the OTP field empty.
		receiveSms("Meet at 1030");
		assertEquals("", text(start, R.id.otpNo));

		receiveSms("Your code is O-" + otp);
		// The code is filled in from the SMS, and sign-in completes with no button press.
		assertEquals(otp, text(start, R.id.otpNo));
		assertSignedIn(start, "915550302");
	}

	@Test
	public void balanceAndMyAccount() throws Exception {
		signedIn("15550310", 7.25);
		// A wrong password makes the balance request fail, so the screen keeps $0.00.
		prefs().edit().putString(AppConfig.PREF_PASSWORD_KEY, "wrong").commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// A fixed sleep rather than waitFor, because the test asserts that nothing changes: it
		// waits, then runs the main looper's pending work.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("$0.00", text(main, R.id.balance));

		prefs().edit().putString(AppConfig.PREF_PASSWORD_KEY, "secret").commit();
		// Pause and resume fetch the balance again, now with the right password; 7.25 shows with
		// three decimals as $7.250.
		controller.pause().resume();
		waitFor("the balance", () -> "$7.250".equals(text(main, R.id.balance)));

		myaccount account = menu(main, R.id.action_myaccount, myaccount.class);
		assertEquals("OTP15550310", text(account, R.id.account_username));
		assertEquals("15550310", text(account, R.id.account_number));
		// The account screen shows the same balance text the main screen fetched.
		assertEquals("$7.250", text(account, R.id.account_balance));
		account.onCallerId(null);
		next(account, Callerid.class);
	}

	@Test
	public void lastCallsFromServer() {
		signedIn("15550317", 5);
		// Both calls have the same start time; row 0 later shows the second one added.
		for (String number : new String[] { "442071234567", "919876543210" }) {
			State.CallRecord call = new State.CallRecord();
			call.userName = "OTP15550317";
			call.destination = number;
			call.startTime = "2025-01-01 10:00:00";
			call.durationSeconds = 65;
			call.amount = 0.04;
			state.calls.add(call);
		}
		// With a wrong password the call list can't be fetched, and ListCDR shows its no-record
		// dialog.
		prefs().edit().putString(AppConfig.PREF_PASSWORD_KEY, "wrong").commit();
		MainActivity main = main();
		main.onSettingsClick(null);
		next(main, ListCDR.class);
		waitForDialog("No Record Found !");

		prefs().edit().putString(AppConfig.PREF_PASSWORD_KEY, "secret").commit();
		main.onSettingsClick(null);
		ListCDR cdr = next(main, ListCDR.class);
		ListView list = cdr.findViewById(R.id.list_view);
		waitFor("the calls", () -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("919876543210", row(cdr, 0, R.id.cdr_number));
		// Clicking row 1 hands that call's number, 442071234567, back as the result extra and
		// finishes ListCDR.
		list.performItemClick(null, 1, 1);
		assertEquals("442071234567", shadowOf(cdr).getResultIntent().getStringExtra("result"));
		assertTrue(cdr.isFinishing());
	}

	@Test
	public void checkRates() throws Exception {
		signedIn("15550319", 5);
		CheckRatesActivity rates = menu(main(), R.id.action_checkrates, CheckRatesActivity.class);
		rates.findViewById(R.id.checkratesbtn).performClick();
		// An empty code is refused locally with a toast, before any request.
		assertEquals("Enter valid Countrycode !", ShadowToast.getTextOfLatestToast());

		type(rates, R.id.checkratesTxt, "7");
		rates.findViewById(R.id.checkratesbtn).performClick();
		// Code 7 has no rates, reported by a dialog after the request.
		waitForDialog("No Details Found !");

		type(rates, R.id.checkratesTxt, "91");
		rates.findViewById(R.id.checkratesbtn).performClick();
		ListView list = rates.findViewById(R.id.list_view);
		waitFor("the rates", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Code 91 gives two rates; row 1 shows the country with its prefix in parentheses, and the
		// price as sent.
		assertEquals("India (9198)", row(rates, 1, R.id.rate_country));
		assertEquals("3.5", row(rates, 1, R.id.rate_price));

		// The query for 7 must not clear the old rows before its answer is applied on the main
		// thread; the empty result replaces them afterwards.
		type(rates, R.id.checkratesTxt, "7");
		rates.findViewById(R.id.checkratesbtn).performClick();
		Thread.sleep(500); // the query runs, the main thread waits
		assertEquals(2, list.getAdapter().getCount()); // the rows shown change on the main thread only
		waitFor("the rows replaced", () -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void voucherAndRechargeHistory() {
		State.Subscriber s = signedIn("15550324", 5);
		MainActivity main = main();
		RechargeHistoryctivity none = menu(main, R.id.action_rechargehistory, RechargeHistoryctivity.class);
		// With no payments the progress dialog closes and no adapter is set, rather than an empty
		// one.
		waitFor("the empty history", () -> !none.progressDialog.isShowing());
		assertNull(((ListView) none.findViewById(R.id.list_view)).getAdapter());

		rechargepin voucher = menu(main, R.id.action_Voucher, rechargepin.class);
		voucher.findViewById(R.id.rechargepin_btn).performClick();
		assertEquals("Please enter PIN !", dialog());
		// PIN 33334444 adds 5 to the balance of 5, giving 10; the same PIN a second time is
		// refused.
		type(voucher, R.id.pin_txt, "33334444");
		voucher.findViewById(R.id.rechargepin_btn).performClick();
		waitForToast("Recharge Successful");
		assertEquals(10.0, s.balance, 0.001);
		voucher.findViewById(R.id.rechargepin_btn).performClick();
		waitForToast("PIN already used");

		RechargeHistoryctivity history = menu(main, R.id.action_rechargehistory, RechargeHistoryctivity.class);
		ListView list = history.findViewById(R.id.list_view);
		waitFor("the payments", () -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// The row shows the amount added, 5.00, the type Voucher, and the balance before payment,
		// 5.00, not the 10 after it.
		assertEquals("5.00", row(history, 0, R.id.pay_amount));
		assertEquals("Voucher", row(history, 0, R.id.pay_type));
		assertEquals("5.00", row(history, 0, R.id.pay_balance));

		// A second voucher is entered on the same rechargepin screen.
		type(voucher, R.id.pin_txt, "11112222");
		voucher.findViewById(R.id.rechargepin_btn).performClick();
		waitForToast("Recharge Successful");
		ListView newer = menu(main, R.id.action_rechargehistory, RechargeHistoryctivity.class).findViewById(R.id.list_view);
		waitFor("both payments", () -> newer.getAdapter() != null && newer.getAdapter().getCount() == 2);
		assertEquals(1, list.getAdapter().getCount()); // the first screen keeps the list it shows
	}

	private void transfer(Transaction screen, String to, String confirm, String amount) {
		// Fills all three fields and clicks, so each call is one complete attempt on the same
		// screen.
		type(screen, R.id.to_acc_no, to);
		type(screen, R.id.cnf_to_acc_no, confirm);
		type(screen, R.id.amt_transact, amount);
		screen.findViewById(R.id.transactButton).performClick();
	}

	@Test
	public void transferAndTransferHistory() {
		State.Subscriber from = signedIn("15550323", 5);
		State.Subscriber to = state.addSubscriber("15550333", "other", 1);
		MainActivity main = main();
		menu(main, R.id.action_transferhistory, TransactionHistory.class);
		// An empty transfer history gives the no-record dialog.
		waitForDialog("No Record Found !");

		Transaction screen = menu(main, R.id.action_transfer, Transaction.class);
		transfer(screen, "15550333", "15550330", "2");
		// A mismatched confirmation is caught before any request, so the dialog is checked at
		// once; the later outcomes arrive asynchronously as toasts.
		assertEquals(" To Acconut Mismatch!", dialog());
		transfer(screen, "15550323", "15550323", "2");
		waitForToast("You are trying to transfer the amount yourself");
		transfer(screen, "15550344", "15550344", "2");
		waitForToast("INVALID USER");
		transfer(screen, "15550333", "15550333", "0");
		waitForToast("Negative / 0 Value is  not allowed");
		// 9 is more than the sender's balance of 5.
		transfer(screen, "15550333", "15550333", "9");
		waitForToast("Insufficient Balance In Master Pin");
		// 2 of 5 moves: the sender goes from 5 to 3, and the receiver from 1 to 3.
		transfer(screen, "15550333", "15550333", "2");
		waitForToast("Transferred 2.00 to OTP15550333");
		assertEquals(3.0, from.balance, 0.001);
		assertEquals(3.0, to.balance, 0.001);

		TransactionHistory history = menu(main, R.id.action_transferhistory, TransactionHistory.class);
		ListView list = history.findViewById(R.id.list_view);
		waitFor("the transfers", () -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("OTP15550333", row(history, 0, R.id.tr_to));
		assertEquals("OTP15550323", row(history, 0, R.id.tr_from));
		assertEquals("2.00", row(history, 0, R.id.tr_amount));

		// Port 1 on localhost is used where no server is listening, so the request fails and the
		// catch-all toast appears.
		AppConfig.API_BASE_URL = "http://127.0.0.1:1/DIALER/rest/v1/"; // no server
		transfer(screen, "15550333", "15550333", "1");
		waitForToast("Transaction Failed!");
	}

	@Test
	public void scannerRecharge() {
		State.Subscriber s = signedIn("15550325", 1);
		// the scanner is another program, installed on the device
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		MainActivity main = main();
		// A starting balance of 1 shows as $1.000.
		waitFor("the balance", () -> "$1.000".equals(text(main, R.id.balance)));

		main.findViewById(R.id.recharge).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
		Intent scan = started.intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// A cancelled scan, returned under IntentIntegrator's request code, gives only the
		// Cancelled toast.
		shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.recharge).performClick();
		scan = shadowOf(main).getNextStartedActivityForResult().intent;
		// The QR text is JSON with a pin field; PIN 55556666 adds 10, so 1 becomes 11, and the
		// main screen shows the new balance.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "{\"pin\":\"55556666\"}").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		waitForDialog("Recharge Successful");
		assertEquals(11.0, s.balance, 0.001);
		waitFor("the new balance", () -> "$11.000".equals(text(main, R.id.balance)));
	}

	@Test
	public void mobileRecharge() {
		State.Subscriber s = signedIn("15550328", 5);
		myaccount account = menu(main(), R.id.action_myaccount, myaccount.class);
		account.onMobileRecharge(null);
		MobileRechrgeActivity recharge = next(account, MobileRechrgeActivity.class);
		// The providers load in the background; two are expected for India.
		waitFor("India's providers", () -> recharge.providerMap.size() == 2);
		// Submitting before a provider is picked fails locally with a dialog.
		recharge.transactAcc(null);
		assertEquals(" Please select your provider !", dialog());

		recharge.findViewById(R.id.rcode).performClick();
		// Item 1 is a fixed-amount offer: its label goes on the button, its amount into the field,
		// and the field can no longer take focus.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Jio 2 USD", text(recharge, R.id.rcode));
		assertEquals("2", text(recharge, R.id.amt_transact));
		assertFalse(recharge.findViewById(R.id.amt_transact).isFocusable());

		// Item 0 takes a typed amount; 20 is outside its 1 to 10 USD range.
		recharge.findViewById(R.id.rcode).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		type(recharge, R.id.phNumber, "9876543210");
		type(recharge, R.id.amt_transact, "20");
		recharge.transactAcc(null);
		assertEquals("Enter  1USD - 10USD !", dialog());

		// 3 USD from a balance of 5 leaves 2, and the toast shows the number as 91 followed by the
		// typed 9876543210.
		type(recharge, R.id.amt_transact, "3");
		recharge.transactAcc(null);
		waitForToast("Recharge of 3.00 USD to 919876543210 Successful");
		assertEquals(2.0, s.balance, 0.001);

		// With no server, the same request ends in the failure toast.
		AppConfig.API_BASE_URL = "http://127.0.0.1:1/DIALER/rest/v1/"; // no server
		recharge.transactAcc(null);
		waitForToast("Transaction Failed!");
	}
}
