package com.selsafen.ui2.model;

/** A row of contacts_log, as ListCallLogs lists it. */
public class CallLogEntry {
	public String contactId;
	public String flag;
	public String noOfTimes;
	public String contactName;
	public String spokeTime;
	public String time;
	public String date;
}
