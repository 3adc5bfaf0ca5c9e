/*
 * Drives the Bluetooth setup of an HG-Mini end to end under Robolectric. openDiscovery walks from
 * the connections screen to the discovery activity, found broadcasts a device with a chosen name,
 * and configure fills and submits the tagged configuration dialog. Over classic Bluetooth, the
 * lines the app sends are read from the RFCOMM socket that the RecordingDevice shadow keeps. Over
 * BLE, uart adds a service to the GATT link and records each characteristic write. Every test
 * relies on setUp having granted the Bluetooth permissions, enabled the adapter and registered
 * binders for both serial services before discovery opens.
 */
package com.lorbefen.homegenieplus.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.SetupDiscoveryActivity;
import com.lorbefen.homegenieplus.server.StandIn;
import com.lorbefen.homegenieplus.utility.bluetooth.SerialService;
import com.lorbefen.homegenieplus.utility.bluetooth.ble.BLESerialService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Job 3: discovery finds an HG-Mini over Bluetooth, the dialog asks for name and Wi-Fi, the device receives the lines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MiniBluetoothTest.RecordingDevice.class)
public class MiniBluetoothTest {

	/** Robolectric's device, keeping the RFCOMM sockets the app opens so a test reads what the device receives. */
	@Implements(BluetoothDevice.class)
	public static class RecordingDevice extends ShadowBluetoothDevice {
		/**
		 * Static, so it outlives each test; setUp clears it, and the classic test takes the first
		 * socket as the app's. Copy-on-write lets the test read the list while the app adds to it.
		 */
		static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// The socket from Robolectric's shadow is kept and returned unchanged, so the app's
			// writes land in the output-stream sink that the classic test reads.
			BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
			sockets.add(socket);
			return socket;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The JVM-wide default zone is captured when the test instance is built, so tearDown can put
	 * it back after a test installs its own zone.
	 */
	private final TimeZone defaultZone = TimeZone.getDefault();
	private ActivityController<SetupDiscoveryActivity> discovery;

