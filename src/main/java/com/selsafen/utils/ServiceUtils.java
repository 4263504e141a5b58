package com.selsafen.utils;

import android.content.Context;
import android.content.Intent;

import com.selsafen.sip.SipEngine;

public final class ServiceUtils {

	/** Starts the SIP engine again if Android stopped it; a running engine only gets onStartCommand. */
	public static void restartService(Context context) {
		context.startService(new Intent(context, SipEngine.class));
	}
}
