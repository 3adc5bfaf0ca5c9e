/*
 * Walks one server connection through the row menu of the Connections screen: disable, enable,
 * edit, backup to a file, delete, then restore from a picked file. rowAction finds the row by its
 * address text, taps it and clicks the named item in the latest popup window; idle runs the main
 * looper for a second after each tap so the menu and the list refresh. serverConnector reads the
 * HomeGenieServer from HomeGenieManager, the state the screen changes. The restore loop feeds a
 * tampered backup first, which must be refused, then the real one.
 */
package com.lorbefen.homegenieplus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.HomeGenieServer;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.SerializableSettings;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.ScreenReport;
import com.lorbefen.homegenieplus.SetupConnectionsActivity;
import com.lorbefen.homegenieplus.connectors.homegenie.ConfigureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.TimeUnit;


/** Job 4: the Connections screen lists the connection; disable, enable, edit, backup, delete, restore. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsScreenTest extends StandInTest {

	@Test
	public void listDisableEnableEditBackupDeleteRestore() throws Exception {
		server = StandIn.start("admin", "secret");
		// Added through the wizard with the event stream, not the websocket.
		StandIn.addServerAndRelaunch(server, false);
		String address = "127.0.0.1:" + server.getHttpPort();
		SetupConnectionsActivity setup = Robolectric.buildActivity(SetupConnectionsActivity.class).setup().get();
		idle();
		assertTrue(ScreenReport.visibleTexts(setup).toString(), ScreenReport.visibleTexts(setup).contains(address));
		// 8 modules: the whole example data, since addServerAndRelaunch leaves every module
		// checked.
		assertTrue(ScreenReport.visibleTexts(setup).contains("8 modules."));

		rowAction(setup, address, "Disable");
		assertTrue(ScreenReport.visibleTexts(setup).contains("disabled, 8 modules."));
		rowAction(setup, address, "Enable");
		assertTrue(ScreenReport.visibleTexts(setup).contains("8 modules."));

		rowAction(setup, address, "Edit");
		Activity edit = StandIn.next(setup);
		assertEquals(ConfigureActivity.class, edit.getClass());
		assertEquals(address, ((TextView) edit.findViewById(R.id.ip_address)).getText().toString());
		edit.finish();
		rowAction(setup, address, "Enable");

		setup.findViewById(R.id.setup_fab).performClick();
		idle();
		setup.findViewById(R.id.fab_menu_connectors_overlay).findViewById(R.id.action_backup).performClick();
		idle();
		// The backup action must write this file name into the app's files directory.
		File backup = new File(setup.getFilesDir(), "homegenie_backup.bin");
		assertTrue(backup.isFile());

		rowAction(setup, address, "Delete");
		AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Delete asks first; only the positive button removes the connection.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(!ScreenReport.visibleTexts(setup).contains(address));
		assertEquals(null, serverConnector());

		// restore from the add popup; a file that holds a class no backup has is refused
		File foreign = new File(setup.getFilesDir(), "foreign.bin");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(backup));
		     ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(foreign))) {
			// foreign holds the backup's first object read back, with a java.util.Random put under
			// the key other, written as its only object.
			out.writeObject(((SerializableSettings) in.readObject()).set("other", new java.util.Random()));
		}
		// foreign goes first: the connector must still be missing at the top of the next pass, and
		// only the real backup brings it back.
		for (File file : new File[]{foreign, backup}) {
			assertNull(serverConnector());
			setup.findViewById(R.id.setup_fab).performClick();
			idle();
			setup.findViewById(R.id.action_add).performClick();
			idle();
			while (shadowOf(setup).getNextStartedActivityForResult() != null) ;
			setup.findViewById(R.id.connection_add_popup).findViewById(R.id.action_restore).performClick();
			Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
			// the backup's type (as the download is registered) is one the picker offers
			assertTrue(picker.getType(), android.content.ClipDescription.compareMimeTypes("application/homegenie", picker.getType()));
			// Answers the picker with a file: URI of the chosen file, as if the user had picked
			// it.
			shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			idle();
		}
		ServiceConnector restored = serverConnector();
		assertNotNull(restored);
		assertEquals(address, restored.getAddress());
	}

	private static ServiceConnector serverConnector() {
		for (ServiceConnector c : HomeGenieManager.getInstance().getConnectors().values()) {
			if (c instanceof HomeGenieServer) return c;
		}
		return null;
	}

	/** Taps the connection's row and the action in the popup menu it opens. */
	private static void rowAction(Activity setup, String address, String action) {
		AddConnectionTest.rowWithText(setup.findViewById(R.id.connectors_list), address).performClick();
		idle();
		// The row menu is a PopupWindow; the latest one shown in the application is taken.
		PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = findList(popup.getContentView());
		for (int i = 0; i < items.getChildCount(); i++) {
			if (AddConnectionTest.findText(items.getChildAt(i), action) != null) {
				// The child index is passed as the item position, which matches while the list
				// shows its first item at the top; performItemClick runs the list's item click
				// listener as a tap would.
				items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no " + action + " in the row's menu");
	}

	private static ListView findList(View view) {
		// Depth-first search for the first ListView in the popup's content.
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void idle() {
		// Moves the main looper's clock on by one second and runs every task due by then.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}
}
