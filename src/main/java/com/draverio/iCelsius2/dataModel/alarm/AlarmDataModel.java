/*
 * Holds the alarm settings of a sensor with two probes and decides when a reading sets one off.
 * The constructor picks the allowed range of each probe from the product id and connection type,
 * and also whether each probe reads a percentage. It then sets default thresholds of 5 and 35.
 * Every range and threshold is kept in both Celsius and Fahrenheit, and the getters choose one by
 * the shared Helper.isCelsius flag at call time. Setters take a number in the current display unit
 * and derive the other copy. Any hit in a ring check clears every probe and limit flag through
 * alarmStopped, so an alarm fires once until the flags are set again.
 */
package com.draverio.iCelsius2.dataModel.alarm;

import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;

//Model class for Alarm ( Model )

public class AlarmDataModel {
    /**
     * Whether each probe takes part in alarms at all; its low and high flags count only while this
     * is true.
     */
    private boolean probe1Active;
    private boolean probe2Active;

    /**
     * Per-probe switches for the low and high thresholds; the caller sets them one by one and
     * alarmStopped clears all four together.
     */
    private boolean probe1LowLimitActive;
    private boolean probe2LowLimitActive;

    private boolean probe1HighLimitActive ;
    private boolean probe2HighLimitActive ;

    /**
     * User thresholds, held in both units so a unit switch needs no conversion; the ring checks
     * read only the Celsius copies.
     */
    private float probe1UpperLimitValueCelsius;
    private float probe1LowerLimitValueCelsius ;
    private float probe1LowerLimitValueFahrenheit;
    private float probe1UpperLimitValueFahrenheit;

    private float probe2LowerLimitValueCelsius ;
    private float probe2UpperLimitValueCelsius;
    private float probe2LowerLimitValueFahrenheit;
    private float probe2UpperLimitValueFahrenheit;

    /**
     * Allowed range for the thresholds, fixed by the product in the constructor and never changed
     * afterwards; the setters do not read these.
     */
    private float probe1UpperLimitCelsius;
    private float probe1LowerLimitCelsius ;
    private float probe1LowerLimitFahrenheit ;
    private float probe1UpperLimitFahrenheit ;

    private float probe2UpperLimitCelsius;
    private float probe2LowerLimitCelsius;
    private float probe2UpperLimitFahrenheit;
    private float probe2LowerLimitFahrenheit ;

    private boolean alarmActivated ;

    // Humidity and wetness probes read in %, which the unit setting does not convert.
    private boolean probe1Percent, probe2Percent;

    /** A limit in Fahrenheit, from Celsius; a percent probe keeps the same number. */
    private static float toFahrenheit(boolean percent, float celsius) {
        return percent ? celsius : Helper.convertToFahrenhiet(celsius);
    }

    /** A limit in Celsius, from Fahrenheit; a percent probe keeps the same number. */
    private static float toCelsius(boolean percent, float fahrenheit) {
        return percent ? fahrenheit : Helper.convertToCelsius(fahrenheit);
    }

    /**
     * The product id and connection type pick the allowed range once. A model built for one sensor
     * keeps that range for its whole life.
     */
    public AlarmDataModel(int productId, ConnectionType connectionType) {
        alarmActivated = false;
        // Bluetooth goes to the table keyed by named product constants; every other connection
        // type uses the table keyed by numeric ids.
        if ( connectionType == ConnectionType.BLUETOOTH ) {
            updateHighLowForBluetooth(productId);
        } else {
            updateHighLowForWiFi(productId);
        }
        // The range tables above must run first because they set the percent flags: for a percent
        // probe the Fahrenheit copies stay 5 and 35 instead of being converted.
        probe1UpperLimitValueCelsius = 35;
        probe1LowerLimitValueCelsius = 5 ;
        probe1LowerLimitValueFahrenheit = toFahrenheit(probe1Percent, 5);
        probe1UpperLimitValueFahrenheit = toFahrenheit(probe1Percent, 35);

        probe2UpperLimitValueCelsius = 35;
        probe2LowerLimitValueCelsius = 5;
        probe2LowerLimitValueFahrenheit = toFahrenheit(probe2Percent, 5);
        probe2UpperLimitValueFahrenheit = toFahrenheit(probe2Percent, 35);
    }

