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
    /** The stations the radio app found receivable here (its local_assert table). */
    public static final List<RadioStation> sLocalAssert = new ArrayList<>();

    public static List<RadioStation> findRadioByCityAndFreq(ContentResolver resolver, String city, int freq) {
        List<RadioStation> found = new ArrayList<>();
        for (RadioStation station : new ArrayList<>(sStations)) {
            if (Objects.equals(station.city, city) && station.freq == freq) found.add(station);
        }
        return found;
    }

    /** The stations of the city that the user marked as favourites. */
    public static List<RadioStation> favoritesByCity(ContentResolver resolver, String city) {
        List<RadioStation> found = new ArrayList<>();
        for (RadioStation station : new ArrayList<>(sStations)) {
            if (Objects.equals(station.city, city) && station.favorite) found.add(station);
        }
        return found;
    }

    public static List<RadioStation> queryLocalAssert(ContentResolver resolver) {
        return new ArrayList<>(sLocalAssert);
    }

    /** Stores the station (its favourite flag) in place of the known one of its city and frequency. */
    public static void update(ContentResolver resolver, RadioStation station) {
        for (int i = 0; i < sStations.size(); i++) {
            RadioStation known = sStations.get(i);
            if (Objects.equals(known.city, station.city) && known.freq == station.freq) {
                sStations.set(i, station);
                return;
            }
        }
        sStations.add(station);
    }
}
