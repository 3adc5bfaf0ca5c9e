/*
 * Drives the connections screen and the party mode dialog through the UI and checks where the free
 * limits show a billing sheet instead. billingSheets() hooks the activity's fragment manager so
 * that each sheet's info text lands in a shared list. addConnection() builds the given number of
 * enabled connections and then taps add. The tests compare the captured texts and whether the add
 * popup is visible.
 */
package com.lorbefen.homegenieplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.fragments.BillingBottomSheetDialogFragment;
import com.lorbefen.homegenieplus.fragments.SetupConnectorsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Without a purchase (Play Billing answers "unavailable" here) at most 3 connections and 10 minutes of party mode. */
@RunWith(RobolectricTestRunner.class)
public class PaidLimitsTest {

	/** The texts of the billing sheets the activity shows from now on. */
	static List<String> billingSheets(FragmentActivity activity, List<String> sheets) {
		// Passing false registers for fragments of this manager only, not their child fragments.
		// The text is read in onFragmentViewCreated because infotext exists only once the sheet's
		// view is inflated.
		activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state) {
				if (f instanceof BillingBottomSheetDialogFragment)
					sheets.add(((TextView) v.findViewById(R.id.infotext)).getText().toString());
			}
		}, false);
		return sheets;
	}

	/** Opens the connections screen with the given number of connections and taps "add" in its menu. */
	static Activity addConnection(int connections, List<String> sheets) throws Exception {
		HomeGenieManager manager = CommandLogConnector.setUpManager();
		// setUpManager() has already made connection "test", so this loop adds the rest; for 3 it
		// adds test2 and test3, three in all.
		for (int i = 2; i <= connections; i++) {
			Settings.ConnectorSettings settings = new Settings.ConnectorSettings();
			settings.serviceId = "test" + i;
			settings.name = "Test " + i;
			settings.className = CommandLogConnector.class.getName();
			settings.set(CommandLogConnector.SETTINGS_ENABLED, true);
			manager.getSettings().connectors.add(settings);
			manager.addConnector(settings);
		}
		FragmentActivity activity = (FragmentActivity) ScreenReport.follow(new Intent(RuntimeEnvironment.getApplication(), SetupConnectionsActivity.class));
		// Hooked before the taps, so a sheet the taps open is recorded.
		billingSheets(activity, sheets);
		activity.findViewById(R.id.setup_fab).performClick();
		// Idling lets the fab menu open before its add item is looked up.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		activity.findViewById(R.id.fab_menu_connectors_overlay).findViewById(R.id.action_add).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return activity;
	}

	@After
	public void tearDown() throws Exception {
		// Clears the audio source a test fed, so it does not carry over into the next test.
		ShadowAudioRecord.clearSource();
		CommandLogConnector.tearDown();
	}

	@Test
	public void fourthConnectionOffersThePurchase() throws Exception {
		List<String> sheets = new ArrayList<>();
		Activity activity = addConnection(3, sheets);
		// Pins the limit at 3, so the expected text and the number of connections built here stay
		// in step with the limit.
		assertEquals(3, SetupConnectorsFragment.CONNECTIONS_MAX_LIMIT);
		assertEquals(List.of("You have reached the limit of 3 connections."), sheets);
		assertFalse(activity.findViewById(R.id.connection_add_popup).isShown());
	}

	@Test
	public void thirdConnectionCanBeAdded() throws Exception {
		List<String> sheets = new ArrayList<>();
		Activity activity = addConnection(2, sheets);
		assertEquals(List.of(), sheets);
		assertTrue(activity.findViewById(R.id.connection_add_popup).isShown());
	}

	@Test
	public void partyModeEndsAfterTenMinutes() throws Exception {
		CommandLogConnector.setUpManager();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		PartyModeTest.feedTone();
		FragmentActivity activity = (FragmentActivity) CommandLogConnector.launch();
		List<String> sheets = billingSheets(activity, new ArrayList<>());

		PartyModeTest.toggle(activity, R.id.action_party_mode_enable);
		// 9 * 60 + 58 = 598 s, two seconds short of ten minutes. Party mode is still on, and the
		// countdown is down to single digits, e.g. "Time left: 0:02".
		ShadowLooper.idleMainLooper(9 * 60 + 58, TimeUnit.SECONDS);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("partyModeStatus");
		String timeLeft = ((TextView) dialog.requireView().findViewById(R.id.party_mode_time_left)).getText().toString();
		assertTrue(timeLeft, timeLeft.startsWith("Time left: 0:0"));
		assertTrue(PartyModeTest.partyModeMenuShowsStop(activity));

		// Two more seconds reach 600 s; the limit ends party mode, and the dialog switches to its
		// off state.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(PartyModeTest.partyModeMenuShowsStop(activity));
		dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("partyModeStatus");
		assertEquals("Party mode is off", ((TextView) dialog.requireView().findViewById(R.id.party_mode_status)).getText().toString());
		// Extending is the paid step, so the tap must open exactly one billing sheet with this
		// text.
		dialog.requireView().findViewById(R.id.button_extend).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(List.of("Party mode stops after a time limit. Buy a longer limit to extend it."), sheets);
	}
}
