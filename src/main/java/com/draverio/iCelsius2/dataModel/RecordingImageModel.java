/*
 * Plain holder for one recording photo as stored and shown; setters take values without checks,
 * and the no-argument setDate stamps the current moment.
 */
package com.draverio.iCelsius2.datamodel;

import java.text.DateFormat;
import java.util.Date;

/**
 * A photo taken for a recording: its file under SnapShotRecords, its notes and when it was taken.
 */
public class RecordingImageModel {
    /**
     * -1 until the photo is given an id.
     */
    private int id = -1;
    private int foriegnId;
    private String fileName = "";
    private String notes = "";
    private String date = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getForiegnId() {
        return foriegnId;
    }

    public void setForiegnId(int foriegnId) {
        this.foriegnId = foriegnId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getDate() {
        return date;
    }

    public void setDate() {
        // Uses the device's default locale, time zone and style, so the text suits display and its
        // form varies between devices.
        date = DateFormat.getDateTimeInstance().format(new Date());
    }

    public void setDate(String date) {
        this.date = date;
    }
}
