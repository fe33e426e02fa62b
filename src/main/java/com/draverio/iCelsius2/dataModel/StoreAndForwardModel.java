/*
 * Holds one sensor's status fields (ids, battery, charging, firmware, communication mode) together
 * with a list of its stored values, as a plain bean with getters and setters.
 */
package com.draverio.iCelsius2.dataModel;

import java.util.ArrayList;
import java.util.List;

public class StoreAndForwardModel
{
    private String sensorId;
    private String probeId;
    private String batteryLevel;
    /**
     * Defaults to "1" until a setter replaces it; the other strings start as null.
     */
    private String commMode="1";
    private String chargingStatus;
    private String firmware;
    /**
     * Starts as an empty list, so getValues never returns null unless setValues is given null.
     */
    private List<StoreAndForwardValues> values = new ArrayList<StoreAndForwardValues>();

    public String getSensorId()
    {
        return sensorId;
    }

    public void setSensorId(String sensorId)
    {
        this.sensorId = sensorId;
    }

    public String getProbeId()
    {
        return probeId;
    }

    public void setProbeId(String probeId)
    {
        this.probeId = probeId;
    }

    public String getBatteryLevel()
    {
        return batteryLevel;
    }

    public void setBatteryLevel(String batteryLevel)
    {
        this.batteryLevel = batteryLevel;
    }

    public String getCommMode()
    {
        return commMode;
    }

    public void setCommMode(String commMode)
    {
        this.commMode = commMode;
    }

    public String getChargingStatus()
    {
        return chargingStatus;
    }

    public void setChargingStatus(String chargingStatus)
    {
        this.chargingStatus = chargingStatus;
    }

    public String getFirmware()
    {
        return firmware;
    }

    public void setFirmware(String firmware)
    {
        this.firmware = firmware;
    }

    public List<StoreAndForwardValues> getValues()
    {
        // Returns the held list itself, so callers can append values to it in place.
        return values;
    }

    public void setValues(List<StoreAndForwardValues> values)
    {
        // Replaces the list reference; later changes to the caller's list show through this model.
        this.values = values;
    }
}
