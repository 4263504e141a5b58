/*
 * Shows rates in rate_row rows but starts empty. The full list stays in rates, and only filter
 * results reach the displayed list. performFiltering runs off the UI thread and compares whole
 * prefixes, so typing 4 matches only the prefix "4", not "44". publishResults then replaces the
 * shown rows.
 */
package com.selsafen.ui2.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Filter;

import com.cellbery.dialer.app.R;
import com.selsafen.model.RateItem;

import java.util.ArrayList;
import java.util.List;

/** Holds the bundled rates; its filter keeps the rates whose prefix equals the typed prefix. */
public class RateAdapter extends RowAdapter<RateItem> {
	private final List<RateItem> rates;
	private Filter filter;

	public RateAdapter(Context context, List<RateItem> rates) {
		// The superclass gets its own empty list, so nothing shows until the first filter result;
		// rates is only read here.
		super(context, R.layout.rate_row, new ArrayList<RateItem>());
		this.rates = rates;
	}

	@Override
	void show(View row, RateItem item) {
		text(row, R.id.rate_prefix, item.prefix);
		text(row, R.id.rate_value, item.rate);
	}

	// One filter for the adapter, so that a newer request replaces a pending one.
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence prefix) {
					List<RateItem> found = new ArrayList<RateItem>();
					for (RateItem rate : rates) {
						// A null prefix becomes the text "null" and matches only a rate with that
						// literal prefix.
						if (rate.prefix.equals(String.valueOf(prefix))) {
							found.add(rate);
						}
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence prefix, FilterResults results) {
					// Notify-on-change is turned off so clear and addAll do not each notify; one
					// notifyDataSetChanged follows both.
					setNotifyOnChange(false);
					clear();
					addAll((List<RateItem>) results.values);
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
