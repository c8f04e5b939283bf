package com.valdetra.radio.entities;

/**
 * Stand-in for the radio app's entity of a stored station: its running index in the band, the
 * slot of the tuner's channel table that holds it, its frequency and its group (six stations a
 * group). Two stations of the same slot are equal.
 */
public class Station {
    public int id;
    public int localIndex;
    public int freq;
    public int group;

    public Station(int id, int localIndex, int freq, int group) {
        this.id = id;
        this.localIndex = localIndex;
        this.freq = freq;
        this.group = group;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Station && ((Station) o).localIndex == localIndex;
    }

    @Override
    public int hashCode() {
        return localIndex;
    }

    @Override
    public String toString() {
        return "Station(" + id + "," + localIndex + "," + freq + "," + group + ")";
    }
}
