/*
 * Shows the subscriber's payment history for the ten days up to the moment the screen opens.
 * onCreate reads the header text from default preferences, shows a spinner the user cannot cancel,
 * and computes the date range. It then starts a worker thread that posts the stored credentials
 * and the range to the payment history endpoint and parses each JSON record into a PaymentRecord
 * in the records list. Back on the UI thread, it attaches a HistoryAdapter over that list. Any
 * exception on the worker only closes the spinner, so no adapter is set.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.selsafen.ui2.adapter.HistoryAdapter;
import com.selsafen.ui2.model.PaymentRecord;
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

public class RechargeHistoryctivity extends Activity {
    String maskPlaceholder = "****************";

    /**
     * This screen's own list. Its load clears it on the worker thread, refills it, and then hands
     * this same list to the adapter.
     */
    ArrayList<PaymentRecord> records = new ArrayList<PaymentRecord>();
    /**
     * Created so the user cannot cancel it. The worker cancels it both after a successful parse
     * and in its catch block.
     */
    ProgressDialog progressDialog = null;
    String header = null;
    String serverAddress = null;

    ImageButton backButton                  = null;
    ImageButton homeButton                  = null;
    ListView listView;

    TextView titleView                      = null;
    SharedPreferences prefs                 = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);

        listView = (ListView) findViewById(R.id.list_view);

        Button opHeaderButton = (Button) findViewById(R.id.opHeader);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The host falls back to the loopback address and the header to a single space when the
        // preferences hold nothing under these keys.
        serverAddress = prefs.getString(AppConfig.HOST_KEY, "127.0.0.1");
        header = prefs.getString(AppConfig.HEADER_TEXT_KEY, " ");

        if (header != null)
        {
            opHeaderButton.setText(header);
        }

        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The end of the range is the current time, formatted as yyyy-MM-dd HH:mm:ss; the same
        // pattern is used for the start so the server receives both in one form.
        final String toDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        // The history covers the last ten days up to now
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        try {
            // Parsing the string just formatted puts the calendar at now with whole seconds,
            // dropping milliseconds; if parsing failed, the calendar would still hold the current
            // time from getInstance.
            c.setTime(sdf.parse(toDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Calendar.DATE arithmetic rolls over month and year boundaries, so going back ten days
        // from early in a month lands in the previous month.
        c.add(Calendar.DATE, -10);

        final String fromDate = sdf.format(c.getTime());


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The adapter is created only after this thread has finished filling the list, so
                // nothing on the UI side reads it during the clear and the adds.
                records.clear();

                // Form parameters are the stored subscriber id and password, each empty when
                // absent, plus the two range ends.
                List<NameValuePair> paramList = new ArrayList<NameValuePair>(2);
                paramList.add(new BasicNameValuePair("subscriberId", prefs.getString(AppConfig.PREF_USER_NAME_KEY, "")));
                paramList.add(new BasicNameValuePair("subscriberPwd", prefs.getString(AppConfig.PREF_PASSWORD_KEY, "")));
                paramList.add(new BasicNameValuePair("fromdate", fromDate));
                paramList.add(new BasicNameValuePair("todate", toDate));
                try
                {
                    // The reply text must parse as a JSON object holding a "records" array;
                    // otherwise an exception reaches the catch below.
                    String responseText = HttpHelper.sendRequest(AppConfig.API_BASE_URL + "subscriber/paymenthistory", paramList);
                    JSONObject response = new JSONObject(responseText);
                    JSONArray list = response.getJSONArray("records");

                    // Each entry must carry all four keys. A missing one makes getString throw and
                    // ends the whole load; records already added stay in the list but are never
                    // shown, because no adapter is set.
                    for (int i=0; i<list.length(); i++)
                    {
                        PaymentRecord record = new PaymentRecord();

                        JSONObject item = list.getJSONObject(i);

                            record.balanceBeforePayment = item.getString("Balance-Before-Payment");
                            record.fundAddedTime = item.getString("Fund-added-Time");
                            record.amountAdded = item.getString("Amount-Added");
                            record.paymentType = item.getString("Payment-Type");
                        records.add(record);
                    }
                    progressDialog.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // The divider colour comes from the barLightColor resource and is
                            // drawn one pixel high between rows.
                            listView.setDivider(new ColorDrawable(getApplicationContext().getResources().getColor(R.color.barLightColor)));
                            listView.setDividerHeight(1);

                            // The adapter receives this screen's list itself.
                            HistoryAdapter listAdapter = new HistoryAdapter(RechargeHistoryctivity.this, records);
                            listView.setAdapter(listAdapter);
                            // The cache colour hint is set to the same dark rgb(36, 33, 32) value
                            // each time the list is shown.
                            listView.setCacheColorHint(Color.rgb(36, 33, 32));
                        }
                    });

                } catch (Exception e) {

                    // Network errors, bad JSON and missing keys all end here. The spinner closes,
                    // the list keeps no adapter and the user gets no message.
                    progressDialog.cancel();
                }
            }
        });
        thread.start();
    }
}
