package com.lorbefen.homegenieplus.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.connectors.homegenie.ConfigureActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.ScreenReport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.server.AutomationServer;

/** Starts the automation server stand-in of stubs/ on 127.0.0.1 and waits for the app's work. */
public final class StandIn {

	/**
	 * A relative path, so tests must run with the project directory as the working directory.
	 */
	public static final File EXAMPLE_DATA = new File("stubs/standin/server/example-data.json");
	/** The websocket port the app's server connector uses. */
	public static final int APP_WEBSOCKET_PORT = 8188;

	private StandIn() {
	}

	/** The example data on a free HTTP port and a free websocket port. */
	public static AutomationServer start(String user, String password) throws Exception {
		// Port 0 for both lets the system pick free ports; the HTTP one is read back with
		// getHttpPort.
		return AutomationServer.start(0, 0, EXAMPLE_DATA, user, password);
	}

	/**
	 * The example data on a free HTTP port and the app's fixed websocket port; waits while another
	 * test run on this machine holds that port.
	 */
	public static AutomationServer startOnAppWebSocketPort(String user, String password) throws Exception {
		// Retries every 500 ms for up to 180 s while port 8188 is bound elsewhere; a bind error
		// after the deadline is rethrown.
		long deadline = System.currentTimeMillis() + 180000;
		while (true) {
			try {
				return AutomationServer.start(0, APP_WEBSOCKET_PORT, EXAMPLE_DATA, user, password);
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(500);
			}
		}
	}

	/** Ends what the app's screens left running: the manager and its connectors, Fresco. */
	public static void resetApp() throws Exception {
		HomeGenieManager.getInstance().dispose();
		Fresco.shutDown();
		// setBoolean on null shows frescoInitialized is static; clearing it lets the next test's
		// activity initialize Fresco again after shutDown.
		Field initialized = MainActivity.class.getDeclaredField("frescoInitialized");
		initialized.setAccessible(true);
		initialized.setBoolean(null, false);
	}

	/** Starts the app from the launcher and returns the screen it stays on. */
	public static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		// Resolves the app's launcher activity as the home screen would, then sets its component
		// so the intent is explicit.
		launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		return ScreenReport.follow(launcher);
	}

	/** Starts the activity the given one started last. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Robolectric only records startActivity; the activity is built from the intent's
		// component class and taken through setup (create, start, resume, visible).
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/**
	 * Adds the stand-in as a connection the way a user does (Connections → add → server, address,
	 * login, all modules, done) and returns the started app's next screen after a relaunch.
	 */
	public static Activity addServerAndRelaunch(AutomationServer server, boolean useWebSocket) throws Exception {
		Activity setup = launch();
		ConfigureActivity configure = AddConnectionTest.openServerWizard(setup);
		((CheckBox) configure.findViewById(R.id.use_websocket)).setChecked(useWebSocket);
		Dialog dialog = AddConnectionTest.connect(configure, "127.0.0.1:" + server.getHttpPort());
		waitFor("login form", () -> dialog.findViewById(R.id.container_login).getVisibility() == View.VISIBLE);
		((TextView) dialog.findViewById(R.id.password)).setText("secret");
		dialog.findViewById(R.id.login_ok).performClick();
		waitFor("module list", () -> configure.findViewById(R.id.done) != null);
		// Done with every module left checked.
		configure.findViewById(R.id.done).performClick();
		waitFor("wizard closed", configure::isFinishing);
		// A second launch, now with a saved connection, gives the screen the app opens with it.
		return launch();
	}

	/** A GET to the stand-in's API as any client would, as the user admin when it asks for one; returns the body. */
	public static String get(AutomationServer server, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + "/api/" + path).openConnection();
		// The header is sent with every request, whether or not the server asks for it.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
		try (java.io.InputStream in = connection.getInputStream()) {
			// A reply with an error status throws from getInputStream.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A change made on the server by another client: Modules.ParameterSet over plain HTTP. */
	public static void setOnServer(AutomationServer server, String domainAddress, String parameter, String value) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort()
				+ "/api/HomeAutomation.HomeGenie/Config/Modules.ParameterSet/" + domainAddress + "/" + parameter + "/" + value).openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
		// getResponseCode sends the request; any reply but 200 fails the test.
		if (connection.getResponseCode() != 200) throw new AssertionError("ParameterSet: " + connection.getResponseCode());
		connection.disconnect();
	}

	/** Waits until the app's enabled connections have their event stream or websocket up: a server event sent before is not replayed. */
	public static void waitForEvents() throws InterruptedException {
		// Disabled connectors are skipped; with no connectors the condition holds at once.
		waitFor("event channel", () -> HomeGenieManager.getInstance().getConnectors().values().stream().allMatch(c -> !c.isEnabled() || c.isConnected()));
	}

	/**
	 * Runs the main looper until the condition holds, its clock moving on as the wall clock does, so
	 * frames and the app's delayed tasks come due; fails after 90 s (a loaded machine is slow).
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 90000;
		while (true) {
			// idleFor moves the looper clock 20 ms and runs what is due; the sleep below lets the
			// same time pass for the app's background threads.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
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
