/*
 * Receives an alarm message plus the MAC and connection type of its device.
 */
package com.draverio.iCelsius2.interfaces;

import com.draverio.iCelsius2.enums.ConnectionType;

public interface AlarmObserver {
    void onAlarmTriggered(String alarmMessage, String macAddress, ConnectionType connectionType);
}
