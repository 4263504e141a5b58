/*
 * Hosts the settings screen and also acts as a static holder of preference keys, a status code to
 * text table, a shared MediaUtils instance and a loader that builds an Account from default shared
 * preferences. onCreate replaces the content area with SettingsFragment. That fragment inflates
 * the preference XML, keeps the summaries of the optimization list and the echo, noise and gain
 * checkboxes in step with stored values, and listens for changes only between onResume and
 * onPause. loadSipAccount works from any Context without this screen being open; it writes default
 * ports before reading them back.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.cellbery.dialer.app.R;
import com.selsafen.model.Account;
import com.selsafen.sip.media.MediaUtils;

public class SettingsPreferenceActivity extends PreferenceActivity {


    /**
     * Checkbox keys read by updateSummaries, which treats a missing stored value for any of the
     * three as enabled.
     */
    public static String echoPreferenceKey = "echo";
    public static String noisePreferenceKey = "noise";
    public static String gainPreferenceKey = "gaint";

    /**
     * Keys read by loadSipAccount. Port values are stored as strings and parsed to int there.
     */
    public static String userNamePreferenceKey = "userName_preference";
    public static String userPasswordPreferenceKey = "userName_password";
    public static String userPortPreferenceKey = "userName_port";

    /**
     * Filled once by the static initializer below and read only through getStatusMessage.
     */
    private static SparseArray<String> statusMessages = new SparseArray<String>();
    /**
     * Created when the class loads; getMediaEngine makes a new one only if this field has become
     * null.
     */
    private static MediaUtils mediaEngine = new MediaUtils();
    /**
     * Holds the most recently created instance of this screen, assigned in onCreate.
     */
    static Activity activity ;

    public static String sipEngineAction = "com.vays.broadcast.sipengine";
    public static String mainAction = "com.vays.broadcast.main";

    /**
     * A static nested fragment, so it holds no reference to the outer activity and the framework
     * can recreate it. It reads its keys from the outer class's static fields.
     */
    public static final class SettingsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public final void onPause() {
            // Unregistering here pairs with the registration in onResume, so stored changes
            // refresh summaries only while the fragment is resumed.
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML has to be inflated before any findPreference call below, or those lookups
            // return null.
            addPreferencesFromResource(R.xml.setting_preference);

            // The cast assumes the XML declares the optimization key as a ListPreference; without
            // it, findPreference gives null and the listener setup throws.
            ListPreference optimization = (ListPreference) findPreference(optimizationKey);
            optimization.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Finds where the new value sits among the entry values and shows the label at
                    // that position. For example, entry values "1","2","3" and new value "3" give
                    // index 2, the third label. Returning true lets the new value be stored.
                    ListPreference list = (ListPreference) preference;
                    int index;
                    for (index = 0; index < list.getEntryValues().length; ++index) {
                        if (list.getEntryValues()[index].equals(newValue.toString())) {
                            break;
                        }
                    }
                    // A value matching no entry leaves index equal to the array length; it falls
                    // back to the first label instead of indexing past the end.
                    if (index >= list.getEntryValues().length) {
                        index = 0;
                    }
                    preference.setSummary(list.getEntries()[index]);
                    return true;
                }
            });

            // Summaries are set once here, because the change listener is not registered until
            // onResume.
            updateSummaries(getPreferenceScreen().getSharedPreferences());
        }

        @Override
        public final void onResume() {
            // Registered on the same SharedPreferences instance that onPause unregisters from, so
            // each resume adds the listener once.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any changed key, whatever it is, refreshes all four summaries.
            updateSummaries(sharedPreferences);
        }

        private void updateSummaries(SharedPreferences sharedPreferences) {
            // Runs only while the fragment is attached to its activity.
            if (isAdded()) {
                ListPreference optimization = (ListPreference) findPreference(optimizationKey);
                // With no stored value, the list is set to "2" and shows the second label.
                // Otherwise the stored value is read as a 1-based position, so "3" shows
                // entries[2]. This only matches the change listener when the entry values are "1"
                // to "n" in order.
                if (optimization.getValue() == null) {
                    optimization.setValue("2");
                    optimization.setSummary(optimization.getEntries()[1]);
                } else {
                    optimization.setSummary(optimization.getEntries()[Integer.parseInt(optimization
                            .getValue()) - 1]);
                }
                CheckBoxPreference echo = (CheckBoxPreference) findPreference(echoPreferenceKey);
                CheckBoxPreference noise = (CheckBoxPreference) findPreference(noisePreferenceKey);
                CheckBoxPreference gain = (CheckBoxPreference) findPreference(gainPreferenceKey);

                // The default true makes a checkbox with no stored value appear checked and show
                // Enabled; the same pattern repeats for noise and gain with their own summary
                // text.
                if(sharedPreferences.getBoolean(echoPreferenceKey, true)) {
                    echo.setChecked(true);
                    echo.setSummary("Enabled");
                }
                else{
                    echo.setChecked(false);
                    echo.setSummary("Select AcousticEchoCanceler");
                }
                if(sharedPreferences.getBoolean(noisePreferenceKey, true)) {
                    noise.setChecked(true);
                    noise.setSummary("Enabled");
                }
                else{
                    noise.setChecked(false);
                    noise.setSummary("Select Noise Suppressor");
                }
                if(sharedPreferences.getBoolean(gainPreferenceKey, true)) {
                    gain.setChecked(true);
                    gain.setSummary("Enabled");
                }
                else{
                    gain.setChecked(false);
                    gain.setSummary("Select AutomaticGainControl");
                }
            }
        }
    }

    public static String outboundHostKey = "outbound_host";
    public static String opcodeKey = "opcode";
    public static String displayNameKey = "display_name";
    public static String realmKey = "realm";
    public static String outboundPortKey = "outbound_port";

    public static String autoLoginKey = "user_autologin";
    /**
     * Package-private, unlike the other keys, and used only by SettingsFragment.
     */
    static String optimizationKey = "optimization";
    public static String userHostKey = "user_host";

    static {
        // Several codes share a text: 2006 and 6004 both give Timeout, and 2008 and 6002 both give
        // Connected. 403 is the only code below 1000.
        SettingsPreferenceActivity.statusMessages.put(1000, "Registered");
        SettingsPreferenceActivity.statusMessages.put(1001, "Offline");
        SettingsPreferenceActivity.statusMessages.put(2008, "Connected");
        SettingsPreferenceActivity.statusMessages.put(2007, "Refused");
        SettingsPreferenceActivity.statusMessages.put(2009, "Ringing");
        SettingsPreferenceActivity.statusMessages.put(2004, "Bye");
        SettingsPreferenceActivity.statusMessages.put(2002, "Disconnected");
        SettingsPreferenceActivity.statusMessages.put(2006, "Timeout");
        SettingsPreferenceActivity.statusMessages.put(6004, "Timeout");
        SettingsPreferenceActivity.statusMessages.put(6002, "Connected");
        SettingsPreferenceActivity.statusMessages.put(2010, "Trying...");
        SettingsPreferenceActivity.statusMessages.put(2011, "Incoming call...");
        SettingsPreferenceActivity.statusMessages.put(2003, "Call terminated...");
        SettingsPreferenceActivity.statusMessages.put(2012, "Ringing...");
        SettingsPreferenceActivity.statusMessages.put(403,  "Password Wrong");
    }

    /**
     * Builds an Account from default shared preferences, first writing a default for whichever
     * port is missing.
     */
    public static Account loadSipAccount(Context context) {
        Account account = new Account();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Fill in default ports when none are stored yet
        if(sharedPreferences.getString(SettingsPreferenceActivity.outboundPortKey,"").equals("") || sharedPreferences.getString(SettingsPreferenceActivity.userPortPreferenceKey,"").equals(""))
        {
            // Only a missing port is written, "5060" for the user port and "345" for the outbound
            // port; a stored value is kept even when the other port is empty.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (sharedPreferences.getString(userPortPreferenceKey, "").equals(""))
                editor.putString(userPortPreferenceKey, "5060");
            if (sharedPreferences.getString(outboundPortKey, "").equals(""))
                editor.putString(outboundPortKey, "345");
            // commit writes synchronously, so the reads below see the ports filled in.
            editor.commit();
            editor.apply();
        }
        // String fields default to an empty string when nothing is stored.
        account.userName = sharedPreferences.getString(userNamePreferenceKey, "");
        account.password = sharedPreferences.getString(userPasswordPreferenceKey, "");
        account.host = sharedPreferences.getString(userHostKey, "");
        account.displayName = sharedPreferences.getString(displayNameKey, "");
        // A stored port that is not all digits makes parseInt throw NumberFormatException out of
        // this method. The literal fallbacks match the defaults written above.
        account.port = Integer.parseInt(sharedPreferences.getString(userPortPreferenceKey, "5060"));
        account.outboundHost = sharedPreferences.getString(outboundHostKey, "");
        account.outboundPort = Integer.parseInt(sharedPreferences.getString(outboundPortKey, "345"));
        account.opcode = sharedPreferences.getString(opcodeKey,"");
        account.realm = sharedPreferences.getString(realmKey,"");
        // Every account built here is marked enabled, whatever is stored.
        account.enabled = true;

        return account;
    }

    /**
     * Returns the shared instance, creating a new one only if the field has become null.
     */
    public static MediaUtils getMediaEngine() {
        if (mediaEngine == null) {
            SettingsPreferenceActivity.mediaEngine = new MediaUtils();
        }

        return mediaEngine;
    }

    /**
     * Returns null for any code not put into the table by the static initializer.
     */
    public static String getStatusMessage(int statusCode) {
        return SettingsPreferenceActivity.statusMessages.get(statusCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing the whole android.R.id.content area makes the fragment the entire visible
        // content of the activity.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        SettingsPreferenceActivity.activity=this;
    }

}
