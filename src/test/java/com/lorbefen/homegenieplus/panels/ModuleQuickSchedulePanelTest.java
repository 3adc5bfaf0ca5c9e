/*
 * Drives the quick schedule panel of the Garden Pump card against a local AutomationServer started
 * by Panels, using the server field inherited from StandInTest. Delays are picked from the panel's
 * popup menus. The test then reads back the module parameters the panel writes, the refresh
 * callbacks it leaves on the main looper and the alarms that Robolectric's AlarmManager shadow
 * records. It then schedules an Off with the exact-alarm permission denied and SDK_INT forced to
 * 30. Finally it resets the app, fires the first alarm's PendingIntent and waits until the
 * server's own module JSON shows the pump switched on.
 */
package com.lorbefen.homegenieplus.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.server.StandIn;
import com.lorbefen.homegenieplus.server.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;


/** Job 4: card options → quick schedule: "on in 5 min" stores the time and sets the alarm; the alarm switches the module, also with the app gone. */
@RunWith(RobolectricTestRunner.class)
public class ModuleQuickSchedulePanelTest extends StandInTest {

	@Test
	public void switchOnInFiveMinutesSetsTheAlarmThatSendsTheCommand() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SCHEDULE_EXACT_ALARM);
		// Both the granted permission and the shadow's flag are set, so on the current SDK the app
		// sees exact alarms as allowed.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		server = Panels.startServer();
		MainActivity main = Panels.connectAndOpenDashboard(server.getHttpPort());
		Dialog panel = Panels.openPanel(main, "Garden Pump", "Quick schedule");

		// Picking 10 minutes and then 5 minutes on the same button must leave a single alarm and a
		// single queued refresh, so the second choice replaces the first rather than adding to it.
		panel.findViewById(R.id.button_switch_on).performClick();
		Panels.clickPopupItem("In 10 min");
		panel.findViewById(R.id.button_switch_on).performClick();
		Panels.clickPopupItem("In 5 min");
		Module pump = Panels.module("Garden Pump");
		// The switch-on time is kept as the parameter's decimal value in epoch milliseconds, cast
		// down to long.
		long at = (long) pump.getParameter("Scheduler.Command:Control.On").getDecimalValue();
		long inFive = System.currentTimeMillis() + 5 * 60000;
		// inFive is read after the panel computed its time, so an accepted value lies at most one
		// minute below it and never above it.
		assertTrue(at > inFive - 60000 && at <= inFive);
		assertEquals("true", pump.getParameter("Scheduler.Command:Control.On:Enabled").Value);
		assertEquals(1, pendingRefreshes());

		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// The trigger time must match the stored time within one second, and the count on the next
		// line shows the earlier 10 minute pick left no alarm behind.
		assertEquals(at, alarm.getTriggerAtMs(), 1000);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// The alarm's action carries the provider id, domain, address and command, which is all
		// the receiver gets once the app is gone.
		assertEquals("control:" + pump.getProviderId() + ",HomeAutomation.ZWave,2,Control.On", shadowOf(alarm.operation).getSavedIntent().getAction());

		// before Android 12 there is no exact-alarm permission to hold
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SCHEDULE_EXACT_ALARM);
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is put back in finally, so the real value returns even if the click or the popup
		// wait throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
		try {
			panel.findViewById(R.id.button_switch_off).performClick();
			Panels.clickPopupItem("In 5 min");
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals("true", pump.getParameter("Scheduler.Command:Control.Off:Enabled").Value);
		// The Off alarm is added next to the On alarm, giving two.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

		// the app is gone when the alarm goes off
		panel.dismiss();
		main.finish();
		// With the panel dismissed, the activity finished and StandIn.resetApp called, sending the
		// first alarm's operation shows that the intent alone is enough to switch the module.
		StandIn.resetApp();
		alarm.operation.send();
		StandIn.waitFor("pump switched on", () -> serverModule("2").contains("{\"Name\":\"Status.Level\",\"Value\":\"1\""));
	}

	/** The quick schedule panel's refresh callbacks waiting on the main looper. */
	private static int pendingRefreshes() throws Exception {
		// Walks the main MessageQueue's private linked list, from mMessages along each Message's
		// next field, and counts messages whose callback class name contains
		// ModuleQuickScheduleFragment. Only messages still waiting are seen, and an empty queue
		// gives 0.
		MessageQueue queue = Looper.getMainLooper().getQueue();
		Field messages = MessageQueue.class.getDeclaredField("mMessages");
		messages.setAccessible(true);
		Field next = Message.class.getDeclaredField("next");
		next.setAccessible(true);
		int count = 0;
		for (Message m = (Message) messages.get(queue); m != null; m = (Message) next.get(m)) {
			if (m.getCallback() != null && m.getCallback().getClass().getName().contains("ModuleQuickScheduleFragment")) count++;
		}
		return count;
	}

	/**
	 * Reads the module's JSON straight from the server's Modules.Get API, so the check does not
	 * rely on the app's copy. IOException is rethrown unchecked so that the lambda given to
	 * StandIn.waitFor can call this method.
	 */
	private String serverModule(String address) {
		try (InputStream in = new URL("http://127.0.0.1:" + server.getHttpPort() + "/api/HomeAutomation.HomeGenie/Config/Modules.Get/HomeAutomation.ZWave/" + address).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
