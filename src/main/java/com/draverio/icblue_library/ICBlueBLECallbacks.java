package com.draverio.icblue_library;

import android.bluetooth.le.ScanResult;
import android.support.annotation.Keep;

/*
 * Callbacks from the ICBlue service and its devices to the caller.
 */
@Keep
public interface ICBlueBLECallbacks
{
	/**
	 * Called when the service finishes initialization, and is ready for use.
	 */
	void onServiceInitialized();


	/**
	 *
	 * @param deviceInfo connected device
	 * @param status connection status
	 */
	void onDeviceConnected(ICBlueDevice deviceInfo, int status);

	/**
	 * @param deviceInfo disconnected device
	 * @param status connection status
	 */
	void onDeviceDisconnected(ICBlueDevice deviceInfo, int status);

	/**
	 *
	 * @param deviceInfo paired device
	 */
	void onDevicePaired(ICBlueDevice deviceInfo);

	/**
	 *
	 * @param deviceInfo device that was disconnected
	 * @param msg reason message
	 */
	void onDeviceForceDisconnect(ICBlueDevice deviceInfo, String msg);




	/**
	 * Called when the GATT services of the device have been discovered.
	 */
	void onServicesDiscovered(ICBlueDevice deviceInfo, int status);

	// ------------------------------ READING DATA -----------------------------
	/**
	 * provide for Firmware
	 */
	void onFirmwareReceived(ICBlueDevice deviceInfo, String firmware);

	/**
	 * Return temperature, voltage and time of sample from Receptor
	 */
	void onNotificationReceived(ICBlueDevice deviceInfo, int temperature, String timeDelta, long macAddress, double voltage, double temperatureProbe2);


	// InspectorPro ------------------------------------------------------------
	/**
	 * Data received from an Inspector device
	 */
	void onInspectorDataReceived(ICBlueDevice deviceInfo, int byte0, int byte1, int rssi, long macId, double temperature, String errorCode,
								 String firmwareVersion);


	/**
	 * Receives the battery mode of the device
	 */
	void onBatteryModeReceived(ICBlueDevice deviceInfo, int batteryMode);

	//inspector_xt
	void onGODataReceived(ICBlueDevice deviceInfo, int byte0, int byte1, int rssi, long macId, double temperature, String errorCode, String firmwareVersion);

	//grillville_ez
	void onEZDataReceived(ICBlueDevice deviceInfo, int byte0, int byte1, int rssi, long macId, double temperature, String errorCode, String firmwareVersion);

	//grillville_dual_ez
	void onDualEZData1Received(ICBlueDevice deviceInfo, int byte1, int byte2, double temperatureProbe1, long byte5, int rssi,
							   long macId);

	/**
	 * Second part of the dual-probe data: the probe-2 temperature and the signal strength.
	 */
	void onDualEZData2Received(ICBlueDevice deviceInfo, double temperatureProbe2, int rssi);

	/**
	 * Delivers a signal strength value read from the connected device.
	 */
	void onRSSIReceived(ICBlueDevice deviceInfo, int rssi);

	/**
	 * @param device    BLue tooth object
	 * @param batLev    Battery level from service 180F to int
	 */
	void onBatteryLevelRead(ICBlueDevice device, int batLev);

	/**
	 *
	 * @param errorcode scan error code
	 */
	@Keep
	void onScanError(int errorcode);


	/**
	 *
	 * @param device device found during a scan
	 */
	void onPairableDeviceFound(ICBlueDevice device);

	/**
	 *  listener to know when a scan started
	 */
	void onScanStarted();

	/**
	 *  listener to know when task completed while startScan
	 */
	void onScanCompleted();

	//when sentinel is found during SCAN
	void onSentinelDeviceFound(ScanResult result, ICBlueDevice device);

	/**
	 * Free-form text message passed from the library to the caller.
	 */
	void onMessage(String message);

	/**
	 * Reports that notifications were disabled on the device, with the status of that operation;
	 * ICBlue.disableNotifications enqueues the matching request.
	 */
	void onNotificationDisabled(ICBlueDevice device, int status);

}
