package com.valdetra.manger.module.radio;

import java.util.Locale;

/**
 * Stand-in for the car service's radio helpers: the text of a frequency as RadioModel reports it
 * (FM in 10 kHz steps, AM in kHz).
 */
public class RadioUtils {
    public static final int BAND_FM = 65536;

    /** FM frequencies start above the AM range (at most 1710 kHz); FM is 6400 (64 MHz) and up. */
    public static boolean isFmFreq(int freq) {
        return freq >= 6400;
    }

    /** "97.5" for FM 9750, "1008" for AM 1008; the band only tells FM from AM. */
    public static String freq2Text(int freq, int band) {
        return band == BAND_FM
                ? String.format(Locale.US, "%.1f", freq / 100f)
                : String.valueOf(freq);
    }

    /** The text of a frequency, its band told by its range. */
    public static String freq2Text(int freq) {
        return freq2Text(freq, isFmFreq(freq) ? BAND_FM : 0);
    }

    public static boolean isFm(int band) {
        return band == BAND_FM;
    }

    /**
     * The running index of a stored station from its channel table key: FM keys 65536 + slot give
     * the slot, AM keys (the slot) follow the 18 FM slots.
     */
    public static int indexUi2Local(int key) {
        return key >= BAND_FM ? key - BAND_FM : key + 18;
    }

    public static String unitOfFreq(int freq) {
        return isFmFreq(freq) ? "MHz" : "KHz";
    }
}
