package com.valdetra.radio.provider;

import android.content.ContentResolver;

import com.valdetra.radio.entities.RadioStation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the radio app's content provider: the known stations are a list that a test or
 * the start command fills.
 */
public class RadioProviderUtils {
    public static final List<RadioStation> sStations = new ArrayList<>();

    public static List<RadioStation> findRadioByCityAndFreq(ContentResolver resolver, String city, int freq) {
        List<RadioStation> found = new ArrayList<>();
        for (RadioStation station : new ArrayList<>(sStations)) {
            if (Objects.equals(station.city, city) && station.freq == freq) found.add(station);
        }
        return found;
    }
}
