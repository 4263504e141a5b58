/*
 * One balance transfer between two accounts, with amount and date as text.
 */
package com.selsafen.ui2.model;

public class TransactionRecord {
	public String toAccount;
	public String transferredDate;
	public String amount;
	public String fromAccount;
}
