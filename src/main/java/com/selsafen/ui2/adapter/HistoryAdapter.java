/*
 * Fills one history_row with a payment record: the amount added, the payment type, the time it was
 * added and the balance before the payment.
 */
package com.selsafen.ui2.adapter;

import android.app.Activity;
import android.view.View;

import com.cellbery.dialer.app.R;
import com.selsafen.ui2.model.PaymentRecord;

import java.util.List;

public class HistoryAdapter extends RowAdapter<PaymentRecord> {

	public HistoryAdapter(Activity activity, List<PaymentRecord> records) {
		super(activity, R.layout.history_row, records);
	}

	@Override
	void show(View row, PaymentRecord item) {
		text(row, R.id.pay_amount, item.amountAdded);
		text(row, R.id.pay_type, item.paymentType);
		text(row, R.id.pay_time, item.fundAddedTime);
		text(row, R.id.pay_balance, item.balanceBeforePayment);
	}
}
