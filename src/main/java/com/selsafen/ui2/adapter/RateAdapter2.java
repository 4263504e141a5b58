/*
 * Shows each CountryRate in a rate2_row row: RowAdapter's getView supplies the row, and show
 * writes the country name and price into its two TextViews.
 */
package com.selsafen.ui2.adapter;

import android.app.Activity;
import android.view.View;

import com.cellbery.dialer.app.R;
import com.selsafen.ui2.model.CountryRate;

import java.util.List;

public class RateAdapter2 extends RowAdapter<CountryRate> {

	public RateAdapter2(Activity activity, List<CountryRate> rates) {
		super(activity, R.layout.rate2_row, rates);
	}

	@Override
	void show(View row, CountryRate item) {
		text(row, R.id.rate_country, item.countryName);
		text(row, R.id.rate_price, item.price);
	}
}
