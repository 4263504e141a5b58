/*
 * Sign-in screen that combines a country code from a CountryCodePicker with a typed phone number
 * and posts it to the subscriber otprequest endpoint. onCreate publishes the app context and this
 * instance through static fields and loads the stored credentials and auto-login flag. It leaves
 * straight for StartActivity when auto-login is set and the subscriber id is not blank. signIn,
 * wired as a click handler, checks the number, stores it, checks connectivity and sends it on a
 * worker thread. The JSON reply's code decides between moving on to StartActivity and showing the
 * server's message.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cellbery.dialer.app.R;
import com.hbb20.CountryCodePicker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends Activity {

    EditText phoneNumberInput;
    String fullPhoneNumber, messageIndicatorTag = "MM-MSGIND";
    /**
     * Shared statics. onCreate refreshes subscriberId and subscriberPassword from preferences;
     * savedToken and savedReserved are not assigned anywhere in this class.
     */
    public static String savedToken = null, subscriberId = null, subscriberPassword = null, savedReserved = null;
    /**
     * Application context, set in onCreate, so holders of this field do not keep the activity
     * itself.
     */
    public static Context appContext = null;
    /**
     * Points to the most recently created sign-in screen.
     */
    public static SignInActivity instance = null;
    SharedPreferences prefs = null;
    boolean loggedIn = false;

    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    ImageView countryCodeButton;
    TextView countryCodeLabel;
    private CheckBox rememberMe = null;
    CountryCodePicker countryCodePicker;

    EditText resellerCodeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phscreen);

        phoneNumberInput = (EditText) findViewById(R.id.phNumber);

        appContext = getApplicationContext();

        instance = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        countryCodeLabel = (TextView) findViewById(R.id.countryCodeText);

        // Auto-login defaults to false, so with nothing stored this screen stays open.
        loggedIn = prefs.getBoolean(AppConfig.AUTO_LOGIN_KEY, false);
        subscriberId = prefs.getString(AppConfig.PREF_USER_NAME_KEY, "");
        subscriberPassword = prefs.getString(AppConfig.PREF_PASSWORD_KEY, "");

        countryCodeButton = (ImageView) findViewById(R.id.btnCountryCode);

        resellerCodeInput = (EditText) findViewById(R.id.resellercode);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.ccp);

        // Both conditions are needed: the flag alone with an empty or whitespace-only id keeps the
        // user on this screen.
        if (loggedIn && subscriberId != null && !subscriberId.trim().equals("")) {
            finish();
            startActivity(new Intent(this, StartActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        finish();
        super.onDestroy();
    }

    /**
     * Click handler; the clicked view is not used.
     */
    public void signIn(View view)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Only a blank or whitespace-only number is rejected here; any other text goes on to the
        // request.
        if (phoneNumberInput.getText().toString().trim().equals(""))
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder
                    .setMessage("Please enter valid Number !")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

        } else {
                // The full number is the picker's code digits followed by the trimmed input, with
                // no plus sign or separator; for example, code 44 and input 7700 give 447700.
                fullPhoneNumber = countryCodePicker.getSelectedCountryCode() + phoneNumberInput.getText().toString().trim();

                // The number is saved before the connectivity check, so it is stored even when no
                // request is sent.
                editor.putString(AppConfig.PHONE_NUMBER_KEY, fullPhoneNumber.trim());
                editor.commit();
                editor.apply();

            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network, so the null check
            // has to come first.
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();


            if(networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {


                // Copied to a final local so the worker uses the number from this tap, even if a
                // later tap changes the field.
                final String phoneNumber = fullPhoneNumber;

                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setTitle(getResources().getString(R.string.app_name));
                dialog.setMessage("Please wait loading...");
                dialog.show();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>(2);

                        try {

                            // The parameters travel in the form-encoded POST body, not after the
                            // trailing question mark.
                            String requestUrl = AppConfig.API_BASE_URL + "subscriber/otprequest?";

                            // A new client is built for each request.
                            HttpClient httpClient = new DefaultHttpClient();
                            HttpPost httpPost = new HttpPost(requestUrl);

                            paramList.add(new BasicNameValuePair("mobileNo", phoneNumber));
                            httpPost.setEntity(new UrlEncodedFormEntity(paramList));

                            HttpResponse response = httpClient.execute(httpPost);
                            String responseMessage = EntityUtils.toString(response.getEntity());

                            // The reply must be a JSON object with "code" and "message". getString
                            // turns a numeric code into text, so 200 and "200" both match;
                            // anything else throws into the outer catch.
                            final JSONObject json = new JSONObject(responseMessage);
                            final String code = json.getString("code");
                            final String message = json.getString("message");
                            // Only a code of exactly "200" counts as success; any other code shows
                            // the server's message and keeps the user here.
                            if(code.equals("200"))
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The sign-in screen is finished before StartActivity
                                        // opens, so going back from there does not return here.
                                        dialog.dismiss();
                                        Toast.makeText(SignInActivity.this,message, Toast.LENGTH_SHORT).show();
                                        finish();
                                        startActivity(new Intent(SignInActivity.this, StartActivity.class));
                                    }
                                });

                            }
                            else
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try
                                        {
                                            dialog.dismiss();
                                            // The message is read again from the same object that
                                            // already yielded it above.
                                            Toast.makeText(SignInActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                        catch (Exception e)
                        {
                            // Network errors, a non-JSON body and missing keys all end here and
                            // look the same to the user.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialog.dismiss();
                                    Toast.makeText(SignInActivity.this,"Service Unavailable", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                thread.start();
            }
            else
            {
                // No request is made and the dialog was never shown; the stored number stays
                // saved.
                Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
