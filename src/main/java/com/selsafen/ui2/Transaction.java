/*
 * Lets the user transfer an amount to another account. transactAcc checks the inputs in order
 * (account present, confirmation matching, amount present) and shows an alert for the first
 * failure. Otherwise it shows a progress dialog and, if a network is connected, starts
 * TransferTask. The task posts the stored credentials, the prefixed target account and the amount
 * as a form to the API's transfer endpoint. It turns the JSON reply into a message, dismisses the
 * dialog and shows the message as a toast.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cellbery.dialer.app.R;

import java.util.ArrayList;
import java.util.List;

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

public class Transaction extends Activity {
	/**
	 * These must match AppConfig's key strings, or the credentials read here come back empty.
	 */
	public static String PREF_USER_NAME_KEY = "userName_preference";
	public static String PREF_PASSWORD_KEY = "userName_password";
	SharedPreferences prefs;
	Button transactButton;
	EditText toAccountInput, amountInput, confirmAccountInput;
	final Context context = this;
	/**
	 * Shared by transactAcc and TransferTask. It is created before the task starts and dismissed
	 * either on the offline branch or in onPostExecute.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction);
		toAccountInput = (EditText) findViewById(R.id.to_acc_no);
		transactButton = (Button) findViewById(R.id.transactButton);
		amountInput = (EditText) findViewById(R.id.amt_transact);
		confirmAccountInput = (EditText) findViewById(R.id.cnf_to_acc_no);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Validation only checks for empty text and exact equality. The amount is never parsed here,
	 * so values such as "0" or "abc" reach the server, and a field holding only a space counts as
	 * filled.
	 */
	public void transactAcc(View v) {

		if (toAccountInput.getText().toString().equals("")) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Info");
			alertDialogBuilder.setMessage("Please enter Account Number !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else if (!toAccountInput.getText().toString().equals(confirmAccountInput.getText().toString())) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Info");
			alertDialogBuilder.setMessage(" To Acconut Mismatch!").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else if (amountInput.getText().toString().equals("")) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Info");
			alertDialogBuilder.setMessage("Please enter Amount !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			// The dialog is shown before the connectivity check, so the offline branch must
			// dismiss it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Loading ...");
			progressDialog.show();
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no network is active, hence the null check.
			if (activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable()) {

				new TransferTask().execute(toAccountInput.getText().toString());
			} else {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();

			}
		}
	}

	/**
	 * Raw AsyncTask: doInBackground runs off the UI thread and onPostExecute runs on it.
	 */
	private final class TransferTask extends AsyncTask {

		@Override
		protected final Object doInBackground(final Object[] params) {
			return runTransfer();
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The result is always the String returned by runTransfer.
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
		}

		/**
		 * Any exception from building, sending or reading the request is logged and yields
		 * "Transaction Failed!".
		 */
		private String runTransfer() {
			String result = "Transaction Failed!";
			try {
				result = requestTransfer();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Reads the inputs when the task runs and prefixes the target account with "OTP", so
		 * "12345" is sent as "OTP12345". The stored user name is sent as both subscriberId and
		 * userId.
		 */
		private String requestTransfer() throws Exception {
			int code = 0;
			String message = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			String toAccount = "OTP" + toAccountInput.getText().toString();
			String amount = amountInput.getText().toString();
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(AppConfig.API_BASE_URL + "subscriber/transferamount");
			nameValuePairs.add(new BasicNameValuePair("subscriberId", prefs.getString(PREF_USER_NAME_KEY, "")));
			nameValuePairs.add(new BasicNameValuePair("subscriberPwd", prefs.getString(PREF_PASSWORD_KEY, "")));
			nameValuePairs.add(new BasicNameValuePair("to", toAccount));
			nameValuePairs.add(new BasicNameValuePair("userId", prefs.getString(PREF_USER_NAME_KEY, "")));
			nameValuePairs.add(new BasicNameValuePair("amount", amount));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httpPost);
			String strResponse = EntityUtils.toString(response.getEntity());

			try {
				JSONObject jsonResponse = new JSONObject(strResponse);
				// A reply that is not JSON or lacks "code" throws JSONException, which is logged
				// and falls through to the failure message.
				code = jsonResponse.getInt("code");

				// Code 200 returns the server message as-is. Otherwise only the listed messages,
				// compared character for character including their double spaces, are shown: two
				// are passed through and two are reworded. Any other message, for example code 500
				// with "Timeout", becomes "Transaction Failed!".
				if (code == 200) {
					message = jsonResponse.getString("message");
					return message;
				} else if (jsonResponse.getString("message").equals("INVALID USER")) {
					message = jsonResponse.getString("message");
					return message;
				} else if (jsonResponse.getString("message").equals("Insufficient Balance In Master Pin")) {
					message = jsonResponse.getString("message");
					return message;
				} else if (jsonResponse.getString("message").equals("Account Doesn't has MasterPin")) {
					message = "Invalid Account";
					return message;
				} else if (jsonResponse.getString("message").equals("You are trying to transfer the amount  yourself")) {
					message = "You are trying to transfer the amount yourself";
					return message;
				} else if (jsonResponse.getString("message").equals("Negative / 0 Value is  not allowed")) {
					message = jsonResponse.getString("message");
					return message;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached when the reply parsed but matched none of the cases, or when parsing failed.
			message = "Transaction Failed!";
			return message;
		}
	}
}
