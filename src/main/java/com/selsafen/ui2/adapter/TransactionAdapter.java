/*
 * Lists TransactionRecords in transaction_row rows; through RowAdapter's getView, show writes the
 * to and from accounts, amount and date strings into the row's four TextViews.
 */
package com.selsafen.ui2.adapter;

import android.app.Activity;
import android.view.View;

import com.cellbery.dialer.app.R;
import com.selsafen.ui2.model.TransactionRecord;

import java.util.List;

public class TransactionAdapter extends RowAdapter<TransactionRecord> {

	public TransactionAdapter(Activity activity, List<TransactionRecord> records) {
		super(activity, R.layout.transaction_row, records);
	}

	@Override
	void show(View row, TransactionRecord item) {
		text(row, R.id.tr_to, item.toAccount);
		text(row, R.id.tr_from, item.fromAccount);
		text(row, R.id.tr_amount, item.amount);
		text(row, R.id.tr_date, item.transferredDate);
	}
}
