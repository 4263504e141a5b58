package com.selsafen.model;

/** One entry of the bundled rates file: a dialling prefix and its rate in cents/min. */
public class RateItem {
	public String prefix;
	public String rate;
}
