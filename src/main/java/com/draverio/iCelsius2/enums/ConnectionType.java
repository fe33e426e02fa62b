/*
 * Declares four connection type constants, one of them NONE.
 */
package com.draverio.iCelsius2.enums;

public enum ConnectionType {
    BLUETOOTH,
    WIFI,
    REMOTE,
    NONE;
}
