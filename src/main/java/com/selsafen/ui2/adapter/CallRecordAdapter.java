/*
 * Fills one cdr_row with a call record: the name, the dialled number (out), the duration, the
 * amount and the connection date, each as text.
 */
package com.selsafen.ui2.adapter;

import android.app.Activity;
import android.view.View;

import com.cellbery.dialer.app.R;
import com.selsafen.ui2.model.CallRecord;

import java.util.List;

public class CallRecordAdapter extends RowAdapter<CallRecord> {

	public CallRecordAdapter(Activity activity, List<CallRecord> records) {
		super(activity, R.layout.cdr_row, records);
	}

	@Override
	void show(View row, CallRecord item) {
		text(row, R.id.cdr_name, item.name);
		text(row, R.id.cdr_number, item.out);
		text(row, R.id.cdr_duration, item.duration);
		text(row, R.id.cdr_amount, item.amount);
		text(row, R.id.cdr_date, item.conDate);
	}
}
