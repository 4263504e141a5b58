/*
 * Runs the sign-in screen of the dialer. It collects credentials, a display name and a mobile or
 * operator code, saves them in the default shared preferences, and asks SipEngine's opcode
 * requester for server settings for that code. An SMS containing "O-", or a code typed by hand, is
 * posted to the OTP verification endpoint on a worker thread. A "200" reply stores the returned
 * account and starts the same session request. As a SipCallback, onResponse records the opcode in
 * the local database, copies host, outbound, balance, header, footer and RTP port settings into
 * preferences, and opens MainActivity; onTimeout and onInvalidOpcode show a toast instead. The
 * static instance, appContext and opcodeValue fields carry state between these paths, so onCreate
 * must have run first.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cellbery.dialer.app.R;
import com.selsafen.data.CallLogDatabase;
import com.selsafen.sip.SipEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.zoolu.b.a.b;
import org.zoolu.b.f.e;

public class StartActivity extends Activity implements SipCallback {
	/**
	 * Opened in onCreate and its database closed in onDestroy; onResponse opens its own separate
	 * CallLogDatabase.
	 */
	CallLogDatabase db;
	EditText usernameField, passwordField, displayNameField, mobileField,
			otpField;
	/**
	 * Operator code built in submit: the metadata operator if set, otherwise the mobile field
	 * text, then prefixed with AppConfig.COUNTRY_CODE.
	 */
	String opcode;
	/**
	 * Mirrors the stored AUTO_LOGIN_KEY flag, which onResponse sets to true and startSession
	 * clears on a package mismatch.
	 */
	boolean loggedIn = false;
	SharedPreferences prefs = null;
	String userHost = null;
	/**
	 * Static so the delayed start runnable and the callbacks read the latest value. It is loaded
	 * from preferences, replaced by COUNTRY_CODE plus operator when platinum metadata supplies
	 * one, and set again by submit.
	 */
	public static String opcodeValue = null;
	public static String otpKey = "otp";
	public static Context appContext;
	private CheckBox autoLoginBox = null;
	TextView alertText;
	String operator = null, brand = null;
	LinearLayout allLayout;
	/**
	 * Set in onCreate; the SipCallback methods reach the UI thread and progressDialog through it,
	 * so they depend on this activity having been created.
	 */
	public static StartActivity instance;
	ProgressDialog progressDialog;
	/**
	 * Posted in onCreate when change_In_Server is set and removed in onPause, so leaving within
	 * the 700 ms delay cancels the session start.
	 */
	Runnable startRunnable;
	Handler handler;
	ApplicationInfo appInfo;
	public static String gcmAndUrlKey = "gcm_and_url";
	String regId = null;
	/**
	 * Raw ptime string from a response, assigned only when rsp.d("ptime") holds and never reset in
	 * this class, so a later response failing that check reapplies the earlier value.
	 */
	public static String optimizeData = null;
	static public String userHostKey = "user_host";
	static public String userNamePortKey = "userName_port";

	static public String outboundHostKey = "outbound_host";
	static public String outboundPortKey = "outbound_port";
	public static String footerTextKey = "footer_text";

	public static String headerTextKey = "header_text";
	public static String regIdKey = "regid";

	public static String gcmVersionUpdateKey = "gcmversionupdate";

	public static String switchTypeKey = "switch_type";
	public static String balanceUrlKey = "balance_url";

	public static String opcodeKey = "opcode";
	public static String serviceIdKey = "service_id";
	public static String semiPlatinumKey = "semiplatinum";
	public static String bgColorKey = "bgColor";
	public static String settingsKey = "settings";
	public static String versionCodeKey = "version_code";
	public static String alertKey = "aleart";
	public static String displayNameKey = "display_name";
	public static String storeUpdateKey = "storeupdate";
	/**
	 * Static copies of the credentials; onResponse uses userName together with opcodeValue as the
	 * key of its opcode table row.
	 */
	public static String userName = null;
	public static String password = null;
	public static String displayName = null;

	private CheckBox showPasswordBox = null;

	

	@Override
	public void onBackPressed() {
		// Back leads to SignInActivity rather than the previous screen; finish comes first so this
		// activity doesn't remain on the stack.
		finish();
		startActivity(new Intent(StartActivity.this, SignInActivity.class));
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startactivity);

		// permitAll lifts every StrictMode thread check, so disk and network work done on the main
		// thread raises no StrictMode penalty.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// SipEngine is started as a service before any session request can run; its intent is kept
		// statically in AppConfig.callIntent.
		AppConfig.callIntent = new Intent(StartActivity.this, SipEngine.class);
		startService(AppConfig.callIntent);

		// Only broadcasters holding BROADCAST_SMS may deliver to this receiver; onDestroy
		// unregisters it.
		registerReceiver(smsReceiver, new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED"),
				"android.permission.BROADCAST_SMS", null);

		appContext = getApplicationContext();
		instance = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		userHost = prefs.getString(userHostKey, null);

		opcodeValue = prefs.getString(opcodeKey, null);
		regId = prefs.getString(regIdKey, null);
		showPasswordBox = (CheckBox) findViewById(R.id.showpassword);
		alertText = (TextView) findViewById(R.id.Textalert);
		otpField = (EditText) findViewById(R.id.otpNo);
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		displayNameField = (EditText) findViewById(R.id.displayname);
		mobileField = (EditText) findViewById(R.id.mobile);

		AppConfig.volBoosterOn = prefs.getBoolean(AppConfig.VOL_BOOSTER_KEY,
				false);
		AppConfig.spkBoosterOn = prefs.getBoolean(AppConfig.SPK_BOOSTER_KEY,
				false);
		// Stored volume strings become gain factors: the default "100" gives 1 + 100/1000 = 1.1,
		// and "0" gives 1.0.
		AppConfig.micGain = 1 + (Double.parseDouble(prefs.getString(
				AppConfig.MIC_VOLUME_KEY, "100")) / 1000);
		AppConfig.spkGain = 1 + (Double.parseDouble(prefs.getString(
				AppConfig.SPK_VOLUME_KEY, "100")) / 1000);

		 autoLoginBox = (CheckBox) findViewById(R.id.autologin);


		 loggedIn = prefs.getBoolean(AppConfig.AUTO_LOGIN_KEY, false);

		 userName = prefs.getString(AppConfig.PREF_USER_NAME_KEY, "");

		 password = prefs.getString(AppConfig.PREF_PASSWORD_KEY, "");

		 displayName = prefs.getString(displayNameKey, "");

		db = new CallLogDatabase(this);

		// When a caller sets this extra, the form is hidden and the session is started
		// automatically below with the stored opcode.
		boolean change_in_server = getIntent().getBooleanExtra(
				"change_In_Server", false);
		allLayout = (LinearLayout) findViewById(R.id.LinearLayoutAll);
		if (change_in_server) {
			allLayout.setVisibility(View.INVISIBLE);
			alertText.setVisibility(View.INVISIBLE);
		}

		try {

			appInfo = getApplicationContext().getPackageManager()
					.getApplicationInfo(getApplicationContext().getPackageName(),
							PackageManager.GET_META_DATA);

			String s = appInfo.metaData.get("bgColor").toString();

			String semiPlatinum = appInfo.metaData.get("platinum").toString()
					.trim();

			brand = appInfo.metaData.getString("brand").toString();

			String set = appInfo.metaData.get("settings").toString().trim();

			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(StartActivity.this).edit();

			// A platinum build takes its operator code from the op meta-data, which later replaces
			// opcodeValue and bypasses the mobile field in submit.
			if (semiPlatinum.equals("true")) {
				operator = appInfo.metaData.get("op").toString();
				editor.putBoolean(semiPlatinumKey, true);
				editor.commit();
				editor.apply();
			} else {
				editor.putBoolean(semiPlatinumKey, false);
				editor.commit();
				editor.apply();
			}
			// A meta-data value holding the text "null" is stored as a real null bgColor
			// preference.
			if ((s == null) || (s.equals("null"))) {
				editor.putString(bgColorKey, null);
				editor.commit();
				editor.apply();
			} else {
				editor.putString(bgColorKey, s);
				editor.commit();
				editor.apply();
			}

			if (set.equals("true")) {
				editor.putBoolean(settingsKey, true);
				editor.commit();
				editor.apply();
			} else {
				editor.putBoolean(settingsKey, false);
				editor.commit();
				editor.apply();
			}

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// The 700 ms delay lets onCreate finish first. Because the runnable reads the static
		// opcodeValue only when it fires, it sees the operator-prefixed value set at the end of
		// this method.
		if (change_in_server) {

			progressDialog = new ProgressDialog(StartActivity.this);
			progressDialog.setTitle(getResources().getString(R.string.app_name));
			progressDialog.setMessage("Please wait loading...");
			progressDialog.setCancelable(false);

			progressDialog.show();

			handler = new Handler();
			startRunnable = new Runnable() {

				@Override
				public void run() {
					startSession(opcodeValue);

				}
			};

			handler.postDelayed(startRunnable, 700);
		}

		// after closing app if autologin is true
		if (!change_in_server && loggedIn && (opcodeValue != null)) {
			finish();
			startActivity(new Intent(StartActivity.this, MainActivity.class));
		}

		// Runs after the auto-login check, so it affects only the delayed start and later uses of
		// opcodeValue, not that check.
		if (operator != null) {
			opcodeValue = operator.toString();
			opcodeValue = AppConfig.COUNTRY_CODE + opcodeValue;
		}
	}

	/**
	 * Click handler for the login button: validates, saves and starts the opcode request. Only the
	 * first missing item gets a dialog, credentials before display name.
	 */
	public void submit(View v) {

		opcode = "";
		if (operator != null) {

			opcode = operator;
		} else {
			opcode = mobileField.getText().toString();
		}

		if (usernameField.getText().toString().equals("")
				|| passwordField.getText().toString().equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setMessage("Please enter credentials !")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// do nothing
								}
							});

			AlertDialog alert = builder.create();
			alert.show();

		} else if (displayNameField.getText().toString().equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setMessage("Please enter display Name !")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// do nothing
								}
							});

			AlertDialog alert = builder.create();
			alert.show();

		}

		else {
			// The country code is prefixed only after validation passes, matching what onCreate
			// builds from the operator.
			opcode = AppConfig.COUNTRY_CODE + opcode;
			regId = prefs.getString(regIdKey, null);
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(StartActivity.this).edit();


			editor.putString(opcodeKey, opcode);

			editor.putString(AppConfig.PREF_USER_NAME_KEY, usernameField
					.getText().toString());
			editor.putString(AppConfig.PREF_PASSWORD_KEY, passwordField
					.getText().toString());
			editor.putString(displayNameKey, displayNameField.getText()
					.toString());

			editor.commit();
			editor.apply();

			// The dialog stays up across the asynchronous request; startSession's failure branches
			// or the callbacks dismiss it.
			progressDialog = new ProgressDialog(StartActivity.this,
					R.style.MyTheme_pd1);
			progressDialog.setTitle(getResources().getString(R.string.app_name));
			progressDialog.setMessage("Please wait loading...");

			progressDialog.show();

			// Static fields are updated so onResponse records the same opcode and userName that
			// were just saved.
			opcodeValue = opcode;
			userName = usernameField.getText().toString();
			password = passwordField.getText().toString();

			startSession(opcodeValue);

		}

	}

	/**
	 * Posts the OTP to subscriber/otpverify on a worker thread because the HTTP call blocks; every
	 * UI change is sent back through runOnUiThread.
	 */
	private void verifyOtp(final String otp) {

		progressDialog = new ProgressDialog(StartActivity.this);
		progressDialog.setTitle(getResources().getString(R.string.app_name));
		progressDialog.setMessage("Please wait loading...");

		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				try {
					// the URL
					String url = AppConfig.API_BASE_URL
							+ "subscriber/otpverify?";
					// Http Class to make a request
					HttpClient httpclient = new DefaultHttpClient();
					// Class provided by Apache. it can defind a url with
					// get or post methods
					HttpPost httppost = new HttpPost(url);
					// adding the data to the request

					nameValuePairs.add(new BasicNameValuePair(
							"mobileNo"
							, prefs
							.getString(AppConfig.PHONE_NUMBER_KEY,
											"9")));

					// Form fields are mobileNo, read from PHONE_NUMBER_KEY with "9" as the
					// default, and otpValue, sent url-encoded in the POST body.
					nameValuePairs.add(new BasicNameValuePair("otpValue", otp));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Get the response

					HttpResponse response = httpclient.execute(httppost); // call


					@SuppressWarnings("deprecation")
					String result = EntityUtils.toString(response.getEntity());


					// The body must be JSON with code and message strings; a missing key throws
					// and ends in the Service Unavailable toast below.
					final JSONObject object = new JSONObject(result);

					String resultCode = object.getString("code");
					final String resultMsg = object.getString("message");

					// The code is compared as text, so only the string "200" counts as success.
					if (resultCode.equals("200")) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {

									SharedPreferences.Editor editor = PreferenceManager
											.getDefaultSharedPreferences(
													StartActivity.this).edit();
									// data arrives as a string holding a nested JSON object with
									// username, password and mobileNo; mobileNo is saved as the
									// display name.
									JSONObject data = new JSONObject(object
											.getString("data"));


									editor.putString(
											AppConfig.PREF_USER_NAME_KEY,
											data.getString("username"));
									editor.putString(
											AppConfig.PREF_PASSWORD_KEY,
											data.getString("password"));
									editor.putString(AppConfig.DISPLAY_NAME_KEY,
											data.getString("mobileNo"));

									editor.commit();
									editor.apply();

									Toast.makeText(StartActivity.this,
											resultMsg, Toast.LENGTH_SHORT)
											.show();

									// The progress dialog is left open here; the session request
									// started next takes over dismissing it.
									startSession(opcodeValue);

								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						});

					} else {
						// Any other code dismisses the dialog and shows the server's own message.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									progressDialog.dismiss();
									Toast.makeText(StartActivity.this,
											object.getString("message"),
											Toast.LENGTH_LONG).show();
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						});

					}
				} catch (Exception e) {
					// Network failures, parse errors and missing fields all land here with one
					// generic message.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressDialog.dismiss();
							Toast.makeText(StartActivity.this,
									"Service Unavailable", Toast.LENGTH_LONG)
									.show();

						}
					});

				}

			}

		}).start();

	}

	private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the first PDU is decoded, so for a multi-part SMS only its first part is
			// checked.
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[0]);
			handleOtpSms(message);
		}
	};

	/**
	 * Treats messages containing "O-" as OTP texts. The code is filled into otpField, saved, and
	 * verified at once if a network is connected.
	 */
	private void handleOtpSms(SmsMessage message) {
		if (message.getDisplayMessageBody().contains("O-")) {
			// join the numeric parts of the message into the OTP
			StringBuffer buffer = new StringBuffer();
			// All matches are concatenated in order. Example: for "Your O-4821", the second
			// alternative matches "-4821" because . accepts any character, and the replace below
			// strips the dash, giving "4821".
			Matcher matcher = Pattern.compile(
					"[0-9]+.[0-9]*|[0-9]*.[0-9]+|[0-9]+").matcher(
					message.getDisplayMessageBody());
			while (matcher.find()) {
				buffer.append(matcher.group());
			}
			String otp = buffer.toString().trim().replace("-", "");
			otpField.setText(otp);

			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(StartActivity.this).edit();
			editor.putString(otpKey, otp);
			editor.commit();
			editor.apply();

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()
					&& activeNetworkInfo.isAvailable()) {
				verifyOtp(otp);
			} else {
				Toast.makeText(getApplicationContext(),
						"Please Check your Internet Connection",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Preconditions: onCreate has set appInfo and instance, and the caller has already created
	 * progressDialog, which the failure branches dismiss. The request goes out only when the
	 * package name equals R.string.package_name and a network is connected.
	 */
	protected void startSession(String opcodeValue2) {

		AppConfig.DEBUG.booleanValue();

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(StartActivity.instance).edit();

		if (appInfo.packageName.equals(getResources().getString(
				R.string.package_name))) {

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()
					&& activeNetworkInfo.isAvailable()) {
				// The opcode is also kept in AppConfig.FETCH_OPCODE_KEY before the request.
				AppConfig.FETCH_OPCODE_KEY = opcodeValue2;
				SipEngine engine = SipEngine.getInstance();
				engine.sipClient.setTarget((b) null);
				engine.opcodeRequester.request(opcodeValue2, "opcode");
			} else {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						"Please Check your Internet Connection",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// On a package mismatch, auto-login is cleared so the next launch doesn't skip this
			// screen.
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(),
					"Copyright Infrigement !", Toast.LENGTH_SHORT).show();
			editor.putBoolean(AppConfig.AUTO_LOGIN_KEY, false);
			editor.commit();
			editor.apply();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}



	@Override
	public void onDestroy() {
		try {
			// Wrapped because unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			unregisterReceiver(smsReceiver);
		} catch (Exception e) {

		}

		db.database.close();
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();

	}

	// fetchopcode()

	@Override
	public void onResponse(final e rsp) {


		// query
		CallLogDatabase db = new CallLogDatabase(StartActivity.instance);
		// sqlEscapeString quotes both values; String.valueOf turns a null field into the text
		// "null", which is then what gets matched.
		db.sql = "select * from opcode where opcode="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(opcodeValue))
				+ " and userName="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(userName));

		db.open();
		Cursor cursor = db.query(db.sql);
		int recordCount = cursor.getCount();

		cursor.close();

		// Each opcode and userName pair is recorded once, marked pending with the current epoch
		// milliseconds; an existing row is left unchanged.
		if (recordCount == 0) {

			ContentValues values = new ContentValues();
			values.put("opcode", opcodeValue);
			values.put("userName", userName);
			values.put("serverSent", "pending");
			values.put("time", System.currentTimeMillis());
			db.open();
			db.insert("opcode", values);
		}
		db.database.close();

		// The five strings taken from rsp are final so the UI-thread runnable below can use them.
		final String outbound = rsp.e("out").e();
		final String balanceUrl = rsp.e("bal").e();
		final String hostPort = rsp.e("si").e();
		final String headerText = rsp.e("hd").e();
		final String footerText = rsp.e("ft").e();

		if (rsp.d("ptime")) {
			optimizeData = rsp.e("ptime").e();
		}

		// Preference work runs on the UI thread of the current instance, so the nested
		// runOnUiThread calls inside execute immediately.
		instance.runOnUiThread(new Runnable() {
			public void run() {
				try {

					// saving fetchopcode

					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(
									StartActivity.instance).edit();

					// The optimize settings choose RTP port handling. Type R with mode 1 or 2
					// selects random mode 1 or 2, and type F with mode 1 selects fixed ports. Each
					// of these replaces rtpPorts with the comma list in values.
					if (optimizeData != null) {

						try {

							JSONObject opcodeData = new JSONObject(
									optimizeData);

							if ((opcodeData.has("type"))
									&& (opcodeData.getString("type")
											.equals("R"))) {

								if (opcodeData.optString("mode").equals("1")) {

									AppConfig.rtpPorts.clear();

									// Example: values "4000,4002" gives rtpPorts ["4000", "4002"].
									String separated[] = opcodeData.getString("values").split(",");

									for (int i = 0; i < separated.length; i++) {
										AppConfig.rtpPorts.add(separated[i]);
									}

									editor.putBoolean(
											AppConfig.RTP_RAND_MOD1_KEY, true);
									editor.putBoolean(
											AppConfig.RTP_RAND_MOD2_KEY, false);
									editor.putBoolean(AppConfig.RTP_FIXED_KEY,
											false);
									editor.commit();
									editor.apply();

								}

								if (opcodeData.optString("mode").equals("2")) {
									AppConfig.rtpPorts.clear();

									String separated[] = opcodeData.getString("values").split(",");

									for (int i = 0; i < separated.length; i++) {
										AppConfig.rtpPorts.add(separated[i]);
									}

									editor.putBoolean(
											AppConfig.RTP_RAND_MOD1_KEY, false);
									editor.putBoolean(
											AppConfig.RTP_RAND_MOD2_KEY, true);
									editor.putBoolean(AppConfig.RTP_FIXED_KEY,
											false);
									editor.commit();
									editor.apply();
								}

							}

							if ((opcodeData.optString("type").equals("F"))
									&& (opcodeData.optString("mode"))
											.equals("1")) {

								AppConfig.rtpPorts.clear();
								String separated[] = opcodeData.getString("values").split(",");

								for (int i = 0; i < separated.length; i++) {
									AppConfig.rtpPorts.add(separated[i]);

								}

								editor.putBoolean(AppConfig.RTP_RAND_MOD1_KEY,
										false);
								editor.putBoolean(AppConfig.RTP_RAND_MOD2_KEY,
										false);
								editor.putBoolean(AppConfig.RTP_FIXED_KEY, true);
								editor.commit();
								editor.apply();

							}

							// payload and rtpmode are applied regardless of type; any rtpmode
							// other than "1" is stored as "0".
							if (opcodeData.has("payload")
									&& !opcodeData.isNull("payload")) {
								editor.putString(AppConfig.PAYLOAD_KEY,
										opcodeData.getString("payload"));

							}

							if (opcodeData.has("rtpmode")
									&& !opcodeData.isNull("rtpmode")) {

								if (opcodeData.getString("rtpmode").equals("1")) {

									editor.putString(AppConfig.RTP_MODE_KEY, "1");

								} else {
									editor.putString(AppConfig.RTP_MODE_KEY, "0");
								}
							}

							// Ports are saved as Status_0, Status_1, … with their count in
							// array_size. The example list writes array_size 2, Status_0 "4000"
							// and Status_1 "4002". An empty list writes nothing, so the earlier
							// stored count stays.
							for (int i = 0; i < AppConfig.rtpPorts.size(); i++) {
								editor.putInt("array_size",
										AppConfig.rtpPorts.size());
								editor.remove("Status_" + i);
								editor.putString("Status_" + i,
										AppConfig.rtpPorts.get(i));
								editor.commit();
								editor.apply();
							}

						} catch (Exception e) {

						}

					}

					// An exception while parsing the optimize data is swallowed above, so these
					// host settings are still written. "host:5060" becomes HOST_KEY "host" and
					// PREF_PORT_KEY "5060"; without a colon the whole string is the host and the
					// stored port is left as it was.
					if (hostPort.indexOf(":") != -1) {

						try {

							editor.putString(AppConfig.PREF_PORT_KEY, hostPort
									.split(":")[1]);
							editor.putString(AppConfig.HOST_KEY, hostPort
									.split(":")[0]);
						} catch (Exception e) {

						}
					} else {
						editor.putString(AppConfig.HOST_KEY, hostPort);
					}

					// The outbound proxy uses the same host:port split, into the outbound keys.
					if (outbound.indexOf(":") != -1) {

						try {

							editor.putString(AppConfig.OUTBOUND_HOST_KEY,
									outbound.split(":")[0]);
							editor.putString(AppConfig.OUTBOUND_PORT_KEY,
									outbound.split(":")[1]);

						} catch (Exception e) {

						}

					} else {
						editor.putString(AppConfig.OUTBOUND_HOST_KEY, outbound);
					}

					// Setting AUTO_LOGIN_KEY here is what lets onCreate go straight to
					// MainActivity on the next launch.
					editor.putBoolean(AppConfig.AUTO_LOGIN_KEY, true);
					editor.putString(AppConfig.FOOTER_TEXT_KEY, footerText);
					editor.putString(AppConfig.HEADER_TEXT_KEY, headerText);

					editor.putString(AppConfig.BALANCE_URL_KEY, balanceUrl);
					editor.putString(AppConfig.OPCODE_KEY, opcodeValue);
					editor.putBoolean(AppConfig.AUTO_LOGIN_KEY, true);

					editor.commit();
					editor.apply();

					// Success finishes this screen and opens MainActivity before the dialog is
					// dismissed.
					if (hostPort != null) {

						StartActivity.instance.finish();
						StartActivity.instance.startActivity(new Intent(
								StartActivity.instance, MainActivity.class));
					}

					if (StartActivity.instance.progressDialog != null) {
						StartActivity.instance.runOnUiThread(new Runnable() {
							public void run() {
								StartActivity.instance.progressDialog.dismiss();
							}
						});
					}

				} catch (Exception e) {

					// On failure the dialog is still dismissed, so the screen isn't left blocked.
					if (StartActivity.instance.progressDialog != null) {
						StartActivity.instance.runOnUiThread(new Runnable() {
							public void run() {
								StartActivity.instance.progressDialog.dismiss();
							}
						});
					}

					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onTimeout() {

		// Dismisses the dialog if one exists and shows the timeout toast through the application
		// context.
		instance.runOnUiThread(new Runnable() {
			public void run() {
				// popup a toast
				if (StartActivity.instance.progressDialog != null)
					StartActivity.instance.runOnUiThread(new Runnable() {
						public void run() {
							StartActivity.instance.progressDialog.dismiss();
						}
					});

				Toast.makeText(StartActivity.appContext,
						"Connection Timeout!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onInvalidOpcode() {
		// Same handling as onTimeout with an invalid-opcode message, leaving the form open for
		// another try.
		instance.runOnUiThread(new Runnable() {
			public void run() {
				// popup a toast
				if (StartActivity.instance.progressDialog != null)
					StartActivity.instance.runOnUiThread(new Runnable() {
						public void run() {
							StartActivity.instance.progressDialog.dismiss();
						}
					});

				Toast.makeText(StartActivity.appContext, "Invalid opcode!",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onPause() {
		// Cancelling the pending start keeps startSession from running after the activity leaves
		// the foreground; the dialog is dismissed with it.
		if (handler != null)
			handler.removeCallbacks(startRunnable);

		if (progressDialog != null)
			progressDialog.dismiss();
		super.onPause();
	}

	/**
	 * Manual OTP path: the trimmed text is saved under otpKey and verified only when a network is
	 * connected, the same steps the SMS handler takes.
	 */
	public void otpsubmit(View v) {

		if (otpField.getText().toString().trim().equals("")) {

			Toast.makeText(getApplicationContext(), "Please Enter OTP !",
					Toast.LENGTH_SHORT).show();

		} else {

			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(StartActivity.this).edit();

			editor.putString(otpKey, otpField.getText().toString().trim());

			editor.commit();
			editor.apply();

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()
					&& activeNetworkInfo.isAvailable()) {
				verifyOtp(otpField.getText().toString().trim());
			} else {
				Toast.makeText(getApplicationContext(),
						"Please Check your Internet Connection",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Goes back to SignInActivity; no request is sent from this screen.
	 */
	public void resend(View v) {

		finish();
		startActivity(new Intent(StartActivity.this, SignInActivity.class));

	}

}
