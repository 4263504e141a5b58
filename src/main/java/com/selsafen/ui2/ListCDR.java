/*
 * Fetches the subscriber's recent calls from the host saved in preferences and lists them. Tapping
 * a row returns that call's number to the calling activity. onCreate checks connectivity, then,
 * for the default switch type only, starts a thread that posts the saved credentials to
 * softphoneRequestJson.jsp on port 8080. The thread parses the JSON records into CallRecord
 * objects, names them with lookupContactName, and builds CallRecordAdapter on the UI thread.
 * Failures and other switch types show an alert that finishes the activity.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cellbery.dialer.app.R;
import com.selsafen.ui2.adapter.CallRecordAdapter;
import com.selsafen.ui2.model.CallRecord;
import com.selsafen.utils.HttpHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ListCDR extends Activity {

	
	/**
	 * Keys into the default shared preferences. Changing a value makes this activity read the
	 * defaults instead of the saved settings.
	 */
	public  static String userNamePreferenceKey="userName_preference";
	public  static String passwordPreferenceKey = "userName_password";
	public  static String portPreferenceKey = "userName_port";
	public  static String hostPreferenceKey ="user_host";
	public  static String switchTypePreferenceKey = "switch_type";
	public  static String headerTextPreferenceKey = "header_text";
	ListView callList;
	String mask = "****************";
	ProgressDialog progressDialog = null;
	String headerText = null;
	String host = null;
	ImageButton topButton = null;
	ImageButton bottomButton = null;
	TextView headerView = null;
	CallRecord selectedRecord = null;
	
	SharedPreferences preferences = null;
		
	
	/**
	 * Filled by the worker thread and cleared at the start of each fetch. It is handed to the
	 * adapter only after filling.
	 */
	ArrayList<CallRecord> callRecords = new ArrayList<CallRecord>();

	/**
	 * Returns the display name of the first contact matching the number through the PhoneLookup
	 * filter URI. It returns "Unknown" when no contact matches, and null when the query gives no
	 * cursor.
	 */
	public static String lookupContactName(Context context, String number){
		String contactName = null;
		ContentResolver cr = context.getContentResolver();
		Uri contentUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = cr.query(contentUri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
		
		if(cursor != null){
			if (cursor.moveToFirst()) {
				contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			} 
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
			
			if(contactName == null){
				contactName = "Unknown";
			}
		}
				
		return contactName;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		
		callList = (ListView) findViewById(R.id.list_view);
		TextView headerBtn = (TextView) findViewById(R.id.opHeader);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		host = preferences.getString(hostPreferenceKey,"");
		headerText = preferences.getString(headerTextPreferenceKey,null);
		if(headerText!=null)
			headerBtn.setText(headerText);
		
		// With no network, or one that is not connected or not available, loading is skipped with
		// a toast and no progress dialog is created.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null &&  networkInfo.isConnected() &&  networkInfo.isAvailable())
		{
			progressDialog = new ProgressDialog(this,R.style.MyTheme_pd1);
			progressDialog.setMessage("Loading ...");
			progressDialog.show();
			
			// Only the "nexgeold" value, which is also the default, is fetched. Any other stored
			// value goes straight to the no-records alert.
			String switchType = preferences.getString(switchTypePreferenceKey, "nexgeold");
			if(switchType.equals("nexgeold")){
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
							callRecords.clear();
						
							
							// Reads the host preference again on the worker thread. The value
							// comes from the same key as the host field.
							String host = preferences.getString(hostPreferenceKey,"");
							
							List<NameValuePair> params = new ArrayList<NameValuePair>(2);
							params.add(new BasicNameValuePair("actionId", "retrieveLastCallsWithPassword"));
							params.add(new BasicNameValuePair("subscriberId", preferences.getString(userNamePreferenceKey,"")));
							params.add(new BasicNameValuePair("password", preferences.getString(passwordPreferenceKey,"")));
							params.add(new BasicNameValuePair("userId", preferences.getString(userNamePreferenceKey,"")));
							// Asks for the last 10 calls. The user name is sent as both
							// subscriberId and userId.
							params.add(new BasicNameValuePair("noOfCalls", "10"));
							
											
						 try{
							 String responseText = HttpHelper.sendRequest("http://" +host+":8080/softphoneRequestJson.jsp",params);
								
							   JSONObject response = new JSONObject(responseText);
							   // A missing records key or a missing per-call field throws
							   // JSONException and ends in the no-records alert, and the calls
							   // parsed so far are never shown.
							   JSONArray records = response.getJSONArray("records");
							   CallRecord r;
								
							   for (int i=0;i<records.length();i++){
										 r = new CallRecord();
										JSONObject item = records.getJSONObject(i);
										r.out = item.getString("originaldestinationalias");
										r.duration = item.getString("callduration");
										r.amount = item.getString("callamount");
										r.conDate = item.getString("starttime");
										// Runs one contacts query per record on this thread, so
										// ten records mean ten lookups before the list appears.
										r.name = lookupContactName(getApplicationContext(), item.getString("originaldestinationalias"));
										 callRecords.add(r);
								
							   }
							  
							   progressDialog.cancel();
							   
							   runOnUiThread (new Runnable (){
									 public void run()
									 {
										 
										callList.setDivider(new ColorDrawable(getApplicationContext().getResources().getColor(R.color.barLightColor)));
										callList.setDividerHeight(1);
									    	CallRecordAdapter adapter = new CallRecordAdapter(ListCDR.this,callRecords);
										 	callList.setAdapter(adapter);
										 	callList.setCacheColorHint(Color.rgb(36, 33, 32));
										 	
										 	callList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									            @Override
									            public void onItemClick(AdapterView<?> parent, View view,
									                                    int position, long id) {
									            	 // The adapter item at the tapped position is cast to
									            	 // CallRecord. Its out field, taken from
									            	 // originaldestinationalias, becomes the "result"
									            	 // extra before the activity finishes with RESULT_OK.
									            	 selectedRecord = (CallRecord) callList.getItemAtPosition(position);
									            	 Intent intent = new Intent();
										            	intent.putExtra("result", selectedRecord.out);
										            	setResult(RESULT_OK, intent);
										            	finish();
									            }
									        });  
									
												
									 }//run()
							   });
							  
						}catch(Exception e){
							 // Any exception from HttpHelper, the JSON parsing or the contact
							 // lookups ends here.
							 showNoRecords();
						 }//catch
									
							
					}//run()
					
				}).start();
				
			}else {
				showNoRecords();
			}
		}else {
			Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
		}
	}
			 
	
		
	/**
	 * Posts an alert whose OK finishes the activity, then cancels the progress dialog. Both
	 * callers run only after onCreate has created that dialog.
	 */
	public final void showNoRecords() {
		runOnUiThread (new Runnable (){
			 public void run()
			 {
					AlertDialog.Builder dialog = new AlertDialog.Builder(ListCDR.this);
					
					dialog.setTitle("Info");
		    		dialog.setMessage("No Record Found !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
