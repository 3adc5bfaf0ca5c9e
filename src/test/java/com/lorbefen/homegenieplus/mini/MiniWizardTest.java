/*
 * Checks the HomeGenie Mini wizard and connector against a local automation server loaded with the
 * Mini's data. startDevice starts that server with optional credentials and retries while the
 * app's fixed websocket port is taken. tearDown stops the server, restores the default time zone
 * and resets the app. The first test walks the wizard through its login, device and modules steps
 * and then controls a module from the dashboard. The others check a saved Mini in the connections
 * list, rebuilding the wizard on each step, and the empty-name rule on the device step.
 */
package com.lorbefen.homegenieplus.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.HomeGenieMini;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.ScreenReport;
import com.lorbefen.homegenieplus.SetupConnectionsActivity;
import com.lorbefen.homegenieplus.connectors.homegeniemini.ConfigureActivity;
import com.lorbefen.homegenieplus.server.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import standin.server.AutomationServer;

/** Jobs 1 and 2: the Mini wizard (connection, device, modules) and the Mini connector in the connections list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiniWizardTest {

	/**
	 * Resolved against the working directory of the test run.
	 */
	static final File MINI_DATA = new File("stubs/standin/server/mini-data.json");
	private final TimeZone defaultZone = TimeZone.getDefault();
	/**
	 * Set by each test and stopped in tearDown; it stays null if startDevice threw.
	 */
	private AutomationServer device;

	@After
	public void tearDown() throws Exception {
		TimeZone.setDefault(defaultZone);
		StandIn.resetApp();
		if (device != null) device.stop();
	}

	@Test
	public void addMiniConfiguresTheDeviceAndPutsItsModulesOnALiveDashboard() throws Exception {
		// The picker later returns Europe/Rome, which differs from the UTC the device reports, so
		// the test can tell the shown zone from the chosen one.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		// The device requires this login, so the wizard has to pass through the login form.
		device = startDevice("admin", "secret");
		Activity setup = StandIn.launch();
		setup.findViewById(R.id.setup_fab).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		setup.findViewById(R.id.action_add).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		setup.findViewById(R.id.action_connector_homegenie_mini).performClick();
		ConfigureActivity configure = (ConfigureActivity) StandIn.next(setup);

		// connection step: the device asks for a login
		((TextView) configure.findViewById(R.id.ip_address)).setText("127.0.0.1:" + device.getHttpPort());
		configure.findViewById(R.id.button_confirm).performClick();
		StandIn.waitFor("connect dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		StandIn.waitFor("login form", () -> dialog.findViewById(R.id.container_login).getVisibility() == View.VISIBLE);
		((TextView) dialog.findViewById(R.id.password)).setText("wrong");
		dialog.findViewById(R.id.login_ok).performClick();
		// A wrong password brings the login form back, and the device step has not been built yet,
		// so device_name is absent.
		StandIn.waitFor("login form again", () -> dialog.findViewById(R.id.container_login).getVisibility() == View.VISIBLE);
		assertEquals(null, configure.findViewById(R.id.device_name));
		((TextView) dialog.findViewById(R.id.password)).setText("secret");
		dialog.findViewById(R.id.login_ok).performClick();

		// device step: the device's own time zone is shown, then name and location are set
		StandIn.waitFor("device step", () -> configure.findViewById(R.id.device_name) != null
				&& "UTC".equals(((TextView) configure.findViewById(R.id.location_name)).getText().toString()));
		ScreenReport.print(configure, "mini-device-step");
		((TextView) configure.findViewById(R.id.device_name)).setText("Porch Mini");
		configure.findViewById(R.id.location_name).performClick();
		Activity picker = StandIn.next(configure);
		// Robolectric does not route the picker's result back on its own, so it is handed to the
		// wizard together with the request intent and the picker's result code and data.
		shadowOf(configure).receiveResult(shadowOf(configure).getNextStartedActivityForResult().intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Europe/Rome", ((TextView) configure.findViewById(R.id.location_name)).getText().toString());
		configure.findViewById(R.id.button_confirm).performClick();

		// modules step: the supported modules, all selected
		StandIn.waitFor("module list", () -> configure.findViewById(R.id.done) != null);
		List<String> texts = ScreenReport.visibleTexts(configure);
		// Only supported modules are offered: the two Porch modules appear and Status LED does
		// not.
		assertTrue(texts.toString(), texts.contains("Porch Light") && texts.contains("Porch Sensor") && !texts.contains("Status LED"));
		configure.findViewById(R.id.done).performClick();
		StandIn.waitFor("wizard closed", configure::isFinishing);

		// Reading the device's own configuration confirms that the picked zone was sent to it, not
		// only shown.
		String info = StandIn.get(device, "HomeAutomation.HomeGenie/Config/System.Configure/System.Info");
		assertTrue(info, info.contains("\"TimeZoneId\":\"Europe/Rome\""));
		HomeGenieManager manager = HomeGenieManager.getInstance();
		Module gate = null;
		// If no module is named Gate Opener, gate stays null and the next assertion throws.
		for (Module m : manager.getModules()) if ("Gate Opener".equals(m.Name)) gate = m;
		assertTrue(gate.getConnector() instanceof HomeGenieMini);
		assertEquals("Porch Mini", gate.getConnector().getSettings().name);
		// the Mini's own modules (the manager's list also holds the local programs' modules once they are listed)
		assertEquals(3, gate.getConnector().getModules().size());
		List<String> dashboards = new ArrayList<>();
		for (Group g : manager.getActiveDashboards()) dashboards.add(g.Name);
		// The Porch group must be among the active dashboards once the wizard has closed.
		assertTrue(dashboards.toString(), dashboards.contains("Porch"));

		// on the dashboard, live and controllable: a command reaches the device and its event comes back
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.waitFor("dashboard", () -> ScreenReport.visibleTexts(main).contains("Gate Opener"));
		ScreenReport.print(main, "mini-dashboard");
		// A final copy for the polling lambda, since gate is reassigned in the loop and cannot be
		// captured.
		Module gateModule = gate;
		// The callbacks are empty; the result is judged first by the module's level turning to 1
		// through the device's event, then by the device's own record of D6.
		gate.control("Control.On", new RequestCallback() {
			@Override public void onRequestSuccess(RequestResult result) { }
			@Override public void onRequestError(RequestResult result) { }
		});
		StandIn.waitFor("gate on", () -> "1".equals(gateModule.getParameter("Status.Level").Value));
		assertTrue(StandIn.get(device, "HomeAutomation.HomeGenie/Config/Modules.Get/HomeAutomation.GPIO/D6").contains("\"Value\":\"1\""));
	}

	@Test
	public void savedMiniIsListedWithItsLogoAndOpensItsOwnWizard() throws Exception {
		device = startDevice(null, null);
		StandIn.launch();
		// a Mini connection as settings alone: the connector is built from its class name
		Settings.ConnectorSettings settings = new Settings.ConnectorSettings();
		settings.name = "Garage Mini";
		// The manager builds the connector from this class name when the settings are saved.
		settings.className = HomeGenieMini.class.getCanonicalName();
		settings.set("SERVER_ADDRESS", "127.0.0.1:" + device.getHttpPort()).set("SERVER_USE_WEBSOCKET", true);
		Module light = new Module();
		light.Name = "Porch Light";
		light.Domain = "HomeAutomation.GPIO";
		light.Address = "D5";
		light.DeviceType = "Light";
		// The module's provider id and the settings' service id are both mini-1, which ties the
		// module to this connection; the same id then finds the connector.
		light.setProviderId(settings.serviceId = "mini-1");
		ArrayList<Module> modules = new ArrayList<>();
		modules.add(light);
		HomeGenieManager.getInstance().saveConnector(settings, new ArrayList<>(), modules);
		ServiceConnector connector = HomeGenieManager.getInstance().getConnector("mini-1");
		assertEquals("homegeniemini", connector.getCommonName());

		SetupConnectionsActivity setup = Robolectric.buildActivity(SetupConnectionsActivity.class).setup().get();
		ListView list = setup.findViewById(R.id.connectors_list);
		View row = null;
		// The row is matched by title among the list's laid-out children; if it is missing, row
		// stays null and the logo check throws.
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("Garage Mini".equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) row = list.getChildAt(i);
		}
		// The logo's drawable must have been created from the Mini's own resource.
		assertEquals(R.drawable.homegenie_mini_esp, shadowOf(((ImageView) row.findViewById(R.id.logo_image)).getDrawable()).getCreatedFromResId());
		row.performClick();
		ShadowLooper.idleMainLooper();
		// the row's menu: Edit
		View edit = findText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Edit");
		// Climbs from the Edit text to the direct child of the popup's list, because
		// performItemClick needs that row view and its position.
		View item = edit;
		while (!(item.getParent() instanceof ListView)) item = (View) item.getParent();
		ListView menu = (ListView) item.getParent();
		menu.performItemClick(item, menu.getPositionForView(item), 0);

		// the editor of its own kind connects at once and reaches the device step
		ConfigureActivity configure = (ConfigureActivity) StandIn.next(setup);
		// Opened with saved settings, the wizard connects without input and shows the device step
		// holding the saved name.
		StandIn.waitFor("device step", () -> configure.findViewById(R.id.device_name) != null);
		assertEquals("Garage Mini", ((TextView) configure.findViewById(R.id.device_name)).getText().toString());
	}

	@Test
	public void wizardGoesOnAfterRotationOnEveryStep() throws Exception {
		device = startDevice(null, null);
		StandIn.launch();
		// recreate rebuilds the activity as a rotation would. It runs before any input, on the
		// device step, on the modules step, and again after going back, and the wizard must keep
		// its step and connection each time.
		ActivityController<ConfigureActivity> wizard = Robolectric.buildActivity(ConfigureActivity.class).setup();
		wizard.recreate();
		((TextView) wizard.get().findViewById(R.id.ip_address)).setText("127.0.0.1:" + device.getHttpPort());
		wizard.get().findViewById(R.id.button_confirm).performClick();
		StandIn.waitFor("device step", () -> wizard.get().findViewById(R.id.device_name) != null);
		wizard.recreate();
		wizard.get().findViewById(R.id.button_confirm).performClick();
		StandIn.waitFor("module list", () -> wizard.get().findViewById(R.id.done) != null);
		wizard.recreate();
		// back to the device step, rotated again, and on to the modules
		wizard.get().onBackPressed();
		// Back from the modules step returns to the device step, where done is absent.
		StandIn.waitFor("device step again", () -> wizard.get().findViewById(R.id.done) == null);
		wizard.recreate();
		wizard.get().findViewById(R.id.button_confirm).performClick();
		StandIn.waitFor("module list again", () -> ScreenReport.visibleTexts(wizard.get()).contains("Porch Light"));
	}

	@Test
	public void deviceStepRefusesAnEmptyName() throws Exception {
		device = startDevice(null, null);
		StandIn.launch();
		Settings.ConnectorSettings settings = new Settings.ConnectorSettings();
		settings.name = "Garage Mini";
		settings.set("SERVER_ADDRESS", "127.0.0.1:" + device.getHttpPort());
		// With settings passed in the "settings" extra, the wizard reaches the device step with no
		// address typed.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigureActivity.class).putExtra("settings", settings);
		ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
		StandIn.waitFor("device step", () -> configure.findViewById(R.id.device_name) != null);
		TextView name = configure.findViewById(R.id.device_name);
		name.setText("");
		// Clearing the name sets this error on the field and disables confirm, so an empty name
		// cannot be submitted.
		assertEquals("Enter at least one character.", String.valueOf(name.getError()));
		assertFalse(configure.findViewById(R.id.button_confirm).isEnabled());
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals the given text exactly,
	 * or null. The loop ends at once for views that are not groups.
	 */
	static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The stand-in with the Mini's data; the app's websocket port may be held a while by another run on this machine. */
	static AutomationServer startDevice(String user, String password) throws Exception {
		// Attempts 0 to 30 make 31 tries with up to 30 pauses of 5 s, about 150 s of waiting,
		// before the last BindException is rethrown.
		for (int attempt = 0; ; attempt++) {
			try {
				// HTTP is given port 0 and is then read back with getHttpPort; the websocket uses
				// the app's fixed port, which is why binding can fail.
				return AutomationServer.start(0, StandIn.APP_WEBSOCKET_PORT, MINI_DATA, user, password);
			} catch (java.net.BindException e) {
				if (attempt == 30) throw e;
				Thread.sleep(5000);
			}
		}
	}
}
