/*
 * Shows this package's version name, read from the package manager, on the about screen.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.cellbery.dialer.app.R;

public class aboutus extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PackageInfo pInfo = null;
		setContentView(R.layout.aboutus);
		TextView aboutUsText = (TextView) findViewById(R.id.about_view);
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// If the lookup failed, pInfo is null and the resulting exception is swallowed, leaving
		// the layout's own text.
		try {
			aboutUsText.setText("Version\n" + pInfo.versionName);
		} catch (Exception e) {
		}

	}

}
