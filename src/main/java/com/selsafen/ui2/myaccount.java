/*
 * Fills the account screen once in onCreate: the user name and number come from the default
 * SharedPreferences, and the balance from the static AppConfig.balanceText. A balance change after
 * the screen opens only shows once the screen is created again. Two click handlers open the
 * caller-ID and mobile-recharge screens.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.cellbery.dialer.app.R;

/** The account's user name, mobile number and the balance MainActivity.refreshBalance last fetched. */
public class myaccount extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myaccount);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		((TextView) findViewById(R.id.account_username)).setText(prefs.getString(AppConfig.PREF_USER_NAME_KEY, ""));
		((TextView) findViewById(R.id.account_number)).setText(prefs.getString(AppConfig.PHONE_NUMBER_KEY, ""));
		((TextView) findViewById(R.id.account_balance)).setText(AppConfig.balanceText);
	}

	/**
	 * Public with a View parameter, the form Android's android:onClick needs; v is never read, so
	 * tests pass null.
	 */
	public void onCallerId(View v) {
		startActivity(new Intent(this, Callerid.class));
	}

	public void onMobileRecharge(View v) {
		startActivity(new Intent(this, MobileRechrgeActivity.class));
	}
}
