/*
 * One payment: balance before it, time, amount added and type, as strings.
 */
package com.selsafen.ui2.model;

public class PaymentRecord {
	public String balanceBeforePayment;
	public String fundAddedTime;
	public String amountAdded;
	public String paymentType;
}
