/*
 * Shared constants for the app's Bluetooth devices: GATT service UUIDs, settings keys, numeric
 * product ids and display names. isDualProbe and getProbeName both switch on a product id, so a
 * new model needs a case in getProbeName to get its own name and, if it has two probes, an entry
 * in isDualProbe. It also holds one mutable, process-wide list of sensor settings models.
 */
package com.draverio.iCelsius2.utils;

import com.draverio.iCelsius2.dataModel.SettingsSensorListModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Constants {
    /**
     * Vendor 128-bit UUIDs; TILT_SERVICE differs from this one only in the last digit of the first
     * group, so services must be compared by whole UUID.
     */
    public static final UUID TEMPERATURE_SERVICE = UUID.fromString("07811600-dc0e-11e3-b754-0002a5d5c51b");

    public static final UUID TILT_SERVICE = UUID.fromString("07811601-dc0e-11e3-b754-0002a5d5c51b");
    /**
     * Differs from GRILLVILLE_DUAL_EZ_SERVICE only in the last digit of the first group.
     */
    public static final UUID TILT_BEACON_SERVICE = UUID.fromString("b7ff26b3-e7bd-11e6-bf01-fe55135034f3");

    public static final UUID EZ_SERVICE = UUID.fromString("bfc80560-fbd9-11e5-bb0d-0002a5d5c51b");
    public static final UUID GO_SERVICE = UUID.fromString("48c20400-37bd-11e6-8f8f-0002a5d5c51b");
    public static final UUID INSPECTOR_EZ_SERVICE = UUID.fromString("33da24ca-6a0b-11e6-8b77-86f30ca893d3");
    public static final UUID GRILLVILLE_DUAL_EZ_SERVICE = UUID.fromString("b7ff26b2-e7bd-11e6-bf01-fe55135034f3");

    /**
     * Both use the standard Bluetooth base UUID, varying only in the 16-bit code in the first
     * group.
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * Same UUID string as TEMPERATURE_SERVICE, so a match on either constant matches the other.
     */
    public static final UUID BATTERY_MODE_SERVICE = UUID.fromString("07811600-dc0e-11e3-b754-0002a5d5c51b");

    /**
     * Keys into the app settings store; Helper reads the unit, offset and remote server keys.
     * Changing a key string would stop finding values saved under the old one.
     */
    public static final String SHARED_KEY_MEASUREMENT_UNIT = "measurementUnit";
    public static final String SHARED_KEY_TEMPERATURE_OFFSET = "temperatureOffset";
    public static final String SHARED_KEY_REMOTE_MODE_ACTIVE = "remoteActive";
    public static final String SHARED_KEY_GOOGLE_ACCOUNT = "googleAccount";
    public static final String SHARED_KEY_REMOTE_SERVER = "remoteServer";

    /**
     * Product ids 200–205 and 239–248 are named here; older ids such as 100–123 and 210–211 appear
     * only as bare numbers in the methods below.
     */
    public static final int ICBLUE_TEST_PRODUCT_ID = 200;

    public static final int ICBLUE_BODY_PRODUCT_ID = 201;
    public static final int ICBLUE_PRO_PRODUCT_ID = 202;

    public static final int ICBLUE_BBQ_PRODUCT_ID = 203;

    public static final int ICBLUE_RH_PRODUCT_ID = 204;
    public static final int ICBLUE_IP3_PRODUCT_ID = 205;

    public static final int INSPECTOR_PRO_PRODUCT_ID = 239;
    public static final int RECEPTOR_PRODUCT_ID = 240;

    public static final int GRILLVILLE_EZ_PRODUCT_ID = 241;
    public static final int GRILLVILLE_GO_PRODUCT_ID = 242;
    public static final int ICHEF_EZ_TEST_PRODUCT_ID = 243;
    public static final int INSPECTOR_EZ_PRODUCT_ID = 244;

    public static final int GRILLVILLE_DUAL_EZ_PRODUCT_ID = 245;
    public static final int RECEPTOR_2_PRODUCT_ID = 248;

    public static final int ICELSIUS = 15151;

    /**
     * Public, static and not final: one list per process that any caller may change or replace.
     */
    public static List<SettingsSensorListModel> settingsSensorListModels = new ArrayList<>();

    /**
     * Example: 108 returns true while 107 returns false. 314 returns true though getProbeName has
     * no case for it and names it "iCelsius Wireless".
     */
    public static boolean isDualProbe(int productId) {
        return productId == 102
                || productId == 105
                || productId == 108
                || productId == 109
                || productId == 113
                || productId == 123
                || productId == 314;
    }

    /**
     * Maps an id to a display name; GRILLVILLE_GO_PRODUCT_ID yields "Inspector XT".
     */
    public static String getProbeName(int productId) {
        String probeName;

        switch (productId) {
            case ICBLUE_TEST_PRODUCT_ID:
                probeName = "ICblue Test";
                break;
            case 100:
                probeName = "iCelsius Wireless PRO";
                break;
            case ICBLUE_BODY_PRODUCT_ID:
                probeName = "ICBlue BODY";
                break;
            case ICBLUE_PRO_PRODUCT_ID:
                probeName = "ICBlue PRO";
                break;
            case ICBLUE_BBQ_PRODUCT_ID:
                probeName = "ICBlue BBQ";
                break;
            case ICBLUE_RH_PRODUCT_ID:
                probeName = "ICBlue RH";
                break;
            case ICBLUE_IP3_PRODUCT_ID:
                probeName = "ICBlue IP3";
                break;
            case 101:
                probeName = "iCelsius Wireless BBQ";
                break;
            case 102:
                probeName = "iCelsius Wireless RH";
                break;
            case 103:
                probeName = "iCelsius Wireless IP2";
                break;
            case 104:
                probeName = "iCelsius Wireless BT";
                break;
            case 105:
                probeName = "Wireless BBQ Dual";
                break;
            case 106:
                probeName = "iCelsius Wireless IP1";
                break;
            case 107:
                probeName = "Wireless BBQ Rev. B";
                break;
            case 108:
                probeName = "Wireless Dual BBQ Rev. B";
                break;
            case 109:
                probeName = "Wireless Dual Pro";
                break;
            case 111:
                probeName = "iCelsius Wireless IP3";
                break;

            case 112:
                probeName = "iCelsius Wireless RTD";
                break;
            case 113:
                probeName = "iCelsius Wireless WETNESS";
                break;
            case INSPECTOR_PRO_PRODUCT_ID:
                probeName = "Inspector PRO";
                break;
            case RECEPTOR_PRODUCT_ID:
                probeName = "Receptor";
                break;
            case GRILLVILLE_EZ_PRODUCT_ID:
                probeName = "Grillville EZ";
                break;

            case GRILLVILLE_GO_PRODUCT_ID:
                probeName = "Inspector XT";
                break;
            case ICHEF_EZ_TEST_PRODUCT_ID:
                probeName = "IChef EZ Test";
                break;
            case INSPECTOR_EZ_PRODUCT_ID:
                probeName = "Inspector EZ";
                break;
            case GRILLVILLE_DUAL_EZ_PRODUCT_ID:
                probeName = "Grillville Dual EZ";
                break;
            case RECEPTOR_2_PRODUCT_ID:
                probeName = "Receptor 2.0";
                break;
            // 211 falls through to 210, so both yield "Sentinel Tilt".
            case 211:
            case 210:
                probeName = "Sentinel Tilt";
                break;
            case 123:
                probeName = "iCelsius Wireless Dual BBQ rev c";
                break;
            case 116:
                probeName = "iCelsius IR";
                break;
            // Any id without a case, e.g. 110 or ICELSIUS, gets the generic name.
            default:
                probeName = "iCelsius Wireless";
                break;
        }

        return probeName;
    }
}