    /**
     * Current threshold in the display unit, read from Helper.isCelsius at each call; the other
     * three threshold getters work the same way.
     */
    public float getProbe1LowerLimitValue() {
        return Helper.isCelsius ? probe1LowerLimitValueCelsius :
                probe1LowerLimitValueFahrenheit;
    }

    public float getProbe1UpperLimitValue() {
        return Helper.isCelsius ? probe1UpperLimitValueCelsius :
                probe1UpperLimitValueFahrenheit;
    }

    public float getProbe2LowerLimitValue() {
        return Helper.isCelsius ? probe2LowerLimitValueCelsius :
                probe2LowerLimitValueFahrenheit;
    }

    public float getProbe2UpperLimitValue() {
        return Helper.isCelsius ? probe2UpperLimitValueCelsius :
                probe2UpperLimitValueFahrenheit;
    }

    /**
     * Bounds from the product table in the display unit; for a Bluetooth product id that matches
     * no case they are all zero, since the table leaves the fields at their defaults.
     */
    public float getProbe1UpperLimit() {
        return Helper.isCelsius ? probe1UpperLimitCelsius :
                probe1UpperLimitFahrenheit;
    }

    public float getProbe1LowerLimit() {
        return Helper.isCelsius ? probe1LowerLimitCelsius :
                probe1LowerLimitFahrenheit;
    }

    public float getProbe2UpperLimit() {
        return Helper.isCelsius ? probe2UpperLimitCelsius :
                probe2UpperLimitFahrenheit;
    }

    public float getProbe2LowerLimit() {
        return Helper.isCelsius ? probe2LowerLimitCelsius :
                probe2LowerLimitFahrenheit;
    }


    /**
     * The argument is taken in the current display unit and the other unit is derived from it, but
     * a percent probe keeps the same number in both. The value is stored as given, with no check
     * against the allowed range.
     */
    public void setProbe1UpperLimitValue(float probe1UpperLimitValue) {
        if (Helper.isCelsius) {
            probe1UpperLimitValueCelsius = probe1UpperLimitValue;
            probe1UpperLimitValueFahrenheit = toFahrenheit(probe1Percent, probe1UpperLimitValue);
        } else {
            probe1UpperLimitValueFahrenheit = probe1UpperLimitValue;
            probe1UpperLimitValueCelsius = toCelsius(probe1Percent, probe1UpperLimitValue);
        }
    }

    /**
     * Works like the upper setter: with Fahrenheit shown, passing 41 stores 41 as the Fahrenheit
     * copy and Helper's conversion of 41 as the Celsius copy, which the low ring check then uses.
     */
    public void setProbe1LowerLimitValue(float probe1LowerLimitValue) {
        if (Helper.isCelsius) {
            probe1LowerLimitValueCelsius = probe1LowerLimitValue;
            probe1LowerLimitValueFahrenheit = toFahrenheit(probe1Percent, probe1LowerLimitValue);
        } else {
            probe1LowerLimitValueFahrenheit = probe1LowerLimitValue;
            probe1LowerLimitValueCelsius = toCelsius(probe1Percent, probe1LowerLimitValue);
        }
    }

    /**
     * Same pattern for probe 2; on a percent probe, passing 80 stores 80 in both copies whatever
     * unit is shown.
     */
    public void setProbe2UpperLimitValue(float probe2UpperLimitValue) {

        if (Helper.isCelsius) {
            probe2UpperLimitValueCelsius = probe2UpperLimitValue;
            probe2UpperLimitValueFahrenheit = toFahrenheit(probe2Percent, probe2UpperLimitValue);
        } else {
            probe2UpperLimitValueFahrenheit = probe2UpperLimitValue;
            probe2UpperLimitValueCelsius = toCelsius(probe2Percent, probe2UpperLimitValue);
        }
    }

