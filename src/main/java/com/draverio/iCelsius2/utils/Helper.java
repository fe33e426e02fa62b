/*
 * Static helpers for temperature text, unit conversion and hex encoding. The unit flag and offset
 * are read from settings once, at class load, and the offset is kept in Celsius; getTempOffset and
 * setTempOffset convert it as a temperature difference, scaling by 9/5 or 5/9 without the 32.
 */
package com.draverio.iCelsius2.utils;

import com.draverio.iCelsius2.application.ICelsius;
import com.draverio.iCelsius2.database.DatabaseHandler;

import java.util.Locale;

public class Helper {
    public static DatabaseHandler db;
    /**
     * These initializers call ICelsius.getInstance(), so the app instance must exist before Helper
     * is first touched; later assignments to isCelsius are not saved back to settings.
     */
    public static boolean isCelsius = (boolean) ICelsius.getInstance().settingsGet(Constants.SHARED_KEY_MEASUREMENT_UNIT, true);
    public static float tempOffset = (float) ICelsius.getInstance().settingsGet(Constants.SHARED_KEY_TEMPERATURE_OFFSET, 0.0f);

    /**
     * The remote server's address, from the settings; https://remote.sensors.example unless set.
     */
    public static String getRemoteServer() {
        return (String) ICelsius.getInstance().settingsGet(Constants.SHARED_KEY_REMOTE_SERVER, "https://remote.sensors.example");
    }

    ///// ---------------------- Unit Calculations / TemperatureUnit Management ----------------------
    public static String getTemperature(float temperature, boolean convertUnit) {
        if (isCelsius) {
            // Locale.ENGLISH keeps '.' as the decimal mark on every device locale.
            return String.format(Locale.ENGLISH, "%.1f", temperature);
        } else {
            // In Fahrenheit mode, convertUnit alone decides whether to convert. false prints
            // the value as given, and 20.0 with true prints "68.0".
            float fValue = convertUnit ? convertToFahrenhiet(temperature) : temperature;
            return String.format(Locale.ENGLISH, "%.1f", fValue);
        }
    }

    public static String getTemperatureUnit() {
        if (isCelsius) {
            return "\u2103";
        } else {
            return "\u2109";
        }
    }

    public static float convertToFahrenhiet(float temp) {
        // 37 gives 98.6; convertToCelsius reverses it.
        return roundToFloat(temp * 9 / 5 + 32);
    }

    public static float convertToCelsius(float temp) {
        return roundToFloat((temp - 32.0f) * 5 / 9);
    }

    public static float roundToFloat(float value) {
        // Two decimals, e.g. 21.456 → 2145.6 → 2146 → 21.46; halves round toward positive infinity
        // via Math.round.
        return (float) (Math.round(value * 100.0) / 100.0);
    }

    public static float getTempOffset() {
        if (isCelsius) {
            return tempOffset;
        } else {
            // An offset of 1.0 °C shows as 1.8 °F, and setTempOffset(1.8) in Fahrenheit mode
            // stores 1.0.
            return roundToFloat(tempOffset * 9 / 5);
        }
    }

    public static void setTempOffset(float temp) {

        if (!isCelsius) {
            temp = roundToFloat(temp * 5 / 9);
        }

        tempOffset = temp;
        ICelsius.getInstance().updateSettings(Constants.SHARED_KEY_TEMPERATURE_OFFSET, temp);
    }

    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops sign extension, so (byte)0xFF becomes "FF" rather than an
            // index past the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String hex) {
        // Odd lengths drop the last character; "0aff" gives bytes 10 and -1, and a non-hex pair
        // throws NumberFormatException.
        byte[] bArray = new byte[hex.length() / 2];
        for (int i = 0; i < bArray.length; i++) {
            int index = i * 2;
            int j = Integer.parseInt(hex.substring(index, index + 2), 16);
            bArray[i] = (byte) j;
        }
        return bArray;
    }
}
