/*
 * Feeds a list of Wi-Fi networks to a list view, built from scan messages that updateWifiList
 * parses into access point entries. It inserts each new network at the top, while a fixed "Other"
 * entry created in the constructor stays at the bottom. Each row shows the network name, a signal
 * icon picked from the RSSI and a security label. A tap hands the entry to the
 * ReconfigureFragment, which opens the manual-entry dialog for "Other" or the connection dialog
 * for a scanned network.
 */
package com.draverio.iCelsius2.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.fragments.ReconfigureFragment;
import com.draverio.iCelsius2.utils.wifi.WifiAccessPoint;

import java.util.ArrayList;
import java.util.List;

public class AccessPointAdapter extends BaseAdapter {

    private List<WifiAccessPoint> dataModels;
    private Context context;
    private ReconfigureFragment fragment;
    /**
     * Signal icons from weakest to strongest; getSignalStrengthImage returns one of these five by
     * index.
     */
    private int[] resIds = {R.drawable.ic_signal_wifi_0, R.drawable.ic_signal_wifi_1,
            R.drawable.ic_signal_wifi_2, R.drawable.ic_signal_wifi_3, R.drawable.ic_signal_wifi_4};


    public AccessPointAdapter(Context context, ReconfigureFragment fragment) {
        this.context = context;
        dataModels = new ArrayList<>();
        // Added before any scan, and scans only insert at index 0, so this entry stays last.
        addOtherWifi();
        this.fragment = fragment;
    }

    /**
     * Builds the placeholder row; onClick recognises it by the name "Other", channel "0" and RSSI
     * "-100" together, the RSSI gives it the weakest icon and security "1" gives it the label
     * "Open".
     */
    private void addOtherWifi() {
        WifiAccessPoint wifi = new WifiAccessPoint();
        wifi.setSsid("Other");
        wifi.setChannel("0");
        wifi.setSecurity("1");
        wifi.setRssi("-100");
        dataModels.add(wifi);
    }


    /**
     * Expects '&'-separated key=value fields, with RSSI closing each network:
     * "SSID=Home&Channel=6&Security=3&RSSI=-70" yields one entry named Home, shown as WPA2
     * Personal with the level-3 icon.
     */
    public void updateWifiList(String msg) {
        Log.e("WifiList", "Msg : " + msg);
        String[] split = msg.split("&");
        WifiAccessPoint wifi = new WifiAccessPoint();
        boolean isExistWifi;
        for (String temp : split) {
            // Tokens are matched by substring in this order, so a token containing two keys goes
            // to the first matching branch.
            if (temp.contains("SSID")) {
                // Takes the text between the first and second '=', empty for a hidden network.
                wifi.setSsid(temp.split("=", -1)[1]);
            } else if (temp.contains("Channel")) {
                // Without a limit, split drops trailing empty strings, so a field with nothing
                // after '=' throws ArrayIndexOutOfBoundsException here.
                wifi.setChannel(temp.split("=")[1]);
            } else if (temp.contains("Security")) {
                wifi.setSecurity(temp.split("=")[1]);
            } else if (temp.contains("RSSI")) {
                // RSSI completes the entry: it is checked against the list, and afterwards a fresh
                // object is started for the next network.
                wifi.setRssi(temp.split("=")[1]);
                isExistWifi = false;

                // Duplicates are found by SSID alone across the whole list, so a network already
                // listed keeps its first values, and one named "Other" is never added.
                for (WifiAccessPoint wifiAccessPoint : dataModels) {
                    //if exist no add to list
                    if (wifiAccessPoint.getSsid().equals(wifi.getSsid())) {
                        isExistWifi = true;
                        break;
                    }
                }
                //if new Wi-Fi add to the list, otherwise not
                if (!isExistWifi) {
                    dataModels.add(0, wifi);
                }
                wifi = new WifiAccessPoint();
            }
        }

        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return dataModels.size();
    }

    @Override
    public Object getItem(int position) {
        return dataModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder myViewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listitem_accesspoints, null);
            myViewHolder = new MyViewHolder(convertView);
            convertView.setTag(myViewHolder);
        } else {
            myViewHolder = (MyViewHolder) convertView.getTag();
        }

        final WifiAccessPoint ap = dataModels.get(position);

        myViewHolder.ssid.setText(ap.getSsid());

        // Integer.valueOf throws NumberFormatException if the stored RSSI is not a plain integer.
        myViewHolder.imageView.setImageResource(getSignalStrengthImage(Integer.valueOf(ap.getRssi())));

        String security = getSecurity(ap.getSecurity());
        myViewHolder.securityType.setText(security);

        // The listener is replaced on each bind, so a recycled row acts on the entry it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ap.getSsid().equals("Other") && ap.getChannel().equals("0") && ap.getRssi().equals("-100")) {
                    fragment.showOtherConnectionDialog();
                } else {
                    fragment.showConnectionDialog(ap);
                }
            }
        });


        return convertView;
    }

    /**
     * Maps the device's security code to a label; any code other than 1 to 4 falls back to "OPEN".
     */
    private String getSecurity(String security) {
        String secType = "OPEN";
        if (security.equals("3")) {
            secType = "WPA2 Personal";//code 3=wpa2 personal
        } else if (security.equals("1")) {
            secType = "Open";//code 1=no security
        } else if (security.equals("2")) {
            secType = "WEP"; //code 2 =wep
        } else if (security.equals("4")) {
            secType = "WPA Enterprise";
        }
        return secType;
    }


    class MyViewHolder {
        private ImageView imageView;
        private TextView ssid;
        private TextView securityType;

        public MyViewHolder(View view) {
            imageView = (ImageView) view.findViewById(R.id.apListitem_imageView);
            ssid = (TextView) view.findViewById(R.id.aplistitem_ssid);
            securityType = (TextView) view.findViewById(R.id.aplistitem_security);
        }
    }

    /**
     * As dBm ranges: below -89 gives level 0, -89 to -81 gives 1, -80 to -76 gives 2, -75 to -68
     * gives 3, and -67 or more gives 4. For example, -70 fails the first three tests and passes
     * -67 > -70, so it gets level 3.
     */
    private int getSignalStrengthImage(int signal) {
        int level;
        if (-89 > signal) {
            level = 0;
        } else if (-80 > signal) {
            level = 1;
        } else if (-75 > signal) {
            level = 2;
        } else if (-67 > signal) {
            level = 3;
        } else {
            level = 4;
        }
        return resIds[level];
    }
}
