/*
 * Central hub for device and alarm events: it keeps one list of MyObserver and one of
 * AlarmObserver, plus the MAC of the selected device. Device-specific notifications reach
 * observers only when their MAC equals that selection, while device-found, no-device, selection,
 * access-point, command and scan-complete events go to every observer. Alarms are latched: after
 * one delivery, further alarms are dropped until setAlarmTriggered(false). Callbacks run
 * synchronously on the caller's thread, in registration order.
 */
package com.draverio.iCelsius2.utils;

import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.interfaces.AlarmObservable;
import com.draverio.iCelsius2.interfaces.AlarmObserver;
import com.draverio.iCelsius2.interfaces.MyObservable;
import com.draverio.iCelsius2.interfaces.MyObserver;

import java.util.ArrayList;
import java.util.List;

public class ObserverManager implements MyObservable, AlarmObservable {
    private boolean alarmTriggered = false;
    /**
     * ArrayList allows duplicates, so an observer added twice gets every event twice; an observer
     * that adds or removes observers inside a callback makes the for-each loop throw
     * ConcurrentModificationException.
     */
    private final List<MyObserver> myObservers = new ArrayList<>();
    private final List<AlarmObserver> alarmObservers = new ArrayList<>();
    /**
     * Starts empty, so filtered events are dropped until a device is selected; it must never be
     * null, since every filtered method calls equals on it.
     */
    private String observingMacAddress = "";

    public String getObservingMacAddress() {
        return observingMacAddress;
    }

    public void setObservingMacAddress(String address, ConnectionType connectionType) {
        // Set before notifying so observers that call getObservingMacAddress from onDeviceSelected
        // see the new address.
        observingMacAddress = address;

        notifyDeviceSelected(address, connectionType);
    }

    /**
     * Clears only when the MAC matches, so removing some other device leaves the selection intact;
     * observers are not told.
     */
    public void removeObservingMacAddress(String macAddress) {
        if (observingMacAddress.equals(macAddress)) {
            observingMacAddress = "";
        }
    }

    @Override
    public void addAlarmObserver(AlarmObserver alarmObserver) {
        this.alarmObservers.add(alarmObserver);
    }

    @Override
    public void removeAlarmObserver(AlarmObserver alarmObserver) {
        // Removes only the first occurrence of a duplicated observer.
        this.alarmObservers.remove(alarmObserver);
    }

    @Override
    public void addObserver(MyObserver observer) {
        this.myObservers.add(observer);
    }

    @Override
    public void removeObserver(MyObserver observer) {
        this.myObservers.remove(observer);
    }

    @Override
    public void notifyReceptorNotification(String macAddress) {
        // Drops events for any MAC but the selected one: with "A" selected, a call with "B"
        // reaches nobody, and a null MAC is dropped too. Every MAC-carrying notify method except
        // notifyDeviceSelected opens with this guard.
        if (!observingMacAddress.equals(macAddress)) {
            return;
        }

        for (MyObserver observer : myObservers) {
            observer.onReceptorNotificationReceived(macAddress);
        }
    }

    @Override
    public void notifyTiltNotification(String macAddress) {
        if (!observingMacAddress.equals(macAddress)) {
            return;
        }

        for (MyObserver observer : myObservers) {
            observer.onTiltNotificationReceived(macAddress);
        }
    }

    @Override
    public void notifyTiltBeaconNotification(String macAddress) {
        if (!observingMacAddress.equals(macAddress)) {
            return;
        }

        for (MyObserver observer : myObservers) {
            observer.onTiltBeaconNotificationReceived(macAddress);
        }
    }

    @Override
    public void notifyDeviceFound() {
        // Not filtered: these events carry no MAC to compare.
        for (MyObserver observer : myObservers) {
            observer.onDeviceFound();
        }
    }

    @Override
    public void notifyNoDevice() {
        for (MyObserver observer : myObservers) {
            observer.onNoDevice();
        }
    }

    @Override
    public void notifyProbeChanged(String macAddress) {
        if (!observingMacAddress.equals(macAddress)) {
            return;
        }

        for (MyObserver observer : myObservers) {
            observer.onProbeChanged(macAddress);
        }
    }

    @Override
    public void notifyBatteryReceived(int battery, String macAddress) {
        if (!observingMacAddress.equals(macAddress)) {
            return;
        }

        for (MyObserver observer : myObservers) {
            observer.onBatteryReceived(battery, macAddress);
        }
    }

    @Override
    public void notifyDeviceSelected(String macAddress, ConnectionType connectionType) {
        // Not filtered by MAC.
        for (MyObserver observer : myObservers) {
            observer.onDeviceSelected(macAddress, connectionType);
        }
    }

    @Override
    public void notifyAccessPointReceived(String scanData) {
        for (MyObserver observer : myObservers) {
            observer.onAccessPointReceived(scanData);
        }
    }

    @Override
    public void notifyCommandSent() {
        for (MyObserver observer : myObservers) {
            observer.onCommandSent();
        }
    }

    @Override
    public void notifyScanApComplete() {
        for (MyObserver observer : myObservers) {
            observer.onScanApComplete();
        }
    }

    @Override
    public void notifyICelsiusRemoteData(String macAddress) {
        if (!observingMacAddress.equals(macAddress)) {
            return;
        }

        for (MyObserver observer : myObservers) {
            observer.onICelsiusRemoteData(macAddress);
        }
    }

    @Override
    public void notifyEZDataUpdated(String macAddress) {
        if (!observingMacAddress.equals(macAddress)) {
            return;
        }

        for (MyObserver observer : myObservers) {
            observer.onEZDataUpdated(macAddress);
        }
    }

    @Override
    public void notifyDualEZUpdated(String macAddress) {
        if (!observingMacAddress.equals(macAddress)) {
            return;
        }

        for (MyObserver observer : myObservers) {
            observer.onDualEZUpdated(macAddress);
        }
    }

    @Override
    public void notifyICelsiusBluetoothData(String macAddress) {
        if (!observingMacAddress.equals(macAddress)) {
            return;
        }

        for (MyObserver observer : myObservers) {
            observer.onICelsiusBluetoothData(macAddress);
        }
    }

    @Override
    public void notifyICelsiusWiFiData(String macAddress) {
        if (!observingMacAddress.equals(macAddress)) {

            return;
        }
        for (MyObserver observer : myObservers) {
            observer.onICelsiusWiFiData(macAddress);
        }
    }

    @Override
    public void notifyAlarmObservable(String alarmMessage, String macAddress, ConnectionType connectionType) {
        // The first alarm since the last reset goes to every alarm observer; later ones, whatever
        // their MAC, are discarded.
        if (!alarmTriggered) {
            for (AlarmObserver observer : alarmObservers) {
                observer.onAlarmTriggered(alarmMessage, macAddress, connectionType);
            }
            // Set only after the loop, so an observer that raises another alarm from its callback
            // gets it delivered again inside this loop.
            alarmTriggered = true;
        }
    }

    /**
     * Passing false re-arms the latch so the next alarm is delivered.
     */
    public void setAlarmTriggered(boolean alarmTriggered) {
        this.alarmTriggered = alarmTriggered;
    }

    public boolean isAlarmTriggered() {
        return alarmTriggered;
    }
}
