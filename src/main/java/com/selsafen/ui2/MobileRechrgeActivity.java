/*
 * Lets the user choose a country, loads mobile-recharge providers for it from the server, and pick
 * a provider, phone number and amount to send a top-up. `loadProviders` posts the three-letter
 * country code on a background thread and fills `providerMap` with a description mapped to
 * "code,minimum,maximum". The provider dialog reads that map and sets the static `providerCode`,
 * `minAmount` and `maxAmount`; when minimum equals maximum it also locks the amount field.
 * `transactAcc` checks the fields and the amount range against those statics, then `TopUpTask`
 * posts the stored credentials, number, code and amount. It shows the server's message as a toast.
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
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cellbery.dialer.app.R;
import com.hbb20.CountryCodePicker;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileRechrgeActivity extends Activity {
    public static String userNamePrefKey = "userName_preference";
    public static String passwordPrefKey = "userName_password";
    public static String rcodeKey = "rcode";
    /**
     * Set when a provider is picked in the dialog, then sent as "rcode" by `sendTopUp`.
     */
    public static String providerCode;
    /**
     * Hold the picked provider's limits in whole units after the server's hundredths are divided
     * by 100; the range checks in `transactAcc` parse them.
     */
    public static String minAmount = "";
    public static String maxAmount = "";
    EditText phoneField;
    EditText amountField;
    EditText providerField;
    Button transactButton;
    ProgressDialog progressDialog;
    Context context;
    final Context self = this;
    LinkedHashMap<String, String> providers = new LinkedHashMap<String, String>();
    String countryCode;
    SharedPreferences prefs;
    boolean fixedAmount = false;
    CountryCodePicker countryPicker;
    /**
     * Filled on a background thread by `loadProviders` and read on the UI thread by the provider
     * dialog. Insertion order keeps the server's order for the dialog list.
     */
    Map<String, String> providerMap = new LinkedHashMap<String, String>();
    private Map<String, Locale> countryLocales;

    /**
     * Scans the keys in iteration order and returns the first whose value equals the given one, or
     * null if none does. When values repeat, the first matching key wins.
     */
    public static Object findKeyByValue(Map map, Object value) {
        for (Object key : map.keySet()) {
            if (map.get(key).equals(value)) {
                return key;
            }
        }
        return null;
    }

    public final void loadProviders(final String countryName) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no usable network the old `providerMap` is kept, because the map is only cleared in
        // the else branch.
        if (networkInfo == null || !networkInfo.isConnected() || !networkInfo.isAvailable()) {
            Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
        } else {
            // Cleared before the request starts, so until the response arrives the provider field
            // shows "No Provider Found !".
            providerMap.clear();
            final ProgressDialog pd = new ProgressDialog(MobileRechrgeActivity.this);
            pd.setMessage("Loading Provider ...");
            pd.show();
            pd.setCancelable(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    try {
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPost = new HttpPost(AppConfig.RESELLER_CODE_URL);
                        nameValuePairs.add(new BasicNameValuePair("countryName", countryName));
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        HttpResponse response = httpClient.execute(httpPost);
                        HttpEntity entity = response.getEntity();
                        String result = EntityUtils.toString(entity);
                        try {
                            JSONObject json = new JSONObject(result);
                            JSONArray productDescription = json.getJSONArray("ProductDescription");
                            JSONArray productCode = json.getJSONArray("ProductCode");
                            JSONArray minimumValue = json.getJSONArray("MinimumValue");
                            JSONArray maximumValue = json.getJSONArray("MaximumValue");
                            // The four arrays are read in parallel by index, counted by the length
                            // of `ProductDescription`. If another array is shorter, `getString`
                            // throws, and the map keeps the entries already added. A repeated
                            // description overwrites the earlier entry.
                            for (int i = 0; i < productDescription.length(); i++) {
                                // For example, code "X1" with minimum "500" and maximum "2000" is
                                // stored as "X1,500,2000".
                                providerMap.put(productDescription.getString(i), productCode.getString(i)
                                        + "," + minimumValue.getString(i) + "," + maximumValue.getString(i));
                            }
                            pd.dismiss();
                        } catch (Exception e) {
                            pd.dismiss();
                        }
                        pd.dismiss();
                    } catch (Exception e) {
                        pd.dismiss();
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobilerecharge_layout);
        phoneField = (EditText) findViewById(R.id.phNumber);
        transactButton = (Button) findViewById(R.id.transactButton);
        amountField = (EditText) findViewById(R.id.amt_transact);
        providerField = (EditText) findViewById(R.id.rcode);

        countryPicker = (CountryCodePicker) findViewById(R.id.ccp);
        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        providerField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!providerMap.isEmpty()) {
                    // The array follows the map's iteration order, so `listProviderArray[which]`
                    // is the key of the tapped row.
                    final String listProviderArray[] = new String[providerMap.size()];
                    int i = 0;
                    for (Map.Entry<String, String> entry : providerMap.entrySet()) {
                        listProviderArray[i] = entry.getKey();
                        i++;
                    }
                    ContextThemeWrapper ctw = new ContextThemeWrapper(self, R.style.AlertDialogTheme);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                    builder.setTitle("Select Provider");
                    builder.setItems(listProviderArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Maps the chosen row's value back to a key; this returns the tapped
                            // key unless another provider has the same value string.
                            String key = (String) findKeyByValue(providerMap, providerMap.get(listProviderArray[which]));
                            providerField.setText(key.trim());
                            String value = providerMap.get(listProviderArray[which]);
                            // value holds "code,minimum,maximum"
                            String codes[] = value.trim().split(",");
                            providerCode = codes[0];
                            amountField.setText("");
                            // The server gives amounts in hundredths. For example, "500" becomes
                            // 5.00, then "5" after `stripTrailingZeros`, and "1250" becomes
                            // "12.5". Text that is not an integer throws in `parseInt`.
                            minAmount = BigDecimal.valueOf(Integer.parseInt(codes[1]), 2).stripTrailingZeros().toPlainString();
                            maxAmount = BigDecimal.valueOf(Integer.parseInt(codes[2]), 2).stripTrailingZeros().toPlainString();

                            // Compares the raw strings. When minimum equals maximum, the single
                            // allowed amount is filled in and the field is locked against editing.
                            if (codes[1].equals(codes[2])) {

                                fixedAmount = true;

                                amountField.setText(maxAmount);
                                amountField.setFocusable(false);
                                amountField.setFocusableInTouchMode(false);
                                amountField.setClickable(false);
                            } else {
                                // A range provider unlocks the amount field, which a previously
                                // picked fixed-amount provider may have locked.
                                fixedAmount = false;

                                amountField.setFocusable(true);
                                amountField.setFocusableInTouchMode(true);
                                amountField.setClickable(true);
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    Toast.makeText(MobileRechrgeActivity.this.getApplicationContext(), "No Provider Found !", Toast.LENGTH_LONG).show();
                }
            }
        });

        try {
            // `getISO3Country` can throw for a locale it cannot map. The empty catch then skips
            // the rest of the block, including the initial `loadProviders` call.
            String[] countries = Locale.getISOCountries();
            countryLocales = new HashMap<String, Locale>(countries.length);
            for (String country : countries) {
                Locale locale = new Locale("", country);
                countryLocales.put(locale.getISO3Country().toUpperCase(), locale);
            }
            // The first load always asks for "IND", whatever country the picker starts on.
            loadProviders("IND");
        } catch (Exception e) {
        }
        // A new country clears the three fields and unlocks the amount field. The old
        // `providerCode`, `minAmount` and `maxAmount` remain, but the empty provider field stops
        // `transactAcc` until a new provider is picked.
        countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                providerField.setText("");
                amountField.setText("");
                phoneField.setText("");
                amountField.setFocusable(true);
                amountField.setFocusableInTouchMode(true);
                amountField.setClickable(true);
                try {
                    // Turns the picker's two-letter code into the three-letter form, such as "IN"
                    // into "IND", matching the initial request.
                    Locale locale = new Locale("en", countryPicker.getSelectedCountryNameCode());
                    loadProviders(locale.getISO3Country());
                } catch (Exception e) {
                    // no three-letter code for this country, so no providers to offer
                    providerMap.clear();
                }

            }
        });

    }

    /**
     * Runs the checks in order: provider, phone, amount, minimum, maximum. The first that fails
     * shows a dialog and stops. The range checks rely on `minAmount` and `maxAmount` set by the
     * provider dialog.
     */
    public void transactAcc(View view) {
        if (providerField.getText().toString().equals("")) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle("Info");
            builder1.setMessage(" Please select your provider !").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                        }
                    });
            AlertDialog alertDialog = builder1.create();
            alertDialog.show();
        } else if (phoneField.getText().toString().equals("")) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle("Info");
            builder1.setMessage("Please enter Mobile Number !").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                        }
                    });
            AlertDialog alertDialog = builder1.create();
            alertDialog.show();
        } else if (amountField.getText().toString().equals("")) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle("Info");
            builder1.setMessage("Please enter Amount !").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                        }
                    });
            AlertDialog alertDialog = builder1.create();
            alertDialog.show();
        } else if (Float.parseFloat(amountField.getText().toString()) < Float.valueOf(minAmount)) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder1.setMessage("Enter  " + minAmount + "USD - " + maxAmount + "USD !");
            builder1.setCancelable(true);
            builder1.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert11 = builder1.create();
            alert11.show();
        } else if (Float.parseFloat(amountField.getText().toString()) > Float.valueOf(maxAmount)) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder1.setMessage("Enter  " + minAmount + "USD - " + maxAmount + "USD !");
            builder1.setCancelable(true);
            builder1.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert11 = builder1.create();
            alert11.show();
        } else {
            // The picker's dialing code is prefixed to the typed number with no separator.
            countryCode = countryPicker.getSelectedCountryCode();
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected() || !networkInfo.isAvailable()) {
                Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog = new ProgressDialog(MobileRechrgeActivity.this);
                progressDialog.setMessage("Please wait loading...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The argument is not read; `sendTopUp` rebuilds the number from `countryCode` and
                // the phone field.
                new TopUpTask().execute(countryCode + phoneField.getText().toString());
            }
        }
    }

    /**
     * Raw `AsyncTask`: the background result is passed as an Object and cast back to String in
     * `onPostExecute`.
     */
    private final class TopUpTask extends AsyncTask {

        @Override
        protected Object doInBackground(final Object[] params) {
            return performTopUp();
        }

        /**
         * Any exception from the request leaves the default "Transaction Failed!" as the message.
         */
        private String performTopUp() {
            String response = "Transaction Failed!";
            try {
                response = sendTopUp();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        private String sendTopUp() throws IOException {
            String message = "";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            String phoneNumber = countryCode + phoneField.getText().toString();
            String amount = amountField.getText().toString();
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(AppConfig.API_BASE_URL + "subscriber/topup");
            // Credentials come from the same preference keys `LoginActivity` saves on login.
            nameValuePairs.add(new BasicNameValuePair("subscriberId", prefs.getString(userNamePrefKey, "")));
            nameValuePairs.add(new BasicNameValuePair("subscriberPwd", prefs.getString(passwordPrefKey, "")));
            nameValuePairs.add(new BasicNameValuePair("mobileNo", phoneNumber));
            nameValuePairs.add(new BasicNameValuePair("rcode", providerCode));
            nameValuePairs.add(new BasicNameValuePair("amount", amount));
            nameValuePairs.add(new BasicNameValuePair("type", "2"));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);
            try {
                JSONObject json = new JSONObject(result);
                // Both branches return the server's "message". A missing "code" or "message"
                // throws `JSONException`, which yields "Transaction Failed!" instead.
                int code = json.getInt("code");
                if (code == 200) {
                    message = json.getString("message");
                } else {
                    message = json.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                message = "Transaction Failed!";
            }
            return message;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Closes the progress dialog that `transactAcc` showed, then displays the message
            // string as a toast.
            progressDialog.dismiss();
            Toast.makeText(MobileRechrgeActivity.this.getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
        }
    }

}
