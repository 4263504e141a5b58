/*
 * Shows the user's transfers from the last ten days as a list. onCreate reads the header text,
 * shows a spinner that cannot be cancelled, computes a date window ending now, and starts a thread
 * that posts the credentials and dates to the transfer-history endpoint through HttpHelper. Each
 * JSON entry becomes a TransactionRecord in records. On success, the list gets a
 * TransactionAdapter on the UI thread; on any exception, an alert reports no records and closes
 * the screen when acknowledged.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cellbery.dialer.app.R;
import com.selsafen.ui2.adapter.TransactionAdapter;
import com.selsafen.ui2.model.TransactionRecord;
import com.selsafen.utils.HttpHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionHistory extends Activity {
	ListView listView;
	ArrayList<TransactionRecord> records = new ArrayList<TransactionRecord>();
	String MASK = "****************";
	ProgressDialog progressDialog = null;
	String headerText = null;
	String serverHost = null;
	ImageButton leftButton = null;
	ImageButton rightButton = null;
	TextView statusText = null;
	SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		listView = (ListView) findViewById(R.id.list_view);
		Button opHeader = (Button) findViewById(R.id.opHeader);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		serverHost = prefs.getString(AppConfig.HOST_KEY, "127.0.0.1");
		headerText = prefs.getString(AppConfig.HEADER_TEXT_KEY, " ");

		if (headerText != null) {
			opHeader.setText(headerText);
		}

		// Not cancelable, so the user cannot dismiss it while the request runs.
		this.progressDialog = new ProgressDialog(TransactionHistory.this, R.style.MyTheme);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setMessage("Loading ...");
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.show();

		// Both bounds share this format, so the server receives them in the same "yyyy-MM-dd
		// HH:mm:ss" form.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final String toDate = sdf.format(new Date());

		Calendar calendar = Calendar.getInstance();
		try {
			// Parsing the formatted string back drops milliseconds, so both bounds fall on whole
			// seconds. A parse failure is only logged, and the calendar keeps the current instant.
			calendar.setTime(sdf.parse(toDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// History covers the last ten days
		calendar.add(Calendar.DATE, -10);
		// Calendar.add rolls across month and year ends. A toDate at 14:05:30 gives a fromDate at
		// 14:05:30 ten days earlier.
		final String fromDate = sdf.format(calendar.getTime());
		Thread thread = new Thread(new Runnable() {
			public void run() {

				// The list is cleared and refilled on this worker thread, then handed to the
				// adapter on the UI thread.
				records.clear();
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("subscriberId", prefs.getString(AppConfig.PREF_USER_NAME_KEY, "")));
				nameValuePairs.add(new BasicNameValuePair("subscriberPwd", prefs.getString(AppConfig.PREF_PASSWORD_KEY, "")));
				nameValuePairs.add(new BasicNameValuePair("fromdate", fromDate));
				nameValuePairs.add(new BasicNameValuePair("todate", toDate));
				try {
					final String responseText = HttpHelper.post(AppConfig.API_BASE_URL + "subscriber/transferhistory", nameValuePairs);
					final JSONObject response = new JSONObject(responseText);
					// A missing "records" array, or a missing field in any entry, throws and sends
					// the whole screen to the no-record alert. An empty array instead shows an
					// empty list.
					final JSONArray transfers = response.getJSONArray("records");
					for (int i = 0; i < transfers.length(); i++) {
						final TransactionRecord record = new TransactionRecord();
						JSONObject jsonObject = transfers.getJSONObject(i);
						record.toAccount = jsonObject.getString("To-Account");
						record.transferredDate = jsonObject.getString("Transferred-Date");
						record.amount = jsonObject.getString("Amount");
						record.fromAccount = jsonObject.getString("From-Account");
						records.add(record);
					}
					progressDialog.cancel();
					runOnUiThread(new Runnable() {

						public void run() {
							// The divider and cache hint are set each time the adapter is
							// attached.
							listView.setDivider(new ColorDrawable(getApplicationContext().getResources().getColor(R.color.barLightColor)));
							listView.setDividerHeight(1);
							final TransactionAdapter adapter = new TransactionAdapter(TransactionHistory.this, records);
							listView.setAdapter(adapter);
							listView.setCacheColorHint(Color.rgb(0x24, 0x21, 0x20));
						}
					});
				} catch (Exception e) {
					// The alert is built on the UI thread, and its OK button finishes the
					// activity.
					runOnUiThread(new Runnable() {
						public void run() {

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TransactionHistory.this);
							alertDialogBuilder.setTitle("Info");
							alertDialogBuilder.setMessage("No Record Found !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

						}
					});
					progressDialog.cancel();
				}
			}
		});
		thread.start();
	}

}
