/*
 * Plain mutable holder; setters store every value unchanged.
 */
package com.draverio.iCelsius2.dataModel.history;

/**
 * One sample of a recording: a row of the recording data table.
 */
public class HistoryDataModel {
    private int id;
    /**
     * -1 until the sample is tied to a recording.
     */
    private int recordingId = -1;
    private float temperature1;
    /**
     * Every row has both probe values; this one stays 0 unless set.
     */
    private float temperature2;
    private long time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRecordingId() {
        return recordingId;
    }

    public void setRecordingId(int recordingId) {
        this.recordingId = recordingId;
    }

    public float getTemperature1() {
        return temperature1;
    }

    public void setTemperature1(float temperature1) {
        this.temperature1 = temperature1;
    }

    public float getTemperature2() {
        return temperature2;
    }

    public void setTemperature2(float temperature2) {
        this.temperature2 = temperature2;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
