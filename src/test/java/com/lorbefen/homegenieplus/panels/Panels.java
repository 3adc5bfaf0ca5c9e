/*
 * Test helpers that take the app from first launch through the connection wizard to a MainActivity
 * showing the server's modules, then open a card's panel through its options popup. Popups are
 * found by reflecting into WindowManagerGlobal's window roots and searching them for visible text,
 * because popup windows are not in the activity's view tree. Each step waits with StandIn.waitFor
 * instead of assuming the UI has caught up. Callers use the helpers in order: startServer, then
 * connectAndOpenDashboard with its port, then openPanel and clickPopupItem.
 */
package com.lorbefen.homegenieplus.panels;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.SetupConnectionsActivity;
import com.lorbefen.homegenieplus.connectors.homegenie.ConfigureActivity;
import com.lorbefen.homegenieplus.fragments.ModuleInfoDialogFragment;
import com.lorbefen.homegenieplus.server.StandIn;

import org.robolectric.Robolectric;
import standin.server.AutomationServer;
import org.robolectric.shadows.ShadowDialog;

/** Connects the app to the server stand-in through the wizard, opens the dashboard and a card's panels. */
final class Panels {

	private Panels() {
	}

	/** The stand-in without credentials; port 8188 may be held a while by another run on this machine. */
	static AutomationServer startServer() throws Exception {
		// Retries only on BindException, every 2 seconds for up to 180 seconds. After the deadline
		// the last BindException is rethrown, and any other exception propagates at once.
		long deadline = System.currentTimeMillis() + 180000;
		while (true) {
			try {
				return StandIn.start(null, null);
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(2000);
			}
		}
	}

	/** Connections → add → server at the stand-in's address → done (all modules); then the dashboard. */
	static MainActivity connectAndOpenDashboard(int httpPort) throws Exception {
		// A fresh app must land on the connection setup screen; any other activity fails the test
		// with that activity as the message.
		Activity setup = StandIn.launch();
		if (!(setup instanceof SetupConnectionsActivity)) throw new AssertionError(setup);
		setup.findViewById(R.id.setup_fab).performClick();
		// The idles let the menus opened by the fab and add clicks appear before their items are
		// clicked.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		setup.findViewById(R.id.action_add).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		setup.findViewById(R.id.action_connector_homegenie).performClick();
		ConfigureActivity configure = (ConfigureActivity) StandIn.next(setup);
		((TextView) configure.findViewById(R.id.ip_address)).setText("127.0.0.1:" + httpPort);
		configure.findViewById(R.id.button_confirm).performClick();
		// The done button exists only after the module list has loaded from the server.
		StandIn.waitFor("module list", () -> configure.findViewById(R.id.done) != null);
		configure.findViewById(R.id.done).performClick();
		StandIn.waitFor("wizard closed", configure::isFinishing);
		// The dashboard is built only after the wizard has finished.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		try {
			StandIn.waitFor("dashboard", () -> findText(main.getWindow().getDecorView(), "Sofa Lamp") != null);
		} catch (AssertionError e) {
			// A screen report of the dashboard is printed before the failure is rethrown.
			com.lorbefen.homegenieplus.ScreenReport.print(main, "panels-dashboard");
			throw e;
		}
		return main;
	}

	/** Taps the card's options button and the popup item with the given title; returns the panel dialog it opens. */
	static Dialog openPanel(MainActivity main, String moduleName, String itemTitle) throws Exception {
		View card = findText(main.getWindow().getDecorView(), moduleName);
		while (card.findViewById(R.id.container_actions) == null) card = (View) card.getParent();
		// The card is the nearest ancestor of the name text that contains container_actions, and
		// that view opens the options popup.
		card.findViewById(R.id.container_actions).performClick();
		clickPopupItem(itemTitle);
		// Each part is checked in turn, because the fragment and its dialog appear some time after
		// the popup click.
		StandIn.waitFor("panel", () -> infoDialog(main) != null && infoDialog(main).getDialog() != null && infoDialog(main).getDialog().isShowing());
		return infoDialog(main).getDialog();
	}

	/** Taps the item with the given title in the popup menu shown last. */
	static void clickPopupItem(String title) throws Exception {
		StandIn.waitFor("popup item " + title, () -> popupItem(title) != null);
		View item = popupItem(title);
		// Climbs from the text to the row that is a direct child of the AdapterView, because
		// performItemClick needs that row's position and id, as a tap on the list would give.
		View row = item;
		while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Waiting until the item is gone confirms the popup closed before the caller's next step.
		StandIn.waitFor("popup closed", () -> popupItem(title) == null);
	}

	@SuppressWarnings("unchecked")
	private static View popupItem(String title) {
		try {
			// mViews holds the root view of every window, and it is copied before the search.
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			java.lang.reflect.Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			java.util.List<View> roots = new java.util.ArrayList<>((java.util.List<View>) views.get(instance));
			// Roots are searched from the last added, so the newest popup wins. A match counts
			// only if it is shown and sits inside an AdapterView, so a card label with the same
			// text is skipped.
			for (int i = roots.size() - 1; i >= 0; i--) {
				View found = findText(roots.get(i), title);
				if (found != null && found.isShown()) {
					View v = found;
					while (v != null && !(v.getParent() instanceof AdapterView)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
					if (v != null) return found;
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static com.lorbefen.homegenie.core.data.Module module(String name) {
		// Matches the exact Name in HomeGenieManager's module list and fails the test when no
		// module has it.
		for (com.lorbefen.homegenie.core.data.Module m : com.lorbefen.homegenie.core.HomeGenieManager.getInstance().getModules()) {
			if (name.equals(m.Name)) return m;
		}
		throw new AssertionError("no module " + name);
	}

	static DialogFragment infoDialog(MainActivity main) {
		// Returns the first ModuleInfoDialogFragment attached to the activity, or null when there
		// is none.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof ModuleInfoDialogFragment) return (DialogFragment) f;
		}
		return null;
	}

	static View findText(View view, String text) {
		// Depth-first search in child order for a TextView whose text equals the given string. A
		// view that is not VISIBLE hides its whole subtree from the search.
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}
}
