/*
 * Runs the dialer's home screen and its in-call screen inside one activity, swapping between them
 * with setContentView instead of starting new activities. onCreate wires up the keypad, reads
 * settings from the default SharedPreferences, registers callReceiver for status broadcasts and
 * starts SIP registration. RateLoader and SearchTextWatcher then turn the typed number into a
 * per-minute rate, a talk time and a country flag. onCallClick switches to the call layout and
 * dials; onCallEnd logs the call and reruns onCreate to rebuild the pad, so the receiver must be
 * unregistered and the tone generator released before that rerun. Balance lookup and pin recharge
 * run over HTTP on background threads and post their results back to the UI thread.
 */
package com.selsafen.ui2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.cellbery.dialer.app.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selsafen.data.CallLogDatabase;
import com.selsafen.model.Account;
import com.selsafen.model.RateItem;
import com.selsafen.sip.SipCall;
import com.selsafen.sip.SipConfig;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.MediaUtils;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.adapter.RateAdapter;
import com.selsafen.utils.HttpHelper;
import com.selsafen.utils.ProximityService;
import com.selsafen.utils.ServiceUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

	/**
	 * Application context stored in onCreate; onCallEnd uses it to stop ProximityService, and
	 * status 2011 passes it to ServiceUtils.restartService.
	 */
	public static Context appContext;
	public static boolean active = false;
	/**
	 * Created in onCreate and released in both onDestroy and onCallEnd; pressKey plays keypad
	 * tones on it, so it must exist before the first key press.
	 */
	ToneGenerator toneGenerator = null;

	/**
	 * Set to this in onCreate; used as the launching context for the add-contact intent and the
	 * sign-out progress dialog.
	 */
	MainActivity self = null;
	public static int REQUEST_PICK_EXTRA = 1;
	public static int REQUEST_UNUSED = 2;
	/**
	 * Has the value 1, the same as REQUEST_PICK_EXTRA, so any result returned with code 1 is
	 * handled by the contact-picker branch of onActivityResult.
	 */
	int REQUEST_PICK_CONTACT = 1;

	/**
	 * Points at the most recently created instance; reassigned on every onCreate, including the
	 * rerun that onCallEnd triggers.
	 */
	public static MainActivity instance;

	/**
	 * Keys into the default SharedPreferences; onCreate, refreshBalance and showErrorDialog read
	 * or write the entries stored under them.
	 */
	public static String prefFlagKey = "semiplatinum";
	public static String prefUserNameKey = "userName_preference";
	public static String prefPasswordKey = "userName_password";
	public static String prefPortKey = "userName_port";
	public static String prefSwitchTypeKey = "switch_type";
	public static String prefHostKey = "user_host";
	public static String prefAutoLoginKey = "user_autologin";
	public static String prefOptimizationKey = "optimization";
	public static String prefFooterKey = "footer_text";
	public static String prefBgColorKey = "bgColor";
	public static String prefBalanceUrlKey = "balance_url";
	public static String prefHeaderKey = "header_text";
	public static String prefSettingsKey = "settings";
	public static String prefMicVolBoostKey = "mic_vol_boost";

	/**
	 * onResume treats the value "2" as a call that is already connected and rebuilds the call
	 * state, then resets the value to "1" so the rebuild happens only once per "2".
	 */
	public static String resumeState = "1";
	public static String extraOpcodeKey = "opcode";

	/**
	 * Holds both the call log (contacts_log, insertCallLog) and the phone_book table that sign-out
	 * marks offline.
	 */
	CallLogDatabase contactsDb;
	int REQUEST_DIAL_RESULT = 5;
	/**
	 * Also used by onSettingsClick, so a result from either the call history or the ListCDR screen
	 * fills the dial field.
	 */
	int REQUEST_CALL_LOG = 4;
	int REQUEST_CALL = 2;
	int REQUEST_EXIT = 3;

	boolean autoLogin = false;
	boolean bluetoothOn = false;
	boolean callLogged = false;
	/**
	 * timeoutRecovering and reconnecting are set before their restart threads start, so repeated
	 * 2019 or 2018 broadcasts do not launch a second restart.
	 */
	boolean timeoutRecovering = false;
	boolean reconnecting = false;
	boolean flagUnused = false;

	TextView balanceView, countryCodeView;
	String host, port;
	ImageView countryFlag;

	/**
	 * Returns the display name of the first PhoneLookup match for the number, "Unknown" when the
	 * lookup has no rows, and null only when the query itself returns no cursor.
	 */
	private static String lookupContactName(Context c, String phNumber) {

		Cursor cursor = c.getContentResolver()
				.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phNumber)),
						new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		String contactName = null;

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}

			// The cursor is closed before the fallback name is applied, so the returned value
			// never depends on an open cursor.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			contactName = (contactName == null ? "Unknown" : contactName);

		}
		return contactName;
	}

	/**
	 * Volume stream that was active before any call; onCallEnd, sign-out and the restart paths
	 * restore it after calls switch the stream to STREAM_VOICE_CALL.
	 */
	int savedVolumeStream;

	SharedPreferences prefs = null;
	/**
	 * Kept as a field so that onCallEnd, by calling onSettingsPad(null), can dismiss a booster
	 * dialog that is still open.
	 */
	Dialog volumeDialog = null;
	ImageView iconHolder = null;
	boolean flagEnabled = false;
	ProgressDialog dialogUnused = null;
	AudioManager audiomanager = null;
	Intent intentUnusedA = null, intentUnusedB = null;

	/**
	 * The visibility of the first item follows menuVisible, which onCreate reads from
	 * prefSettingsKey; the menu resource must therefore contain at least one item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		if (menuVisible) {
			menu.getItem(0).setVisible(true);
		} else {
			menu.getItem(0).setVisible(false);
		}

		return true;
	}

	boolean menuVisible = false;

	/**
	 * While a call is in progress every selection is ignored; the method returns true in both
	 * cases, so the selection is reported as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!inCallMode) {
			switch (item.getItemId()) {

			case R.id.action_checkrates:
				Intent checkrate = new Intent(MainActivity.this, CheckRatesActivity.class);
				startActivity(checkrate);
				break;
			case R.id.action_rechargehistory:
				Intent rechargehistory = new Intent(MainActivity.this, RechargeHistoryctivity.class);
				startActivity(rechargehistory);
				break;
			case R.id.action_transferhistory:
				Intent transferhistory = new Intent(MainActivity.this, TransactionHistory.class);
				startActivity(transferhistory);
				break;
			case R.id.action_myaccount:
				Intent myaccount = new Intent(MainActivity.this, com.selsafen.ui2.myaccount.class);
				startActivity(myaccount);
				break;
			case R.id.action_transfer:

				Intent transfer = new Intent(MainActivity.this, Transaction.class);
				startActivity(transfer);
				break;
			case R.id.action_Voucher:
				Intent voucher = new Intent(MainActivity.this, com.selsafen.ui2.rechargepin.class);
				startActivity(voucher);
				break;
			case R.id.action_exit:
				confirmSignOut();
				break;
			case R.id.action_about:
				Intent aboutus = new Intent(MainActivity.this, com.selsafen.ui2.aboutus.class);
				startActivity(aboutus);
				break;

			}

		}
		return true;

	}

	final CharSequence[] optimizationOptions = { "No Optimzation", "Optimization 1", "Optimization 2" };

	/**
	 * After the user confirms, this unregisters from the server, shows a progress dialog, restores
	 * the saved volume stream and releases media resources, then hands the slow teardown to a
	 * worker thread. The worker marks contacts offline, waits 2 seconds, shuts the engine down,
	 * stops the call service, finishes the activity and kills the process. A failure while
	 * updating the database is swallowed, so shutdown still goes ahead.
	 */
	private void confirmSignOut() {
		new AlertDialog.Builder(this).setMessage("Do you want to Signout ?")
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						SipEngine.getRegistration().unregister();
						final ProgressDialog signOutDialog = new ProgressDialog(MainActivity.this, R.style.MyTheme_pd1);
						signOutDialog.show();
						setVolumeControlStream(savedVolumeStream);
						MediaUtils.release();
						// The teardown, including its 2-second sleep, runs off the UI thread so
						// the progress dialog stays responsive.
						final Thread signOutThread = new Thread() {
							public void run() {
								try {
									SipEngine.getInstance().stopForeground(true); // Remove notification
									ContentValues values = new ContentValues();
									values.put("status", "offline");
									contactsDb.open();
									// With a null where-clause, the update sets status to
									// "offline" on every row of phone_book.
									contactsDb.update("phone_book", values, null, null);
									contactsDb.database.close();
								} catch (Exception e) {
								}
								try {
									// The engine is shut down 2 seconds after the unregister
									// request was issued on the UI thread.
									Thread.sleep(2000);
									SipEngine.getInstance().shutdown();
									stopService(AppConfig.callIntent);
									signOutDialog.dismiss();
									finish();
									// Killing the process ends every component of the app, not
									// just this activity.
									android.os.Process.killProcess(android.os.Process.myPid());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						signOutThread.start();
					}
				}).create().show();
	}

	/**
	 * If the pad is already marked as shown, the flag is cleared and immediately set again. The
	 * pad slides up from its own height over 500 ms, and the seven navigation buttons are disabled
	 * while it covers them; hideDialScreen re-enables the same set.
	 */
	public void showDialScreen(View v) {

		if (AppConfig.dialScreenShown) {
			hideMenuOption(null);
		}
		AppConfig.dialScreenShown = true;

		// -- show anim
		LinearLayout dp = (LinearLayout) findViewById(R.id.dialpad_layout);
		dp.setVisibility(View.VISIBLE);
		// If the pad has never been laid out, getHeight returns 0 and the pad appears without any
		// visible slide.
		TranslateAnimation anim = new TranslateAnimation(0, 0, dp.getHeight(), 0);
		anim.setDuration(500);
		dp.startAnimation(anim);

		ImageButton contactsButton, historyButton, exitButton, menuButton, settingsButton, keypadButton;
		contactsButton = (ImageButton) findViewById(R.id.pho_contacts);
		historyButton = (ImageButton) findViewById(R.id.call_his);
		exitButton = (ImageButton) findViewById(R.id.exit);
		menuButton = (ImageButton) findViewById(R.id.menu_options);
		settingsButton = (ImageButton) findViewById(R.id.settings);
		keypadButton = (ImageButton) findViewById(R.id.keypad);
		ImageButton rechargeButton = (ImageButton) findViewById(R.id.recharge);
		rechargeButton.setEnabled(false);
		contactsButton.setEnabled(false);
		historyButton.setEnabled(false);
		exitButton.setEnabled(false);
		menuButton.setEnabled(false);
		settingsButton.setEnabled(false);
		keypadButton.setEnabled(false);

	}

	/**
	 * Clears the number first, then slides the pad down by its height over 500 ms and re-enables
	 * exactly the buttons that showDialScreen disabled.
	 */
	public void hideDialScreen(View v) {
		clearDialNumber();
		LinearLayout dp = (LinearLayout) findViewById(R.id.dialpad_layout);
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, dp.getHeight());
		anim.setDuration(500);
		dp.startAnimation(anim);
		dp.setVisibility(View.INVISIBLE);

		ImageButton contactsButton, historyButton, exitButton, menuButton, settingsButton, keypadButton;
		contactsButton = (ImageButton) findViewById(R.id.pho_contacts);
		historyButton = (ImageButton) findViewById(R.id.call_his);
		exitButton = (ImageButton) findViewById(R.id.exit);
		menuButton = (ImageButton) findViewById(R.id.menu_options);
		settingsButton = (ImageButton) findViewById(R.id.settings);
		keypadButton = (ImageButton) findViewById(R.id.keypad);
		ImageButton rechargeButton = (ImageButton) findViewById(R.id.recharge);
		rechargeButton.setEnabled(true);
		contactsButton.setEnabled(true);
		historyButton.setEnabled(true);
		exitButton.setEnabled(true);
		menuButton.setEnabled(true);
		settingsButton.setEnabled(true);
		keypadButton.setEnabled(true);

		AppConfig.dialScreenShown = false;

	}

	/**
	 * Only clears the shown flag; the pad itself is not moved or hidden.
	 */
	public void hideMenuOption(View v) {
		AppConfig.dialScreenShown = false;
	}

	/**
	 * Every tap shows the same long toast and nothing else.
	 */
	public void showMenuOption(View v) {
		Context context = this;
		CharSequence text = "Work In Progress !";
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	/**
	 * Key presses are ignored once the field holds 40 or more characters. The blink fades alpha
	 * from 1 to 0 in 100 ms and repeats once in reverse, so the key is fully opaque again after
	 * about 200 ms. The view id is then mapped to its key character.
	 */
	public void numberOnClick(View v) {

		if (dialedNumberField.getText().toString().length() < 40) {
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(100); // You can manage the blinking time with
									// this parameter
			anim.setInterpolator(new LinearInterpolator());
			anim.setBackgroundColor(android.R.color.white);
			anim.setRepeatCount(1);
			anim.setRepeatMode(Animation.REVERSE);
			v.startAnimation(anim);
			switch (v.getId()) {
			case R.id.num_one:
				pressKey("1");
				break;
			case R.id.num_two:
				pressKey("2");
				break;

			case R.id.num_three:
				pressKey("3");
				break;

			case R.id.num_four:
				pressKey("4");
				break;

			case R.id.num_five:
				pressKey("5");
				break;

			case R.id.num_six:
				pressKey("6");
				break;

			case R.id.num_seven:
				pressKey("7");
				break;

			case R.id.num_eight:
				pressKey("8");
				break;

			case R.id.num_nine:
				pressKey("9");
				break;

			case R.id.num_hash:
				pressKey("#");
				break;

			case R.id.num_zero:
				pressKey("0");
				break;
			case R.id.num_star:
				pressKey("*");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Scratch state for the delete button listener, written on every delete tap.
	 */
	String textBeforeDelete;
	int selectionStart, selectionEnd;
	EditText dialedNumberField;

	/**
	 * IntentIntegrator claims the result when it came from the barcode scanner, and the scanned
	 * text is expected to be JSON carrying a "pin" field. The recharge starts only when a network
	 * is connected; on a parse error the spinner is dismissed and a failure toast is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null) {
			if (result.getContents() == null) {
				Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
			} else {
				NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
						.getActiveNetworkInfo();
				if (info != null && info.isConnected() && info.isAvailable()) {
					// The spinner is stored in progressDialog so that RechargeTask.onPostExecute
					// can dismiss it.
					this.progressDialog = new ProgressDialog(this, R.style.MyTheme);
					progressDialog.setCancelable(false);
					progressDialog.setMessage("Loading ...");
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.show();

					String pin = "";
					try {
						pin = new JSONObject(result.getContents()).getString("pin");
					} catch (JSONException e) {
						e.printStackTrace();
						progressDialog.dismiss();
						Toast.makeText(getApplicationContext(), "Recharge Failed!", Toast.LENGTH_SHORT).show();
						return;
					}
					new RechargeTask().execute(pin);
				} else {
					Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT)
							.show();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

		// These request-code checks are separate ifs, not else branches, so they run after the
		// scan handling as well.
		if (requestCode == REQUEST_CALL_LOG && resultCode == Activity.RESULT_OK) {
			showDialScreen(null);
			dialedNumberField.setText(data.getStringExtra("result"));
		}

		if (requestCode == REQUEST_DIAL_RESULT && resultCode == Activity.RESULT_OK) {
			clearDialNumber();
			showDialScreen(null);
			dialedNumberField.setText(data.getStringExtra("result"));
		}

		// Reached both from the contact picker and from onContactadd, since both use request code
		// 1; a null data intent skips the branch entirely.
		if (requestCode == REQUEST_PICK_CONTACT && data != null) {
			if (resultCode == Activity.RESULT_OK) {
				clearDialNumber();
				Uri contactUri = data.getData();
				Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

					String hasPhone = cursor
							.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					boolean hasCntPhone = hasPhone.equalsIgnoreCase("1");

					if (hasCntPhone) {
						// Query and loop for every phone number of the
						// contact
						Cursor phoneCursor = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[] { id }, null);

						// Every returned row is written to the field in turn, so only the last
						// number remains.
						while (phoneCursor.moveToNext()) {
							String phoneNumber = phoneCursor.getString(
									phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// Removes everything except letters and digits, e.g. "+44 20 7946
							// 0000" becomes "442079460000".
							phoneNumber = phoneNumber.replaceAll("[^a-zA-Z0-9]+", "");
							showDialScreen(null);
							dialedNumberField.setText(phoneNumber);
						}

						phoneCursor.close();
					}

				}
				if (cursor != null) {
					cursor.close();
				}

			}
		} else if (requestCode == REQUEST_CALL && Activity.RESULT_OK == resultCode) {
			// An accepted incoming call is answered, the pad is cleared and the end button is
			// shown; a cancelled one is rejected.
			SipEngine.getInstance().call.accept();
			clearDialNumber();
			onCallStatus(null);
		} else if (requestCode == REQUEST_CALL && resultCode == Activity.RESULT_CANCELED) {
			SipEngine.getInstance().call.reject();
		} else if (requestCode == REQUEST_EXIT) {
			// Returning from the exit screen forces a fresh registration: unregister first, then
			// register again.
			SipEngine.getRegistration().unregister();
			SipEngine.getInstance().register();
		}

	}

	/**
	 * Outside a call, the key is inserted at the cursor and a 100 ms tone is played; digits use
	 * parseInt because the ToneGenerator constants TONE_DTMF_0 to TONE_DTMF_9 are 0 to 9, and "+"
	 * plays no tone. During a call the key is appended to the DTMF display and sent on the call,
	 * with failures ignored.
	 */
	private void pressKey(String keyPressed) {
		if (!inCallMode) {
			String dialedNumber = dialedNumberField.getText().toString();
			selectionStart = dialedNumberField.getSelectionStart();
			if (keyPressed.equals("#")) {
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
			} else if (keyPressed.equals("*")) {
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
			} else if (keyPressed.equals("+")) {
			} else {
				toneGenerator.startTone(Integer.parseInt(keyPressed), 100);
			}
			// Example: the field holds "4420" with the cursor at 2 and "7" is pressed; the result
			// is "44" + "7" + "20" = "44720", and the cursor moves to 3.
			String number = dialedNumber.substring(0, selectionStart) + keyPressed + dialedNumber.substring(selectionStart,
					dialedNumber.getBytes().length);
			selectionStart++;
			dialedNumberField.setText(number);
			dialedNumberField.setSelection(selectionStart);
		} else {
			try {
				if (SipEngine.getInstance().call.isInCall()) {
					TextView dtmfNumber = (TextView) findViewById(R.id.dailedNumber_dtmf);
					dtmfNumber.setText(dtmfNumber.getText() + keyPressed);
					SipEngine.getInstance().call.sendDtmf(keyPressed);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onResume() {

		// The balance is refreshed on every resume, including when the user returns from recharge
		// or settings screens.
		refreshBalance(this);
		// A "2" state restores the call view: status "connected", the remote number in the field,
		// the end button shown and the timer restarted from zero.
		if (resumeState.equals("2")) {
			showStatus("connected");
			clearDialNumber();
			dialedNumberField.setText(SipCall.remoteNumber);
			onCallStatus(null);
			startCallTimer();
		}
		resumeState = "1";
		super.onResume();

	}

	/**
	 * super is not called, so Back never closes the screen: during a call it does nothing, and
	 * otherwise it asks to sign out.
	 */
	@Override
	public void onBackPressed() {
		if (!SipEngine.getInstance().call.isInCall()) {
			confirmSignOut();
		}
	}

	@Override
	protected void onDestroy() {
		// Wrapped in a try because the receiver may already be unregistered, and unregistering an
		// unknown receiver throws IllegalArgumentException.
		try {
			unregisterReceiver(callReceiver);
		} catch (Exception e) {
		}
		toneGenerator.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		try {
			if (AppConfig.dialScreenShown) {
				hideMenuOption(null);
			}
		} catch (Exception e) {
		}
		super.onPause();
	}

	/**
	 * Rebuilds AppConfig.rtpPorts from the "array_size" count and the "Status_0", "Status_1", ...
	 * entries; a count of 0 leaves the list empty, and a missing entry adds null. The stored RTP
	 * mode "0" selects one account spec string; any other value, including the default "1",
	 * selects the other.
	 */
	private void loadRtpPorts() {

		AppConfig.rtpPorts.clear();
		int size = prefs.getInt("array_size", 0);
		if (prefs.getString(AppConfig.RTP_MODE_KEY, "1").equals("0")) {
			AppConfig.DEFAULT_ACCOUNT_SPEC = "001:nnrrsg:16";
		} else {
			AppConfig.DEFAULT_ACCOUNT_SPEC = "001:bbxxxx:16";
		}
		for (int i = 0; i < size; i++) {
			AppConfig.rtpPorts.add(prefs.getString("Status_" + i, null));
		}
	}

	/**
	 * A status of -1 means the extra is absent, so such intents are ignored. The status text is
	 * updated first; when no call is active, codes 1001 and 403 set the disconnect icon and 1000
	 * sets the online icon. The switch below then handles call and connection events, with any
	 * exception silently dropped.
	 */
	private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			if (intent.getIntExtra("status", -1) != -1) {
				showStatus(SettingsPreferenceActivity.getStatusMessage(intent.getIntExtra("status", -1)));
				try {
					if (!SipEngine.getInstance().call.isInCall()) {
						if (intent.getIntExtra("status", -1) == 1001) {
							statusMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.disconnect, 0);
						}
						if (intent.getIntExtra("status", -1) == 403) {
							statusMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.disconnect, 0);
						}
						if (intent.getIntExtra("status", -1) == 1000) {
							statusMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.online, 0);
						}
					}
				} catch (Exception e) {
				}
				try {

					switch (intent.getIntExtra("status", -1)) {
					// Codes 2003, 2004, 2005 and 2007 all return to the pad through onCallEnd.
					case 2003:
						onCallEnd(null);
						break;
					case 2004:
						onCallEnd(null);
						break;
					case 2005:
						try {
							// For 2005, an incoming-call screen that is still open has its
							// ringtone stopped and is closed before the call view is torn down.
							if (IncomingCallActivity.instance != null) {
								SettingsPreferenceActivity.getMediaEngine().stopRingtone();
								IncomingCallActivity.instance.finish();
							}
						} catch (Exception e1) {
						}
						onCallEnd(null);
						break;
					case 2007:
						onCallEnd(null);
						break;
					case 2008:
						// 2008 moves the volume keys to the voice-call stream and starts the call
						// timer from zero; 2009 only moves the stream.
						setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
						startCallTimer();
						break;
					case 2009:
						setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
						break;
					case 2011:
						ServiceUtils.restartService(appContext);
						Intent i = new Intent();
						i.setAction("com.tutorialspoint.CUSTOM_INTENT");
						sendBroadcast(i);
						break;
					case 2016:
						// 2016 shows a dialog that, on OK, turns auto-login off and returns to
						// StartActivity; 2017 shows a dialog that only closes.
						showErrorDialog("Please Contact Administrator", true);
						break;

					case 2017:
						showErrorDialog("Call Limit Exceed!", false);
						break;

					case 2018:
						// Only acts when no call is active and no reconnect is running; loggedIn
						// is cleared so other code sees the session as ended.
						if (!SipEngine.getInstance().call.isInCall() && !reconnecting) {
							reconnecting = true;
							SipConfig.loggedIn = false;
							ConnectivityManager cm = (ConnectivityManager) getSystemService(
									Context.CONNECTIVITY_SERVICE);

							NetworkInfo networkInfo = cm.getActiveNetworkInfo();
							if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
								ProgressDialog mgDlg = new ProgressDialog(MainActivity.this);
								mgDlg.setTitle(getResources().getString(R.string.app_name));
								mgDlg.setMessage("Please wait loading ...");
								mgDlg.show();
								// After a 2-second wait, the worker tears down media, the engine
								// and the call service, then restarts at StartActivity with
								// change_In_Server set.
								final Thread thdConnect = new Thread() {
									public void run() {
										try {
											Thread.sleep(2000);
											setVolumeControlStream(savedVolumeStream);
											MediaUtils.release();
											SipEngine.getInstance().shutdown();
											stopService(AppConfig.callIntent);
											mgDlg.dismiss();
											reconnecting = false;
											finish();
											startActivity(new Intent(MainActivity.this, StartActivity.class)
													.putExtra("change_In_Server", true));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
								thdConnect.start();
							} else {
								Toast.makeText(getApplicationContext(), "Please Check your Internet Connection",
										Toast.LENGTH_SHORT).show();
							}

						}
						break;

					case 2019:
						// Same teardown and restart as 2018, but with a timeout message and its
						// own guard flag.
						if (!SipEngine.getInstance().call.isInCall() && !timeoutRecovering) {
							timeoutRecovering = true;
							SipConfig.loggedIn = false;
							ConnectivityManager cm = (ConnectivityManager) getSystemService(
									Context.CONNECTIVITY_SERVICE);

							NetworkInfo networkInfo = cm.getActiveNetworkInfo();
							if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
								ProgressDialog mgDlg = new ProgressDialog(MainActivity.this, R.style.MyTheme_pd1);
								mgDlg.setMessage("Request timeout ! Please wait... ");
								mgDlg.show();
								final Thread thdConnect = new Thread() {
									public void run() {
										try {

											Thread.sleep(2000);
											setVolumeControlStream(savedVolumeStream);
											MediaUtils.release();
											SipEngine.getInstance().shutdown();
											stopService(AppConfig.callIntent);
											mgDlg.dismiss();
											timeoutRecovering = false;
											finish();
											startActivity(new Intent(MainActivity.this, StartActivity.class)
													.putExtra("change_In_Server", true));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
								thdConnect.start();
							} else {
								Toast.makeText(getApplicationContext(), "Please Check your Internet Connection",
										Toast.LENGTH_SHORT).show();
							}
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Created in onActivityResult just before RechargeTask starts, and dismissed in
	 * RechargeTask.onPostExecute.
	 */
	ProgressDialog progressDialog;

	/**
	 * When status is true, OK also turns off auto-login, marks the session as logged out and
	 * returns to StartActivity; when false, OK only closes the dialog.
	 */
	public final void showErrorDialog(String msg, final boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (status) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
					editor.putBoolean(prefAutoLoginKey, false);
					editor.commit();
					editor.apply();
					SipConfig.loggedIn = false;
					finish();
					startActivity(new Intent(MainActivity.this, StartActivity.class));
				}
			}
		});

		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * Posts to the UI thread so it can be called from any thread. Resetting the base to the
	 * current elapsed time makes the timer count from 0:00. callTimer is bound only once
	 * onCallClick sets the call layout, so an earlier call throws and is caught.
	 */
	public final void startCallTimer() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					callTimer.setBase(SystemClock.elapsedRealtime());
					callTimer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	TextView statusMsg;
	TextView statusAction;
	Chronometer callTimer;

	/**
	 * Looked up again on each call because the layout is swapped between the pad and the call
	 * screen. A null argument or the literal text "null" leaves both status views unchanged.
	 */
	private void showStatus(String str) {

		statusAction = (TextView) findViewById(R.id.status_action);
		if (str != null) {

			if (!str.equals("null")) {
				statusMsg.setText(str);
				statusAction.setText(str);
			}
		}

	}

	/**
	 * True from dialing until onCallEnd; while it is true, menu selections are ignored and key
	 * presses are sent as DTMF.
	 */
	boolean inCallMode = false;

	public void onCallStatus(View v) {
		ImageView endButton = (ImageView) findViewById(R.id.phone_end);
		endButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Falls back to the bundled unknown image when there is no matching contact, no photo URI, or
	 * the photo fails to load. Every return path runs the finally block, so the cursor is closed.
	 */
	private Bitmap loadContactPhoto(String phoneNumber) {
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber)), new String[] { ContactsContract.PhoneLookup.PHOTO_URI }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
				if (photoUri == null || photoUri.equals("")) {
					return BitmapFactory.decodeResource(this.getResources(), R.drawable.unknown);
				} else {
					try {
						return MediaStore.Images.Media.getBitmap(cr, Uri.parse(photoUri));
					} catch (FileNotFoundException e) {
						return BitmapFactory.decodeResource(this.getResources(), R.drawable.unknown);
					} catch (IOException e) {
						return BitmapFactory.decodeResource(this.getResources(), R.drawable.unknown);
					} catch (Exception e) {
						return BitmapFactory.decodeResource(this.getResources(), R.drawable.unknown);
					}
				}
			} else {
				return BitmapFactory.decodeResource(this.getResources(), R.drawable.unknown);
			}
		} finally {
			cursor.close();
		}
	}

	boolean speakerOn = false, micMuted = false;

	/**
	 * Requires a connected network and refuses to dial when the status text equals the message for
	 * code 403, 1001 or 2018. An empty field is filled with the most recently logged number
	 * instead of dialing, so a second tap places the call. Otherwise it enters call mode, switches
	 * to the call layout and dials.
	 */
	public void onCallClick(View v) {
		// Check for network available

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {

			if (statusMsg.getText().toString().equals(SettingsPreferenceActivity.getStatusMessage(403))
					|| statusMsg.getText().toString().equals(SettingsPreferenceActivity.getStatusMessage(1001))
					|| statusMsg.getText().toString().equals(SettingsPreferenceActivity.getStatusMessage(2018))) {
				Toast.makeText(MainActivity.this, "Password Wrong", Toast.LENGTH_SHORT).show();
			} else {
				speakerOn = false;
				micMuted = false;
				callLogged = false;
				String callNumber = dialedNumberField.getText().toString();
				if ("".equals(callNumber)) { // if empty box -> open last dial
												// number
					contactsDb.sql = "select * from contacts_log ORDER BY _id DESC LIMIT 1";
					contactsDb.open();
					Cursor cursor = contactsDb.query(contactsDb.sql);
					if (cursor != null) {
						if (cursor.moveToFirst())
							try {
								dialedNumberField.setText(cursor.getString(cursor.getColumnIndex("contact_id")));
							} catch (Exception e) {
								e.printStackTrace();
							}
						cursor.close();
					}
					contactsDb.helper.close();
				} else if (!"".equals(callNumber)) {
					inCallMode = true;
					String contactName = null;
					if (!callNumber.equals("false") || callNumber.length() > 0) {
						contactName = lookupContactName(getApplicationContext(), callNumber);
						// Whitespace is removed only after the name lookup, so the lookup sees the
						// number exactly as typed.
						callNumber = callNumber.replaceAll("\\s", "");
					}
					if (contactName.equals("Unknown")) {
						// When no contact matches, the app name is shown in place of a name.
						contactName = getResources().getString(R.string.app_name);
					}
					// Replacing the content view detaches the pad views, so statusMsg,
					// statusAction, dtmfLayout and callTimer are looked up again in the call
					// layout. dialedNumberField keeps pointing at the old pad field, which
					// onCallEnd later reads.
					setContentView(R.layout.activity_aftercall);
					ImageView photo = (ImageView) findViewById(R.id.caller_imageview);
					photo.setImageBitmap(loadContactPhoto(callNumber));
					statusMsg = (TextView) findViewById(R.id.statusMsg);
					statusAction = (TextView) findViewById(R.id.status_action);
					statusAction.setVisibility(View.INVISIBLE);
					dtmfLayout = (TableLayout) findViewById(R.id.dtmf_Num_layout);
					TextView phone = (TextView) findViewById(R.id.phno);
					// -- Centered, smaller, white number below the contact name
					Spannable span1 = new SpannableString(callNumber);
					span1.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, span1.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					span1.setSpan(new RelativeSizeSpan(0.6f), 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					span1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, span1.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					phone.setText(TextUtils.concat(contactName, "\n", span1));
					callTimer = (Chronometer) findViewById(R.id.callTimer);
					SipEngine.getInstance().call.dial(callNumber);
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the contacts insert screen with the typed number filled in. The
	 * finishActivityOnSaveCompleted extra asks that screen to return after saving, and the result
	 * comes back under request code 1.
	 */
	public void onContactadd(View view) {
		String number = dialedNumberField.getText().toString();

		Intent i = new Intent(Intent.ACTION_INSERT);
		i.setType(ContactsContract.Contacts.CONTENT_TYPE);
		i.putExtra("finishActivityOnSaveCompleted", true);
		i.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		self.startActivityForResult(i, REQUEST_PICK_CONTACT);

	}

	/**
	 * The order matters. The booster dialog is closed and call mode is left before the hang-up
	 * starts on a background thread, and the pad layout is restored before the call is logged.
	 * Finally the screen is rebuilt through onCreate.
	 */
	public void onCallEnd(View v) {

		onSettingsPad(null);
		inCallMode = false;
		appContext.stopService(new Intent(appContext, ProximityService.class));
		setVolumeControlStream(savedVolumeStream);
		Thread background = new Thread(new Runnable() {
			public void run() {
				try {
					SipEngine.getInstance().call.hangup();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		background.start();
		setContentView(R.layout.activity_main);
		// save call before closing view elements
		if (!callLogged) {
			// dialedNumberField still refers to the pad's field from before the call, and
			// callTimer to the call screen's chronometer, so the number and the duration text
			// remain readable. callLogged makes sure the call is logged only once.
			try {
				String phoneNo = dialedNumberField.getText().toString();
				String contactName = lookupContactName(getApplicationContext(), phoneNo);
				// host comes from the last refreshBalance run; the duration is stored as the
				// timer's displayed text.
				contactsDb.insertCallLog(phoneNo, "1", "1", contactName, host, callTimer.getText().toString());
				callLogged = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							callTimer.setText("0:00");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
			}
		}
		refreshBalance(this);
		// Bluetooth SCO is switched off if the call turned it on, so it does not stay active on
		// the pad.
		if (bluetoothOn) {
			bluetoothOn = false;
			audiomanager.setBluetoothScoOn(false);
			audiomanager.stopBluetoothSco();
		}
		Bundle bundle = new Bundle();
		// onCreate sets the pad up again: it registers the receiver and makes a tone generator anew
		unregisterReceiver(callReceiver);
		// Both steps must come before onCreate: it registers callReceiver again, and it replaces
		// toneGenerator without releasing the old one.
		toneGenerator.release();
		onCreate(bundle);
	}

	public void onCallConf(View view) {

	}

	/**
	 * The picked entry returns as the "result" extra and is placed on the dial pad.
	 */
	public void onCallHistoryClick(View v) {
		startActivityForResult(new Intent(this, ListCallLogs.class), REQUEST_CALL_LOG);
	}

	/**
	 * ADJUST_SAME with FLAG_SHOW_UI only shows the volume panel without changing the level; each
	 * tap then flips the speakerphone and its icon.
	 */
	public void onCallLoud(View v) {
		ImageButton button = (ImageButton) findViewById(R.id.call_loud);
		audiomanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		if (!speakerOn) {
			speakerOn = true;
			audiomanager.setSpeakerphoneOn(true);
			button.setImageResource(R.drawable.speakerloud);
		} else {
			speakerOn = false;
			audiomanager.setSpeakerphoneOn(false);
			button.setImageResource(R.drawable.speaker);
		}

	}

	/**
	 * Muting works through the static RtpPlayer.micEnabled flag, so it affects audio across the
	 * whole process rather than this screen alone.
	 */
	public void onCallmute(View v) {
		ImageButton button = (ImageButton) findViewById(R.id.call_mute);
		if (!micMuted) {
			RtpPlayer.micEnabled = false;
			micMuted = true;
			button.setImageResource(R.drawable.muted);
		} else {
			RtpPlayer.micEnabled = true;
			micMuted = false;
			button.setImageResource(R.drawable.mutee);
		}

	}

	/**
	 * The picker is limited to phone entries, and its result returns under request code 1.
	 */
	public void onContactClick(View v) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(contactPickerIntent, REQUEST_PICK_CONTACT);
	}

	/**
	 * Signs out without asking and without marking contacts offline. The outer thread unregisters
	 * and releases media, then an inner thread waits 2 seconds, shuts the engine down, finishes
	 * the activity and kills the process.
	 */
	public void onexitClick(View v) {
		final ProgressDialog dialog = new ProgressDialog(self, R.style.MyDialogTheme);
		dialog.setMessage("Please Wait Signing out...");
		dialog.show();
		Thread background = new Thread() {
			public void run() {
				try {
					SipEngine.getRegistration().unregister();
					setVolumeControlStream(savedVolumeStream);
					MediaUtils.release();
					Thread background1 = new Thread() {
						public void run() {
							try {
								SipEngine.getInstance().stopForeground(true); // Remove notification
							} catch (Exception e) {
							}
							try {
								Thread.sleep(2000);
								SipEngine.getInstance().shutdown();
								stopService(AppConfig.callIntent);
								dialog.dismiss();
								finish();
								android.os.Process.killProcess(android.os.Process.myPid());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					background1.start();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		background.start();
	}

	public void onRechargeClick(View v) {
		// The scan result comes back through onActivityResult, where IntentIntegrator recognises
		// it.
		new IntentIntegrator(this).initiateScan();
	}

	public void onSettings(View v) {
		// No branch of onActivityResult matches request code 820, so the settings result is not
		// used.
		startActivityForResult(new Intent(this, SettingsPreferenceActivity.class), 820);
	}

	public void onSettingsClick(View v) {
		// Uses REQUEST_CALL_LOG, so a record picked in ListCDR fills the dial field just like one
		// picked from call history.
		startActivityForResult(new Intent(this, ListCDR.class), REQUEST_CALL_LOG);
	}

	// A null view only dismisses the volume booster dialog; otherwise the dialog is built and shown.
	public void onSettingsPad(View v) {
		if (v == null) {
			if (volumeDialog != null) {
				volumeDialog.dismiss();
			}
		} else {
			volumeDialog = new Dialog(this);
			View boosterLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.volume_booster_dialog, (ViewGroup) findViewById(R.id.vol_booster_layout));
			volumeDialog.setTitle("Volume Booster");
			volumeDialog.setContentView(boosterLayout);
			final CheckBox micBooster = (CheckBox) volumeDialog.findViewById(R.id.checkbox_MicBooster);
			final CheckBox spkBooster = (CheckBox) volumeDialog.findViewById(R.id.checkbox_SpkBooster);
			SeekBar micVolume = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);
			SeekBar spkVolume = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);
			// Slider positions are stored as strings; with no stored value, both sliders start at
			// 100.
			micVolume.setProgress(Integer.parseInt(prefs.getString(AppConfig.MIC_VOLUME_KEY, "100")));
			spkVolume.setProgress(Integer.parseInt(prefs.getString(AppConfig.SPK_VOLUME_KEY, "100")));
			// A booster box shows as checked only when the in-memory flag and the stored
			// preference are both true.
			if (AppConfig.volBoosterOn && prefs.getBoolean(AppConfig.VOL_BOOSTER_KEY, false)) {
				micVolume.setEnabled(true);
				micBooster.setChecked(true);
			} else {
				micVolume.setEnabled(false);
				micBooster.setChecked(false);
			}
			if (AppConfig.spkBoosterOn && prefs.getBoolean(AppConfig.SPK_BOOSTER_KEY, false)) {
				spkBooster.setChecked(true);
				spkVolume.setEnabled(true);
			} else {
				spkBooster.setChecked(false);
				spkVolume.setEnabled(false);
			}
			micBooster.setOnClickListener(new View.OnClickListener() {
				// Each listener gets its own editor when the dialog is built, and writes through
				// it on every change.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit();
				SeekBar seekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);

				@Override
				public void onClick(View view) {
					if (micBooster.isChecked()) {
						AppConfig.volBoosterOn = true;
						seekBar.setEnabled(true);
						editor.putBoolean(AppConfig.VOL_BOOSTER_KEY, true);
					} else {
						AppConfig.volBoosterOn = false;
						seekBar.setEnabled(false);
						editor.putBoolean(AppConfig.VOL_BOOSTER_KEY, false);
					}
					editor.commit();
					editor.apply();
				}
			});
			spkBooster.setOnClickListener(new View.OnClickListener() {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit();
				SeekBar seekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);

				@Override
				public void onClick(View view) {
					if (spkBooster.isChecked()) {
						AppConfig.spkBoosterOn = true;
						seekBar.setEnabled(true);
						editor.putBoolean(AppConfig.SPK_BOOSTER_KEY, true);
					} else {
						AppConfig.spkBoosterOn = false;
						seekBar.setEnabled(false);
						editor.putBoolean(AppConfig.SPK_BOOSTER_KEY, false);
					}
					editor.commit();
					editor.apply();
				}
			});
			micVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit();

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Gain is progress / 1000 + 1, so a progress of 0 gives 1.0 and 100 gives 1.1.
					// The gain changes live while dragging but is saved only when the drag stops.
					AppConfig.micGain = progress / 1000.0 + 1.0;
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
					AppConfig.micGain = bar.getProgress() / 1000.0 + 1.0;
					editor.putString(AppConfig.MIC_VOLUME_KEY, String.valueOf(bar.getProgress()));
					editor.commit();
					editor.apply();
				}
			});
			spkVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit();

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Same mapping as the microphone slider: a progress of 250 gives a speaker
					// gain of 1.25.
					AppConfig.spkGain = progress / 1000.0 + 1.0;
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
					AppConfig.spkGain = bar.getProgress() / 1000.0 + 1.0;
					editor.putString(AppConfig.SPK_VOLUME_KEY, String.valueOf(bar.getProgress()));
					editor.commit();
					editor.apply();
				}
			});
			volumeDialog.show();
		}
	}

	String balanceUrl = null;
	String headerText = null;

	TableLayout dtmfLayout;

	/**
	 * Turns Bluetooth SCO audio on or off and swaps the icon. An exception is swallowed, leaving
	 * the icon and flag as they were if it occurs before they are set.
	 */
	public void onBluetooth(View v) {
		ImageButton button = (ImageButton) findViewById(R.id.call_bluetooth);
		try {
			if (!bluetoothOn) {
				audiomanager.setBluetoothScoOn(true);
				audiomanager.startBluetoothSco();
				bluetoothOn = true;
				button.setImageResource(R.drawable.ic_bluetooth_on);
				button.setColorFilter(Color.WHITE);
			} else {
				audiomanager.setBluetoothScoOn(false);
				audiomanager.stopBluetoothSco();
				bluetoothOn = false;
				button.setImageResource(R.drawable.ic_bluetooth);
			}
		} catch (Exception e) {
		}
	}

	// Longest known dialing prefix (up to 4 digits) wins.
	private String findCountryCode(String input) {

		String isoCode = null;
		// Example: "442079" is cut to "4420", then "4420", "442" and "44" are tried in turn, and
		// "44" returns "gb". Empty input, or no match, returns null.
		if (input.length() > 4) {
			input = input.substring(0, 4);
		}

		for (int i = input.length(); i > 0; i--) {
			String testNum = input.substring(0, i);
			if (countryCodes.containsKey(testNum)) {
				isoCode = countryCodes.get(testNum);
				break;
			}
		}

		return isoCode;
	}

	/**
	 * Maps a dialing prefix to a lower-case ISO country code; it is filled once per instance in
	 * onCreate.
	 */
	LinkedHashMap<String, String> countryCodes = new LinkedHashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Taken before anything else; when onCallEnd reruns onCreate it has already restored the
		// original stream, so the captured value is still the pre-call stream.
		savedVolumeStream = getVolumeControlStream();
		super.onCreate(savedInstanceState);

		// Every registration here must be matched by an unregister before the next onCreate rerun,
		// which is why onCallEnd unregisters first.
		registerReceiver(callReceiver, new IntentFilter(SettingsPreferenceActivity.mainAction));

		self = instance = this;
		StartActivity.appContext = getApplicationContext();
		setContentView(R.layout.activity_main);
		balanceView = (TextView) findViewById(R.id.balance);
		contactsDb = new CallLogDatabase(this);
		countryCodeView = (TextView) findViewById(R.id.countryCodeText);
		// Lifts every StrictMode thread limit, so disk or network work done on the UI thread is
		// not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		prefs = PreferenceManager.getDefaultSharedPreferences(self);
		String footerText = prefs.getString(prefFooterKey, null);
		balanceUrl = prefs.getString(prefBalanceUrlKey, null);
		autoLogin = prefs.getBoolean(prefAutoLoginKey, false);
		flagEnabled = prefs.getBoolean(prefFlagKey, false);
		headerText = prefs.getString(prefHeaderKey, null);
		menuVisible = prefs.getBoolean(prefSettingsKey, false);
		countryFlag = (ImageView) findViewById(R.id.countryFlag);

		AppConfig.udpRtpOn = prefs.getBoolean(AppConfig.UDP_RTP_KEY, false);
		AppConfig.tcpRtpOn = prefs.getBoolean(AppConfig.TCP_RTP_KEY, false);

		statusAction = (TextView) findViewById(R.id.status_action);

		footerView = (TextView) findViewById(R.id.footer);
		footerMarquee = (TextView) findViewById(R.id.foo_marquee);
		footerMarquee.setSelected(true);

		// The footer row is shown only when a footer text has been stored.
		if (footerText != null) {
			footerView.setVisibility(View.VISIBLE);
			footerView.setText(footerText);
		} else {
			footerView.setVisibility(View.GONE);
		}
		// The default action bar parts are hidden and replaced by a full-size custom view; its
		// contacts button forwards to onContactClick.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		int width = ActionBar.LayoutParams.MATCH_PARENT;
		int height = ActionBar.LayoutParams.MATCH_PARENT;
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(width, height);
		LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
		View customView = layoutInflater.inflate(R.layout.actionbar_layout, null);
		Button headerButton = (Button) customView.findViewById(R.id.logo1);
		ImageButton contactsButton = (ImageButton) customView.findViewById(R.id.pho_contacts);
		statusAction = (TextView) findViewById(R.id.status_action);
		contactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContactClick(v);
			}
		});

		if (headerText != null) {
			headerButton.setText(headerText);
		}
		actionBar.setCustomView(customView, layoutParams);

		// Tones play on the DTMF stream at volume 100, the top of ToneGenerator's 0 to 100 scale.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
		appContext = getApplicationContext();
		MediaUtils.init();
		audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		beforeDialRow = (TableRow) findViewById(R.id.beforeDialRow);
		afterDialRow = (TableRow) findViewById(R.id.afterDialRow);

		LinearLayout numZeroButton = (LinearLayout) findViewById(R.id.num_zero);

		ImageButton deleteButton = (ImageButton) findViewById(R.id.backDelete);

		dialedNumberField = (EditText) findViewById(R.id.dailedNumber);
		statusMsg = (TextView) findViewById(R.id.statusMsg);
		// Registration failures are swallowed, so the pad still appears and the status broadcasts
		// report the outcome.
		try {
			loadRtpPorts();
			SipEngine.getInstance().register();
		} catch (Exception e) {
		}
		dialedNumberField.addTextChangedListener(new SearchTextWatcher());
		deleteButton.setOnClickListener(new View.OnClickListener() {

			// The delete button handles three cases. Nothing happens with the cursor at 0. With a
			// plain cursor, the character before it is removed: "4420" with the cursor at 3
			// becomes "440", and the cursor moves to 2. With a selection, the selected range is
			// removed: selecting 1 to 3 in "4420" gives "40", and the cursor stays at 1.
			public void onClick(View v) {
				selectionStart = dialedNumberField.getSelectionStart();
				selectionEnd = dialedNumberField.getSelectionEnd();
				textBeforeDelete = dialedNumberField.getText().toString();
				String str = textBeforeDelete;

				if (selectionStart == 0 && selectionEnd == 0) {
					// do nothing
				} else if ((selectionStart == selectionEnd) && selectionStart > 0) {
					String firstPart = textBeforeDelete.substring(0, selectionStart);
					String secondPart = textBeforeDelete.substring(selectionStart,
							textBeforeDelete.getBytes().length);
					firstPart = firstPart.substring(0, firstPart.getBytes().length - 1);
					str = firstPart + secondPart;
					selectionStart--;
				} else if (selectionStart != selectionEnd) {
					String firstPart = textBeforeDelete.substring(0, selectionStart);
					String secondPart = textBeforeDelete.substring(selectionEnd,
							textBeforeDelete.getBytes().length);
					str = firstPart + secondPart;
				}
				dialedNumberField.setText(str);
				dialedNumberField.setSelection(selectionStart);
			}
		});

		numZeroButton.setOnLongClickListener(new View.OnLongClickListener() {
			// A long press on zero inserts "+", which pressKey adds without a tone.
			public boolean onLongClick(View v) {
				pressKey("+");
				return true;
			}
		});
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				clearDialNumber();
				return true;
			}
		});

		// Runs on every onCreate, including the rerun after each call, so the rates file is copied
		// and parsed again each time.
		final RateLoader loader = new RateLoader();
		loader.execute();

		// Dialing prefix to ISO country code, used to pick the flag
		if (countryCodes.isEmpty()) {
			countryCodes.put("93", "af");
			countryCodes.put("355", "al");
			countryCodes.put("213", "dz");
			countryCodes.put("376", "ad");
			countryCodes.put("244", "ao");
			countryCodes.put("672", "aq");
			countryCodes.put("54", "ar");
			countryCodes.put("374", "am");
			countryCodes.put("297", "aw");
			countryCodes.put("61", "au");
			countryCodes.put("43", "at");
			countryCodes.put("994", "az");
			countryCodes.put("973", "bh");
			countryCodes.put("880", "bd");
			countryCodes.put("375", "by");
			countryCodes.put("32", "be");
			countryCodes.put("501", "bz");
			countryCodes.put("229", "bj");
			countryCodes.put("975", "bt");
			countryCodes.put("591", "bo");
			countryCodes.put("387", "ba");
			countryCodes.put("267", "bw");
			countryCodes.put("55", "br");
			countryCodes.put("673", "bn");
			countryCodes.put("359", "bg");
			countryCodes.put("226", "bf");
			countryCodes.put("95", "mm");
			countryCodes.put("257", "bi");
			countryCodes.put("855", "kh");
			countryCodes.put("237", "cm");
			countryCodes.put("1", "ca");
			countryCodes.put("238", "cv");
			countryCodes.put("236", "td");
			countryCodes.put("56", "cl");
			countryCodes.put("86", "cn");
			if (!countryCodes.containsKey("61")) countryCodes.put("61", "cx");
			if (!countryCodes.containsKey("61")) countryCodes.put("61", "cc");
			countryCodes.put("57", "co");
			countryCodes.put("269", "cg");
			countryCodes.put("242", "cg");
			countryCodes.put("243", "cd");
			countryCodes.put("682", "ck");
			countryCodes.put("506", "cr");
			countryCodes.put("53", "cu");
			countryCodes.put("357", "cy");
			countryCodes.put("385", "hr");
			countryCodes.put("420", "cz");
			countryCodes.put("45", "dk");
			countryCodes.put("253", "dj");
			countryCodes.put("670", "tl");
			countryCodes.put("593", "ec");
			countryCodes.put("20", "eg");
			countryCodes.put("503", "sv");
			countryCodes.put("240", "gq");
			countryCodes.put("291", "er");
			countryCodes.put("372", "ee");
			countryCodes.put("251", "et");
			countryCodes.put("500", "fk");
			countryCodes.put("298", "fo");
			countryCodes.put("679", "fj");
			countryCodes.put("358", "fi");
			countryCodes.put("33", "fr");
			countryCodes.put("689", "pf");
			countryCodes.put("241", "ga");
			countryCodes.put("220", "gm");
			countryCodes.put("995", "ge");
			countryCodes.put("49", "de");
			countryCodes.put("233", "gh");
			countryCodes.put("350", "gi");
			countryCodes.put("30", "gr");
			countryCodes.put("299", "gl");
			countryCodes.put("502", "gt");
			countryCodes.put("224", "gn");
			countryCodes.put("245", "gw");
			countryCodes.put("592", "gy");
			countryCodes.put("509", "ht");
			countryCodes.put("504", "hn");
			countryCodes.put("852", "hk");
			countryCodes.put("36", "hu");
			countryCodes.put("91", "in");
			countryCodes.put("62", "id");
			countryCodes.put("98", "ir");
			countryCodes.put("964", "iq");
			countryCodes.put("353", "ie");
			countryCodes.put("44", "im");
			countryCodes.put("972", "il");
			countryCodes.put("39", "it");
			countryCodes.put("225", "ci");
			countryCodes.put("81", "jp");
			countryCodes.put("962", "jo");
			countryCodes.put("7", "ru");
			if (!countryCodes.containsKey("7")) countryCodes.put("7", "kz");
			countryCodes.put("254", "ke");
			countryCodes.put("686", "ki");
			countryCodes.put("965", "kw");
			countryCodes.put("996", "kg");
			countryCodes.put("856", "la");
			countryCodes.put("371", "lv");
			countryCodes.put("961", "lb");
			countryCodes.put("266", "ls");
			countryCodes.put("231", "lr");
			countryCodes.put("218", "ly");
			countryCodes.put("423", "li");
			countryCodes.put("370", "lt");
			countryCodes.put("352", "lu");
			countryCodes.put("853", "mo");
			countryCodes.put("389", "mk");
			countryCodes.put("261", "mg");
			countryCodes.put("265", "mw");
			countryCodes.put("60", "my");
			countryCodes.put("960", "mv");
			countryCodes.put("223", "ml");
			countryCodes.put("356", "mt");
			countryCodes.put("692", "mh");
			countryCodes.put("222", "mr");
			countryCodes.put("230", "mu");
			countryCodes.put("262", "yt");
			countryCodes.put("52", "mx");
			countryCodes.put("691", "fm");
			countryCodes.put("373", "md");
			countryCodes.put("377", "mc");
			countryCodes.put("976", "mn");
			countryCodes.put("382", "me");
			countryCodes.put("212", "ma");
			countryCodes.put("258", "mz");
			countryCodes.put("264", "na");
			countryCodes.put("674", "nr");
			countryCodes.put("977", "np");
			countryCodes.put("687", "nc");
			countryCodes.put("64", "nz");
			countryCodes.put("505", "ni");
			countryCodes.put("227", "ne");
			countryCodes.put("234", "ng");
			countryCodes.put("31", "nl");
			countryCodes.put("683", "nu");
			countryCodes.put("850", "kp");
			countryCodes.put("47", "no");
			countryCodes.put("968", "om");
			countryCodes.put("92", "pk");
			countryCodes.put("680", "pw");
			countryCodes.put("507", "pa");
			countryCodes.put("675", "pg");
			countryCodes.put("595", "py");
			countryCodes.put("51", "pe");
			countryCodes.put("63", "ph");
			countryCodes.put("870", "pn");
			countryCodes.put("48", "pl");
			countryCodes.put("351", "pt");
			countryCodes.put("1", "pr");
			countryCodes.put("974", "qa");
			countryCodes.put("40", "ro");
			countryCodes.put("250", "rw");
			countryCodes.put("590", "bl");
			countryCodes.put("685", "ws");
			countryCodes.put("378", "sm");
			countryCodes.put("239", "st");
			countryCodes.put("966", "sa");
			countryCodes.put("221", "sn");
			countryCodes.put("381", "rs");
			countryCodes.put("248", "sc");
			countryCodes.put("232", "sl");
			countryCodes.put("65", "sg");
			countryCodes.put("421", "sk");
			countryCodes.put("386", "si");
			countryCodes.put("677", "sb");
			countryCodes.put("252", "so");
			countryCodes.put("27", "za");
			countryCodes.put("82", "kr");
			countryCodes.put("34", "es");
			countryCodes.put("94", "lk");
			countryCodes.put("290", "sh");
			countryCodes.put("508", "pm");
			countryCodes.put("249", "sd");
			countryCodes.put("597", "sr");
			countryCodes.put("268", "sz");
			countryCodes.put("46", "se");
			countryCodes.put("41", "ch");
			countryCodes.put("963", "sy");
			countryCodes.put("886", "tw");
			countryCodes.put("992", "tj");
			countryCodes.put("255", "tz");
			countryCodes.put("66", "th");
			countryCodes.put("228", "tg");
			countryCodes.put("690", "tk");
			countryCodes.put("676", "to");
			countryCodes.put("216", "tn");
			countryCodes.put("90", "tr");
			countryCodes.put("256", "ug");
			countryCodes.put("688", "tv");
			countryCodes.put("971", "ae");
			countryCodes.put("44", "gb");
			countryCodes.put("380", "ua");
			countryCodes.put("598", "uy");
			countryCodes.put("1", "us");
			countryCodes.put("998", "uz");
			countryCodes.put("678", "vu");
			if (!countryCodes.containsKey("39")) countryCodes.put("39", "va");
			countryCodes.put("58", "ve");
			countryCodes.put("84", "vn");
			countryCodes.put("681", "wf");
			countryCodes.put("967", "ye");
			countryCodes.put("260", "zm");
			countryCodes.put("263", "zw");
		}

	}

	/**
	 * Copies the bundled rates file to internal storage and loads it into the
	 * rate adapter.
	 */
	public final class RateLoader extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on the UI thread and copies the bundled asset over the private rates.json in
		 * 1024-byte chunks each time the task runs. Errors are silently ignored, and any
		 * previously copied file is left in place.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				final InputStream inputStream = getAssets().open("Files/rates.json");
				final FileOutputStream fileOutputStream = getApplicationContext().openFileOutput("rates.json",
						Activity.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int length = 0;
				while ((length = inputStream.read(buffer)) != -1)
					fileOutputStream.write(buffer, 0, length);
				inputStream.close();
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (Exception e) {
			}
		}

		/**
		 * Replaces ratesJson with the file's contents, one "\n"-terminated line at a time. Any
		 * error leaves ratesJson empty or partial, and null is returned in every case.
		 */
		private Void readRatesFile() {
			try {
				final FileInputStream fis = getApplicationContext().openFileInput("rates.json");
				final InputStreamReader fileInputStreamReader = new InputStreamReader(fis, "UTF-8");
				final BufferedReader br = new BufferedReader(fileInputStreamReader);
				ratesJson = new StringBuilder();
				while (true) {
					final String line = br.readLine();
					if (line == null)
						break;
					ratesJson.append(line).append("\n");
				}
				br.close();
			} catch (FileNotFoundException e) {
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected Void doInBackground(Void... args) {

			return readRatesFile();
		}

		/**
		 * Each array element is read as an object whose key becomes the prefix and whose value
		 * becomes the rate; with several keys, the last one iterated wins. Example: {"44":"2.5"}
		 * gives prefix "44" and rate "2.5". A JSONException stops parsing, and the adapter is
		 * still built from the items added so far.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			List<RateItem> rateItemsList = new ArrayList<RateItem>();
			try {

				JSONArray mainJSONArray = new JSONArray(ratesJson.toString());
				for (int i = 0; i <= mainJSONArray.length(); i++) {

					RateItem rItem = new RateItem();
					JSONObject item = (JSONObject) mainJSONArray.get(i);

					Iterator<String> keys = item.keys();

					while (keys.hasNext()) {
						String key = keys.next();
						rItem.prefix = key;
						String value = item.getString(key);
						rItem.rate = value;
					}
					rateItemsList.add(rItem);
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// rateAdapter stays null until this runs, and SearchTextWatcher and showRate rely on
			// it.
			rateAdapter = new RateAdapter(getApplicationContext(), rateItemsList);

		}
	}

	/**
	 * Uses the first item left after filtering. Talk time is balance × 100 / rate, converting the
	 * dollar balance into cents for a rate in cents per minute. Example: a balance of "1" and a
	 * rate of "3" give 100 / 3 = 33.333…, shown as "33.33 min" by the ##.## pattern.
	 */
	public final void showRate(RateAdapter rateAdapter) {
		RateItem item = rateAdapter.getItem(0);
		TextView rateView = (TextView) findViewById(R.id.callCost);
		if (item.rate != null) {
			rateView.setText(item.rate + " cents/min");
			double talkTime = Double.parseDouble(AppConfig.balance) * 100 / Double.parseDouble(item.rate);
			TextView talkTimeLabel = (TextView) findViewById(R.id.talkTime);
			DecimalFormat pattern = new DecimalFormat("##.##");
			String talkTimeValue = pattern.format(talkTime);
			talkTimeLabel.setText("Talktime : " + talkTimeValue + " min");

			// The flag is looked up from the matched rate's prefix, not from the raw typed number.
			String isoCode = findCountryCode(item.prefix);
			if (isoCode != null) {
				String flag = String.valueOf(FlagResolver.getDrawableId(isoCode.toLowerCase()));
				int imgResource = getResources().getIdentifier(flag, null, getPackageName());
				countryFlag.setImageResource(imgResource);
			}
		}

	}

	RateAdapter rateAdapter;
	public StringBuilder ratesJson = new StringBuilder();
	/**
	 * Text length just before the current edit, written by beforeTextChanged and read by
	 * onTextChanged.
	 */
	int lastInputLength = 0;
	/**
	 * Set by the filter listeners when a filter pass leaves at least one rate, and cleared at the
	 * start of each text change.
	 */
	boolean adapterHasResult = false;

	/**
	 * Filters the rate list by the typed number. Growing past four characters from exactly four is
	 * skipped, so the rate found for the first four digits stays on screen. When the edit is not a
	 * single added character, such as a paste or a delete, shorter prefixes are also tried from
	 * four digits down to one: pasting "971501" tries "9715", "971", "97" and "9".
	 */
	private final class SearchTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			lastInputLength = s.length();
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			adapterHasResult = false;
			if (lastInputLength == 4 && s.length() > 4) {
				return;
			}

			String input = s.toString();
			// Filtering runs asynchronously, so adapterHasResult is set later by this listener
			// rather than by the call itself.
			rateAdapter.getFilter().filter(input, new Filter.FilterListener() {
				@Override
				public void onFilterComplete(int count) {
					if (rateAdapter.getCount() > 0) {
						adapterHasResult = true;
						showRate(rateAdapter);
					}
				}
			});

			// No match for the full input: retry with shorter prefixes
			if (!adapterHasResult && s.length() - 1 != lastInputLength) {
				input = s.toString();

				if (s.toString().length() > 4) {
					input = s.toString().substring(0, 4);
				}
				for (int i = input.length(); i > 0; i--) {
					input = input.substring(0, i);
					if (!adapterHasResult)
						rateAdapter.getFilter().filter(input, new Filter.FilterListener() {
							@Override
							public void onFilterComplete(int count) {

								if (rateAdapter.getCount() > 0) {
									adapterHasResult = true;
									showRate(rateAdapter);
								}
							}
						});
				}

			}
		}
	}

	TextView footerView, footerMarquee;

	/**
	 * Sends the scanned pin along with the stored account credentials, and shows the server's
	 * reply in a dialog.
	 */
	private final class RechargeTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... param) {
			// Any exception not handled inside rechargeWithPin makes the dialog show an empty
			// message.
			try {
				return rechargeWithPin(param[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";

		}

		@Override
		protected void onPostExecute(String result) {
			// Dismisses the spinner that onActivityResult created before this task started.
			progressDialog.dismiss();
			new AlertDialog.Builder(MainActivity.this, R.style.MyDialogTheme).setTitle("Scanner Recharge      ")
					.setMessage(result).setPositiveButton("DONE", null).create().show();
		}

		/**
		 * Posts subscriberId, subscriberPwd and pin as a form. Whenever the reply parses as JSON
		 * with a numeric code, its "message" is returned, and a code of 200 also starts a balance
		 * refresh. Protocol, I/O or JSON errors fall through to "Recharge Failed!".
		 */
		private String rechargeWithPin(String pin) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			try {
				Account acct = SettingsPreferenceActivity.loadSipAccount(getApplicationContext());
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(AppConfig.API_BASE_URL + "subscriber/rechargepin");
				nameValuePairs.add(new BasicNameValuePair("subscriberId", acct.userName));
				nameValuePairs.add(new BasicNameValuePair("subscriberPwd", acct.password));
				nameValuePairs.add(new BasicNameValuePair("pin", pin));

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httpPost);
				String res = EntityUtils.toString(response.getEntity());

				try {
					JSONObject json = new JSONObject(res);
					if (json.getInt("code") == 200) {
						refreshBalance(MainActivity.this);
						return json.getString("message");
					} else if (json.getInt("code") != 200) {
						return json.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			return "Recharge Failed!";
		}
	}

	/**
	 * Setting the text fires SearchTextWatcher, so the rate filter also runs on the empty string.
	 */
	private void clearDialNumber() {
		dialedNumberField.setText("");
	}

	/**
	 * Reads host, port and the balance URL into fields, so host is available to onCallEnd's call
	 * log. It builds a JSON-like string from the account opcode and the stored username and
	 * password, Base64-encodes it and then URL-encodes it. The request goes to balanceUrl followed
	 * by "key=".
	 */
	public final void refreshBalance(final Context context) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				final Account account = SettingsPreferenceActivity.loadSipAccount(getApplicationContext());
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				host = preferences.getString(prefHostKey, "");
				port = preferences.getString(prefPortKey, "");
				balanceUrl = preferences.getString(prefBalanceUrlKey, "");
				// Example: opcode 7, username "abc" and password "xyz" produce
				// {code:7,pin:'abc',password:'xyz'}.
				String jsonstr = "{code:" + account.opcode + ",pin:'"
						+ preferences.getString(MainActivity.prefUserNameKey, "") + "',password:'"
						+ preferences.getString(MainActivity.prefPasswordKey, "") + "'}";
				try {
					// Base64.DEFAULT ends the encoded text with a newline, which URLEncoder turns
					// into %0A.
					String b64jsonrequest = Base64.encodeToString(jsonstr.getBytes(), Base64.DEFAULT);
					String finalurl = URLEncoder.encode(b64jsonrequest, "UTF-8");
					final String response = HttpHelper.get(balanceUrl + "key=" + finalurl, null);
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// The reply is Base64 text. Its decoded form goes, prefixed with
								// "$", to the balance view and AppConfig.balanceText, and without
								// the prefix to AppConfig.balance, which showRate parses as a
								// number. Any failure leaves the old balance in place.
								balanceView.setText("$" + new String(Base64.decode(response, Base64.DEFAULT)));
								AppConfig.balanceText = "$" + new String(Base64.decode(response, Base64.DEFAULT));
								AppConfig.balance = new String(Base64.decode(response, Base64.DEFAULT));

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
				}

			}
		});
		t.start();
	}

	boolean keypadVisible = false;

	/**
	 * Slides the in-call DTMF pad in or out by its own height over 500 ms and swaps the button
	 * icon. dtmfLayout is bound in onCallClick, so this only works on the call layout.
	 */
	public void showKeypadClick(View v) {
		ImageButton button = (ImageButton) findViewById(R.id.show_dtmf);

		if (!keypadVisible) {

			dtmfLayout.setVisibility(View.VISIBLE);
			TranslateAnimation anim = new TranslateAnimation(0, 0, dtmfLayout.getHeight(), 0);
			anim.setDuration(500);
			dtmfLayout.startAnimation(anim);
			keypadVisible = true;
			button.setImageResource(R.drawable.keypadiconon);

		} else {
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, dtmfLayout.getHeight());
			anim.setDuration(500);
			dtmfLayout.startAnimation(anim);
			dtmfLayout.setVisibility(View.INVISIBLE);
			keypadVisible = false;
			button.setImageResource(R.drawable.keypadicon);
		}

	}

	TableRow beforeDialRow;
	TableRow afterDialRow;

}
