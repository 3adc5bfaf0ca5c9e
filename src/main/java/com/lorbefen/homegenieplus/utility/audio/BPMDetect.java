/*
 * Estimates a tempo in beats per minute from a band history, using SampleHistory's entry rate to
 * turn lag counts into time. The sample source must be set first; until then, and until the source
 * has added two entries, detectBPM keeps returning the last stored value. Results live in static
 * per-channel slots, so all callers share the same three estimates.
 */
package com.lorbefen.homegenieplus.utility.audio;

/**
 * Beat detection on the band histories of a SampleHistory. filteredIntegral turns a band history
 * into an onset curve, detectBPM finds its strongest period between 60 and 180 BPM by
 * autocorrelation, using the history's entry rate as time base, and smooths the result per channel.
 */
public class BPMDetect
{
    private static final float MIN_BPM = 60;
    private static final float MAX_BPM = 180;
    // Decay of the leaky integrator in filteredIntegral.
    private static final float DECAY = 0.8f;

    /**
     * Static, so one source serves every caller and channel.
     */
    private static SampleHistory sampleSource;
    /**
     * One smoothed estimate per channel, indexed directly by the channel argument, so channel must
     * be 0, 1 or 2.
     */
    private static final float[] bpm = new float[3];

    public static void setSampleSource(SampleHistory source)
    {
        sampleSource = source;
    }

    /**
     * Leaky integral of the rises of the signal (negative steps count as zero), so each onset
     * leaves a peak that fades over the following entries.
     */
    public static float[] filteredIntegral(float[] signal)
    {
        float[] out = new float[signal.length];
        // Starts at 1 because each step needs the previous value, so out[0] stays 0; for example,
        // [0, 1, 1, 0] gives [0, 1, 0.8, 0.64].
        for (int i = 1; i < signal.length; i++) {
            float rise = Math.max(0, signal[i] - signal[i - 1]);
            out[i] = out[i - 1] * DECAY + rise;
        }
        return out;
    }

    /**
     * Estimates the tempo of the last length entries of the signal for channel 0..2 and returns the
     * smoothed estimate of that channel (0 while unknown).
     */
    public static float detectBPM(float[] signal, int length, int channel)
    {
        float rate = sampleSource != null ? sampleSource.getFftSampleRate() : 0;
        int n = Math.min(length, signal.length);
        // Lag bounds are counted in entries: at 20 entries per second, 180 BPM gives ceil(6.67) =
        // 7 and 60 BPM gives floor(20) = 20, and maxLag is also capped at n/2 so every lag
        // overlaps at least half the window.
        int minLag = Math.max(1, (int) Math.ceil(rate * 60 / MAX_BPM));
        int maxLag = Math.min(n / 2, (int) Math.floor(rate * 60 / MIN_BPM));
        // With no rate yet, or a window too short for the lag range, the stored estimate is
        // returned unchanged.
        if (rate <= 0 || minLag > maxLag)
            return bpm[channel];

        int offset = signal.length - n;
        float mean = 0;
        for (int i = offset; i < signal.length; i++)
            mean += signal[i];
        mean /= n;

        // Starting at zero means only positively correlated lags qualify; if none does, bestLag
        // stays 0 and the old estimate is returned.
        int bestLag = 0;
        float bestCorrelation = 0;
        for (int lag = minLag; lag <= maxLag; lag++) {
            float correlation = 0;
            for (int i = offset + lag; i < signal.length; i++)
                correlation += (signal[i] - mean) * (signal[i - lag] - mean);
            // Dividing by the number of overlapping pairs keeps longer lags, which sum fewer
            // products, comparable with shorter ones.
            correlation /= (n - lag);
            if (correlation > bestCorrelation) {
                bestCorrelation = correlation;
                bestLag = lag;
            }
        }
        if (bestLag == 0)
            return bpm[channel];

        float found = 60 * rate / bestLag;
        // The first estimate is taken as found; later ones move 10% toward the new value, so 120
        // stored and 100 found gives 118.
        bpm[channel] = (bpm[channel] == 0) ? found : bpm[channel] + (found - bpm[channel]) * 0.1f;
        return bpm[channel];
    }
}
