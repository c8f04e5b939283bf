package com.valdetra.radio.entities;

/**
 * Stand-in for the radio app's entity of a known station: its name and cover in one city.
 */
public class RadioStation {
    public String city;
    public int freq;
    public String title;
    /** The cover's file path without its ".png" extension, or null. */
    public String cover;
    /** The user marked the station as a favourite. */
    public boolean favorite;

    public RadioStation(String city, int freq, String title, String cover) {
        this.city = city;
        this.freq = freq;
        this.title = title;
        this.cover = cover;
    }
}
