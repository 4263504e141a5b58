/*
 * Shows a login form prefilled from default preferences. It saves the entered username, password
 * and auto-login flag before starting `MainActivity`. Login goes ahead only when a network is
 * connected and both fields are non-empty; otherwise a toast or a dialog is shown. The auto-login
 * checkbox writes its state to preferences as soon as it changes, separately from login. The app
 * version name is shown unless the semiplatinum flag is stored as true.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cellbery.dialer.app.R;

public class LoginActivity extends Activity {

    /**
     * `MobileRechrgeActivity` reads the stored username and password under these same key strings
     * for its top-up request.
     */
    public static String userNamePrefKey = "userName_preference";
    public static String passwordPrefKey = "userName_password";
    public static String portPrefKey = "userName_port";
    public static String semiplatinumKey = "semiplatinum";
    /**
     * "user_host" is also the key `ListCallLogs` reads to pick whose call logs to list.
     */
    public static String hostPrefKey = "user_host";
    public static String autoLoginKey = "user_autologin";
    EditText userNameField;
    EditText passwordField;
    String userName;
    String password;
    String host;
    String port;
    private CheckBox autoLoginBox = null;
    boolean autoLogin = false;
    TextView versionText = null;

    /**
     * Takes a View so it fits the signature of a layout click handler. It checks the network
     * first, then the fields, and only then writes preferences.
     */
    public void login(View view) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // `getActiveNetworkInfo` returns null when no network is active, which leads to the toast
        // below.
        if (networkInfo != null && networkInfo.isConnected()) {
            // Only checks for empty text, so input made of spaces passes.
            if (!userNameField.getText().toString().equals("") && !passwordField.getText().toString().equals("")) {
                try {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString(userNamePrefKey, userNameField.getText().toString());
                    editor.putString(passwordPrefKey, passwordField.getText().toString());
                    // The checkbox state is saved in the same edit as the credentials, so all
                    // three are written together.
                    if (autoLoginBox.isChecked()) {
                        editor.putBoolean(autoLoginKey, true);
                    } else {
                        editor.putBoolean(autoLoginKey, false);
                    }
                    editor.commit();
                    editor.apply();
                    // `finish` is called before `startActivity`, so pressing back from
                    // `MainActivity` does not return to this screen.
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    LoginActivity.this.finish();
                    LoginActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Info");
                builder.setMessage("Please enter credentials !").setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // Empty handler: pressing OK only closes the dialog, and the user
                            // stays on the form.
                            public void onClick(final DialogInterface dialog, final int id) {

                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } else {
            // With no connection nothing is saved and no activity is started.
            Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        userNameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        versionText = (TextView) findViewById(R.id.versioncode);
        autoLoginBox = (CheckBox) findViewById(R.id.autologin);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        autoLogin = prefs.getBoolean(autoLoginKey, false);
        boolean semiPlatinum = prefs.getBoolean(semiplatinumKey, false);
        // A missing semiplatinum key defaults to false, so the version name is shown by default.
        if (!semiPlatinum) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionText.setText(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        userName = prefs.getString(userNamePrefKey, "");
        password = prefs.getString(passwordPrefKey, "");
        host = prefs.getString(hostPrefKey, "");
        port = prefs.getString(portPrefKey, "");
        userNameField.setText(userName);
        passwordField.setText(password);

        // A stored `autoLogin` of true always checks the box; otherwise the test on the stored
        // username and password decides.
        if ((userName != "" && password != "") || autoLogin) {
            autoLoginBox.setChecked(true);
        } else {
            autoLoginBox.setChecked(false);
        }
        // The listener is attached after the initial `setChecked`, so setting the box
        // programmatically above does not write to preferences.
        autoLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
                    editor.putBoolean(autoLoginKey, true);
                    editor.commit();
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
                    editor.putBoolean(autoLoginKey, false);
                    editor.commit();
                    editor.apply();
                }
            }
        });
    }
}
