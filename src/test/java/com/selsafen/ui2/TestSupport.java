package com.selsafen.ui2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.StandIn;
import standin.State;

/** Starts the stand-ins of stubs/ on this machine and waits for the app's background work. */
public final class TestSupport {

	/** Starts the stand-ins once and points the app's addresses at them. */
	public static State standIn() {
		AppConfig.PRIMARY_SERVER = "127.0.0.1:3003";
		AppConfig.SECONDARY_SERVER = "127.0.0.1:3004";
		AppConfig.API_BASE_URL = "http://127.0.0.1:8080/DIALER/rest/v1/";
		AppConfig.RESELLER_CODE_URL = "http://127.0.0.1:8080/PAYMENT/rest/v1/subscriber/getrcode";
		return StandIn.start();
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
