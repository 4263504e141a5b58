/*
 * Shows the incoming-call screen over the lock screen, plays the default ringtone and waits for
 * the user to accept or reject. onCreate stores itself in the static instance, starts the ringtone
 * through AppConfig's shared MediaUtils, and prepares the host and call-log helper that
 * onAcceptClick needs. Accepting resolves the caller's contact name, updates the call count for
 * this number and host, stops the ringtone, answers through SipEngine and brings MainActivity
 * forward. Rejecting sets MainActivity's resume state, stops the ringtone, rejects through
 * SipEngine and finishes.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cellbery.dialer.app.R;
import com.selsafen.data.CallLogDatabase;
import com.selsafen.sip.SipCall;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.MediaUtils;

public final class IncomingCallActivity extends Activity {
	/**
	 * Set in onCreate so other code can reach the current screen.
	 */
	public static IncomingCallActivity instance;
	/**
	 * Same key string as AppConfig.HOST_KEY.
	 */
	public static String HOST_KEY = "user_host";
	CallLogDatabase contactLog;
	String host;

	public final void onAcceptClick(final View v) {
		String contactName;
		int noOfTimes = 0;
		// Type flag passed to both the count lookup and the insert; the update below matches only
		// on contact id and host.
		String flag = "2";

		contactName = SipCall.incomingNumber;

		final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactName));

		final Cursor cursor = getApplicationContext().getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		// When no cursor comes back, the name stays null and is not replaced by "Unknown", unlike
		// the no-match case.
		if (cursor == null) {
			contactName = null;
		} else {

			if (cursor.moveToFirst()) {
				contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			} else {
				contactName = null;
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (contactName == null) {
				contactName = "Unknown";
			}
		}
		try {
			noOfTimes = contactLog.getNoOfTimes(SipCall.incomingNumber, flag, host);
			// -1 means no row exists yet for this number and host, so a new row starts at count 1.
			// An existing count of 3 is stored as "4".
			if (noOfTimes == -1) {
				noOfTimes = 1;
				contactLog.insertCallLog(SipCall.incomingNumber, flag, String.valueOf(noOfTimes), contactName, host, "00.00");
			} else {
				// Increase call count
				noOfTimes++;
				ContentValues values = new ContentValues();
				values.put("noOfTimes", String.valueOf(noOfTimes));
				// The helper is opened for the update and its database closed afterwards.
				contactLog.open();
				contactLog.update("contacts_log", values, "contact_id=? and loggedHost=?", new String[] { SipCall.incomingNumber, host });
				contactLog.database.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppConfig.getMediaPlayerHolder().stopRingtone();

		SipEngine.getInstance().callHandler.answer();
		MainActivity.resumeState = "2";
		final Intent activityIntent = new Intent(IncomingCallActivity.this, MainActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought forward
		// and receives the intent instead of a new instance being created.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(activityIntent);
	}

	/**
	 * Back is ignored, so this screen closes only through accept or reject.
	 */
	@Override
	public final void onBackPressed() {

	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_incoming_call);
		Window window = this.getWindow();
		// These window flags let the screen appear and wake the device while it is locked.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		MediaUtils mediaPlayerHolder = AppConfig.getMediaPlayerHolder();
		try {
			// If create returns null, start throws; the exception is caught and the screen still
			// shows without sound.
			mediaPlayerHolder.player = MediaPlayer.create(MainActivity.appContext, Settings.System.DEFAULT_RINGTONE_URI);
			mediaPlayerHolder.player.start();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		SharedPreferences preferenceFetcher = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		host = preferenceFetcher.getString(HOST_KEY, "");
		contactLog = new CallLogDatabase(this);
	}

	public final void onRejectClick(final View v) {
		// The resume state is set before rejecting.
		MainActivity.resumeState = "3";
		AppConfig.getMediaPlayerHolder().stopRingtone();
		SipEngine.getInstance().callHandler.reject();
		AppConfig.getMediaPlayerHolder().stopRingtone();
		finish();
	}
}
