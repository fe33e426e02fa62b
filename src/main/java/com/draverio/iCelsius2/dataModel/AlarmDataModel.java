/*
 * Holds one probe's alarm settings: upper and lower thresholds with on/off flags, sound choices,
 * the last alarm time and the device's allowed range. Thresholds are kept in both Celsius and
 * Fahrenheit, and the accessors pick the pair matching the global Helper.TEMP_IN_CELSIUS flag. The
 * device range is kept only in the unit active when it was set, so convertTemperature must be
 * called whenever that flag changes.
 */
package com.draverio.iCelsius2.datamodel;

import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.bluetooth.BluetoothDeviceData;

public class AlarmDataModel {

	private long serialNumber;
	private int probeId;
	private boolean upperLimitActive;
	private boolean lowerLimitActive;
	private String deviceName;
	//temp in celsius
	private float upperTempInCelsius = 65;
	/**
	 * Each Celsius default has a matching Fahrenheit copy below, and the setters rewrite both, so
	 * the two pairs stay in step.
	 */
	private float lowerTempInCelsius = 20;
	//temp in fahrenheit
	private float upperTempInFahrenheit = Helper.convertToFahrenhiet(65);
	private float lowerTempInFahrenheit = Helper.convertToFahrenhiet(20);

	/**
	 * Allowed range of the device, in whichever unit was active when it was last set or converted,
	 * rounded to whole degrees.
	 */
	private float deviceUpperLimit;
	private float deviceLowerLimit;

	private int selectedUpperSound = 0;
	private int selectedLowerSound = 0;

	/**
	 * Milliseconds since the epoch of the last alarm; 0 means no alarm yet.
	 */
	private long lastAlarmTime = 0;

	public AlarmDataModel(int id) {
		deviceName = Constants.ALLDEVICES.getDeviceName();


		probeId = id;

		// Defaults to 0 to 250 °C, converted and rounded when the app shows Fahrenheit; a
		// Bluetooth device replaces these with its own reported range.
		deviceUpperLimit = (!Helper.TEMP_IN_CELSIUS) ? Math.round(Helper.convertToFahrenhiet(250)) : 250;
		deviceLowerLimit = (!Helper.TEMP_IN_CELSIUS) ? Math.round(Helper.convertToFahrenhiet(0)) : 0;

		serialNumber = Constants.ALLDEVICES.getCurrentDevice().getSerialNumber();

		if (Constants.ALLDEVICES.getCurrentDevice().getConnectionMode() == Constants.ConnectionMode.BLUETOOTH) {
			BluetoothDeviceData device = (BluetoothDeviceData) Constants.ALLDEVICES.getCurrentDevice();
			deviceUpperLimit = (Helper.TEMP_IN_CELSIUS) ? device.getIcBlueDevice().getHigherRange() : Math.round(Helper.convertToFahrenhiet(device.getIcBlueDevice().getHigherRange()));
			deviceLowerLimit = (Helper.TEMP_IN_CELSIUS) ? device.getIcBlueDevice().getLowerRange() : Math.round(
					Helper.convertToFahrenhiet(device.getIcBlueDevice().getLowerRange()));

		}
	}

	public long getTimeDiff() {
		// Whole seconds since the last alarm, truncated; an alarm 90 500 ms ago gives 90. Before
		// any alarm it returns 601.
		return lastAlarmTime != 0 ? (System.currentTimeMillis() - lastAlarmTime) / 1000 : 601;
	}

	public void setLastAlarmTime(long lastAlarmTime) {
		this.lastAlarmTime = lastAlarmTime;
	}

	public float getUpperLimit() {
		return (Helper.TEMP_IN_CELSIUS) ? upperTempInCelsius : upperTempInFahrenheit;
	}

	/**
	 * Stores the value in the active unit and recomputes the other, so a later flag change reads a
	 * matching threshold with no further conversion.
	 */
	public void setUpperLimit(float upperLimit) {
		if (Helper.TEMP_IN_CELSIUS) {
			this.upperTempInCelsius = upperLimit;
			upperTempInFahrenheit = Helper.convertToFahrenhiet(upperTempInCelsius);
		} else {
			this.upperTempInFahrenheit = upperLimit;
			upperTempInCelsius = Helper.convertToCelsius(upperTempInFahrenheit);
		}
	}

	public float getLowerLimit() {
		return (Helper.TEMP_IN_CELSIUS) ? lowerTempInCelsius : lowerTempInFahrenheit;
	}

	public void setLowerLimit(float lowerLimit) {
		if (Helper.TEMP_IN_CELSIUS) {
			this.lowerTempInCelsius = lowerLimit;
			lowerTempInFahrenheit = Helper.convertToFahrenhiet(lowerTempInCelsius);
		} else {
			this.lowerTempInFahrenheit = lowerLimit;
			lowerTempInCelsius = Helper.convertToCelsius(lowerTempInFahrenheit);
		}

	}

	public float getDeviceUpperLimit() {
		return deviceUpperLimit;

	}

	public long getSerialNumber() {
		return serialNumber;
	}

	public boolean isUpperLimitActive() {
		return upperLimitActive;
	}

	public void setUpperLimitActive(boolean upperLimitActive) {
		this.upperLimitActive = upperLimitActive;
	}

	public boolean isLowerLimitActive() {
		return lowerLimitActive;
	}

	public void setLowerLimitActive(boolean lowerLimitActive) {
		this.lowerLimitActive = lowerLimitActive;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getProbeId() {
		return probeId;
	}

	public void setProbeId(int probeId) {
		this.probeId = probeId;
	}

	public float getDeviceLowerLimit() {
		return deviceLowerLimit;

	}

	public int getSelectedUpperSound() {
		return selectedUpperSound;
	}

	public void setSelectedUpperSound(int selectedUpperSound) {
		this.selectedUpperSound = selectedUpperSound;
	}

	public int getSelectedLowerSound() {
		return selectedLowerSound;
	}

	public void setSelectedLowerSound(int selectedLowerSound) {
		this.selectedLowerSound = selectedLowerSound;
	}


	/**
	 * Converts the device range into the unit the flag now names, assuming it was held in the
	 * other unit, and rounds to whole degrees. Call it once per flag change, since a second call
	 * would convert the values again.
	 */
	public void convertTemperature() {
		//converting to celsius
		if (Helper.TEMP_IN_CELSIUS == true) {
			deviceLowerLimit = (float) Math.round((double) Helper.convertToCelsius(deviceLowerLimit));
			deviceUpperLimit = (float) Math.round((double) Helper.convertToCelsius(deviceUpperLimit));

		} else
			//converting to fahrenheit
		{
			deviceLowerLimit = (float) Math.round((double) Helper.convertToFahrenhiet(deviceLowerLimit));
			deviceUpperLimit = (float) Math.round((double) Helper.convertToFahrenhiet(deviceUpperLimit));
		}
	}


}
