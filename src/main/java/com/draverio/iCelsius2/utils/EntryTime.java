/*
 * Holds a unit and a millisecond timestamp taken at construction. isInCelsius is true only for the
 * unit "C", and the two-argument constructor backdates the time by multiplier × 100 ms, so 5 gives
 * 500 ms earlier.
 */
package com.draverio.iCelsius2.utils;

import java.util.Date;

public class EntryTime {
    private long time;
    private String unit;

    public EntryTime(String unit) {
        this.unit = unit;
        this.time = new Date().getTime(); //system time
    }

    public EntryTime(int multiplier, String unit) {
        this.time = new Date().getTime(); //system time
        this.time = this.time - multiplier * 100;
        this.unit = unit;
    }

    public long getTime() {
        return time;
    }

    public boolean isInCelsius() {
        return unit.equals("C");
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
