/*
 * Source side of alarms: registers AlarmObserver instances and broadcasts an alarm message with
 * its device MAC and connection type.
 */
package com.draverio.iCelsius2.interfaces;

import com.draverio.iCelsius2.enums.ConnectionType;

public interface AlarmObservable {
    void addAlarmObserver(AlarmObserver alarmObserver);

    void removeAlarmObserver(AlarmObserver alarmObserver);

    void notifyAlarmObservable(String alarmMessage, String macAddress, ConnectionType connectionType);
}
