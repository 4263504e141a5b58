/*
 * Recharges with the typed PIN. The handler first checks that the PIN is not blank and that there
 * is a connected network. It then posts the stored user name, password and PIN to
 * subscriber/rechargepin on a worker thread. The JSON reply's message, or a fixed failure text, is
 * shown as a long toast. The progress dialog opened before the thread starts is dismissed from the
 * UI thread once that text is known.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cellbery.dialer.app.R;
import com.selsafen.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/** Recharges the account with a voucher PIN. */
public class rechargepin extends Activity {
	SharedPreferences prefs;
	EditText pinInput;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rechargepin);
		pinInput = (EditText) findViewById(R.id.pin_txt);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Button handler; each failed check returns before the progress dialog is created, so no
	 * dialog is left showing.
	 */
	public void rechargePin(View v) {
		// trim() makes a PIN of only spaces count as empty; the alert can't be cancelled, and its
		// OK button only closes it.
		if (pinInput.getText().toString().trim().equals("")) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Info");
			alertDialogBuilder.setMessage("Please enter PIN !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			alertDialogBuilder.create().show();
			return;
		}
		NetworkInfo activeNetInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network; otherwise both isConnected and
		// isAvailable must hold.
		if (activeNetInfo == null || !activeNetInfo.isConnected() || !activeNetInfo.isAvailable()) {
			Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading ...");
		progressDialog.show();
		// Copied into a final local so the worker thread never touches the EditText off the UI
		// thread.
		final String pin = pinInput.getText().toString().trim();
		new Thread(new Runnable() {
			public void run() {
				String message;
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
					// An unset preference is sent as an empty string; only the server's reply
					// decides the outcome.
					nameValuePairs.add(new BasicNameValuePair("subscriberId", prefs.getString(AppConfig.PREF_USER_NAME_KEY, "")));
					nameValuePairs.add(new BasicNameValuePair("subscriberPwd", prefs.getString(AppConfig.PREF_PASSWORD_KEY, "")));
					nameValuePairs.add(new BasicNameValuePair("pin", pin));
					// The server's message is shown as is: the same PIN gives "Recharge
					// Successful" the first time and "PIN already used" the second. A network
					// error, a non-JSON body or a reply without a message key lands in the catch.
					message = new JSONObject(HttpHelper.post(AppConfig.API_BASE_URL + "subscriber/rechargepin", nameValuePairs))
							.getString("message");
				} catch (Exception e) {
					message = "Recharge Failed!";
				}
				final String result = message;
				// Dialogs and toasts must be touched on the UI thread; result is a final copy
				// because message is assigned in two branches.
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}
}
