package com.lorbefen.homegenieplus.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.server.AutomationServer;

/** Starts the automation server stand-in of stubs/ on 127.0.0.1 and waits for the app's work. */
public final class StandIn {

	public static final File EXAMPLE_DATA = new File("stubs/standin/server/example-data.json");
	/** The websocket port the app's server connector uses. */
	public static final int APP_WEBSOCKET_PORT = 8188;

	private StandIn() {
	}

	/** The example data on a free HTTP port and the app's websocket port. */
	public static AutomationServer start(String user, String password) throws Exception {
		return AutomationServer.start(0, APP_WEBSOCKET_PORT, EXAMPLE_DATA, user, password);
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
