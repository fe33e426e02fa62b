/*
 * Timestamp and unit label attached to each chart entry, so a point carries when it was taken and
 * the unit it was shown in.
 */
package com.draverio.iCelsius2.dataModel;

import java.util.Date;

public class EntryTime {
    private long time;
    private String unit;

    public EntryTime(String unit) {
        this.unit = unit;
        time = System.currentTimeMillis();
    }

    /**
     * For example, 500 steps puts the time 50,000 ms before now.
     */
    public EntryTime(long steps, String unit) {
        // back-dated by the given number of 100 ms chart steps
        this.time = new Date().getTime() - steps * 100L;
        this.unit = unit;
    }

    public EntryTime(String unit, long time) {
        this.time = time;
        this.unit = unit;
    }

    public long getTime() {
        return time;
    }

    /**
     * True only for the exact string "C"; a null unit throws.
     */
    public boolean isInCelsius() {
        return unit.equals("C");
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
