/*
 * Looks up calling rates for a country code the user types and lists them. onCreate loads a raw
 * CSV resource of country codes into a map and wires the button. A click starts a background
 * thread that posts the saved user name and the code to the checkrates endpoint through
 * HttpHelper. The thread parses the JSON records into CountryRate objects and hands them to the UI
 * thread for RateAdapter2. A non-success status or any exception goes to showNoDetails, whose
 * alert closes the activity when OK is pressed.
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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cellbery.dialer.app.R;
import com.selsafen.ui2.adapter.RateAdapter2;
import com.selsafen.ui2.model.CountryRate;
import com.selsafen.utils.HttpHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CheckRatesActivity extends Activity {

	ListView ratesList;
	EditText countryCodeInput;
	String mask = "****************";
	ProgressDialog progressDialog = null;
	String headerText = null;
	String serverHost = null;
	ImageButton backButton = null;
	ImageButton homeButton = null;
	TextView headerView = null;
	SharedPreferences preferences = null;
	
	/**
	 * Keeps the file's line order. For a line "a,b,c,d" the key is "a" and the value is "b,d", the
	 * second and fourth fields joined by a comma.
	 */
	LinkedHashMap<String, String>countryCodes = new LinkedHashMap<String, String>();
	
	/**
	 * Static, so the latest result list is shared by all instances and outlives the activity. It
	 * is replaced on the UI thread after each request that reaches the adapter step.
	 */
	static ArrayList<CountryRate> rates = new ArrayList<CountryRate>();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listvieew_rates);
		
		ratesList = (ListView) findViewById(R.id.list_view);
		Button headerBtn = (Button) findViewById(R.id.logo1);

   		preferences = PreferenceManager.getDefaultSharedPreferences(this);		
		
		serverHost = preferences.getString(AppConfig.HOST_KEY, "127.0.0.1");
		// The default is a single space, so when no header text is saved the button shows a blank
		// label.
		headerText = preferences.getString(AppConfig.HEADER_TEXT_KEY," ");
		if(headerText!=null)
			headerBtn.setText(headerText);
		
		
		// Reads the country_codes raw resource one line at a time. A read error stops the loop
		// quietly and keeps the lines read so far, and the stream is closed either way.
		InputStream inputStream = getResources().openRawResource(R.raw.country_codes);

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		ArrayList<String> countryList = new ArrayList<String>();
		try {
			while ((line = reader.readLine()) != null) {
		
				countryList.add(line);

			}
		} catch (IOException e) {
		} finally {
		    try {
		        inputStream.close();
		    } catch (IOException e) {
		    }
		}
		for(int i=0;i<countryList.size();i++){
			
			// Each line needs at least four comma-separated fields. A shorter line makes fields[3]
			// throw ArrayIndexOutOfBoundsException inside onCreate.
			String[] fields = countryList.get(i).split(",");
			countryCodes.put(fields[0], fields[1]+","+fields[3]);
		}
		
		Button checkRatesButton = (Button)findViewById(R.id.checkratesbtn);
		countryCodeInput=(EditText)findViewById(R.id.checkratesTxt);
	checkRatesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a non-empty field starts a lookup. Input made only of spaces passes this
				// check but is trimmed to an empty code in the request.
				if(!countryCodeInput.getText().toString().equals("")){
				progressDialog = new ProgressDialog(CheckRatesActivity.this,R.style.MyTheme);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Loading ...");
				progressDialog.show();

				// The request runs off the main thread, and views are touched only through
				// runOnUiThread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						final ArrayList<CountryRate> found = new ArrayList<CountryRate>();
						
										// Sends the saved user name as subscriberId and the
										// trimmed input as countrycode.
										List<NameValuePair> params = new ArrayList<NameValuePair>(2);
										params.add(new BasicNameValuePair("subscriberId", preferences.getString(AppConfig.PREF_USER_NAME_KEY,"")));
										params.add(new BasicNameValuePair("countrycode", countryCodeInput.getText().toString().trim()));
										
										
										 try{
										
										  String responseText = HttpHelper.sendRequest(AppConfig.API_BASE_URL+ "subscriber/checkrates", params);
							
										   JSONObject response = new JSONObject(responseText);
							
										   String status = response.getString("status");
										   // A missing status, records, CountryName or Rate key
										   // throws JSONException and reaches the catch, which
										   // also shows the no-details alert.
										   if(status.equals("success")){
											   
											   
											   JSONArray records = response.getJSONArray("records");
											   CountryRate country;
										
											   for (int i=0;i<records.length();i++){
												   country = new CountryRate();
												   JSONObject jsonCountryObject = records.getJSONObject(i);

												    country.countryName = jsonCountryObject.getString("CountryName");
												    country.price = jsonCountryObject.getString("Rate");
												    found.add(country);
										
											   }
										   }else{
											   // After this call the code still continues. It
											   // cancels the dialog and posts the empty found list
											   // to a new adapter behind the alert.
											   showNoDetails();
										   }
										   
										   progressDialog.cancel();
										   
										   runOnUiThread (new Runnable (){
												 public void run()
												 {
													 
													ratesList.setDivider(new ColorDrawable(getApplicationContext().getResources().getColor(R.color.barLightColor)));
													ratesList.setDividerHeight(1);
												    // found is fully built before this point and is not
												    // changed afterwards, so the shared static list is
												    // swapped for a complete result.
												    rates = found;
												    	RateAdapter2 adapter = new RateAdapter2(CheckRatesActivity.this,rates);
													 	ratesList.setAdapter(adapter);
													 	ratesList.setCacheColorHint(Color.rgb(36, 33, 32));
												 }
												 
										   });
										  
										 }catch(Exception e){
											 showNoDetails();
										 }
			
					}
				}).start();	
			
				
			}else{
				Toast toast = Toast.makeText(getApplicationContext(), "Enter valid Countrycode !", Toast.LENGTH_SHORT);
				  toast.setGravity(Gravity.CENTER, 0, 0);
			         toast.show();
			}
			}
		});	
	}
	
	/**
	 * Posts an alert whose OK button finishes the activity, then cancels the progress dialog. This
	 * needs progressDialog to have been created by a click first.
	 */
	public final void showNoDetails() {
		runOnUiThread (new Runnable (){
			 public void run()
			 {
					AlertDialog.Builder dialog = new AlertDialog.Builder(CheckRatesActivity.this);
					
					dialog.setTitle("Info");
		    		dialog.setMessage("No Details Found !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				finish();
		    			}
		    		});
		    		AlertDialog alert = dialog.create();
		    		alert.show();
			 }
		});
		progressDialog.cancel();
	}
		
}