    public void setProbe2LowerLimitValue(float probe2LowerLimitValue) {
        if (Helper.isCelsius) {
            probe2LowerLimitValueCelsius = probe2LowerLimitValue;
            probe2LowerLimitValueFahrenheit = toFahrenheit(probe2Percent, probe2LowerLimitValue);
        } else {
            probe2LowerLimitValueFahrenheit = probe2LowerLimitValue;
            probe2LowerLimitValueCelsius = toCelsius(probe2Percent, probe2LowerLimitValue);
        }
    }

    /**
     * Read first by isAlarmActive, the alarm strings and the ring checks; while false, this
     * probe's limit flags are ignored.
     */
    public boolean isProbe1Active() {
        return probe1Active;
    }

    public boolean isProbe2Active() {
        return probe2Active;
    }

    /**
     * Turning a probe on leaves its limit flags as they are; both this flag and a limit flag must
     * be true for a ring check or an alarm string to see that limit.
     */
    public void setProbe1Active(boolean probe1Active) {
        this.probe1Active = probe1Active;
    }

    public void setProbe2Active(boolean probe2Active) {
        this.probe2Active = probe2Active;
    }

    public boolean isProbe1LowLimitActive() {
        return probe1LowLimitActive;
    }

    /**
     * Cleared on any ring through alarmStopped, so a screen showing this flag sees it drop after
     * the alarm fires.
     */
    public void setProbe1LowLimitActive(boolean probe1LowLimitActive) {
        this.probe1LowLimitActive = probe1LowLimitActive;
    }

    public boolean isProbe2LowLimitActive() {
        return probe2LowLimitActive;
    }

    public void setProbe2LowLimitActive(boolean probe2LowLimitActive) {
        this.probe2LowLimitActive = probe2LowLimitActive;
    }

    public boolean isProbe1HighLimitActive() {
        return probe1HighLimitActive;
    }

    public void setProbe1HighLimitActive(boolean probe1HighLimitActive) {
        this.probe1HighLimitActive = probe1HighLimitActive;
    }

    public boolean isProbe2HighLimitActive() {
        return probe2HighLimitActive;
    }

    public void setProbe2HighLimitActive(boolean probe2HighLimitActive) {
        this.probe2HighLimitActive = probe2HighLimitActive;
    }

