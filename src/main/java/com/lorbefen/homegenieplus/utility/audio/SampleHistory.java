/*
 * Holds the audio window, three fixed-length band histories that FFTer appends to, and the entry
 * rate that BPMDetect uses as its time base. Each addFftSamples call shifts every history left by
 * one and stores a moving mean of the newest raw values. It also updates a smoothed interval
 * between calls, measured with elapsedRealtime, which getFftSampleRate turns into entries per
 * second.
 */
package com.lorbefen.homegenieplus.utility.audio;

import android.os.SystemClock;

/**
 * The raw sample window fed to the FFT, plus a history of per-band FFT values for bass (1), mids
 * (2) and highs (3). Each history entry is the mean of the last avgWindowSize band values, and the
 * newest entry is the last element. The time between entries is tracked so beat detection can
 * convert history lags into beats per minute.
 */
public class SampleHistory
{
    public static final int WINDOW_SIZE = 1024;
    private static final int BANDS = 3;

    private final float[] samples = new float[WINDOW_SIZE];
    /**
     * Indexed 0..2 inside the class; outside access goes through the 1-based band numbers.
     */
    private final float[][] fftSamples;
    // The last avgWindowSize unsmoothed values of each band, as a ring.
    private final float[][] recentValues;
    private int recentIndex = 0;
    /**
     * Number of ring slots holding real values, growing up to avgWindowSize, so the first entries
     * average only values actually added and not zero-filled slots.
     */
    private int recentCount = 0;

    private long lastAddTime = 0;
    private float avgIntervalMs = 0;

    public SampleHistory(int historyLen, int avgWindowSize)
    {
        fftSamples = new float[BANDS][historyLen];
        recentValues = new float[BANDS][avgWindowSize];
    }

    /**
     * The sliding window of raw samples. The audio thread shifts new samples into this very array.
     */
    public float[] getSamples()
    {
        return samples;
    }

    /**
     * History of a band (1 = bass, 2 = mids, 3 = highs), oldest first.
     */
    public float[] getFftSamples(int band)
    {
        return fftSamples[band - 1];
    }

    /**
     * Appends one value per band: the oldest history entry drops off the front and the mean of the
     * band's recent values fills the tail.
     */
    public void addFftSamples(float bass, float mids, float highs)
    {
        float[] values = { bass, mids, highs };
        int windowSize = recentValues[0].length;
        // With avgWindowSize 4, the first call averages one value, the second two, and from the
        // fourth call on all four slots, the oldest slot being overwritten in ring order; summing
        // slots 0..recentCount-1 works because the ring fills from slot 0 before it wraps.
        recentCount = Math.min(recentCount + 1, windowSize);
        for (int b = 0; b < BANDS; b++) {
            recentValues[b][recentIndex] = values[b];
            float sum = 0;
            for (int i = 0; i < recentCount; i++)
                sum += recentValues[b][i];
            float[] history = fftSamples[b];
            // Shifting drops the oldest entry, so each history stays oldest-first with the newest
            // at the end, where FFTer.newest reads it.
            System.arraycopy(history, 1, history, 0, history.length - 1);
            history[history.length - 1] = sum / recentCount;
        }
        recentIndex = (recentIndex + 1) % windowSize;

        long now = SystemClock.elapsedRealtime();
        // The first call records no interval; the first interval seeds the average and later ones
        // move it by 10%, and a 50 ms average gives 20 entries per second.
        if (lastAddTime > 0) {
            long interval = now - lastAddTime;
            avgIntervalMs = (avgIntervalMs == 0) ? interval : avgIntervalMs + (interval - avgIntervalMs) * 0.1f;
        }
        lastAddTime = now;
    }

    /**
     * History entries per second, or 0 until two entries were added.
     */
    public float getFftSampleRate()
    {
        // Zero instead of infinity until an interval is known, which BPMDetect treats as having no
        // time base.
        return avgIntervalMs > 0 ? 1000f / avgIntervalMs : 0;
    }
}
