/*
 * Computes windowed magnitude spectra of fixed-size blocks with an in-place iterative Cooley-Tukey
 * FFT. The constructor precomputes the bit-reversal permutation, the Hann window and the twiddle
 * factors once. forward then reuses the real, imag and spectrum buffers, so getSpectrum always
 * returns the same array, overwritten by each call.
 */
package com.lorbefen.homegenieplus.utility.audio;

/**
 * Radix-2 FFT of a real signal of a power-of-two size. forward() applies a Hann window and leaves
 * the magnitudes of bins 0..size/2 in the spectrum; bin i is centred on i * sampleRate / size Hz.
 */
public class FFT
{
    private final int size;
    private final int sampleRate;
    private final int[] reverse;
    private final float[] cosTable;
    private final float[] sinTable;
    private final float[] hann;
    private final float[] real;
    private final float[] imag;
    private final float[] spectrum;

    public FFT(int size, int sampleRate)
    {
        this.size = size;
        this.sampleRate = sampleRate;
        // log2 of size, which is right only when size is a power of two, as the permutation and
        // the butterfly passes assume.
        int bits = Integer.numberOfTrailingZeros(size);
        reverse = new int[size];
        hann = new float[size];
        for (int i = 0; i < size; i++) {
            // Reverses i over bits bits; for size 8, 1 (001) maps to 4 (100).
            reverse[i] = Integer.reverse(i) >>> (32 - bits);
            // Dividing by size - 1 makes the window zero at both ends.
            hann[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (size - 1)));
        }
        cosTable = new float[size / 2];
        sinTable = new float[size / 2];
        for (int i = 0; i < size / 2; i++) {
            cosTable[i] = (float) Math.cos(-2 * Math.PI * i / size);
            sinTable[i] = (float) Math.sin(-2 * Math.PI * i / size);
        }
        real = new float[size];
        imag = new float[size];
        spectrum = new float[size / 2 + 1];
    }

    public void forward(float[] samples)
    {
        for (int i = 0; i < size; i++) {
            // Loading the input in bit-reversed order lets the butterflies run in place and leaves
            // the bins in natural order.
            real[reverse[i]] = samples[i] * hann[i];
            imag[reverse[i]] = 0;
        }
        // Each pass merges transforms of length half into transforms of length 2*half; step picks
        // the twiddle exp(-2πik/(2*half)) from the table built for the full size.
        for (int half = 1; half < size; half *= 2) {
            int step = size / (half * 2);
            for (int start = 0; start < size; start += half * 2) {
                for (int k = 0; k < half; k++) {
                    float wr = cosTable[k * step];
                    float wi = sinTable[k * step];
                    int a = start + k;
                    int b = a + half;
                    float tr = real[b] * wr - imag[b] * wi;
                    float ti = real[b] * wi + imag[b] * wr;
                    real[b] = real[a] - tr;
                    imag[b] = imag[a] - ti;
                    real[a] += tr;
                    imag[a] += ti;
                }
            }
        }
        // Only bins 0..size/2 are kept, since the upper half of a real input's spectrum mirrors
        // the lower half; the magnitudes are not scaled by size.
        for (int i = 0; i < spectrum.length; i++)
            spectrum[i] = (float) Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
    }

    public float[] getSpectrum()
    {
        return spectrum;
    }

    /**
     * The spectrum bin nearest to freq Hz, within 0..size/2.
     */
    public int freqToIndex(float freq)
    {
        // For example, size 1024 at 44100 Hz maps 250 Hz to round(5.8) = 6; clamping puts
        // out-of-range frequencies on the first or last bin.
        int index = Math.round(freq * size / sampleRate);
        return Math.max(0, Math.min(spectrum.length - 1, index));
    }
}
