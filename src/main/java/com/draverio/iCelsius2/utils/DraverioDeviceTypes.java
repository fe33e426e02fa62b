/*
 * Enumerates the device families the app tells apart, from ICBlue and Inspector models to iCelsius
 * connection variants and Sentinel Tilt, plus UNKNOWN.
 */
package com.draverio.iCelsius2.utils;

public enum DraverioDeviceTypes {
    ICBLUE_TEST,
    ICBLUE_BODY,
    ICBLUE_PRO,
    ICBLUE_BBQ,
    ICBLUE_RH,
    ICBLUE_IP3,
    INSPECTOR_PRO,
    RECEPTOR,
    GRILLVILLE_EZ,
    INSPECTOR_XT,
    ICHEF_EZ_TEST,
    INSPECTOR_EZ,
    GRILLVILLE_DUAL_EZ,
    RECEPTOR_2,
    ICELSIUS_BLUETOOTH,
    ICELSIUS_WIRELESS,
    ICElSIUS_REMOTE,
    ICELSIUS_LOCAL,
    SENTINEL_TILT,
    SENTINEL_TILT_BEACON,
    UNKNOWN,
}