    /**
     * Fills the allowed range of both probes by Bluetooth product id. Each case writes the Celsius
     * bounds and converts them for Fahrenheit, except the percent probe of the RH product. An id
     * that matches no case leaves every bound at zero and both percent flags false.
     */
    private void updateHighLowForBluetooth(int productId) {
        // set the highest and the lowest allowed limit for the sensor type
        switch (productId) {
            case Constants.ICBLUE_IP3_PRODUCT_ID:
            case Constants.RECEPTOR_PRODUCT_ID:
            case Constants.RECEPTOR_2_PRODUCT_ID:
            case Constants.GRILLVILLE_GO_PRODUCT_ID:
                probe1UpperLimitCelsius = 120;
                probe1LowerLimitCelsius = -30;
                probe2UpperLimitCelsius = 120;
                probe2LowerLimitCelsius = -30;

                probe1UpperLimitFahrenheit = Helper.convertToFahrenhiet(120);
                probe1LowerLimitFahrenheit = Helper.convertToFahrenhiet(-30);
                probe2UpperLimitFahrenheit = Helper.convertToFahrenhiet(120);
                probe2LowerLimitFahrenheit = Helper.convertToFahrenhiet(-30);
                break;
            case Constants.ICBLUE_PRO_PRODUCT_ID:
            case Constants.INSPECTOR_PRO_PRODUCT_ID:
            case Constants.INSPECTOR_EZ_PRODUCT_ID:
            case Constants.GRILLVILLE_DUAL_EZ_PRODUCT_ID:
                probe1UpperLimitCelsius = 150;
                probe1LowerLimitCelsius = -30;
                probe2UpperLimitCelsius = 150;
                probe2LowerLimitCelsius = -30;

                probe1UpperLimitFahrenheit = Helper.convertToFahrenhiet(150);
                probe1LowerLimitFahrenheit = Helper.convertToFahrenhiet(-30);
                probe2UpperLimitFahrenheit = Helper.convertToFahrenhiet(150);
                probe2LowerLimitFahrenheit = Helper.convertToFahrenhiet(-30);
                break;
            case Constants.ICBLUE_TEST_PRODUCT_ID:
            case Constants.ICBLUE_BBQ_PRODUCT_ID:
            case Constants.GRILLVILLE_EZ_PRODUCT_ID:
                probe1UpperLimitCelsius = 250;
                probe1LowerLimitCelsius = 0;
                probe2UpperLimitCelsius = 250;
                probe2LowerLimitCelsius = 0;

                probe1UpperLimitFahrenheit = Helper.convertToFahrenhiet(250);
                probe1LowerLimitFahrenheit = Helper.convertToFahrenhiet(0);
                probe2UpperLimitFahrenheit = Helper.convertToFahrenhiet(250);
                probe2LowerLimitFahrenheit = Helper.convertToFahrenhiet(0);
                break;
            case Constants.ICBLUE_BODY_PRODUCT_ID:
            case Constants.ICHEF_EZ_TEST_PRODUCT_ID:
                probe1UpperLimitCelsius = 120;
                probe1LowerLimitCelsius = 0;
                probe2UpperLimitCelsius = 120;
                probe2LowerLimitCelsius = 0;

                probe1UpperLimitFahrenheit = Helper.convertToFahrenhiet(120);
                probe1LowerLimitFahrenheit = Helper.convertToFahrenhiet(0);
                probe2UpperLimitFahrenheit = Helper.convertToFahrenhiet(120);
                probe2LowerLimitFahrenheit = Helper.convertToFahrenhiet(0);
                break;
            // Probe 1 is a temperature from -40 to 125 °C; probe 2 reads percent, so probe2Percent
            // is set here and its bounds are written equal in both units.
            case Constants.ICBLUE_RH_PRODUCT_ID:
                probe2Percent = true;
                probe1UpperLimitCelsius = 125;
                probe1LowerLimitCelsius = -40;
                probe1LowerLimitFahrenheit = Helper.convertToFahrenhiet(-40);
                probe1UpperLimitFahrenheit = Helper.convertToFahrenhiet(125);
                probe2UpperLimitCelsius = 100;
                probe2LowerLimitCelsius = 0;
                probe2UpperLimitFahrenheit = 100;
                probe2LowerLimitFahrenheit = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Fills the allowed range by product id for connections other than Bluetooth; any id that is
     * not listed gets 0 to 250 °C on both probes.
     */
    private void updateHighLowForWiFi(int productId) {
        switch (productId) {
            // Probe 1 is a temperature from 0 to 250 °C, and probe 2 reads percent from 0 to 100
            // in both units.
            case 314:
            case 102:
                probe2Percent = true;
                probe1LowerLimitCelsius = 0;
                probe1UpperLimitCelsius = 250;
                probe1LowerLimitFahrenheit = Helper.convertToFahrenhiet(0);
                probe1UpperLimitFahrenheit = Helper.convertToFahrenhiet(250);
                probe2LowerLimitCelsius = 0;
                probe2UpperLimitCelsius = 100;
                probe2LowerLimitFahrenheit = 0;
                probe2UpperLimitFahrenheit = 100;
                break;
            case 113:
                // Probe 1 is wetness in %, so its range does not convert; probe 2 is a temperature.
                probe1Percent = true;
                probe1LowerLimitCelsius = 0;
                probe1UpperLimitCelsius = 100;
                probe1LowerLimitFahrenheit = 0;
                probe1UpperLimitFahrenheit = 100;
                probe2LowerLimitCelsius = 0;
                probe2UpperLimitCelsius = 100;
                probe2LowerLimitFahrenheit = Helper.convertToFahrenhiet(0);
                probe2UpperLimitFahrenheit = Helper.convertToFahrenhiet(100);
                break;
            default:
                // Both probes end with 0 to 250 °C, and each Fahrenheit bound ends as the
                // conversion of its Celsius number.
                probe1UpperLimitCelsius = 250;
                probe1LowerLimitCelsius = 0;
                probe2LowerLimitCelsius = 0;
                probe2UpperLimitCelsius = 250;
                probe1LowerLimitFahrenheit = 0;
                probe2UpperLimitFahrenheit = 250;
                probe1UpperLimitFahrenheit = Helper.convertToFahrenhiet(250);
                probe1LowerLimitFahrenheit = Helper.convertToFahrenhiet(0);
                probe2UpperLimitFahrenheit = Helper.convertToFahrenhiet(250);
                probe2LowerLimitFahrenheit = Helper.convertToFahrenhiet(0);
                break;
        }
    }

    public boolean isAlarmActive() {
        // Active when either active probe has a limit on. With neither probe active this is
        // false, even if low or high limit flags are still set.
        return (probe1Active && (probe1LowLimitActive || probe1HighLimitActive))
                || (probe2Active && (probe2LowLimitActive || probe2HighLimitActive));
    }

    /**
     * Text of the probe 1 high threshold in the display unit, such as "35.0" for the default shown
     * in Celsius, or empty text when the probe or its high limit is off; the other three alarm
     * strings follow the same rule.
     */
    public String getProbe1AlarmHigh() {
        if (probe1Active && isProbe1HighLimitActive()) {
            return String.valueOf(getProbe1UpperLimitValue());
        }
        return "";
    }

    public String getProbe1AlarmLow() {
        if (probe1Active && isProbe1LowLimitActive()) {
            return String.valueOf(getProbe1LowerLimitValue());
        }
        return "";
    }

    public String getProbe2AlarmHigh() {
        if (probe2Active && isProbe2HighLimitActive()) {
            return String.valueOf(getProbe2UpperLimitValue());
        }
        return "";
    }

    public String getProbe2AlarmLow() {
        if (probe2Active && isProbe2LowLimitActive()) {
            return String.valueOf(getProbe2LowerLimitValue());
        }
        return "";
    }

    /**
     * Compares the reading against the Celsius threshold whatever unit is shown, so the caller
     * must pass Celsius. The test is inclusive: with the default 35, a reading of exactly 35
     * rings.
     */
    public boolean isProbe1HighAlarmRing(float probe1TempCelsius) {
        if (!probe1Active) {
            return false;
        }
        if ( isProbe1HighLimitActive() && probe1UpperLimitValueCelsius <= probe1TempCelsius ) {
            // A hit clears every probe and limit flag, not just this one, so a later check on the
            // other probe in the same pass returns false. The caller must act on this result now,
            // because a repeat call with the same reading returns false.
            alarmStopped();
            return true;
        }
        return false;
    }

    public boolean isProbe1LowAlarmRing(float probe1TempCelsius) {
        if (!probe1Active) {
            return false;
        }
        // Inclusive as well: with the default lower value 5, a reading of 5.0 rings and 5.1 does
        // not.
        if ( isProbe1LowLimitActive() && probe1LowerLimitValueCelsius >= probe1TempCelsius) {
            alarmStopped();
            return true;
        }
        return false;
    }

    public boolean isProbe2HighAlarmRing(float probe2TempCelsius) {
        if (!probe2Active) {
            return false;
        }
        if ( isProbe2HighLimitActive() && probe2UpperLimitValueCelsius <= probe2TempCelsius ) {
            alarmStopped();
            return true;
        }
        return false;
    }

    public boolean isProbe2LowAlarmRing(float probe2TempCelsius) {
        if (!probe2Active) {
            return false;
        }

        // On a percent probe the argument must be the percent reading, because the Celsius copy of
        // its threshold holds the raw percent number.
        if ( isProbe2LowLimitActive() && probe2LowerLimitValueCelsius >= probe2TempCelsius) {
            alarmStopped();
            return true;
        }
        return false;
    }

    /**
     * Disarms everything at once: both probes and all four limit flags go false. The threshold
     * values and allowed ranges stay, so setting the flags again rearms the alarm with the same
     * numbers.
     */
    public void alarmStopped() {
        alarmActivated = false;
        probe1Active = false;
        probe2Active = false;

        probe1LowLimitActive = false;
        probe1HighLimitActive = false;
        probe2LowLimitActive = false;
        probe2HighLimitActive = false;
    }
}
