/*
 * Receives the events SentinelClient raises while it forwards GATT write and change callbacks, so
 * each method runs on the thread that delivered that callback.
 */
package com.draverio.sentinelapi;

/**
 * Events of a SentinelClient. Every method does nothing by default, so a subclass overrides only
 * what it needs.
 */
public abstract class SentinelCallback {

    /**
     * Sees every notification first, raw. Returning true consumes it; false lets the client hand
     * the bytes on as custom data.
     */
    public boolean onGattNotification(SentinelClient gattClient, int error, int length, byte[] data) {
        // Defaults to false, so without an override every notification reaches
        // onReceiveCustomData.
        return false;
    }

    /**
     * One custom data message from the device, one notification long.
     */
    public void onReceiveCustomData(SentinelClient gattClient, int error, byte[] data) {
    }

    /**
     * A write to the device's custom data characteristic finished; error is the GATT status, 0 on
     * success.
     */
    public void onPostCustomDataResult(SentinelClient gattClient, int error, byte[] data) {
    }

    /**
     * Raised when a notification arrives with no value; error is then GATT_FAILURE.
     */
    public void onError(SentinelClient gattClient, int error) {
    }
}
