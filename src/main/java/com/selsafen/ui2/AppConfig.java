/*
 * Holds app-wide settings as static fields: preference key names, server addresses and endpoints,
 * audio gain and booster flags, and a private table of SIP status labels. loadSettings reads the
 * default shared preferences into a new Account, storing default port values first when they are
 * empty. getMediaPlayerHolder hands out one shared MediaUtils, which IncomingCallActivity uses to
 * start and stop the ringtone. The class extends Activity, but its onCreate only calls the
 * superclass; the other classes here read its statics directly.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.selsafen.model.Account;
import com.selsafen.sip.media.MediaUtils;

import java.util.ArrayList;

public final class AppConfig extends Activity {

	/**
	 * Key names under which values are stored in the default shared preferences; changing a value
	 * orphans data already saved under the old name. Transaction declares its own copies of the
	 * user-name and password keys with the same strings, so both must change together.
	 */
	public static String PREF_USER_NAME_KEY = "userName_preference";
	public static String PREF_PASSWORD_KEY = "userName_password";
	public static String AUTO_LOGIN_KEY = "user_autologin";
	public static String PREF_PORT_KEY = "userName_port";
	public static String OUTBOUND_HOST_KEY = "outbound_host";
	public static String OPCODE_KEY = "opcode";
	public static String DISPLAY_NAME_KEY = "display_name";
	public static String REALM_KEY = "realm";
	public static String OUTBOUND_PORT_KEY = "outbound_port";
	public static String UNIQUE_ID_URL = "https://uniqueid-service.example/uniqueid?";
	public static String PHONE_NUMBER_KEY = "phonenumber";
	public static String RESELLER_CODE_KEY = "resellercode";
	/**
	 * Mutable process-wide audio state: gains start at 1 and both boosters start off.
	 */
	public static double micGain = 1;
	public static double spkGain = 1;
	public static boolean volBoosterOn = false;
	public static boolean spkBoosterOn = false;
	public static String VOL_BOOSTER_KEY = "ena_vol_booster";
	public static String SPK_BOOSTER_KEY = "ena_spk_booster";
	public static String MIC_VOLUME_KEY = "mic_volume";
	public static String SPK_VOLUME_KEY = "spk_volume";
	public static String SEMIPLATINUM_KEY = "semiplatinum";
	public static String SWITCH_TYPE_KEY = "switch_type";
	public static String FOOTER_TEXT_KEY = "footer_text";
	public static String BG_COLOR_KEY = "bgColor";
	public static String BALANCE_URL_KEY = "balance_url";
	public static String HEADER_TEXT_KEY = "header_text";
	public static String SETTINGS_KEY = "settings";
	public static String MIC_VOL_BOOST_KEY = "mic_vol_boost";
	public static String balanceText = "bal";
	public static String balance = "1.000";
	public static String FETCH_OPCODE_KEY = "fetch_opcode";
	public static Intent callIntent = null;
	public static String RTP_RAND_MOD1_KEY = "rtp_rand_mod1";
	public static String RTP_RAND_MOD2_KEY = "rtp_rand_mod2";
	public static String RTP_FIXED_KEY = "rtp_fixed";
	public static String AUTO_LOGIN_STORE_KEY = "autoLogin_store";
	/**
	 * Shared mutable list that starts empty; ArrayList is not synchronized.
	 */
	public static ArrayList<String> rtpPorts = new ArrayList<String>();
	public static String UDP_RTP_KEY = "enable_udp_rtp";
	public static String TCP_RTP_KEY = "enable_tcp_rtp";
	public static boolean udpRtpOn = false;
	public static boolean tcpRtpOn = false;
	public static String DEFAULT_ACCOUNT_SPEC = "001:bbxxxx:16";
	public static String RTP_MODE_KEY = "1";
	public static String DEFAULT_PREFIX = "18";
	public static boolean dialScreenShown = false;
	public static String PRIMARY_SERVER = "203.0.113.1:3003";
	public static String SECONDARY_SERVER = "203.0.113.2:7002";
	public static String COUNTRY_CODE = "310";
	public static Boolean DEBUG = true;
	public static String API_BASE_URL = "http://203.0.113.3:8080/DIALER/rest/v1/";
	public static String CLIENT_ID = "dialer-android";
	public static String RESELLER_CODE_URL = "http://203.0.113.4:8080/PAYMENT/rest/v1/subscriber/getrcode";
	public static String HOST_KEY = "user_host";
	public static String PAYLOAD_KEY = "payload";
	/**
	 * Maps integer status codes to display labels; get() on an unmapped code returns null.
	 */
	private static SparseArray<String> SIP_STATUS_MESSAGES = new SparseArray<String>();
	/**
	 * Created eagerly when the class loads, so every caller of getMediaPlayerHolder gets this same
	 * object.
	 */
	private static MediaUtils mediaPlayerHolder = new MediaUtils();
	public static String SIPENGINE_BROADCAST = "com.vays.broadcast.sipengine";
	public static String MAIN_BROADCAST = "com.vays.broadcast.main";

	static {
		// Some labels are shared by two codes: 2006 and 6004 both map to "Timeout", and 2008 and
		// 6002 both map to "Connected".
		AppConfig.SIP_STATUS_MESSAGES.put(1000, "Ready");
		AppConfig.SIP_STATUS_MESSAGES.put(1001, "Offline");
		AppConfig.SIP_STATUS_MESSAGES.put(2008, "Connected");
		AppConfig.SIP_STATUS_MESSAGES.put(2007, "Refused");
		AppConfig.SIP_STATUS_MESSAGES.put(2009, "Ringing");
		AppConfig.SIP_STATUS_MESSAGES.put(2004, "Bye");
		AppConfig.SIP_STATUS_MESSAGES.put(2002, "Disconnected");
		AppConfig.SIP_STATUS_MESSAGES.put(2006, "Timeout");

		AppConfig.SIP_STATUS_MESSAGES.put(6004, "Timeout");
		AppConfig.SIP_STATUS_MESSAGES.put(6002, "Connected");
		AppConfig.SIP_STATUS_MESSAGES.put(2010, "Trying...");
		AppConfig.SIP_STATUS_MESSAGES.put(2011, "Incoming call...");
		AppConfig.SIP_STATUS_MESSAGES.put(2003, "Call terminated...");
		AppConfig.SIP_STATUS_MESSAGES.put(2012, "Ringing...");
		AppConfig.SIP_STATUS_MESSAGES.put(403, "Forbidden");
	}

	/**
	 * Builds a new Account on every call, so callers never share the returned object. user name,
	 * password and host are read before the try, so they are set even when parsing fails. If a
	 * port string is not a number, for example "abc", the NumberFormatException is swallowed and
	 * the Account is returned with the fields after that point left as constructed. In that case
	 * this method never sets valid.
	 */
	public final static Account loadSettings(final Context context) {
		Account settings = new Account();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		settings.userName = pref.getString(PREF_USER_NAME_KEY, "");
		settings.password = pref.getString(PREF_PASSWORD_KEY, "");
		settings.host = pref.getString(HOST_KEY, "");
		try {

			// Only the empty port keys are filled in. For example, a stored port "" with an
			// outbound port "7000" writes only "5060", so the result is port 5060 and outbound
			// port 7000.
			if ("".equals(pref.getString(OUTBOUND_PORT_KEY, "")) || "".equals(pref.getString(AppConfig.PREF_PORT_KEY, ""))) {
				final SharedPreferences.Editor editor = pref.edit();
				if ("".equals(pref.getString(AppConfig.PREF_PORT_KEY, "")))
					editor.putString(AppConfig.PREF_PORT_KEY, "5060");
				if ("".equals(pref.getString(OUTBOUND_PORT_KEY, "")))
					editor.putString(AppConfig.OUTBOUND_PORT_KEY, "345");
				// The edits are committed before the reads below, so the parses see the defaults
				// just stored.
				editor.commit();
				editor.apply();
			}
			settings.port = Integer.parseInt(pref.getString(PREF_PORT_KEY, "5060"));

			settings.outboundHost = pref.getString(OUTBOUND_HOST_KEY, "");
			settings.outboundPort = Integer.parseInt(pref.getString(OUTBOUND_PORT_KEY, "2005"));
			settings.opcode = pref.getString(OPCODE_KEY, "");
			settings.displayName = pref.getString(DISPLAY_NAME_KEY, "");
			settings.realm = pref.getString(REALM_KEY, "");
			// Reached only after both integer parses succeed.
			settings.valid = true;
		} catch (Exception e) {
		}
		return settings;
	}

	/**
	 * Lazily creates the holder if the field is null. Otherwise it returns the existing instance,
	 * so ringtone start and stop act on one player.
	 */
	public static final MediaUtils getMediaPlayerHolder() {
		if (mediaPlayerHolder == null) {
			mediaPlayerHolder = new MediaUtils();
		}
		return mediaPlayerHolder;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
