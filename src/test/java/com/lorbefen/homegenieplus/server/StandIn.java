package com.lorbefen.homegenieplus.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.ScreenReport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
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

	/** Ends what the app's screens left running: the manager and its connectors, Fresco. */
	public static void resetApp() throws Exception {
		HomeGenieManager.getInstance().dispose();
		Fresco.shutDown();
		Field initialized = MainActivity.class.getDeclaredField("frescoInitialized");
		initialized.setAccessible(true);
		initialized.setBoolean(null, false);
	}

	/** Starts the app from the launcher and returns the screen it stays on. */
	public static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		return ScreenReport.follow(launcher);
	}

	/** Starts the activity the given one started last. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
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
