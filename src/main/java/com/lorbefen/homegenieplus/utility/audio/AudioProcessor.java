/*
 * Captures stereo 16-bit microphone audio and turns it into a stream of HSV colours for a
 * listener. enable builds the AudioRecord, optional gain control and a fresh SampleHistory shared
 * with BPMDetect, then starts RecordingRunnable. Its loop reads 88-frame chunks and hands a copy
 * to a separate thread running processFrame, but only after more than 250 ms and only when no
 * earlier chunk is still being processed. That thread shifts the samples into the shared window,
 * runs FFTer, feeds three band histories to BPMDetect and maps band levels to a colour. disable
 * clears isEnabled, waits for the loop and releases the recorder.
 */
package com.lorbefen.homegenieplus.utility.audio;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AutomaticGainControl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioProcessor {

    public static final int SAMPLING_RATE_IN_HZ = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private static final int BUFFER_SIZE_FACTOR = 2;
    /**
     * Twice the platform minimum for this rate and format, leaving the recorder room to hold more
     * than one read while the loop is busy.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLING_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT) * BUFFER_SIZE_FACTOR;


    /**
     * Read by the loop in run on every pass; clearing it ends the loop after its current read, and
     * enable refuses to start again while it is set.
     */
    public final AtomicBoolean isEnabled = new AtomicBoolean(false);

    private AudioProcessorListener audioProcessorListener;
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    private AutomaticGainControl agc = null;
    private SampleHistory sampleHistory;


    public interface AudioProcessorListener
    {
        void onSoundColorEmit (float[] hsv);
        void onProcessingEnable ();
        void onProcessingDisable ();
        void onError (Exception e);
    }

    /**
     * Without a recorder, this returns without notifying the listener. Otherwise the reading loop
     * is told to end and awaited before the recorder is stopped, and the references are cleared
     * even if stop or release throws.
     */
    public void disable()
    {
        if (recorder == null)
        {
            return;
        }

        this.isEnabled.set(false);
        try
        {
            // Called from the loop itself (its onError), there is nothing to wait for.
            if (recordingThread != Thread.currentThread())
                recordingThread.join();
            recorder.stop();
            recorder.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (agc != null) agc.release();
            agc = null;
            recorder = null;
            recordingThread = null;
        }

        // The listener hears of the shutdown only after the recorder and the references have been
        // cleared.
        if (audioProcessorListener != null) {
            audioProcessorListener.onProcessingDisable();
        }
    }


    @SuppressLint("MissingPermission")
    public void enable (final AudioProcessorListener l)
    {
        // A second enable while running returns before the listener or recorder is touched.
        if (isEnabled.get() ) {
            return;
        }
        audioProcessorListener = l;

        // Set before the thread starts, since run exits at once if it sees false.
        isEnabled.set(true);
        recorder = new AudioRecord(android.media.MediaRecorder.AudioSource.DEFAULT, SAMPLING_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, BUFFER_SIZE);

        // Gain control is attached to this recorder's session only where the device offers it;
        // otherwise agc stays null, which disable checks.
        if (AutomaticGainControl.isAvailable()) {
            agc = AutomaticGainControl.create(recorder.getAudioSessionId());
            if (!agc.getEnabled())
                agc.setEnabled(true);
        }

        recorder.startRecording();

        // A new history is made on every enable and registered with BPMDetect, and it must exist
        // before the thread starts, because run takes its sample array at once.
        int historylen = 500;
        int avgWindowSize = 5;
        this.sampleHistory = new SampleHistory(historylen, avgWindowSize);
        BPMDetect.setSampleSource (this.sampleHistory);

        recordingThread = new Thread(new RecordingRunnable(), "Audio Processing Thread");
        recordingThread.start();

        if (audioProcessorListener != null) {
            audioProcessorListener.onProcessingEnable();
        }

    }


    public class RecordingRunnable implements Runnable
    {
        private RecordingRunnable() {}

        /**
         * Runs on its own thread for each dispatched chunk; the window array and the amplitudes
         * list carry their contents over between calls.
         */
        private void processFrame(ByteBuffer frame, float data[], FFT fft, ArrayList amplitudes, AtomicBoolean acquiringSignal)
        {
            float hsv[] = new float[3];

            // The frame is the reading thread's copy of its buffer, taken from position 0.
            byte[] audiodata = new byte[frame.capacity()];
            frame.duplicate().get(audiodata);

            // Slides the window left by 88 samples, so the oldest 88 drop out and the newest chunk
            // goes at the end; WINDOW_SIZE must be at least 88.
            for (int mi = 0; mi < (SampleHistory.WINDOW_SIZE - 88); mi++)
                data[mi] = data[mi + 88];

            for (int i = 0; i < 88; i++)
            {
                // Each stereo frame is 4 bytes in little-endian order, and only the first channel
                // is taken. Bytes 0x34, 0x12 give 0x1234 = 4660; the high byte keeps its sign, so
                // 0x00, 0xFF gives -256.
                data[i + (SampleHistory.WINDOW_SIZE - 88)] = ((audiodata[i * 4 + 1] << 8) | (audiodata[i * 4] & 0xFF));
            }

            // DO FFT
            new FFTer(fft, data, sampleHistory).run();

            // READ THE FREQUENCY BAND HISTORIES
            try {
                float bass[] = sampleHistory.getFftSamples (1);
                float mids[] = sampleHistory.getFftSamples (2);
                float hifs[] = sampleHistory.getFftSamples (3);

                // UPDATE BPM DETECTION
                BPMDetect.detectBPM(BPMDetect.filteredIntegral(bass), 500, 0);
                BPMDetect.detectBPM(BPMDetect.filteredIntegral(mids), 500, 1);
                BPMDetect.detectBPM(BPMDetect.filteredIntegral(hifs), 500, 2);

                // NORMALIZING TO MAP TO RGB
                int last = bass.length - 1;
                // Each band's newest value is scaled between FFTer's running low and high
                // averages, so the low maps to 0 and the high to 1; values outside that range give
                // results below 0 or above 1.
                double bassAmp = ((bass[last] - FFTer.avgBassLow) / (FFTer.avgBassHigh - FFTer.avgBassLow));
                double midsAmp = ((mids[last] - FFTer.avgMidLow) / (FFTer.avgMidHigh - FFTer.avgMidLow));
                double hifsAmp = ((hifs[last] - FFTer.avgTrebLow) / (FFTer.avgTrebHigh - FFTer.avgTrebLow));

                double mn = Math.min(bassAmp, Math.min(midsAmp, hifsAmp));
                // When any band is negative, mids are lowered by that amount once and bass twice:
                // bass 0.5, mids 0.2 and treble -0.1 become bass 0.3, mids 0.1 and treble -0.1.
                if (mn < 0) {
                    midsAmp = midsAmp + mn;
                    bassAmp = bassAmp + mn + mn;
                }

                double amp = Math.max(bassAmp, Math.max(midsAmp, hifsAmp));

                // skip NaN amplitudes
                if (!Double.isNaN(amp))
                    amplitudes.add(0, amp);

                // Keeps the 100 most recent peaks, newest at index 0.
                if (amplitudes.size() > 100)
                    amplitudes.remove(amplitudes.size() - 1);

                // Dividing by the largest recent peak puts the loudest moments near 1; with a peak
                // of 0.6, bass 0.3 becomes 0.5 and red becomes 127.
                if (amplitudes.size() > 0) { // normalizing rgb
                    double maxAmp = (double) Collections.max(amplitudes);
                    bassAmp = bassAmp / maxAmp;
                    midsAmp = midsAmp / maxAmp;
                    hifsAmp = hifsAmp / maxAmp;
                }

                int r = (int) (bassAmp * 255);
                int g = (int) (midsAmp * 255);
                int b = (int) (hifsAmp * 255);

                Color.RGBToHSV(r, g, b, hsv);

                if (audioProcessorListener != null) {
                    // avoid glitches
                    if (hsv[2] <= 1) {
                        audioProcessorListener.onSoundColorEmit(hsv);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared even after an exception, so the reading loop may dispatch the next
                // chunk.
                acquiringSignal.set(false);
            }

        }


        @Override
        public void run()
        {
            // 2 channels x 2 bytes x 88 frames = 352 bytes, the same count requested from each
            // read.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect((CHANNEL_CONFIG == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1) * 2 * 88);
            // Starts at the current time, so the first chunk is dispatched only after more than
            // 250 ms of reading.
            Date lastFrameTime[] = { new Date() };

            // The same window array is handed to every processFrame thread and keeps its contents
            // between frames.
            float rawdata[] = sampleHistory.getSamples();
            FFT fft = new FFT(SampleHistory.WINDOW_SIZE, SAMPLING_RATE_IN_HZ);

            AtomicBoolean acquiringSignal = new AtomicBoolean(false);
            ArrayList amplitudes = new ArrayList();

            while (isEnabled.get())
            {
                int bytesReadCount = recorder.read(byteBuffer, 88 * (CHANNEL_CONFIG == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1) * 2);
                if (bytesReadCount >= 0)
                {
                    Date thisFrameTime = new Date();
                    // A chunk is processed only if the previous one has finished and more than 250
                    // ms have passed since the last dispatch; any other chunk is read and dropped.
                    if (isEnabled.get() && !acquiringSignal.get() && (thisFrameTime.getTime() - lastFrameTime[0].getTime()) > 250) {
                        acquiringSignal.set(true);
                        lastFrameTime[0] = thisFrameTime;
                        // process a copy of the frame off the reading thread, which reads on
                        // into byteBuffer meanwhile; the recorder leaves its position at 0
                        byte[] frame = new byte[byteBuffer.capacity()];
                        byteBuffer.duplicate().get(frame);
                        new Thread(() -> processFrame(ByteBuffer.wrap(frame), rawdata, fft, amplitudes, acquiringSignal)).start();
                    }
                    // Cleared before the next read whether or not the chunk was dispatched.
                    byteBuffer.clear();
                }
                else
                {
                    // A negative count ends the loop after the code is reported through onError;
                    // isEnabled stays set until disable runs.
                    if (audioProcessorListener != null) {
                        IOException ioe = new IOException("Reading of audio buffer failed: " + getBufferReadFailureReason(bytesReadCount));
                        audioProcessorListener.onError(ioe);
                    }
                    break;
                }
            }
        }

        private String getBufferReadFailureReason(int errorCode)
        {
            // Turns a negative read result into the name of its AudioRecord constant, or into the
            // raw number when none matches.
            switch (errorCode)
            {
                case AudioRecord.ERROR_INVALID_OPERATION:
                    return "ERROR_INVALID_OPERATION";
                case AudioRecord.ERROR_BAD_VALUE:
                    return "ERROR_BAD_VALUE";
                case AudioRecord.ERROR_DEAD_OBJECT:
                    return "ERROR_DEAD_OBJECT";
                case AudioRecord.ERROR:
                    return "ERROR";
                default:
                    return "Unknown (" + errorCode + ")";
            }
        }

        private float[] toFloatArray(ByteBuffer data)
        {
            FloatBuffer fb = data.asFloatBuffer();
            float[] fa = new float[1024];
            fb.get(fa,0,Math.min(fb.limit(), 1024));
            return fa;
        }

    }


}
