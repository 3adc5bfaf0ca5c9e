package com.lorbefen.homegenieplus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.HomeGenieServer;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.ScreenReport;
import com.lorbefen.homegenieplus.SetupConnectionsActivity;
import com.lorbefen.homegenieplus.connectors.homegenie.ConfigureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;


/** Job 1: Connections → add → server: address, 401 → login, module list, done → saved, groups become dashboards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddConnectionTest extends StandInTest {

	@Test
	public void addServerWithLoginSavesSelectedModulesAndGroups() throws Exception {
		server = StandIn.start("admin", "secret");
		Activity setup = StandIn.launch();
		// The launcher must stay on the Connections screen here, because openServerWizard taps
		// that screen's FAB.
		assertEquals(SetupConnectionsActivity.class, setup.getClass());

		ConfigureActivity configure = openServerWizard(setup);
		Dialog dialog = connect(configure, "127.0.0.1:" + server.getHttpPort());
		StandIn.waitFor("login form", () -> dialog.findViewById(R.id.container_login).getVisibility() == View.VISIBLE);
		((TextView) dialog.findViewById(R.id.password)).setText("wrong");
		dialog.findViewById(R.id.login_ok).performClick();
		// After the rejected password the form must be shown again, and its user field must read
		// admin.
		StandIn.waitFor("login form again", () -> dialog.findViewById(R.id.container_login).getVisibility() == View.VISIBLE);
		assertEquals("admin", ((TextView) dialog.findViewById(R.id.username)).getText().toString());
		((TextView) dialog.findViewById(R.id.password)).setText("secret");
		dialog.findViewById(R.id.login_ok).performClick();

		StandIn.waitFor("module list", () -> configure.findViewById(R.id.done) != null);
		ScreenReport.print(configure, "add-connection-modules");
		List<String> texts = ScreenReport.visibleTexts(configure);
		assertTrue(texts.toString(), texts.contains("Living Room") && texts.contains("Sofa Lamp") && texts.contains("Hall Light"));
		// leave one module out
		View sensorRow = rowWithText(configure.findViewById(R.id.modules), "Hall Sensor");
		// One tap on the row must leave its checkbox unchecked, so Hall Sensor is not saved.
		sensorRow.performClick();
		assertTrue(!((CheckBox) sensorRow.findViewById(R.id.checkbox)).isChecked());
		configure.findViewById(R.id.done).performClick();
		StandIn.waitFor("wizard closed", configure::isFinishing);

		HomeGenieManager manager = HomeGenieManager.getInstance();
		ServiceConnector connector = null;
		// connector ends as the last HomeGenieServer met in the map.
		for (ServiceConnector c : manager.getConnectors().values()) {
			if (c instanceof HomeGenieServer) connector = c;
		}
		assertEquals("127.0.0.1:" + server.getHttpPort(), connector.getSettings().getString(HomeGenieServer.SERVER_ADDRESS));
		// The password kept must be the second one typed, not the rejected one.
		assertEquals("secret", connector.getSettings().getString(HomeGenieServer.SERVER_PASSWORD));
		assertTrue(connector.isEnabled());
		List<String> names = new ArrayList<>();
		for (Module m : manager.getModules()) names.add(m.Name);
		// The example data has eight modules (the rotation test saves all eight); leaving Hall
		// Sensor out gives 7.
		assertEquals(7, names.size());
		assertTrue(names.toString(), !names.contains("Hall Sensor") && names.contains("Garden Pump"));
		List<String> dashboards = new ArrayList<>();
		for (Group g : manager.getActiveDashboards()) dashboards.add(g.Name);
		// Living Room and Utilities are groups of the example data; each must have become an
		// active dashboard.
		assertTrue(dashboards.toString(), dashboards.contains("Living Room") && dashboards.contains("Utilities"));
	}

	@Test
	public void wizardGoesOnAfterRotationOnEitherStep() throws Exception {
		// No user or password, so connect leads straight to the module list with no login form.
		server = StandIn.start(null, null);
		StandIn.launch();
		ActivityController<ConfigureActivity> wizard = Robolectric.buildActivity(ConfigureActivity.class).setup();
		// Recreating before connecting checks that the address step survives a configuration
		// change.
		wizard.recreate();
		connect(wizard.get(), "127.0.0.1:" + server.getHttpPort());
		StandIn.waitFor("module list", () -> wizard.get().findViewById(R.id.done) != null);
		// Recreating while the module list shows; the new instance must show the list again and
		// keep every module selected.
		wizard.recreate();
		StandIn.waitFor("module list again", () -> ScreenReport.visibleTexts(wizard.get()).contains("Sofa Lamp"));
		wizard.get().findViewById(R.id.done).performClick();
		StandIn.waitFor("wizard closed", wizard.get()::isFinishing);
		// 8 is every module of the example data, since none was unchecked.
		assertEquals(8, HomeGenieManager.getInstance().getModules().size());
	}

	@Test
	public void unreachableServerShowsConnectionFailed() throws Exception {
		Activity setup = StandIn.launch();
		ConfigureActivity configure = openServerWizard(setup);
		// a loopback port nothing listens on
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		// Port 0 lets the system pick a free port; closing the socket leaves a port that refuses
		// connections.
		int port = closed.getLocalPort();
		closed.close();
		connect(configure, "127.0.0.1:" + port);
		StandIn.waitFor("failure message", () -> ScreenReport.visibleTexts(configure).contains("Connection failed!"));
		// The connect button must be enabled again so the user can retry.
		assertTrue(configure.findViewById(R.id.button_confirm).isEnabled());
		// size - 1 == 0: the manager must hold exactly one connector after the failed attempt.
		assertEquals(0, HomeGenieManager.getInstance().getConnectors().size() - 1);
	}

	/** Connections screen: FAB → add → the server entry; returns the wizard it opens. */
	static ConfigureActivity openServerWizard(Activity setup) throws Exception {
		// Each tap opens a menu or popup; idling the main looper for one second lets it lay out
		// before the next view is looked up.
		setup.findViewById(R.id.setup_fab).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		setup.findViewById(R.id.action_add).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		setup.findViewById(R.id.action_connector_homegenie).performClick();
		// Robolectric only records the started activity; StandIn.next builds and sets it up.
		return (ConfigureActivity) StandIn.next(setup);
	}

	/** Types the address and taps connect; returns the connect dialog. */
	static Dialog connect(ConfigureActivity configure, String address) throws Exception {
		((TextView) configure.findViewById(R.id.ip_address)).setText(address);
		configure.findViewById(R.id.button_confirm).performClick();
		// getLatestDialog stays null until a dialog is shown; the connect dialog must be the last
		// one shown.
		StandIn.waitFor("connect dialog", () -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	/** The view a user taps to act on the row that shows the text. */
	static View rowWithText(View root, String text) {
		View view = findText(root, text);
		while (view != null && !view.hasOnClickListeners()) view = (View) view.getParent();
		return view;
	}

	static View findText(View view, String text) {
		// Depth-first search for a TextView whose text equals the string exactly; the first match
		// in child order wins, null if none.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
