package com.selsafen.ui2.model;

/** A call the server recorded, as ListCDR lists it. */
public class CallRecord {
	public String out;
	public String duration;
	public String amount;
	public String conDate;
	public String name;
}
