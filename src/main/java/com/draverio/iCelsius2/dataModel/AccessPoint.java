/*
 * Holds one Wi-Fi access point for a picker list: its name, signal, security code, channel and a
 * selected flag. An entry is built either as the default "Other" entry or by parsing one
 * "&"-joined text record, and getSecurityString turns the security code into a label.
 */
package com.draverio.iCelsius2.dataModel;

public class AccessPoint {
    private String name;
    private int rssi;
    private int security;
    private int channel;
    private boolean selected;

    /**
     * Defaults for the "Other" entry; security 1 shows as "Open".
     */
    public AccessPoint() {
        name = "Other";
        rssi = 100;
        security = 1;
        channel = 1;
        selected = false;
    }

    /**
     * data must contain "&Channel=", or substring throws. For example, "Net&Channel=6&a=3&b=55"
     * gives name Net, channel 6, security 3 and rssi 55. A non-numeric value makes parseInt throw.
     */
    public AccessPoint(String data) {
        name = data.substring(0, data.indexOf("&Channel="));
        // One character is swapped for one character, so name.length() still marks where the name
        // ended in data.
        name = name.replace("\u23e0", "&");
        // The +1 skips the "&" before "Channel=", which leaves three key=value fields in the order
        // channel, security, rssi.
        data = data.substring(name.length() + 1);

        String[] subValue = data.split("&");

        if (subValue.length == 3) {
            channel = Integer.parseInt(subValue[0].split("=")[1]);
            security = Integer.parseInt(subValue[1].split("=")[1]);
            rssi = Integer.parseInt(subValue[2].split("=")[1]);
        } else {
            channel = 1;
            security = 0;
            rssi = 50;
        }

        selected = false;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public int getSecurity() {
        return security;
    }

    public int getChannel() {
        return channel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getSecurityString() {
        switch (security) {
            case 1:
                return "Open";
            case 2:
                return "WEP";
            case 3:
                return "WPA Personal";
            default:
                return "";
        }
    }
}
