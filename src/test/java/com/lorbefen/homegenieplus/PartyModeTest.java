/*
 * Tests party mode from toolbar to light commands, and its audio pieces on known input. The first
 * test swaps Robolectric's microphone source for a synthetic tone, launches through
 * CommandLogConnector, toggles party mode from the toolbar and watches the shared commands list
 * for commands to the modules marked as audio lights. The other tests drive AudioProcessor, FFT,
 * FFTer, SampleHistory and BPMDetect directly. tearDown clears the audio source and the connector
 * so neither carries into another test.
 */
package com.lorbefen.homegenieplus;

import static com.lorbefen.homegenieplus.CommandLogConnector.commands;
import static com.lorbefen.homegenieplus.CommandLogConnector.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.AudioRecord;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lorbefen.homegenieplus.utility.audio.AudioProcessor;
import com.lorbefen.homegenieplus.utility.audio.BPMDetect;
import com.lorbefen.homegenieplus.utility.audio.FFT;
import com.lorbefen.homegenieplus.utility.audio.FFTer;
import com.lorbefen.homegenieplus.utility.audio.SampleHistory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Party mode: the microphone's sound turns into colours and levels of the lights marked for it. */
@RunWith(RobolectricTestRunner.class)
public class PartyModeTest {

	/** Stereo 16-bit microphone: a 100 Hz tone, at the pace a real microphone delivers it. */
	static void feedTone() {
		// A one-element array lets the anonymous source advance the frame count across reads, so
		// the sine phase runs on without a jump from one read to the next.
		long[] frame = { 0 };
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
				// Each frame is 4 bytes, left then right; the i + 3 bound leaves out a trailing
				// partial frame.
				for (int i = 0; i + 3 < sizeInBytes; i += 4, frame[0]++) {
					// Amplitude 12000 of 32767; at 44100 frames a second, one 100 Hz period is 441
					// frames.
					short sample = (short) (12000 * Math.sin(2 * Math.PI * 100 * frame[0] / 44100.0));
					// Low byte first, then high byte, with the same sample on both channels.
					buffer.put(i, (byte) sample).put(i + 1, (byte) (sample >> 8)).put(i + 2, (byte) sample).put(i + 3, (byte) (sample >> 8));
				}
				try {
					Thread.sleep(2);
				} catch (InterruptedException ignored) {
				}
				// Reports the whole buffer as filled even when a partial frame at the end was left
				// unwritten.
				return sizeInBytes;
			}
		});
	}

	/** Turns party mode on (or off) from the toolbar and returns the status dialog's texts. */
	static String toggle(Activity activity, int menuItem) {
		shadowOf(activity).clickMenuItem(menuItem);
		// Lets the status dialog fragment be shown before it is looked up by tag.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("partyModeStatus");
		TextView timeLeft = dialog.requireView().findViewById(R.id.party_mode_time_left);
		// The time left is appended only while that view is shown, so the off state yields the
		// status text alone.
		return ((TextView) dialog.requireView().findViewById(R.id.party_mode_status)).getText()
				+ (timeLeft.isShown() ? " / " + timeLeft.getText() : "");
	}

	static boolean partyModeMenuShowsStop(Activity activity) {
		return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
				.findItem(R.id.action_party_mode_disable).isVisible();
	}

	@After
	public void tearDown() throws Exception {
		ShadowAudioRecord.clearSource();
		CommandLogConnector.tearDown();
	}

	@Test
	public void soundColoursTheAudioLightsUntilStopped() throws Exception {
		CommandLogConnector.setUpManager();
		// Only c1 and d1 are marked as audio lights; d2 is the control that must receive nothing.
		module("c1", "Party Bulb", "Color", null).setParameter("Widget.Preference.AudioLight", "true");
		module("d1", "Party Dimmer", "Dimmer", null).setParameter("Widget.Preference.AudioLight", "true");
		module("d2", "Desk Lamp", "Dimmer", null);
		// Granted before launch, so enabling party mode can open the microphone.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		feedTone();
		Activity activity = CommandLogConnector.launch();

		assertEquals("Party mode is on / Time left: 9:59", toggle(activity, R.id.action_party_mode_enable));
		assertTrue(partyModeMenuShowsStop(activity));
		boolean colour = false, level = false;
		// Polls every 50 ms, for at most 90 s of wall time, until both a colour command to c1 and
		// a level command to d1 have appeared; each pass reads a copy of the list.
		for (long deadline = System.currentTimeMillis() + 90000; System.currentTimeMillis() < deadline && !(colour && level); ) {
			Thread.sleep(50);
			for (String command : new ArrayList<>(commands)) {
				colour |= command.startsWith("c1 Control.ColorHsb/");
				level |= command.startsWith("d1 Control.Level/");
				// Any command to the unmarked lamp fails the test at once.
				assertFalse(command, command.startsWith("d2"));
			}
		}
		assertTrue(commands.toString(), colour && level);
		System.out.println("Party commands: " + commands.subList(0, Math.min(6, commands.size())));

		assertEquals("Party mode is off", toggle(activity, R.id.action_party_mode_disable));
		assertFalse(partyModeMenuShowsStop(activity));
		int sent = commands.size();
		Thread.sleep(600);
		// No command is sent in the 600 ms after stopping.
		assertEquals(sent, commands.size());
	}

	@Test
	public void stoppingReportsNoReadError() throws Exception {
		// a microphone whose reads fail once the recorder is stopped under them
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException ignored) {
				}
				// Reads succeed only while recording; once stopped they return ERROR_DEAD_OBJECT.
				return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? sizeInBytes : AudioRecord.ERROR_DEAD_OBJECT;
			}
		});
		// The listener may add errors from another thread, so a copy-on-write list is used.
		List<Exception> errors = new CopyOnWriteArrayList<>();
		AudioProcessor processor = new AudioProcessor();
		processor.enable(new AudioProcessor.AudioProcessorListener() {
			@Override public void onSoundColorEmit(float[] hsv) {}
			@Override public void onProcessingEnable() {}
			@Override public void onProcessingDisable() {}
			@Override public void onError(Exception e) { errors.add(e); }
		});
		Thread.sleep(100);
		processor.disable();
		Thread.sleep(100);
		// Reads that fail after disable must not reach onError.
		assertEquals("[]", errors.toString());
	}

	@Test
	public void fftFindsAKnownTone() {
		// 1024 points at 44100 Hz put bins about 43.07 Hz apart.
		FFT fft = new FFT(1024, 44100);
		float[] tone = new float[1024];
		float frequency = 43 * 44100f / 1024; // the centre of bin 43, about 1852 Hz
		for (int i = 0; i < tone.length; i++)
			tone[i] = (float) Math.sin(2 * Math.PI * frequency * i / 44100);
		fft.forward(tone);
		float[] spectrum = fft.getSpectrum();
		int peak = 0;
		// Starts at bin 1, so bin 0 is only the first candidate.
		for (int i = 1; i < spectrum.length; i++)
			if (spectrum[i] > spectrum[peak]) peak = i;
		assertEquals(43, peak);
		assertEquals(43, fft.freqToIndex(frequency));
		// a Hann-windowed unit sine gives N/4 at its bin, nothing far from it
		assertEquals(256, spectrum[43], 3);
		// Bin 200 is about 8613 Hz, far from the tone.
		assertEquals(0, spectrum[200], 0.01);

		// a 100 Hz tone is bass, not mids or highs
		SampleHistory history = new SampleHistory(500, 5);
		float[] window = history.getSamples();
		for (int i = 0; i < window.length; i++)
			window[i] = (float) Math.sin(2 * Math.PI * 100 * i / 44100);
		// FFTer transforms the window filled in place and writes band values into history; index
		// 499 is the last of the 500 entries.
		new FFTer(new FFT(1024, 44100), window, history).run();
		float bass = history.getFftSamples(1)[499];
		// Band 1 must be more than ten times bands 2 and 3.
		assertTrue(bass > 10 * history.getFftSamples(2)[499]);
		assertTrue(bass > 10 * history.getFftSamples(3)[499]);
	}

	@Test
	public void beatDetectionFindsAPulseTrain() {
		// 20 history entries a second, a beat every 10 entries: 120 beats a minute
		SampleHistory history = new SampleHistory(500, 1);
		for (int i = 0; i < 500; i++) {
			// The clock moves 50 ms before each entry, so the 500 entries span 25 s and every
			// tenth entry marks a beat 500 ms after the last.
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			history.addFftSamples(i % 10 == 0 ? 1 : 0, 0, 0);
		}
		BPMDetect.setSampleSource(history);
		float bpm = 0;
		for (int i = 0; i < 60; i++) // the estimate is smoothed
			bpm = BPMDetect.detectBPM(BPMDetect.filteredIntegral(history.getFftSamples(1)), 500, 0);
		// Within one beat a minute of 120.
		assertEquals(120, bpm, 1);
	}
}
