/*
 * Test helper that plugs a logging connector into the HomeGenieManager singleton and builds its
 * modules and groups. setUpManager() must run first, because it registers the "test" connection
 * that module() later looks up by the same service id. control() appends each command to the
 * static commands list and then passes it on, so tests can assert what the app sent. launch() and
 * tearDown() start the app and reset it between tests.
 */
package com.lorbefen.homegenieplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A connector the manager loads by class name; it logs "address command" for each module command. */
public class CommandLogConnector extends ServiceConnector {

	/**
	 * Static, so every instance the manager creates shares it, and it outlives a test until
	 * setUpManager() clears it. Example: Control.Toggle sent to a module at address "7" is logged
	 * as "7 Control.Toggle".
	 */
	public static final List<String> commands = Collections.synchronizedList(new ArrayList<>());

	public CommandLogConnector(Settings.ConnectorSettings settings) {
		super(settings);
	}

	@Override
	public void control(Module module, String command, RequestCallback requestCallback) {
		commands.add(module.Address + " " + command);
		super.control(module, command, requestCallback);
	}

	@Override
	public android.net.Uri getModuleIcon(Context context, Module module) {
		return null;
	}

	/** Configures the manager with an enabled connection of this class named "test". */
	public static HomeGenieManager setUpManager() {
		commands.clear();
		HomeGenieManager manager = HomeGenieManager.getInstance();
		manager.loadConfiguration(RuntimeEnvironment.getApplication());
		Settings.ConnectorSettings settings = new Settings.ConnectorSettings();
		settings.serviceId = "test";
		settings.name = "Test";
		settings.className = CommandLogConnector.class.getName();
		settings.set(SETTINGS_ENABLED, true);
		manager.getSettings().connectors.add(settings);
		// The connection is saved in the settings list and also added as a live connector;
		// module() fetches it later with getConnector("test").
		manager.addConnector(settings);
		return manager;
	}

	/** A module of the "test" connection, added to the manager and to the group (null for none). */
	public static Module module(String address, String name, String deviceType, Group group) {
		HomeGenieManager manager = HomeGenieManager.getInstance();
		Module m = new Module();
		m.Domain = "HomeAutomation.Test";
		m.Address = address;
		m.Name = name;
		m.DeviceType = deviceType;
		m.setProviderId("test");
		m.setConnector(manager.getConnector("test"));
		manager.getModules().add(m);
		if (group != null) group.Modules.add(m);
		return m;
	}

	public static Group group(String name) {
		Group g = new Group();
		g.Name = name;
		HomeGenieManager.getInstance().getGroups().add(g);
		return g;
	}

	/** Starts the app from the launcher and waits until the manager has resumed. */
	public static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = ScreenReport.follow(launcher);
		// Polls for at most 100 rounds while the manager is paused, each round a 50 ms sleep plus
		// 50 ms of main looper time. If the manager is still paused after that, the loop ends and
		// the activity is returned all the same.
		for (int i = 0; i < 100 && HomeGenieManager.getInstance().isPaused(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		// A last pause and 100 ms of looper time let work posted on resume run before the test
		// goes on.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return activity;
	}

	public static void tearDown() throws Exception {
		com.lorbefen.homegenieplus.server.StandIn.resetApp();
	}
}
