/*
 * Immutable once built; the values stay text, so whoever reads them decides how to parse them.
 */
package com.draverio.iCelsius2.dataModel;

/**
 * One stored reading read back from a sensor's flash: the raw values of both probe channels, as
 * sent, and the time it was taken.
 */
public class StoreAndForwardValues {
    private final String value1;
    private final String value2;
    /**
     * Kept as the text sent, not turned into a time.
     */
    private final String dateTime;

    public StoreAndForwardValues(String value1, String value2, String dateTime) {
        this.value1 = value1;
        this.value2 = value2;
        this.dateTime = dateTime;
    }

    public String getValue1() {
        return value1;
    }

    public String getValue2() {
        return value2;
    }

    public String getDateTime() {
        return dateTime;
    }
}
