/*
 * Opens the Details panel of the Sofa Lamp card on a dashboard connected to a local server, checks
 * the domain, address, type and connector address shown, then renames the module and expects the
 * card to follow. server is inherited from StandInTest and is started through Panels.
 */
package com.lorbefen.homegenieplus.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.server.StandIn;
import com.lorbefen.homegenieplus.server.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Job 1: card options → details: connector, domain, address, type; a committed new name shows on the card. */
@RunWith(RobolectricTestRunner.class)
public class ModuleOptionsPanelTest extends StandInTest {

	@Test
	public void detailsShowModuleAndRenameReachesTheCard() throws Exception {
		server = Panels.startServer();
		MainActivity main = Panels.connectAndOpenDashboard(server.getHttpPort());
		Dialog dialog = Panels.openPanel(main, "Sofa Lamp", "Details");

		assertEquals("HomeAutomation.PhilipsHue", ((TextView) dialog.findViewById(R.id.module_domain)).getText().toString());
		assertEquals("1", ((TextView) dialog.findViewById(R.id.module_address)).getText().toString());
		assertEquals("Color", ((TextView) dialog.findViewById(R.id.module_type)).getText().toString());
		// The connector address appears in parentheses with the server's live port.
		assertEquals("(127.0.0.1:" + server.getHttpPort() + ")", ((TextView) dialog.findViewById(R.id.module_connector_address)).getText().toString());
		EditText name = dialog.findViewById(R.id.edit_name);
		assertEquals("Sofa Lamp", name.getText().toString());

		// The new name is typed while the field has focus and is committed when focus leaves; the
		// card is polled because it changes only after the dialog closes.
		name.requestFocus();
		name.setText("Reading Lamp");
		name.clearFocus();
		dialog.dismiss();
		StandIn.waitFor("renamed card", () -> Panels.findText(main.getWindow().getDecorView(), "Reading Lamp") != null);
		assertTrue(Panels.findText(main.getWindow().getDecorView(), "Sofa Lamp") == null);
	}
}
