/*
 * One run is one analysis step: it transforms the current window, pushes the three band levels
 * into the sample history, then updates the averages. The averages are built from the smoothed
 * history values, not from the raw levels. They are static, so every FFTer instance feeds and
 * reads the same set, and the low/high pairs are public for other classes to read.
 */
package com.lorbefen.homegenieplus.utility.audio;

/**
 * Runs the FFT over the sample window, reduces the spectrum to bass (20-250 Hz), mids
 * (250-4000 Hz) and highs (4000-16000 Hz) as the mean magnitude of each band, appends those to the
 * sample history and updates the running band averages. For each band the low (high) average
 * follows the smoothed values that fall below (at or above) the band's running mean, so
 * (value - low) / (high - low) maps a band into about 0..1.
 */
public class FFTer implements Runnable
{
    public static float avgBassLow, avgBassHigh;
    public static float avgMidLow, avgMidHigh;
    public static float avgTrebLow, avgTrebHigh;
    private static float avgBass, avgMid, avgTreb;
    private static boolean hasAverages = false;

    private static final float AVERAGE_RATE = 0.05f;

    private final FFT fft;
    /**
     * Not copied, so run transforms it in whatever state it is in when run starts; it must hold at
     * least the FFT size of samples.
     */
    private final float[] window;
    private final SampleHistory sampleHistory;

    public FFTer(FFT fft, float[] window, SampleHistory sampleHistory)
    {
        this.fft = fft;
        this.window = window;
        this.sampleHistory = sampleHistory;
    }

    @Override
    public void run()
    {
        fft.forward(window);
        // The argument order matches the history's band numbering: bass 1, mids 2, highs 3.
        sampleHistory.addFftSamples(bandLevel(20, 250), bandLevel(250, 4000), bandLevel(4000, 16000));

        // Reads back the averaged entry just appended, so the statistics below follow the smoothed
        // level rather than this frame's raw band value.
        float bass = newest(1);
        float mids = newest(2);
        float highs = newest(3);
        if (!hasAverages) {
            // The first frame seeds the means and highs; the lows start at silence.
            avgBass = avgBassHigh = bass;
            avgMid = avgMidHigh = mids;
            avgTreb = avgTrebHigh = highs;
            hasAverages = true;
            return;
        }
        avgBass = running(avgBass, bass);
        // The value is compared with the mean after the mean has moved toward it; values at or
        // above the mean feed the high average.
        if (bass < avgBass) avgBassLow = running(avgBassLow, bass);
        else avgBassHigh = running(avgBassHigh, bass);
        avgMid = running(avgMid, mids);
        if (mids < avgMid) avgMidLow = running(avgMidLow, mids);
        else avgMidHigh = running(avgMidHigh, mids);
        avgTreb = running(avgTreb, highs);
        if (highs < avgTreb) avgTrebLow = running(avgTrebLow, highs);
        else avgTrebHigh = running(avgTrebHigh, highs);
    }

    private float bandLevel(float fromHz, float toHz)
    {
        float[] spectrum = fft.getSpectrum();
        // Bin 0 (DC) is left out.
        int from = Math.max(1, fft.freqToIndex(fromHz));
        int to = fft.freqToIndex(toHz);
        float sum = 0;
        // Half-open range that excludes bin to; with size 1024 at 44100 Hz, bass covers bins 1 to
        // 5.
        for (int i = from; i < to; i++)
            sum += spectrum[i];
        // A band narrower than one bin gives 0 instead of dividing by zero.
        return to > from ? sum / (to - from) : 0;
    }

    private float newest(int band)
    {
        float[] history = sampleHistory.getFftSamples(band);
        return history[history.length - 1];
    }

    private static float running(float average, float value)
    {
        // Moves 5% of the gap per call; an average of 10 and a value of 20 give 10.5.
        return average + (value - average) * AVERAGE_RATE;
    }
}
