package com.draverio.iCelsius2.interfaces;

import com.draverio.iCelsius2.enums.ConnectionType;

public interface AlarmObserver {
    /**
     * ObserverManager passes its probePort argument through as macAddress.
     */
    void onAlarmTriggered(String probeName, String macAddress, ConnectionType connectionType);
}
