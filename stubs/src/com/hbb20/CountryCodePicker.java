// Replacement, not the real com.hbb20:ccp (its AndroidX AARs are not served here): a text view that
// shows the chosen country and its calling code, and lists the countries to choose from when pressed.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;
import java.util.TreeMap;

public class CountryCodePicker extends TextView {

	public interface OnCountryChangeListener {
		void onCountrySelected();
	}

	// India first, as the providers MobileRechrgeActivity loads before any choice are India's.
	private String nameCode = "IN";
	private OnCountryChangeListener listener;

	public CountryCodePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		showSelection();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// country name → ISO code, sorted by name
				final TreeMap<String, String> countries = new TreeMap<String, String>();
				for (String region : PhoneNumberUtil.getInstance().getSupportedRegions()) {
					countries.put(new Locale("", region).getDisplayCountry() + " +" + callingCode(region), region);
				}
				final String[] names = countries.keySet().toArray(new String[0]);
				new AlertDialog.Builder(getContext()).setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						nameCode = countries.get(names[which]);
						showSelection();
						if (listener != null) {
							listener.onCountrySelected();
						}
					}
				}).show();
			}
		});
	}

	private static String callingCode(String region) {
		return String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region));
	}

	private void showSelection() {
		setText(nameCode + " +" + getSelectedCountryCode());
	}

	/** The calling code of the chosen country, e.g. "91". */
	public String getSelectedCountryCode() {
		return callingCode(nameCode);
	}

	/** The ISO code of the chosen country, e.g. "IN". */
	public String getSelectedCountryNameCode() {
		return nameCode;
	}

	public void setOnCountryChangeListener(OnCountryChangeListener listener) {
		this.listener = listener;
	}
}
