/*
 * Describes one sensor: serial number, name, measuring range, probe id, battery, firmware,
 * connection details and store-and-forward state. The three constructors set progressively more
 * fields, and anything not passed keeps its field default, such as an RSSI of -100 and "-" for
 * firmware and SSID. The connection is held twice, as the Constants.ConnectionMode enum and as an
 * int commMode, and nothing here keeps the two in step.
 */
package com.draverio.iCelsius2.datamodel;

import com.draverio.iCelsius2.utils.Constants;

public class SensorDataModel {

	private long serialNumber;
	private String name;
	/**
	 * Range bounds in whole degrees; getRange always labels them Celsius.
	 */
	private int lowRange = 0;
	private int highRange = 250;
	private int batteryLevel = 0;
	private String firmware = "-";
	private int probeId = 0;


	private String scanError = "-";

	private Constants.ConnectionMode communicationMode;
	private int commMode = 0;

	/**
	 * Starts at -100 until a reading is set.
	 */
	private int rssi = -100;
	private String macAddress = "";
	private String ssid = "-";
	private String storeAndForward = "OFF";


	/**
	 * Only the serial number is set, to 0; name and communication mode stay null, so callers
	 * reading them must allow for that.
	 */
	public SensorDataModel() {

		this.serialNumber = 0;
	}


	/**
	 * Leaves firmware, scan error, SSID, battery level, store-and-forward and commMode at their
	 * defaults.
	 */
	public SensorDataModel(long serialNumber, String name, int lowRange, int highRange,
	                       int probeId, Constants.ConnectionMode communicationMode, int rssi, String macAddress) {

		this.serialNumber = serialNumber;
		this.name = name;
		this.lowRange = lowRange;
		this.highRange = highRange;
		this.probeId = probeId;
		this.communicationMode = communicationMode;
		this.rssi = rssi;
		this.macAddress = macAddress;

	}


	public SensorDataModel(long serialNumber, String name, int lowRange, int highRange, String firmware,
	                       int probeId, Constants.ConnectionMode communicationMode, String scanError, int rssi, String ssid,
	                       int batteryLevel, String macAddress, String storeAndForward, int commMode) {

		this.serialNumber = serialNumber;
		this.name = name;
		this.lowRange = lowRange;
		this.highRange = highRange;
		this.firmware = firmware;
		this.probeId = probeId;
		this.communicationMode = communicationMode;
		this.scanError = scanError;
		this.rssi = rssi;
		this.ssid = ssid;
		this.batteryLevel = batteryLevel;
		this.macAddress = macAddress;
		this.storeAndForward = storeAndForward;
		this.commMode = commMode;
	}


	public long getSerialNumber() {
		return serialNumber;
	}


	public String getName() {
		return name;
	}


	public int getHighRange() {
		return highRange;
	}


	public int getLowRange() {
		return lowRange;
	}

	/**
	 * Builds display text such as "0 ℃ to 250 ℃" from the default bounds, whatever unit the rest
	 * of the app is showing.
	 */
	public String getRange() {
		return lowRange + " ℃ to " + highRange + " ℃";
	}


	public int getBatteryLevel() {
		return this.batteryLevel;
	}

	public int getProbeId() {
		return this.probeId;
	}


	public int getRssi() {
		return this.rssi;
	}

	public Constants.ConnectionMode getCommunicationMode() {
		return communicationMode;
	}


	public String getFirmware() {
		return this.firmware;
	}


	public String getMacAddress() {
		return this.macAddress;
	}


	public String getScanError() {
		return scanError;
	}


	public String getSsid() {
		return this.ssid;
	}


	public String getStoreAndForward() {
		return this.storeAndForward;
	}


	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}


	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}


	public void setProbeId(int probeId) {
		this.probeId = probeId;
	}


	public void setScanError(String scanError) {
		this.scanError = scanError;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}


	public void setStoreAndForward(String storeAndForward) {
		this.storeAndForward = storeAndForward;
	}


	public int getCommMode() {
		return this.commMode;
	}


	/**
	 * Changes only the int mode; communicationMode keeps its own value.
	 */
	public void setCommMode(int commMode) {
		this.commMode = commMode;
	}


	public void setSsid(String ssid) {
		this.ssid = ssid;
	}


	/**
	 * Changes only the enum; the int commMode is not updated.
	 */
	public void setCommunicationMode(Constants.ConnectionMode communicationMode) {
		this.communicationMode = communicationMode;
	}


	public void setHighRange(int highRange) {
		this.highRange = highRange;
	}

	public void setLowRange(int lowRange) {
		this.lowRange = lowRange;
	}


	public void setName(String name) {
		this.name = name;
	}


	public void setSerialNumber(long serialNumber) {
		this.serialNumber = serialNumber;
	}


	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
}
