/*
 * Base adapter for the row lists: getView reuses the recycled row or inflates rowLayout, then
 * hands the row to the subclass's show, which fills TextViews through text.
 */
package com.selsafen.ui2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Shows each item of a list in a row layout; subclasses fill the row's texts. */
abstract class RowAdapter<T> extends ArrayAdapter<T> {
	private final int rowLayout;

	RowAdapter(Context context, int rowLayout, List<T> items) {
		// Resource 0 is never inflated by ArrayAdapter, because getView is overridden and inflates
		// rowLayout itself.
		super(context, 0, items);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			// attachToRoot is false because the ListView adds the row itself; parent only supplies
			// layout params.
			row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		}
		show(row, getItem(position));
		return row;
	}

	abstract void show(View row, T item);

	static void text(View row, int id, String value) {
		((TextView) row.findViewById(id)).setText(value);
	}
}
