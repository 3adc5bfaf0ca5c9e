/*
 * Checks voice control in two ways. First, through MainActivity: the toolbar microphone starts a
 * speech recognizer, and the recognized sentence must become a module command in
 * CommandLogConnector's commands list. Second, by driving an Interpreter directly on the English
 * lingo and the manager's modules and groups. Both tests fill the manager with the group and
 * module helpers after setUpManager. tearDown runs after every test.
 */
package com.lorbefen.homegenieplus;

import static com.lorbefen.homegenieplus.CommandLogConnector.commands;
import static com.lorbefen.homegenieplus.CommandLogConnector.group;
import static com.lorbefen.homegenieplus.CommandLogConnector.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.Menu;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.lingo.Interpreter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Voice control: the toolbar microphone, the recognizer's sentence, the interpreter's module commands. */
@RunWith(RobolectricTestRunner.class)
public class VoiceControlTest {

	@After
	public void tearDown() throws Exception {
		// Runs after each test, since both tests call setUpManager and add their own groups and
		// modules.
		CommandLogConnector.tearDown();
	}

	@Test
	public void spokenSentenceSwitchesTheNamedLight() throws Exception {
		CommandLogConnector.setUpManager();
		Group kitchen = group("Kitchen");
		module("1", "Kitchen Light", "Dimmer", kitchen);
		module("2", "Hall Light", "Dimmer", kitchen);
		// The modules are added before launch, so the activity starts with both kitchen lights
		// known.
		Activity activity = CommandLogConnector.launch();
		assertEquals(MainActivity.class, activity.getClass());

		// Starting voice control must swap the microphone item for its off item. The recognizer
		// the shadow saw last must have been started with an intent.
		shadowOf(activity).clickMenuItem(R.id.action_voice_control);
		Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.action_voice_control_off).isVisible());
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());

		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("turn on the kitchen light")));
		shadowOf(recognizer).triggerOnResults(results);
		// Idling the main looper for 200 ms lets any delayed work from the results callback run
		// before the asserts.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

		assertEquals("Executing command: turn on the kitchen light", ShadowToast.getTextOfLatestToast());
		// Only module 1 is switched, though both modules are dimmers in Kitchen: the sentence
		// names a module, not the group.
		assertEquals(Arrays.asList("1 Control.On"), commands);
		// Once a result arrives, the menu shows the microphone item again.
		assertTrue(menu.findItem(R.id.action_voice_control).isVisible());
		assertFalse(menu.findItem(R.id.action_voice_control_off).isVisible());
	}

	@Test
	public void sentencesModuleAndGroupNames() throws Exception {
		CommandLogConnector.setUpManager();
		Group kitchen = group("Kitchen"), living = group("Living Room");
		module("k1", "Kitchen Light", "Dimmer", kitchen);
		module("k2", "Ceiling Fan", "Fan", kitchen);
		module("l1", "Corner Lamp", "Color", living);
		module("l2", "Reading Lamp", "Dimmer", living);
		module("l3", "TV Socket", "Switch", living);
		module("h1", "Hall Light", "Light", null);
		Interpreter interpreter = new Interpreter();
		interpreter.loadLingo(RuntimeEnvironment.getApplication().getAssets().open("lingo/en.lingo.json"));
		HomeGenieManager manager = HomeGenieManager.getInstance();
		// setData follows every module call above, so all six modules and both groups are in the
		// data the interpreter gets.
		interpreter.setData(manager.getModules(), manager.getGroups());

		// a module by name, any case; a level; the "kitchen" of "kitchen light" is no group
		assertEquals(Arrays.asList("k1 Control.On"), parse(interpreter, "Turn ON the Kitchen Light"));
		// The level travels inside the command string as Control.Level/40, because parse records
		// only the address and the command.
		assertEquals(Arrays.asList("l2 Control.Level/40"), parse(interpreter, "set the reading lamp to 40%"));
		// a group: narrowed to the type said, or every known type in it
		assertEquals(Arrays.asList("l1 Control.Off", "l2 Control.Off"), parse(interpreter, "switch off all lights in the living room"));
		// Kitchen holds a Dimmer and a Fan, and both are switched, in the order they were added.
		assertEquals(Arrays.asList("k1 Control.On", "k2 Control.On"), parse(interpreter, "turn on the kitchen"));
		// "all" without a group
		assertEquals(Arrays.asList("k1 Control.Off", "l1 Control.Off", "l2 Control.Off", "h1 Control.Off"), parse(interpreter, "turn off all lights"));
		// no command, no target, a level command without a number, no sentence at all
		for (String nothing : new String[] { "what time is it", "turn on the garage", "open the kitchen light", "dim the reading lamp", "" })
			assertEquals(nothing, new ArrayList<String>(), parse(interpreter, nothing));
	}

	private static List<String> parse(Interpreter interpreter, String sentence) {
		List<String> got = new ArrayList<>();
		// Collects each callback as address, a space, then the command. The argument is dropped,
		// so a test sees only modules and commands.
		interpreter.parse(sentence, (m, command, argument) -> got.add(m.Address + " " + command));
		return got;
	}
}
