package com.lorbefen.homegenieplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.UpnpMediaController;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenieplus.utility.bluetooth.SerialService;
import com.lorbefen.homegenieplus.utility.bluetooth.ble.BLESerialService;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.standin.MediaRendererDevice;
import org.fourthline.cling.standin.MediaServerDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** UPnP discovery and media: discovery screen, media connection, browsing a server, a renderer card. */
@RunWith(RobolectricTestRunner.class)
public class UpnpMediaTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Registry registry = AndroidUpnpServiceImpl.getSharedRegistry();

	/** Robolectric binds a service only to a binder registered for its intent: each service's own. */
	@Before
	public void bindServices() {
		for (Class<? extends Service> type : List.of(AndroidUpnpServiceImpl.class, SerialService.class, BLESerialService.class)) {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
					new ComponentName(app, type), Robolectric.setupService(type).onBind(new Intent(app, type)));
		}
	}

	@After
	public void tearDown() {
		for (RemoteDevice device : registry.getRemoteDevices())
			registry.removeDevice(device);
		HomeGenieManager.getInstance().dispose();
		Fresco.shutDown();
	}

	private static RemoteDevice device(String name, String model, String description, String presentation, String udn, String... services) throws Exception {
		RemoteService[] list = new RemoteService[services.length];
		for (int i = 0; i < services.length; i++)
			list[i] = new RemoteService(new ServiceType("schemas-upnp-org", services[i], 1), new ServiceId("upnp-org", services[i]));
		return new RemoteDevice(new RemoteDeviceIdentity(new UDN(udn), new URL("http://127.0.0.1:5000/" + udn + ".xml")),
				new DeviceType("schemas-upnp-org", "Basic", 1),
				new DeviceDetails(name, new ModelDetails(model, description), presentation == null ? null : URI.create(presentation)), list);
	}

	private File mediaFolder() throws Exception {
		File root = folder.newFolder("media");
		new File(root, "Movies").mkdir();
		new File(root, "Movies/Big Buck Bunny.mp4").createNewFile();
		new File(root, "Empty").mkdir();
		new File(root, "song.mp3").createNewFile();
		return root;
	}

	private static void idle() {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			try { Thread.sleep(100); } catch (InterruptedException ignored) { }
		}
	}

	/** Starts the app as the launcher does and follows the activities it starts; returns the last one's controller. */
	private static ActivityController<? extends Activity> launchApp() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(next, 0);
		next.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		ActivityController<? extends Activity> controller = null;
		while (next != null && next.getComponent() != null) {
			controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			idle();
			next = shadowOf(controller.get()).getNextStartedActivity();
		}
		return controller;
	}

	@Test
	public void discoveryListsTypesAndAddsSelectedConnections() throws Exception {
		registry.addDevice(device("HomeGenie: Home", "HomeGenie", "Automation server", "http://127.0.0.1:8080", "hg-1"));
		registry.addDevice(device("HomeGenie:mini Kitchen", "HomeGenie Mini", "Mini device", "http://127.0.0.1:8081", "mini-1"));
		registry.addDevice(new MediaServerDevice("Media Library", "server-1", mediaFolder()));
		registry.addDevice(device("Router", "Gateway", "Internet gateway", "http://127.0.0.1:8082", "router-1", "WANIPConnection"));

		ActivityController<? extends Activity> connections = launchApp();
		assertEquals(SetupConnectionsActivity.class, connections.get().getClass());
		connections.get().findViewById(R.id.action_discovery).performClick();
		Intent next = shadowOf(connections.get()).getNextStartedActivity();
		Activity discovery = Robolectric.buildActivity(SetupDiscoveryActivity.class, next).setup().get();
		idle();
		ScreenReport.print(discovery, "discovery");

		ListView list = discovery.findViewById(R.id.services);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.name)).getText() + " | " + ((TextView) row.findViewById(R.id.address)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.description)).getText() + " | " + row.getAlpha());
			if (row.getAlpha() == 1f)
				row.performClick();
		}
		assertEquals(new java.util.HashSet<>(List.of("HomeGenie: Home | http://127.0.0.1:8080 | Automation server | 1.0",
				"HomeGenie:mini Kitchen | http://127.0.0.1:8081 | Mini device | 1.0",
				"Media Library | 127.0.0.1 | Media server of media | 1.0",
				"Router | http://127.0.0.1:8082 | Internet gateway | 0.5")), new java.util.HashSet<>(rows));
		discovery.findViewById(R.id.done).performClick();
		assertTrue(discovery.isFinishing());

		// Back on Connections, each new connection's editor opens in turn.
		List<String> editors = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			connections.pause().resume();
			idle();
			Intent editor = shadowOf(connections.get()).getNextStartedActivity();
			editors.add(editor.getComponent().getClassName());
		}
		System.out.println("Editors: " + editors);
		assertTrue(editors.toString(), editors.contains(com.lorbefen.homegenieplus.connectors.upnp.mediaserver.ConfigureActivity.class.getName()));
		assertEquals(3, new java.util.HashSet<>(editors).size());
		assertEquals(4, HomeGenieManager.getInstance().getConnectors().size()); // the local one and the three new
	}
}
