/*
 * Tests the SIP flows end to end against the switch in the standin package, including login and
 * provisioning, registration, calls, in-call audio and sign-out. setUp clears the shared switch's
 * records, feeds the microphone a steady level, serves an empty contacts table and creates the SIP
 * service. Most tests reach a registered main screen through login, registered and main. Those
 * helpers submit the start screen, wait for it to finish, and build MainActivity from the intent
 * it started. Then they poll the status text. Tests that change the switch's operators table rely
 * on tearDown to restore the entry saved in KNOWN.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cellbery.dialer.app.R;
import com.selsafen.sip.SipCall;
import com.selsafen.sip.SipConfig;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.MediaUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.SipSwitch;
import standin.State;

/** Login, provisioning, registration, calls, the call audio's settings and sign-out against the switch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SipJobsTest {
	private static final String USER = "OTP15550100";
	/**
	 * Saved when the class loads, so tearDown can put back the entry that some tests replace or
	 * remove.
	 */
	private static final String[] KNOWN = SipSwitch.operators.get("3101234");
	private State state;
	/**
	 * SipSwitch.instance is shared between tests, so setUp clears its key and in-call records each
	 * time.
	 */
	private SipSwitch sw;
	private ServiceController<SipEngine> engine;
	/**
	 * Kept so the incoming-call test can pause and resume the main screen it built.
	 */
	private ActivityController<MainActivity> mainScreen;

	@Before
	public void setUp() {
		state = TestSupport.standIn();
		sw = SipSwitch.instance;
		sw.dtmf.clear();
		sw.inCall.clear();
		// the host's part: a microphone giving a steady level every 20 ms, the phone's contacts and the service
		// that StartActivity starts
		ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
			// Each read blocks for 20 ms and fills the buffer with the constant 4000. An interrupt
			// returns 0 samples.
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				Arrays.fill(data, offset, offset + size, (short) 4000);
				return size;
			}
		});
		// Calls look up contacts, so an empty provider is registered under the contacts authority.
		Robolectric.buildContentProvider(NoContacts.class).create(ContactsContract.AUTHORITY);
		engine = Robolectric.buildService(SipEngine.class).create();
	}

	/** The phone's contacts: none. */
	public static class NoContacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Returns an empty cursor with the columns the caller asked for.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return new MatrixCursor(columns);
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	@After
	public void tearDown() {
		engine.destroy();
		// Undoes any change a test made to the operator entry.
		SipSwitch.operators.put("3101234", KNOWN);
	}

	@Test
	public void manualLoginStoresTheAccount() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		fill(start, USER, "secret", "");
		start.submit(null);
		// Without a display name, submit stops at a dialog.
		assertEquals("Please enter display Name !", dialogMessage());
		fill(start, USER, "secret", "Me");
		start.submit(null);
		main(start);
		assertEquals(USER, prefs().getString(AppConfig.PREF_USER_NAME_KEY, null));
		assertEquals("secret", prefs().getString(AppConfig.PREF_PASSWORD_KEY, null));
		// The stored opcode is the key the switch's operators table uses.
		assertEquals("3101234", prefs().getString(AppConfig.OPCODE_KEY, null));
	}

	@Test
	public void provisioningStoresTheOperatorsAnswer() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		fill(start, USER, "secret", "Me");
		// With the entry removed, provisioning fails with a toast and the start screen stays open.
		String[] known = SipSwitch.operators.remove("3101234"); // the provisioning server does not know the opcode
		start.submit(null);
		TestSupport.waitFor("the refusal", () -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()));
		// Putting the entry back lets the second submit go through.
		SipSwitch.operators.put("3101234", known);
		assertFalse(start.isFinishing());
		start.submit(null);
		MainActivity main = main(start);
		SharedPreferences p = prefs();
		assertEquals("127.0.0.1", p.getString(AppConfig.HOST_KEY, null));
		assertEquals("5062", p.getString(AppConfig.OUTBOUND_PORT_KEY, null));
		// These values come from the operator's provisioning answer, not from the form.
		assertEquals("http://127.0.0.1:8080/balance?", p.getString(AppConfig.BALANCE_URL_KEY, null));
		assertTrue(p.getBoolean(AppConfig.RTP_FIXED_KEY, false));
		assertEquals("40000", p.getString("Status_0", null));
		assertEquals("Cheap calls worldwide", ((TextView) main.findViewById(R.id.footer)).getText().toString());
	}

	@Test
	public void registrationShowsWrongPasswordThenRegistered() {
		String[] direct = KNOWN.clone();
		direct[3] = ""; // no outbound proxy: requests go to the SIP server's own port
		SipSwitch.operators.put("3101234", direct);
		MainActivity main = login("wrong");
		// The wrong password shows in the status text. A call attempt then repeats it as a toast
		// instead of dialling.
		TestSupport.waitFor("Password Wrong", () -> status(main).equals("Password Wrong"));
		main.onCallClick(null);
		assertEquals("Password Wrong", ShadowToast.getTextOfLatestToast());
		assertFalse(SipConfig.loggedIn);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.login(null);
		// A correct login starts a fresh main screen, which registers with the stored password.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		TestSupport.waitFor("Registered", () -> status(again).equals("Registered"));
		assertTrue(SipConfig.loggedIn);
		assertTrue(sw.registered.containsKey(USER));
	}

	@Test
	public void outgoingCallConnectsEndsAndIsLogged() {
		MainActivity main = registered();
		main.onCallClick(null); // nothing typed and nothing logged yet: no call
		assertFalse(SipEngine.getInstance().call.isInCall());
		dial(main, "447700900123");
		TestSupport.waitFor("Connected", () -> status(main).equals("Connected"));
		assertTrue(sw.inCall.contains(USER));
		int before = state.calls.size();
		main.onCallEnd(null);
		// Exactly one receiver listens for mainAction after the call ends.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(SettingsPreferenceActivity.mainAction)).size()); // the pad, set up again, listens once
		TestSupport.waitFor("the switch's record", () -> state.calls.size() > before);
		State.CallRecord record = state.calls.get(before);
		assertEquals("447700900123", record.destination);
		// The switch charges the destination's rate divided by 100, compared within 1e-9.
		assertEquals(state.rateFor("447700900123") / 100, record.amount, 1e-9);
		main.onCallClick(null); // empty again: the last logged number comes back
		assertEquals("447700900123", ((TextView) main.findViewById(R.id.dailedNumber)).getText().toString());
	}

	@Test
	public void muteAndKeysReachTheSwitch() {
		List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
		// Every buffer the app writes to an audio track is collected here. A non-empty list shows
		// that the far end's audio was played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		MainActivity main = registered();
		// Before a call, a key press edits the number. During the call, the same keys become tones
		// sent to the switch.
		main.findViewById(R.id.num_five).performClick(); // not in a call yet: the key goes into the number
		assertEquals("5", ((TextView) main.findViewById(R.id.dailedNumber)).getText().toString());
		dial(main, "919812345678");
		TestSupport.waitFor("our voice at the switch", () -> sw.lastRtp != null && !silent(sw.lastRtp));
		TestSupport.waitFor("the echo in the earpiece", () -> !played.isEmpty());
		main.onCallmute(null);
		// After muting, the switch must receive payloads that are entirely silent as defined by
		// silent().
		TestSupport.waitFor("silence at the switch", () -> silent(sw.lastRtp));
		main.findViewById(R.id.num_five).performClick();
		main.findViewById(R.id.num_hash).performClick();
		// The keys must arrive exactly once each and in order, so the number field gets nothing
		// from them.
		TestSupport.waitFor("the keys at the switch", () -> sw.dtmf.equals(Arrays.asList("5", "#")));
		main.onCallEnd(null);
		TestSupport.waitFor("the call's end", () -> !sw.inCall.contains(USER));
	}

	/** The phone's audio effects; records which ones the app creates. */
	@Implements(AudioEffect.class)
	public static class PhoneEffects extends ShadowAudioEffect {
		/**
		 * A list that is safe to append to from the threads that create effects. It is static, so
		 * it records every creation in the test.
		 */
		static final List<String> created = new CopyOnWriteArrayList<String>();

		@Implementation
		protected int native_setup(Object self, String type, String uuid, int priority, int session, int device,
				String address, int[] id, Object[] descriptor, Parcel attribution, boolean probe) {
			// Records the requested type and reports success, so the app's effect creation goes
			// ahead.
			created.add(type);
			return AudioEffect.SUCCESS;
		}
	}

	@Test
	@Config(shadows = PhoneEffects.class)
	public void speakerBluetoothBoosterAndAudioSettingsApplyToTheCall() {
		for (UUID type : new UUID[] { AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC }) {
			AudioEffect.Descriptor effect = new AudioEffect.Descriptor();
			effect.type = type;
			// The phone offers all three effects. The echo setting below is what leaves the
			// canceller out.
			ShadowAudioEffect.addEffect(effect); // the phone's effects
		}
		prefs().edit().putBoolean(SettingsPreferenceActivity.echoPreferenceKey, false).commit();
		MainActivity main = registered();
		dial(main, "919812345678");
		TestSupport.waitFor("our voice at the switch", () -> sw.lastRtp != null && !silent(sw.lastRtp));
		assertEquals(Arrays.asList(AudioEffect.EFFECT_TYPE_NS.toString(), AudioEffect.EFFECT_TYPE_AGC.toString()),
				PhoneEffects.created); // no echo canceler
		AudioManager audio = main.getSystemService(AudioManager.class);
		main.onCallLoud(null);
		main.onBluetooth(null);
		main.showKeypadClick(null);
		assertTrue(audio.isSpeakerphoneOn() && audio.isBluetoothScoOn());
		assertEquals(View.VISIBLE, main.findViewById(R.id.dtmf_Num_layout).getVisibility());

		// The first payload byte before boosting. The wait below ends when a later payload's first
		// byte differs.
		byte level = sw.lastRtp[0];
		main.onSettingsPad(main.findViewById(R.id.call_loud));
		Dialog booster = ShadowDialog.getLatestDialog();
		booster.findViewById(R.id.checkbox_MicBooster).performClick();
		SeekBar mic = (SeekBar) booster.findViewById(R.id.seek_volume);
		mic.setProgress(1000);
		// setProgress does not end a drag, so the stop-tracking callback is called by hand. That
		// callback stores the level and the booster flag.
		shadowOf(mic).getOnSeekBarChangeListener().onStopTrackingTouch(mic);
		assertTrue(prefs().getBoolean(AppConfig.VOL_BOOSTER_KEY, false));
		assertEquals("1000", prefs().getString(AppConfig.MIC_VOLUME_KEY, null));
		TestSupport.waitFor("the boosted voice at the switch", () -> sw.lastRtp[0] != level);
		main.onCallEnd(null);
	}

	@Test
	public void incomingCallStopsRingingWhenTheCallerHangsUpAndIsAnswered() throws Exception {
		// The shadow media player needs media info for the default ringtone before it can prepare
		// it; the length given is 30000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(30000, 0));
		registered();
		sw.callSubscriber(USER, "15550101");
		IncomingCallActivity ringing = incoming();
		MediaPlayer ringtone = MediaUtils.player;
		assertNotNull(ringtone);
		assertEquals("15550101", SipCall.incomingNumber);
		// When the caller cancels, the ringing screen finishes and the ringtone player is left in
		// the END state.
		sw.cancelCall();
		TestSupport.waitFor("the ringing to stop", () -> ringing.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());

		sw.callSubscriber(USER, "15550101");
		incoming().onAcceptClick(null);
		// Pausing and resuming makes the main screen show the call's status, here in lower case.
		mainScreen.pause().resume();
		assertEquals("connected", status(mainScreen.get()));
		TestSupport.waitFor("the call at the switch", () -> sw.inCall.contains(USER) && sw.lastRtp != null);
		assertTrue(SipEngine.getInstance().call.isInCall());
		sw.hangUp();
		TestSupport.waitFor("the end of the call", () -> !SipEngine.getInstance().call.isInCall());
	}

	@Test
	public void callLimitRemoteHangUpAndMovedServer() throws Exception {
		MainActivity main = registered();
		// The switch sees this account already in a call, so the next call is refused with the
		// limit message.
		sw.inCall.add(USER); // the same account in a call elsewhere
		dial(main, "12125550100");
		TestSupport.waitFor("the limit", () -> "Call Limit Exceed!".equals(dialogMessage()));
		sw.inCall.remove(USER);
		main.onCallEnd(null);
		TestSupport.waitFor("Registered", () -> status(main).equals("Registered"));
		dial(main, "12125550100");
		TestSupport.waitFor("Connected", () -> status(main).equals("Connected"));
		// With moved set, the registration after the call sends the pad back to provisioning. The
		// old main screen finishes and asks the start screen to re-provision with
		// change_In_Server.
		sw.moved = true; // the pad registers again after the call: the server has moved
		sw.hangUp();
		TestSupport.waitFor("re-provisioning", () -> main.isFinishing());
		sw.moved = false;
		Intent again = shadowOf(main).getNextStartedActivity();
		assertTrue(again.getBooleanExtra("change_In_Server", false));
		// The field is replaced so that tearDown destroys the service that is running now.
		engine = Robolectric.buildService(SipEngine.class).create(); // Android starts the stopped service again
		StartActivity start = Robolectric.buildActivity(StartActivity.class, again).setup().get();
		// Lets the start screen's delayed work, up to 700 ms, run before waiting for the main
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		MainActivity main2 = main(start);
		TestSupport.waitFor("Registered", () -> status(main2).equals("Registered"));
	}

	@Test
	public void blockedAccountSignsOut() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// This account registers but has every call refused.
		fill(start, "OTP15550199", "secret", "Me");
		start.submit(null);
		MainActivity main = main(start);
		TestSupport.waitFor("Registered", () -> status(main).equals("Registered"));
		dial(main, "12125550100");
		TestSupport.waitFor("the refusal", () -> "Please Contact Administrator".equals(dialogMessage()));
		// Confirming the dialog signs out to the start screen and turns auto-login off.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs().getBoolean(AppConfig.AUTO_LOGIN_KEY, true));
	}

	@Test
	public void signOutUnregistersAndEndsTheProcess() {
		MainActivity main = registered();
		shadowOf(main).clickMenuItem(R.id.action_exit);
		// Answering "No" keeps the account signed in.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "No"
		assertTrue(SipConfig.loggedIn);
		shadowOf(main).clickMenuItem(R.id.action_exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The process is killed only after the account is unregistered and the status reads
		// Offline.
		TestSupport.waitFor("the process to end", () -> ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(sw.registered.containsKey(USER));
		assertEquals("Offline", status(main));
		assertTrue(main.isFinishing());
	}

	/** Manual login and provisioning up to the main screen. */
	private MainActivity login(String password) {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		fill(start, USER, password, "Me");
		start.submit(null);
		return main(start);
	}

	private MainActivity registered() {
		MainActivity main = login("secret");
		TestSupport.waitFor("Registered", () -> status(main).equals("Registered"));
		return main;
	}

	/**
	 * Waits for the given screen to finish, then builds MainActivity from the intent it started
	 * last. The controller is kept in mainScreen.
	 */
	private MainActivity main(Activity from) {
		TestSupport.waitFor("the main screen", () -> from.isFinishing());
		mainScreen = Robolectric.buildActivity(MainActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		return mainScreen.get();
	}

	private IncomingCallActivity incoming() {
		Intent[] next = new Intent[1];
		// Takes started activities off the application's queue until one is the incoming-call
		// screen. Intents for other screens are removed from the queue and not kept. The array
		// carries the match out of the lambda.
		TestSupport.waitFor("the incoming call screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null && next[0].getComponent().getClassName().endsWith("IncomingCallActivity"));
		return Robolectric.buildActivity(IncomingCallActivity.class, next[0]).setup().get();
	}

	/**
	 * texts must hold at least three entries, in the order user name, password, display name.
	 */
	private static void fill(Activity start, String... texts) {
		int[] ids = { R.id.username, R.id.password, R.id.displayname };
		for (int i = 0; i < ids.length; i++) {
			((EditText) start.findViewById(ids[i])).setText(texts[i]);
		}
	}

	private static void dial(MainActivity main, String number) {
		((EditText) main.findViewById(R.id.dailedNumber)).setText(number);
		main.onCallClick(null);
	}

	private static String status(Activity main) {
		return ((TextView) main.findViewById(R.id.statusMsg)).getText().toString();
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/**
	 * True only when every byte is 0xff; an empty payload counts as silent.
	 */
	private static boolean silent(byte[] payload) {
		for (byte b : payload) {
			if (b != (byte) 0xff) {
				return false;
			}
		}
		return true;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
