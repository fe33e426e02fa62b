/*
 * Holds one saved temperature recording: its identifying fields, display names, units and notes,
 * plus the list of samples that belong to it. The samples are not loaded with the model;
 * loadDataModel fetches them by recordingId through Helper.db. getTempText then formats the first
 * sample's first temperature as display text, with the digits before the decimal point enlarged. A
 * recordingId of -1 marks a model with no stored row, and such a model keeps an empty sample list.
 */
package com.draverio.iCelsius2.dataModel.history;

import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import com.draverio.iCelsius2.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class HistoryRecordingModel {
    /**
     * Stays -1 until a stored row supplies the id; loadDataModel treats -1 as having no samples to
     * fetch.
     */
    private int recordingId = -1;
    private String displayName = "";
    private int probeId;
    private String productName = "";
    private long startTime;
    private long endTime;
    private boolean dual;
    private int connectionType;
    private int deviceType;
    /**
     * Both units default to the Celsius sign until a setter or a stored row replaces them.
     */
    private String unit1 = "℃";
    private String unit2 = "℃";
    private long sensorId;

    private List<HistoryDataModel> dataModels = new ArrayList<>();

    private String notes = "";
    private String recordingName = "";

    private String probe1Name = "";
    private String probe2Name = "";

    public String getNotes() {
        return notes;
    }

    public String getProbe1Name() {
        return probe1Name;
    }

    public void setProbe1Name(String probe1Name) {
        this.probe1Name = probe1Name;
    }

    public String getProbe2Name() {
        return probe2Name;
    }

    public void setProbe2Name(String probe2Name) {
        this.probe2Name = probe2Name;
    }

    public String getRecordingName() {
        return recordingName;
    }

    public void setRecordingName(String recordingName) {
        this.recordingName = recordingName;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getSensorId() {
        return sensorId;
    }

    public void setSensorId(long sensorId) {
        this.sensorId = sensorId;
    }

    public int getRecordingId() {
        return recordingId;
    }

    public void setRecordingId(int recordingId) {
        this.recordingId = recordingId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getProbeId() {
        return probeId;
    }

    public void setProbeId(int probeId) {
        this.probeId = probeId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isDual() {
        return dual;
    }

    public void setDual(boolean dual) {
        this.dual = dual;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getUnit1() {
        return unit1;
    }

    public void setUnit1(String unit1) {
        this.unit1 = unit1;
    }

    public String getUnit2() {
        return unit2;
    }

    public void setUnit2(String unit2) {
        this.unit2 = unit2;
    }

    /**
     * Returns the live list, not a copy; loadDataModel swaps in a new list object, so a list taken
     * earlier does not see reloaded samples.
     */
    public List<HistoryDataModel> getDataModels() {

        return dataModels;
    }

    /**
     * Replaces the whole sample list on each call; an unsaved model (id -1) gets a fresh empty
     * list and no query is made.
     */
    public void loadDataModel() {
        if (recordingId != -1) {
            dataModels = Helper.db.getAllRecordingData(recordingId);
        } else {
            dataModels = new ArrayList<>();
        }
    }

    public SpannableString getTempText() {
        // Only temperature1 of element 0 is shown, so a second probe's reading never appears here;
        // with no samples, including before loadDataModel has run, the placeholder is returned.
        if (dataModels.size() > 0) {
            return getFormattedTemperature(dataModels.get(0).getTemperature1());
        } else {
            return new SpannableString("-.-");
        }
    }

    //This method will returns SpannableString of temp input. It will be used inside texts view.
    private SpannableString getFormattedTemperature(float temperature) {
        try {
            String temperatureText = Helper.getTemperature(temperature, false);
            SpannableString spannableString = new SpannableString(temperatureText);
            // The first "." ends the 1.5x span, so for text such as "23.5" the span covers "23".
            // If the text has no ".", indexOf gives -1, setSpan throws and the catch below returns
            // the placeholder.
            spannableString.setSpan(new RelativeSizeSpan(1.5f), 0, temperatureText.indexOf("."), 0);
            return spannableString;
        } catch (Exception e) {
            return new SpannableString("-.-");
        }
    }
}
