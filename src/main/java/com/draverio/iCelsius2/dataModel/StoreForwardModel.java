/*
 * Groups a sensor's status fields, all held as strings, with a list of StoreForwardValues entries.
 */
package com.draverio.iCelsius2.datamodel;

import java.util.ArrayList;
import java.util.List;

public class StoreForwardModel {


	private String sensorId;
	private String probeId;
	private String batteryLevel;
	private String commMode;
	private String firmware;
	private String chargingStatus;

	private List<StoreForwardValues> values;


	/**
	 * Fills every field with fixed literal values and an empty list, so a new instance has no null
	 * fields until a setter passes null.
	 */
	public StoreForwardModel() {

		this.sensorId = "234235";
		this.probeId = "102";
		this.batteryLevel ="100";
		this.commMode = "1";
		this.firmware = "1.1.36";
		this.chargingStatus = "0";
		values = new ArrayList<StoreForwardValues>();

	}
	public String getSensorId() {
		return sensorId;
	}

	public void setSensorId(String sensorId) {
		this.sensorId = sensorId;
	}

	public String getProbeId() {
		return probeId;
	}

	public void setProbeId(String probeId) {
		this.probeId = probeId;
	}

	public String getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(String batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public String getCommMode() {
		return commMode;
	}

	public void setCommMode(String commMode) {
		this.commMode = commMode;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getChargingStatus() {
		return chargingStatus;
	}

	public void setChargingStatus(String chargingStatus) {
		this.chargingStatus = chargingStatus;
	}

	/**
	 * Returns the live list, so adding to it changes this model.
	 */
	public List<StoreForwardValues> getValues() {
		return values;
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes to it show through
	 * getValues.
	 */
	public void setValues(List<StoreForwardValues> values) {
		this.values = values;
	}

}
