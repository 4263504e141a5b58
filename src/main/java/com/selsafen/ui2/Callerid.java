/*
 * Lets the user enter a caller ID and saves it to the default shared preferences under the
 * display_name key. onCreate must run first because it binds the text field that callerid reads.
 * callerid takes a View, the form Android uses for a click handler.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cellbery.dialer.app.R;

public class Callerid extends Activity {

	final Context context = this;
	public static String displayNameKey = "display_name";

	EditText callerIdText;
	Button callerIdButton;

	public void callerid(View v) {

		// An empty field shows a modal dialog whose OK button only dismisses it, and nothing is
		// saved.
		if (callerIdText.getText().toString().equals("")) {

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setTitle("Info");
			dialog.setMessage("Please enter callerId").setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}

					});
			AlertDialog alert = dialog.create();
			alert.show();

		} else {

			// Saving values to preference:
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			// Only space characters are removed before saving, so "+1 555 0100" is stored as
			// "+15550100".
			editor.putString(displayNameKey, callerIdText.getText().toString().replace(" ", ""));

			// commit writes synchronously and returns whether it succeeded, and apply on the same
			// editor then queues an asynchronous write.
			editor.commit();
			editor.apply();

			Toast.makeText(getApplicationContext(), "CallerId Added Successfully", Toast.LENGTH_LONG).show();

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan mode shifts the window so the focused field stays above the keyboard, instead of
		// resizing the layout.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		setContentView(R.layout.activity_callerid);
		
		callerIdText = (EditText) findViewById(R.id.caller_txt);
		
		callerIdButton = (Button) findViewById(R.id.callerid_btn);
	}
}
