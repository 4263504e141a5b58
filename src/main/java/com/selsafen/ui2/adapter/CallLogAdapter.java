/*
 * Fills one calllog_row with a call-log entry: name, number, time, date, talk time and how often
 * it was logged.
 */
package com.selsafen.ui2.adapter;

import android.app.Activity;
import android.view.View;

import com.cellbery.dialer.app.R;
import com.selsafen.ui2.model.CallLogEntry;

import java.util.List;

public class CallLogAdapter extends RowAdapter<CallLogEntry> {

	public CallLogAdapter(Activity activity, List<CallLogEntry> entries) {
		super(activity, R.layout.calllog_row, entries);
	}

	@Override
	void show(View row, CallLogEntry item) {
		text(row, R.id.log_name, item.contactName);
		text(row, R.id.log_number, item.contactId);
		text(row, R.id.log_time, item.time);
		text(row, R.id.log_date, item.date);
		text(row, R.id.log_spoketime, item.spokeTime);
		// The count is shown in parentheses, so 3 appears as "(3)".
		text(row, R.id.log_count, "(" + item.noOfTimes + ")");
	}
}