	@Before
	public void setUp() throws Exception {
		RecordingDevice.sockets.clear();
		// Granted and enabled before any activity starts, so discovery sees them from its first
		// lifecycle call.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the two serial services the discovery screen binds
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SerialService.class),
				new ComponentName(app, SerialService.class), Robolectric.setupService(SerialService.class).onBind(null));
		// Each mapping makes bindService with exactly this intent answer with the binder of a
		// service set up by Robolectric, instead of failing to bind.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLESerialService.class),
				new ComponentName(app, BLESerialService.class), Robolectric.setupService(BLESerialService.class).onBind(null));
	}

	@After
	public void tearDown() throws Exception {
		// TimeZone.setDefault is global to the JVM, so a zone left behind would change the time
		// and offset lines seen by later tests.
		TimeZone.setDefault(defaultZone);
		StandIn.resetApp();
	}

	@Test
	public void classicHgMiniReceivesNameWifiTimeAndReset() throws Exception {
		// a zone with summer time, which is not in force now: the offset sent is the standard one
		SimpleTimeZone rome = new SimpleTimeZone(3600000, "Europe/Rome", Calendar.MARCH, -1, Calendar.SUNDAY, 3600000, Calendar.OCTOBER, -1, Calendar.SUNDAY, 3600000);
		// The summer-time rules start only in 2100, so the raw offset applies now: 3600000 ms
		// divided by 60000 gives the 60 minutes expected in the zone-offset line.
		rome.setStartYear(2100);
		TimeZone.setDefault(rome);
		openDiscovery();
		BluetoothDevice device = found("HG-Mini");
		configure("Porch-Mini", "HomeNet", "pw123");

		// The socket appears once the app connects after the configure tap; the next poll then
		// reads the sink until the gathered text ends with the reset line.
		StandIn.waitFor("socket", () -> !RecordingDevice.sockets.isEmpty());
		InputStream sink = shadowOf(RecordingDevice.sockets.get(0)).getOutputStreamSink();
		StringBuilder received = new StringBuilder();
		// Each poll appends only the bytes available at that moment to the same builder, so text
		// arriving in pieces adds up across calls.
		StandIn.waitFor("#RESET", () -> read(sink, received).endsWith("#RESET\n"));
		String[] lines = received.toString().split("\n");
		assertEquals("#CONFIG:device-name Porch-Mini", lines[0]);
		assertEquals("#CONFIG:wifi-ssid HomeNet", lines[1]);
		assertEquals("#CONFIG:wifi-password pw123", lines[2]);
		// The text after the prefix is parsed as milliseconds and must lie within 60000 ms of the
		// test's own clock.
		assertTrue(lines[3], Math.abs(Long.parseLong(lines[3].substring("#CONFIG:system-time ".length())) - System.currentTimeMillis()) < 60000);
		assertEquals("#CONFIG:system-zone-id Europe/Rome", lines[4]);
		assertEquals("#CONFIG:system-zone-offset 60", lines[5]);
		// Six configuration lines and the final #RESET make seven.
		assertEquals(7, lines.length);
		assertEquals(device.getAddress(), ((TextView) dialog().getView().findViewById(R.id.device_address)).getText().toString());
	}

	@Test
	public void otherDevicesAreIgnoredAndDiscoveryListensAgainAfterAPause() throws Exception {
		openDiscovery();
		found("JBL Speaker");
		// A device named JBL Speaker opens no configuration dialog, so no fragment carries the tag
		// and dialog returns null.
		assertNull(dialog());
		// After a pause and a resume, the activity must still receive found broadcasts; this time
		// the HG-Mini-LE name opens the dialog.
		discovery.pause().resume();
		found("HG-Mini-LE");
		assertTrue(dialog().getView().findViewById(R.id.button_configure).getVisibility() == View.VISIBLE);
	}

	@Test
	public void bleConnectErrorReachesTheScreenAndASecondTryConfiguresTheDevice() throws Exception {
		openDiscovery();
		BluetoothDevice device = found("HG-Mini-LE");
		configure("Garden", "HomeNet", "pw123");
		// The first connection's GATT object. found always uses the same address, so later
		// attempts add to this same device's list.
		BluetoothGatt first = shadowOf(device).getBluetoothGatts().get(0);
		// Status 133 is not GATT_SUCCESS, so the change is a failed connection; the test then
		// waits until the app closes that link.
		shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		StandIn.waitFor("link closed after the error", () -> shadowOf(first).isClosed());

		// the user leaves and comes back: discovery finds the device again
		dialog().dismissAllowingStateLoss();
		discovery.pause().resume();
		found("HG-Mini-LE");
		configure("Garden", "HomeNet", "pw123");
		// Index 1 is the link opened by the second configure tap.
		BluetoothGatt second = shadowOf(device).getBluetoothGatts().get(1);
		StringBuilder received = new StringBuilder();
		// The service and the recording callback must be in place before the connected state is
		// simulated, so the app finds the service and its writes are captured.
		uart(second, received);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		StandIn.waitFor("#RESET", () -> received.toString().endsWith("#RESET\n"));
		String[] lines = received.toString().split("\n");
		assertEquals("#CONFIG:device-name Garden", lines[0]);
		assertEquals("#CONFIG:wifi-password pw123", lines[2]);
		// Five lines over BLE, beginning with the name and ending with #RESET.
		assertEquals(5, lines.length);
	}

	/** Connections → FAB → discovery. */
	private void openDiscovery() throws Exception {
		Activity setup = StandIn.launch();
		setup.findViewById(R.id.setup_fab).performClick();
		// Advances the main looper by one second so the work posted by the FAB click has run
		// before action_discovery is looked up.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		setup.findViewById(R.id.action_discovery).performClick();
		// The discovery activity is built from the intent the setup screen actually started, so it
		// gets the same extras the app passes.
		discovery = Robolectric.buildActivity(SetupDiscoveryActivity.class, shadowOf(setup).getNextStartedActivity()).setup();
	}

	/** Bluetooth discovery reports a device with this name. */
	private BluetoothDevice found(String name) {
		// Always the same address, so repeated calls return a device whose shadow keeps the
		// earlier GATT connections.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Delivers the broadcast on the main looper so any dialog is shown before the caller looks
		// for it.
		ShadowLooper.idleMainLooper();
		return device;
	}

	private DialogFragment dialog() {
		// Null when no fragment with this tag has been added, as when a device is ignored.
		return (DialogFragment) discovery.get().getSupportFragmentManager().findFragmentByTag("hg-mini-config");
	}

	/** Types name, Wi-Fi network and password in the dialog and taps configure. */
	private void configure(String name, String ssid, String password) {
		View form = dialog().getView();
		((TextView) form.findViewById(R.id.device_name)).setText(name);
		((TextView) form.findViewById(R.id.wifi_ssid)).setText(ssid);
		((TextView) form.findViewById(R.id.wifi_password)).setText(password);
		form.findViewById(R.id.button_configure).performClick();
		// Runs what the click posted to the main looper before the caller looks at sockets or GATT
		// links.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads only what is already buffered, so it never blocks; each byte becomes one char. Returns
	 * all the text gathered so far, not just the new part.
	 */
	private static String read(InputStream in, StringBuilder into) {
		try {
			while (in.available() > 0) into.append((char) in.read());
		} catch (IOException e) {
			// Turns a stream failure into a test failure, since the polling lambda cannot throw
			// checked exceptions.
			throw new AssertionError(e);
		}
		return into.toString();
	}

	/** Gives the link a UART service (a write and a notify characteristic) and collects what the app writes to it. */
	private static void uart(BluetoothGatt gatt, StringBuilder received) {
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// The standard client characteristic configuration descriptor on tx, so the app can switch
		// on notifications for it.
		tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(tx);
		// The app's own callback, captured before it is replaced so that every event can be passed
		// on to it.
		BluetoothGattCallback socket = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { socket.onConnectionStateChange(g, status, state); }
			@Override public void onServicesDiscovered(BluetoothGatt g, int status) { socket.onServicesDiscovered(g, status); }
			@Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { socket.onDescriptorWrite(g, d, status); }
			@Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// The written bytes are recorded first and the call is then forwarded, so the app
				// still sees each write complete.
				received.append(new String(c.getValue()));
				socket.onCharacteristicWrite(g, c, status);
			}
		});
	}
}
