/*
 * Acts on each kind of dashboard card and checks that the command reaches the server and the card
 * follows. Each test finds a card by module name through Dash, acts on its views, and then waits
 * with StandIn.waitFor until the server's parameter and the card's text agree. Server state is
 * also changed through dash.api calls to the Modules.ParameterSet config path, after which
 * dash.reopen makes the activity load it again. Other tests bind card holders directly to modules
 * built by connectorless, with no server involved. setUp opens a new Dash per test and tearDown
 * closes it.
 */
package com.lorbefen.homegenieplus.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.view.View;

import com.google.android.material.slider.Slider;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.CameraActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.ScreenReport;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;
import com.lorbefen.homegenieplus.adapters.widgets.Sensor;
import com.lorbefen.homegenieplus.adapters.widgets.Thermostat;
import com.lorbefen.homegenieplus.adapters.widgets.Weather;
import com.lorbefen.homegenieplus.adapters.widgets.Wunderground;
import com.lorbefen.homegenieplus.server.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each card type bound to a module of the stand-in: act on the card, the command reaches the server, the card follows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsTest {

	/**
	 * Domain of the Z-Wave modules. serverValue and the API paths address modules by domain and
	 * address; for example, Garden Pump is address 2 and Hall Light address 3.
	 */
	private static final String ZWAVE = "HomeAutomation.ZWave";
	private Dash dash;

	@Before
	public void setUp() throws Exception {
		dash = Dash.open();
	}

	@After
	public void tearDown() throws Exception {
		// The null check covers a Dash.open that failed in setUp.
		if (dash != null) dash.close();
	}

	@Test
	public void switchCardTogglesOnTap() throws Exception {
		// Garden Pump is looked up only after switching to page 1.
		dash.page(1);
		View card = dash.card("Garden Pump");
		String off = Dash.text(card, R.id.level);
		// A tap on the header toggles the pump: Status.Level goes from 0 to 1 and the level text
		// changes. The off button then brings both back.
		card.findViewById(R.id.container_header).performClick();
		dash.waitValue("Garden Pump", "Status.Level", "1");
		assertEquals("1", dash.serverValue(ZWAVE, "2", "Status.Level"));
		String on = Dash.text(dash.card("Garden Pump"), R.id.level);
		assertNotEquals(off, on);
		dash.card("Garden Pump").findViewById(R.id.button_off).performClick();
		dash.waitValue("Garden Pump", "Status.Level", "0");
		// Checks the view captured before the taps, so that same view must still show the pump
		// after both updates.
		StandIn.waitFor("off text", () -> Dash.text(card, R.id.level).equals(off));
	}

	@Test
	public void lightCardSliderSetsTheLevel() throws Exception {
		View card = dash.card("Hall Light");
		assertEquals("50%", Dash.text(card, R.id.level));
		Slider slider = card.findViewById(R.id.sliderBar);
		// Touching at a quarter of the slider's width moves it off its starting 50. The exact
		// value depends on the layout, so it is read back.
		Dash.touch(slider, 0.25f);
		int value = Math.round(slider.getValue());
		assertTrue("slider moved: " + value, value != 50);
		// Server levels are fractions with trailing zeros trimmed. A slider value of 25 becomes
		// 0.25, 30 becomes 0.3, and 100 becomes 1.0, then 1.
		String level = String.valueOf(value / 100d).replaceAll("\\.?0+$", "");
		dash.waitValue("Hall Light", "Status.Level", level);
		assertEquals(level, dash.serverValue(ZWAVE, "3", "Status.Level"));
		// The card shows the same slider value as a whole percentage, such as 25%.
		StandIn.waitFor("level text", () -> Dash.text(card, R.id.level).equals(value + "%"));
	}

	@Test
	public void colorLightCardSendsThePickedColour() throws Exception {
		View card = dash.card("Sofa Lamp");
		card.findViewById(R.id.color_button).performClick();
		// The colour dialog is found by the fragment tag MAIN_DIALOG, the same tag the set-point
		// dialog uses.
		StandIn.waitFor("colour dialog", () -> dash.main.getSupportFragmentManager().findFragmentByTag("MAIN_DIALOG") != null);
		com.lorbefen.homegenieplus.adapters.widgets.fragments.ColorLightDialogFragment dialog =
				(com.lorbefen.homegenieplus.adapters.widgets.fragments.ColorLightDialogFragment) dash.main.getSupportFragmentManager().findFragmentByTag("MAIN_DIALOG");
		com.skydoves.colorpickerview.ColorPickerView picker = dialog.getDialog().findViewById(R.id.colorPickerView);
		// the dialog's first frame lays the picker out and selects the lamp's colour; a pick before it lands nowhere
		StandIn.waitFor("picker laid out", () -> picker.getWidth() > 0);
		// Pure blue has a hue of two thirds of the colour circle. The server's Status.ColorHsb
		// begins with that hue as a fraction.
		picker.selectByHsvColor(0xFF0000FF);
		StandIn.waitFor("blue on the server", () -> {
			// Any exception from serverValue counts as not there yet, so the wait keeps polling.
			try { return dash.serverValue("HomeAutomation.PhilipsHue", "1", "Status.ColorHsb").startsWith("0.6666"); } catch (Exception e) { return false; }
		});
		StandIn.waitFor("blue on the card", () -> {
			android.graphics.drawable.GradientDrawable shape = (android.graphics.drawable.GradientDrawable) ((ImageView) card.findViewById(R.id.color_button)).getDrawable();
			// The colour button's drawable is a GradientDrawable whose fill must follow the colour
			// sent.
			return shape.getColor().getDefaultColor() == 0xFF0000FF;
		});
	}

	@Test
	public void cameraCardOpensThePicture() throws Exception {
		dash.card("Door Camera").findViewById(R.id.container_header).performClick();
		// The header tap starts CameraActivity rather than showing the picture in place. The
		// intent it sent is used to build a real CameraActivity here.
		Intent intent = shadowOf(dash.main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		Activity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		ImageView image = camera.findViewById(R.id.camera_image);
		StandIn.waitFor("camera picture", () -> image.getDrawable() instanceof BitmapDrawable);
		// 64 is the width of the bitmap the card's picture must decode to.
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		camera.finish();
	}

	@Test
	public void mediaCardShowsTheItemAndPlays() throws Exception {
		View card = dash.card("Living TV");
		assertEquals("Evening News", Dash.text(card, R.id.media_title));
		Slider volume = card.findViewById(R.id.volume_slider);
		// Before anything is pressed, the volume slider must show 20, the volume read from the
		// renderer.
		StandIn.waitFor("volume from the renderer", () -> Math.round(volume.getValue()) == 20);
		card.findViewById(R.id.button_play).performClick();
		StandIn.waitFor("playing", () -> {
			// Play is confirmed by the UPnP module's AvMedia.TransportState becoming PLAYING.
			try { return "PLAYING".equals(dash.serverValue("Media.UPnP", "tv-1", "AvMedia.TransportState")); } catch (Exception e) { return false; }
		});
		Dash.touch(volume, 0.75f);
		// The volume expected on the server is the rounded slider value, compared as a
		// whole-number string.
		int value = Math.round(volume.getValue());
		StandIn.waitFor("volume on the server", () -> {
			try { return String.valueOf(value).equals(dash.serverValue("Media.UPnP", "tv-1", "AvMedia.Volume")); } catch (Exception e) { return false; }
		});
		ScreenReport.print(dash.main, "dashboard-cards");
	}

	@Test
	public void writtenCardsActOnTheServer() throws Exception {
		// thermostat: a mode button, then the set-point dialog
		View thermostat = dash.card("Living Thermostat");
		// Cool mode is confirmed on the server's Thermostat.Mode before the set-point dialog is
		// opened.
		thermostat.findViewById(R.id.button_mode_cool).performClick();
		dash.waitValue("Living Thermostat", "Thermostat.Mode", "Cool");
		dash.card("Living Thermostat").findViewById(R.id.button_setpoint).performClick();
		StandIn.waitFor("set-point dialog", () -> dash.main.getSupportFragmentManager().findFragmentByTag("MAIN_DIALOG") != null);
		android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) dash.main.getSupportFragmentManager().findFragmentByTag("MAIN_DIALOG")).getDialog();
		((Slider) dialog.findViewById(R.id.seekbar_heat)).setValue(23.5f);
		// Setting the heat slider to 23.5 must update the heat label at once, before OK sends
		// Thermostat.SetPoint.Heating.
		assertTrue(Dash.text(dialog.getWindow().getDecorView(), R.id.label_heat), Dash.text(dialog.getWindow().getDecorView(), R.id.label_heat).contains("23.5"));
		dialog.findViewById(R.id.button_ok).performClick();
		dash.waitValue("Living Thermostat", "Thermostat.SetPoint.Heating", "23.5");
		// thermostat is the view fetched before both updates, so it must still be bound to Living
		// Thermostat.
		StandIn.waitFor("set point on the card", () -> Dash.text(thermostat, R.id.setpoint_heat).startsWith("23.5"));
		// sensor rows
		java.util.List<String> texts = Dash.texts(dash.card("Hall Sensor"));
		// The sensor card must show the temperature with a degree sign and a Luminance row.
		assertTrue(texts.toString(), texts.contains("19.8°") && texts.contains("Luminance"));

		dash.page(1);
		// shutter
		dash.card("Kitchen Shutter").findViewById(R.id.button_open).performClick();
		// Opening the shutter sets Status.Level to 1, after which the card's level text must leave
		// CLOSED.
		dash.waitValue("Kitchen Shutter", "Status.Level", "1");
		StandIn.waitFor("shutter open", () -> { try { return !Dash.text(dash.card("Kitchen Shutter"), R.id.level).equals("CLOSED"); } catch (Exception e) { return false; } });
		// security system: arm away, the recent events list the change
		dash.card("Security Alarm System").findViewById(R.id.button_arm).performClick();
		dash.waitValue("Security Alarm System", "HomeGenie.SecurityArmed", "Away");
		// The wait needs both the Away text and at least one recent event in place of the No
		// events yet line.
		StandIn.waitFor("armed text and events", () -> {
			java.util.List<String> now;
			try { now = Dash.texts(dash.card("Security Alarm System")); } catch (Exception e) { return false; }
			return now.toString().contains("Away") && !now.contains("No events yet");
		});
		// energy monitor: counters and the chart from Modules.StatisticsGet of the server's recorded loads
		for (int watts = 300; watts < 350; watts += 2)
			dash.api("HomeAutomation.HomeGenie/Config/Modules.ParameterSet/HomeAutomation.HomeGenie.Automation/29/EnergyMonitor.WattLoad/" + watts);
		// Loads 300 to 348 in steps of 2 (25 values) are stored on module 29. Reopening makes the
		// card fetch its counters and statistics again.
		dash.reopen();
		dash.page(1);
		View energy = dash.card("Energy Monitor");
		// The counter of lights in operation must read 2 for the modules the server holds.
		StandIn.waitFor("energy counters", () -> Dash.text(energy, R.id.operating_lights).equals("2"));
		com.github.mikephil.charting.charts.CombinedChart chart = energy.findViewById(R.id.chart);
		StandIn.waitFor("energy chart", () -> chart.getData() != null);
		// The first line data set is the load history. Together with the data file's existing
		// value, it must give 21 points.
		assertEquals(21, chart.getData().getLineData().getDataSets().get(0).getEntries().size());
		ScreenReport.print(dash.main, "dashboard-utilities");
	}

	@Test
	public void energyChartLabelsEachPointOfAHistoryOfTwentySlices() throws Exception {
		// 39 loads after the data file's one: 40 values, so 20 slices of 2 and no 21st point
		for (int watts = 300; watts < 339; watts++)
			dash.api("HomeAutomation.HomeGenie/Config/Modules.ParameterSet/HomeAutomation.HomeGenie.Automation/29/EnergyMonitor.WattLoad/" + watts);
		dash.reopen();
		dash.page(1);
		com.github.mikephil.charting.charts.CombinedChart chart = dash.card("Energy Monitor").findViewById(R.id.chart);
		StandIn.waitFor("energy chart", () -> chart.getData() != null);
		// The x-axis value formatter is a private field of AxisBase, so it is read by reflection
		// to test the label of every point.
		java.lang.reflect.Field formatter = com.github.mikephil.charting.components.AxisBase.class.getDeclaredField("valueFormatter");
		formatter.setAccessible(true);
		com.github.mikephil.charting.formatter.ValueFormatter labels = (com.github.mikephil.charting.formatter.ValueFormatter) formatter.get(chart.getXAxis());
		// Every point needs a non-empty label and a value above 299, the lowest load sent, so no
		// point falls back to an empty or zero slice.
		for (com.github.mikephil.charting.data.Entry point : chart.getData().getLineData().getDataSets().get(0).getEntries())
			assertTrue("point " + point.getX(), !labels.getFormattedValue(point.getX()).isEmpty() && point.getY() > 299);
	}

	@Test
	public void reboundCardsShowTheirNewModule() throws Exception {
		// A bare Group is enough for holders bound outside the adapter.
		Group group = new Group();
		// a thermostat card first bound to one with a heating set point only, then to the living room's
		Module heatOnly = connectorless("Heat Only", "Thermostat", "Thermostat.SetPoint.Heating", new java.util.Date());
		// Holders are created with dash.grid() as parent and bound with setData directly, without
		// the adapter.
		Thermostat thermostat = Thermostat.getHolder(dash.grid());
		thermostat.setData(new ModuleRecyclerViewAdapter.HolderData(group, heatOnly));
		// The heat-only module changes after the holder has moved on. The card, now bound to
		// Living Thermostat, must ignore that change: its status stays empty and all three mode
		// buttons show.
		heatOnly.setParameter("Thermostat.SetPoint.Heating", "19");
		thermostat.setData(new ModuleRecyclerViewAdapter.HolderData(group, dash.module("Living Thermostat")));
		assertEquals("", Dash.text(thermostat.itemView, R.id.status));
		for (int button : new int[] { R.id.button_mode_cool, R.id.button_mode_heat, R.id.button_mode_auto })
			assertEquals(View.VISIBLE, thermostat.itemView.findViewById(button).getVisibility());
		// a sensor card (no connector) rebound from a module updated now to one updated in 2020
		Module fresh = connectorless("Fresh", "Sensor", "Sensor.Temperature", new java.util.Date());
		Module old = connectorless("Old", "Sensor", "Sensor.Luminance", new java.util.Date(1580000000000L));
		Sensor sensor = Sensor.getHolder(dash.grid()), other = Sensor.getHolder(dash.grid());
		sensor.setData(new ModuleRecyclerViewAdapter.HolderData(group, fresh));
		sensor.setData(new ModuleRecyclerViewAdapter.HolderData(group, old));
		other.setData(new ModuleRecyclerViewAdapter.HolderData(group, old));
		// A second holder bound only to the old module gives the expected status. The first holder
		// must therefore show the old module's status, not keep the fresh one's.
		assertEquals(Dash.text(other.itemView, R.id.status), Dash.text(sensor.itemView, R.id.status));
	}

	@Test
	public void weatherCardsShowFrostAndFollowConditions() throws Exception {
		Group group = new Group();
		Module weatherModule = connectorless("Weather", "Program", "Sensor.Temperature", new java.util.Date());
		// Below zero the whole part keeps its sign and the decimal is split off, so -3.5 shows as
		// -3° and .5.
		weatherModule.setParameter("Sensor.Temperature", "-3.5");
		Weather weather = Weather.getHolder(dash.grid());
		weather.setData(new ModuleRecyclerViewAdapter.HolderData(group, weatherModule));
		assertEquals("-3°.5", Dash.text(weather.itemView, R.id.temperature) + Dash.text(weather.itemView, R.id.temperature_decimal));
		Module station = connectorless("Station", "Program", "Conditions.TemperatureC", new java.util.Date());
		// The Wunderground card reads Conditions.TemperatureC instead of Sensor.Temperature, with
		// the same split.
		station.setParameter("Conditions.TemperatureC", "-3.5");
		Wunderground wunderground = Wunderground.getHolder(dash.grid());
		wunderground.setData(new ModuleRecyclerViewAdapter.HolderData(group, station));
		assertEquals("-3°.5", Dash.text(wunderground.itemView, R.id.temperature) + Dash.text(wunderground.itemView, R.id.temperature_decimal));
		// the first condition change comes from a thread without a looper, as the event channel's
		Thread events = new Thread(() -> weatherModule.setParameter("Conditions.Description", "Light snow"));
		events.start();
		// join makes sure the change has been made before the wait begins, so only the card's
		// handling of it is being waited for.
		events.join();
		StandIn.waitFor("snow on the card", () -> Dash.text(weather.itemView, R.id.summary).equals("Light snow"));
	}

	@Test
	public void setPointDialogSurvivesARotation() throws Exception {
		dash.card("Living Thermostat").findViewById(R.id.button_setpoint).performClick();
		StandIn.waitFor("set-point dialog", () -> dash.main.getSupportFragmentManager().findFragmentByTag("MAIN_DIALOG") != null);
		// recreate rebuilds the activity as a rotation would. dash.main is then pointed at the new
		// instance, since the old one has been destroyed.
		dash.controller.recreate();
		dash.main = dash.controller.get();
		StandIn.waitFor("set-point dialog again", () -> dash.main.getSupportFragmentManager().findFragmentByTag("MAIN_DIALOG") != null);
		android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) dash.main.getSupportFragmentManager().findFragmentByTag("MAIN_DIALOG")).getDialog();
		assertEquals("Living Thermostat - Set Point", Dash.text(dialog.getWindow().getDecorView(), R.id.title));
		// The restored dialog must keep its title and Living Thermostat's heating set point of 21.
		assertEquals(21f, ((Slider) dialog.findViewById(R.id.seekbar_heat)).getValue(), 0f);
	}

	/** A module of no connection with one parameter, as a card may be given one. */
	private static Module connectorless(String name, String type, String parameter, java.util.Date updated) {
		Module module = new Module();
		module.Name = name;
		module.Domain = ZWAVE;
		// The name doubles as the address, and the domain is always ZWAVE. None of these modules
		// is sent to the server.
		module.Address = name;
		module.DeviceType = type;
		// Every such module starts at 20 with the given update time, the time the sensor status is
		// compared on in reboundCardsShowTheirNewModule.
		module.setParameter(parameter, "20", updated);
		return module;
	}

	@Test
	public void thermostatCardShowsTheTemperatureRoundedToOneDecimal() throws Exception {
		View card = dash.card("Living Thermostat");
		// Each row is the temperature sent, then the whole and decimal texts expected. 21.97
		// rounds to 22.0 and shows as 22° with no decimal; 17.25 rounds to 17.3 and shows as 17°
		// and .3.
		for (String[] t : new String[][] { { "21.97", "22°", "" }, { "17.25", "17°", ".3" } }) {
			// Module 5 in the Z-Wave domain is the one whose temperature the Living Thermostat
			// card shows.
			dash.api("HomeAutomation.HomeGenie/Config/Modules.ParameterSet/HomeAutomation.ZWave/5/Sensor.Temperature/" + t[0]);
			StandIn.waitFor(t[0] + " as " + t[1] + t[2], () -> Dash.text(card, R.id.temperature).equals(t[1]) && Dash.text(card, R.id.temperature_decimal).equals(t[2]));
		}
	}

	@Test
	public void securityHistoryListsOnlyItsOwnModule() throws Exception {
		// Hall Light (address 3) changes level before arming, so the security card must leave its
		// change out of the rows.
		dash.api("HomeAutomation.HomeGenie/Config/Modules.ParameterSet/HomeAutomation.ZWave/3/Status.Level/0.3");
		dash.page(1);
		dash.card("Security Alarm System").findViewById(R.id.button_arm).performClick();
		StandIn.waitFor("armed and two history rows", () -> {
			// history_2 becoming visible means a second history row has been filled.
			try { View card = dash.card("Security Alarm System"); return Dash.texts(card).contains("Armed Away") && card.findViewById(R.id.history_2).getVisibility() == View.VISIBLE; } catch (Exception e) { return false; }
		});
		java.util.List<String> texts = Dash.texts(dash.card("Security Alarm System"));
		assertTrue(texts.toString(), !texts.contains("Hall Light"));
	}

	@Test
	public void levelZeroFromTheLightsSheetTurnsAPlainLightOff() throws Exception {
		dash.page(1);
		String on = Dash.text(dash.card("Porch Light"), R.id.level);
		// The floating lights button opens the lights sheet, found by the tag bottomSheetControl.
		dash.main.findViewById(R.id.button_lights_control_fab).performClick();
		StandIn.waitFor("lights sheet", () -> dash.main.getSupportFragmentManager().findFragmentByTag("bottomSheetControl") != null);
		android.app.Dialog sheet = ((androidx.fragment.app.DialogFragment) dash.main.getSupportFragmentManager().findFragmentByTag("bottomSheetControl")).getDialog();
		Slider level = sheet.findViewById(R.id.slider_level);
		// Touching the slider's left end must give level 0, which must switch Porch Light off.
		Dash.touch(level, 0f);
		assertEquals(0, Math.round(level.getValue()));
		dash.waitValue("Porch Light", "Status.Level", "0");
		StandIn.waitFor("card off", () -> { try { return !Dash.text(dash.card("Porch Light"), R.id.level).equals(on); } catch (Exception e) { return false; } });
	}

	@Test
	public void missingParametersShowTheCardsFallbacks() throws Exception {
		for (String[] gone : new String[][] { { "Living TV", "Widget.State.MediaItem" }, { "Sofa Lamp", "Status.ColorHsb" }, { "Hall Light", "Status.Level" } })
			dash.module(gone[0]).Properties.remove(dash.module(gone[0]).getParameter(gone[1]));
		// The removals above delete each parameter object from its module's Properties, so
		// rebinding every card shows the fallbacks.
		dash.grid().getAdapter().notifyDataSetChanged();
		assertEquals("No media present", Dash.text(dash.card("Living TV"), R.id.media_title));
		android.graphics.drawable.GradientDrawable shape = (android.graphics.drawable.GradientDrawable) ((ImageView) dash.card("Sofa Lamp").findViewById(R.id.color_button)).getDrawable();
		// With no Status.ColorHsb, the colour button falls back to opaque white.
		assertEquals(0xFFFFFFFF, shape.getColor().getDefaultColor());
		// a light without a level still toggles, and then shows the level the server sends
		dash.card("Hall Light").findViewById(R.id.container_header).performClick();
		// The tap must still send a toggle, which sets Status.Level to 0 on the server.
		dash.waitValue("Hall Light", "Status.Level", "0");
		StandIn.waitFor("level shown", () -> { try { return !Dash.text(dash.card("Hall Light"), R.id.level).isEmpty(); } catch (Exception e) { return false; } });
	}

	@Test
	public void offlineServerLeavesTheCardAsItWas() throws Exception {
		dash.page(1);
		String before = Dash.text(dash.card("Garden Pump"), R.id.level);
		// The server is stopped before the tap, so the toggle cannot reach it.
		dash.server.stop();
		dash.card("Garden Pump").findViewById(R.id.container_header).performClick();
		// There is no change to wait for, so a fixed one-second sleep gives the failed command
		// time to finish.
		Thread.sleep(1000);
		StandIn.waitFor("idle", () -> true);
		// The module keeps Status.Level 0 and the card keeps the text it had before the tap.
		assertEquals("0", dash.module("Garden Pump").getParameter("Status.Level").Value);
		assertEquals(before, Dash.text(dash.card("Garden Pump"), R.id.level));
		// The server was stopped here, and dash.server is cleared before tearDown closes dash.
		dash.server = null;
	}
}
