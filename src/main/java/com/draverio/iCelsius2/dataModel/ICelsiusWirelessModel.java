/*
 * Holds the live state of one WiFi sensor, built from packets of key=value pairs joined by '&'
 * that updateData turns into readings, battery voltage, signal strength, sensor key and product
 * id. Each packet first sets feature flags from the firmware version and then converts the
 * readings. A change of product id resets the graph, stops any recording and builds a new alarm
 * model for the new id. After parsing, the same call notifies observers, stamps lastSeenTime,
 * appends a history row while recording and checks alarm limits, while a Runnable that reschedules
 * itself on the shared handler samples the current readings into the chart.
 */
package com.draverio.iCelsius2.dataModel;

import android.util.Log;

import com.draverio.iCelsius2.dataModel.alarm.AlarmDataModel;
import com.draverio.iCelsius2.dataModel.history.HistoryDataModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.DraverioDeviceTypes;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.ObserverManager;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class ICelsiusWirelessModel extends ICelsiusModel
{
    private int rssi;
    
    /**
     * Holds the SK value as received XORed with a fixed constant; it stays zero until a packet
     * carries SK.
     */
    private long sensorKey;
    
    private long timeStamp;
    
    /**
     * Both are stored exactly as received and are read only through their getters.
     */
    private int storeForward, inFlash;
    
    private float temperature1, temperature2;
    
    private String productName;
    
    /**
     * Recomputed from the firmware version on every packet; storeForwardAvailable always copies
     * skAvailable.
     */
    private boolean chargingStatusAvailable = false, skAvailable = false,
            storeForwardAvailable = false;
    
    /**
     * Smoothed battery voltage in volts; 0.0 means no reading yet, so the first reading is taken
     * as is, without smoothing.
     */
    private double volts = 0.0;
    
    /**
     * Battery band from 1 (fullest) to 5 (lowest); it decides which thresholds setBatteryLevel
     * shifts for hysteresis.
     */
    private int batteryVal = 1;
    
    public ICelsiusWirelessModel(String packet, ObserverManager observerManager)
    {
        super(packet, observerManager);
        connectionType = ConnectionType.WIFI;
        connectionState = 3;
        dual = false;
        batteryLevel = 0;
        volts = 0.0;
        chargingStatus = 0;
        // Runs last so the connection fields set above are already in place when updateData sends
        // its notifications.
        updateData(packet.split("&"));
        
    }
    
    /**
     * Applies one packet already split into pieces. Pieces without exactly one '=' and unknown
     * keys are skipped; a bad number under a known key throws NumberFormatException and ends the
     * update before any notification is sent.
     */
    public void updateData(String[] packetData)
    {
        // Runs first so chargingStatusAvailable matches this packet's firmware before a battery
        // entry reaches updateBattery.
        updateFirmwareFeatures(packetData);
        
        // The new id is kept apart until every entry is parsed, so the reset below can compare it
        // with the previous one.
        int productIdNew = productId;
        
        // Each reading gets the offset as it is parsed, whatever it measures, humidity and wetness
        // included; a channel the packet leaves out keeps its value.
        for (String value : packetData)
        {
            String[] info = value.split("=");
            
            if (info.length == 2)
            {
                switch (info[0])
                {
                    case "temp1":
                        double temp1 = Double.parseDouble(info[1]);
                        // The raw value is in hundredths with 250 added: 27500 gives 275.0 - 250.0
                        // = 25.0 before rounding and offset.
                        temperature1 = (float) ((temp1 / 100.0) - 250.0);
                        temperature1 = Helper.roundToFloat(temperature1) + Helper.tempOffset;
                        probe1Name = "Temperature";
                        break;
                    case "humSHT":
                        double hum = Double.parseDouble(info[1]);
                        // Humidity is in hundredths with no shift: 4550 gives 45.5.
                        temperature2 = (float) (hum / 100.0);
                        temperature2 = Helper.roundToFloat(temperature2) + Helper.tempOffset;
                        probe2Name = "Humidity";
                        break;
                    case "tempSHT":
                        double tempSht = Double.parseDouble(info[1]);
                        // Uses the same encoding as temp1 and writes channel 1 too, so whichever
                        // of the two comes later in the packet wins.
                        temperature1 = (float) ((tempSht / 100.0) - 250.0);
                        temperature1 = Helper.roundToFloat(temperature1) + Helper.tempOffset;
                        probe1Name = "Temperature SHT";
                        break;
                    case "temp2":
                        double temp2 = Double.parseDouble(info[1]);
                        temperature2 = (float) ((temp2 / 100.0) - 250.0);
                        temperature2 = Helper.roundToFloat(temperature2) + Helper.tempOffset;
                        probe2Name = "Temperature";
                        break;
                    case "SK":
                        // XOR with the same constant again would give back the received value.
                        sensorKey = Long.parseLong(info[1]) ^ 0x174b703e;
                        break;
                    case "RSSI":
                        rssi = Integer.parseInt(info[1]);
                        break;
                    case "StoreForward":
                        storeForward = Integer.parseInt(info[1]);
                        break;
                    case "inFlash":
                        inFlash = Integer.parseInt(info[1]);
                        break;
                    case "Timestamp":
                        timeStamp = Long.parseLong(info[1]);
                        break;
                    case "sensorType":
                        // Only remembered here; it takes effect after the loop.
                        productIdNew = Integer.parseInt(info[1]);
                        break;
                    case "wetness":
                        double wetness = Double.parseDouble(info[1]);
                        // Hundredths with no shift: 1234 gives 12.34.
                        wetness /= 100.0;
                        temperature1 = (float) wetness;
                        temperature1 = Helper.roundToFloat(temperature1) + Helper.tempOffset;
                        probe1Name = "Wetness";
                        break;
                    case "rtdTemp":
                        double rtdtemp = Double.parseDouble(info[1]);
                        // Same encoding as temp1: 30000 gives 300.0 - 250.0 = 50.0.
                        rtdtemp /= 100;
                        rtdtemp -= 250.0;
                        temperature1 = (float) rtdtemp;
                        temperature1 = Helper.roundToFloat(temperature1) + Helper.tempOffset;
                        probe1Name = "RTD Temperature";
                        break;
                    case "battery":
                        // Reads chargingStatus as it stands now, so a ChargingStatus entry later
                        // in the same packet only counts on the next battery reading.
                        updateBattery(info[1]);
                        break;
                    case "ChargingStatus":
                        chargingStatus = Integer.parseInt(info[1]);
                        break;
                    case "commMode":
                        commMode = Integer.parseInt(info[1]);
                        break;
                }
            }
        }
        
        // On a product change the pending graph tick is cancelled and an empty LineData replaces
        // the old chart before observers are told; the new alarm model is built from the new id
        // and this connection type.
        if (productIdNew != productId)
        {
            
            handler.removeCallbacks(updateGraph);
            
            graphData = new LineData();
            
            observerManager.notifyProbeChanged(macAddress);
            
            if (recording)
            {
                stopRecording();
            }
            
            alarmDataModel = new AlarmDataModel(productIdNew, this.connectionType);
            
        }
        
        productId = productIdNew;
        
        // A product id of 0 forces both readings to zero, and updateGraphData adds no points for
        // it.
        if (productId == 0)
        {
            temperature1 = 0;
            temperature2 = 0;
        }
        
        // Name and dual flag follow productId, so they are refreshed on every packet.
        productName = Constants.getProbeName(productId);
        
        dual = Constants.isDualProbe(productId);
        
        displayName = "ICelsius WiFi " + sensorId;
        
        if (graphData == null)
            graphData = new LineData();
        
        // The loop reschedules itself. It is posted only while the graph has no data sets, or
        // after a silence that stopped it, and a start still pending is dropped first, so one
        // loop runs.
        if (graphData.getDataSetCount() == 0 || isDisconnected())
        {
            handler.removeCallbacks(updateGraph);
            handler.post(updateGraph);
        }
        
        // In commMode 2 a device still typed as wireless becomes local with a fixed 1000*60*60*2 =
        // 7,200,000 ms timeout. Later packets set the timeout to the gap since the previous
        // packet, but at least 10 s: a 4 s gap gives 10,000, a 30 s gap gives 30,000.
        if (this.commMode == 2)
        {
            if (deviceType == DraverioDeviceTypes.ICELSIUS_WIRELESS)
            {
                deviceType = DraverioDeviceTypes.ICELSIUS_LOCAL;
                disconnectionTime = 1000 * 60 * 60 * 2;
            }
            else
            {
                // Must run before lastSeenTime is updated below, since the gap is measured from
                // the previous packet.
                disconnectionTime = System.currentTimeMillis() - lastSeenTime;
                if (disconnectionTime < 10 * 1000)
                    disconnectionTime = 10 * 1000;
            }
            
        }
        
        observerManager.notifyICelsiusWiFiData(macAddress);
        observerManager.notifyBatteryReceived(batteryLevel, macAddress);
        
        lastSeenTime = System.currentTimeMillis();
        
        // Both use the values this packet just set.
        updateRecording();
        checkAlarm();
    }
    
    @Override
    public String getFirmware()
    {
        return firmware;
    }
    
    public float getTemperature1()
    {
        return temperature1;
    }
    
    public float getTemperature2()
    {
        return temperature2;
    }
    
    public int getRssi()
    {
        return rssi;
    }
    
    public int getConnectionState()
    {
        return connectionState;
    }
    
    @Override
    public int getChargingStatus()
    {
        return chargingStatus;
    }
    
    @Override
    public int getBatteryLevel()
    {
        return batteryLevel;
    }
    
    @Override
    public long getSensorKey()
    {
        return sensorKey;
    }
    
    public int getStoreForward()
    {
        return storeForward;
    }
    
    public int getInFlash()
    {
        return inFlash;
    }
    
    public long getTimeStamp()
    {
        return timeStamp;
    }
    
    @Override
    public int getCommMode()
    {
        return commMode;
    }
    
    public boolean isChargingStatusAvailable()
    {
        return chargingStatusAvailable;
    }
    
    public boolean isSkAvailable()
    {
        return skAvailable;
    }
    
    public boolean isStoreForwardAvailable()
    {
        return storeForwardAvailable;
    }
    
    /**
     * Probe 1 shows '%' for product 113; any other probe number counts as channel 2 and shows '%'
     * for products 314 and 102. Every other case follows Helper.isCelsius.
     */
    @Override
    public String getUnitSymbol(int probe)
    {
        if (probe == 1)
        {
            if (productId == 113)
            {
                return "%";
            }
            else
            {
                if (!Helper.isCelsius)
                {
                    return "\u2109"; // °F
                }
                else
                {
                    return "\u2103"; // °C
                }
            }
        }
        else
        {
            if (productId == 314 || productId == 102)
            {
                return "%";
            }
            else
            {
                
                if (!Helper.isCelsius)
                {
                    return "\u2109"; // °F
                }
                else
                {
                    return "\u2103"; // °C
                }
            }
        }
    }
    
    /**
     * Backfills series index with copies of the current reading so the chart starts full. The
     * count is 500 plus however far the entries of all sets exceed 500: with 520 entries, 520
     * points are added. X values continue from the set's own count, and EntryTime counts down from
     * the count to 1.
     */
    private void addInitialEntry(int index)
    {
        ILineDataSet set = graphData.getDataSetByIndex(index);
        // The count is worked out once, before the loop adds entries that would raise
        // getEntryCount.
        int to = 500;
        if (graphData.getEntryCount() > 500)
        {
            to += (graphData.getEntryCount() - 500);
        }
        
        for (int i = 0; i < to; i++)
        {
            graphData.addEntry(new Entry(set.getEntryCount(),
                    index == 0 ? getConvertedTemperature(getTemperature1(), getUnitSymbol(1))
                            : getConvertedTemperature(getTemperature2(), getUnitSymbol(2)), null,
                    new EntryTime(to - i, getUnitSymbol(index + 1))), index);
        }
    }
    
    /**
     * Adds one point per channel every 100 ms until removeCallbacks stops it or the sensor counts
     * as gone.
     */
    private final Runnable updateGraph = new Runnable()
    {
        @Override
        public void run()
        {
            updateGraphData();
            if (!isDisconnected())
                handler.postDelayed(this, 100);
        }
    };
    
    /**
     * Creates data set 0 on first use, backfills it, then appends the current channel 1 reading at
     * the next x and hands it to createProbeLine1; dual products get the same steps on set 1 with
     * channel 2.
     */
    private void updateGraphData()
    {
        if (productId == 0)
        {
            return;
        }
        if (graphData == null)
            graphData = new LineData();
        ILineDataSet set0 = graphData.getDataSetByIndex(0);
        if (set0 == null)
        {
            set0 = createSet(0);
            graphData.addDataSet(set0);
        }
        
        // A backfill adds at least 500 points, so this runs only once for each set in a given
        // LineData.
        if (set0.getEntryCount() < 500)
        {
            addInitialEntry(0);
        }
        
        graphData.addEntry(new Entry(set0.getEntryCount(), getConvertedTemperature(getTemperature1(), getUnitSymbol(1)),
                null, new EntryTime(getUnitSymbol(1))), 0);
        createProbeLine1(getConvertedTemperature(getTemperature1(), getUnitSymbol(1)), getUnitSymbol(1));
        
        if (isDual())
        {
            ILineDataSet set1 = graphData.getDataSetByIndex(1);
            
            if (set1 == null)
            {
                set1 = createSet(1);
                
                graphData.addDataSet(set1);
            }
            
            if (set1.getEntryCount() < 500)
            {
                addInitialEntry(1);
            }
            
            graphData.addEntry(new Entry(set1.getEntryCount(),
                    getConvertedTemperature(getTemperature2(), getUnitSymbol(2)), null, new EntryTime(getUnitSymbol(2))),
                    1);
            createProbeLine2(getConvertedTemperature(getTemperature2(), getUnitSymbol(2)), getUnitSymbol(2));
        }
    }
    
    /**
     * After the chart is dropped, the next updateData creates a new LineData with no sets and
     * restarts the loop, so the chart is rebuilt in the new unit.
     */
    public void unitChanged()
    {
        handler.removeCallbacks(updateGraph);
        if(graphData!= null)
            graphData.clearValues();
        graphData = null;
        observerManager.notifyProbeChanged(macAddress);
    }
    
    /**
     * The raw value is in millivolts. With 3.80 V stored and 4000 received, the new value is
     * 3.80*0.7 + 4.0*0.3 = 3.86.
     */
    private void updateBattery(final String batteryData)
    {
        double tempVolts = Double.parseDouble(batteryData);
        // Smooth the reading: 70% previous value, 30% new value
        if (volts != 0.0)
        {
            volts = volts * 0.7 + (tempVolts / 1000) * 0.3;
        }
        else
        {
            volts = tempVolts / 1000;
        }
        // Status 0 uses the voltage table with hysteresis, 1 uses the charging table below and 2
        // means full; any other status leaves the level unchanged. Firmware without charging
        // status always uses the voltage table.
        if (chargingStatusAvailable)
        {
            if (chargingStatus == 0)
            {
                setBatteryLevel();
            }
            else if (chargingStatus == 1)
            {
                // The charging table has no hysteresis: 3.7 V gives band 3 and 60%.
                if (volts < 3.3)
                {
                    batteryVal = 5;
                    batteryLevel = 20;
                    
                }
                else if (volts < 3.5)
                {
                    batteryVal = 4;
                    batteryLevel = 40;
                }
                else if (volts < 4.0)
                {
                    batteryVal = 3;
                    batteryLevel = 60;
                    
                }
                else if (volts > 4.0)
                {
                    batteryVal = 2;
                    batteryLevel = 80;
                }
            }
            else if (chargingStatus == 2)
            {
                batteryLevel = 100;
            }
            
        }
        else
        {
            setBatteryLevel();
        }
    }
    
    /**
     * Checks 3.9, 3.6, 3.3 and 3.1 V from the top. The threshold above the current band drops by
     * 0.05 and the one below rises by 0.05, so the voltage must pass a boundary by 0.05 to change
     * band. At 3.58 V a sensor in band 2 (limit 3.55) stays at 80, while one in band 3 (limit
     * 3.65) stays at 60.
     */
    private void setBatteryLevel()
    {
        // Hysteresis around the thresholds adjacent to the current level
        double buffer1 = 0.0, buffer2 = 0.0, buffer3 = 0.0, buffer4 = 0.0;
        if (batteryVal == 1)
        {
            buffer1 = -0.05;
            
        }
        else if (batteryVal == 2)
        {
            buffer1 = 0.05;
            buffer2 = -0.05;
            
        }
        else if (batteryVal == 3)
        {
            buffer2 = 0.05;
            buffer3 = -0.05;
            
        }
        else if (batteryVal == 4)
        {
            buffer3 = 0.05;
            buffer4 = -0.05;
        }
        else if (batteryVal == 5)
        {
            buffer4 = 0.05;
        }
        
        if (volts > (3.9 + buffer1))
        {
            batteryVal = 1;
            batteryLevel = 100;
        }
        else if (volts > (3.6 + buffer2))
        {
            batteryVal = 2;
            batteryLevel = 80;
        }
        else if (volts > (3.3 + buffer3))
        {
            batteryVal = 3;
            batteryLevel = 60;
        }
        else if (volts > (3.1 + buffer4))
        {
            batteryVal = 4;
            batteryLevel = 40;
        }
        else
        {
            batteryVal = 5;
            batteryLevel = 20;
        }
    }
    
    /**
     * Takes codeVersion from the packet when present, otherwise keeps the stored firmware, and
     * reads it as major.minor.patch. Charging status needs patch above 3 on 1.1, minor above 1 on
     * other 1.x, or major 2 or more: 1.1.4 yes, 1.1.3 no, 1.2.0 yes.
     */
    private void updateFirmwareFeatures(String[] packetData)
    {
        for (String value : packetData)
        {
            String[] info = value.split("=");
            
            if (info[0].equals("codeVersion"))
            {
                firmware = info[1];
                // Only the first codeVersion entry counts.
                break;
            }
            
        }
        
        String[] version = firmware.split("\\.");
        if (version.length > 0)
        {
            if (Integer.parseInt(version[0]) == 1)
            {
                if (Integer.parseInt(version[1]) == 1)
                {
                    chargingStatusAvailable = Integer.parseInt(version[2]) > 3;
                }
                else
                {
                    chargingStatusAvailable = Integer.parseInt(version[1]) > 1;
                }
            }
            else
            {
                chargingStatusAvailable = Integer.parseInt(version[0]) > 1;
            }
        }
        
        // SK needs patch above 10 on 1.0, any minor above 0 on 1.x, or major 2 or more: 1.0.11
        // yes, 1.0.10 no, 1.1.0 yes.
        if (Integer.parseInt(version[0]) == 1)
        {
            if (Integer.parseInt(version[1]) == 0)
            {
                skAvailable = Integer.parseInt(version[2]) > 10;
            }
            else
            {
                skAvailable = Integer.parseInt(version[1]) > 0;
            }
        }
        else
        {
            skAvailable = Integer.parseInt(version[0]) > 1;
        }
        
        storeForwardAvailable = skAvailable;
    }
    
    /**
     * Writes only while recording with a valid id (not -1). The recording header is rewritten each
     * packet so its product, units and dual flag match the latest packet, then one data row is
     * added; the second reading is stored only for dual products.
     */
    private void updateRecording()
    {
        if (!recording)
            return;
        
        if (historyRecordingModel.getRecordingId() == -1)
        {
            return;
        }
        
        historyRecordingModel.setEndTime(System.currentTimeMillis());
        historyRecordingModel.setProbeId(productId);
        historyRecordingModel.setProductName(productName);
        historyRecordingModel.setUnit1(getUnitSymbol(1));
        historyRecordingModel.setUnit2(getUnitSymbol(2));
        historyRecordingModel.setDual(dual);
        Helper.db.updateRecordingModel(historyRecordingModel);
        
        HistoryDataModel historyDataModel = new HistoryDataModel();
        historyDataModel.setRecordingId(historyRecordingModel.getRecordingId());
        historyDataModel.setTemperature1(getTemperature1());
        if (isDual())
        {
            historyDataModel.setTemperature2(getTemperature2());
        }
        historyDataModel.setTime(System.currentTimeMillis());
        Helper.db.addRecordingData(historyDataModel);
        
    }
    
    /**
     * Checks in a fixed order, and the first limit hit sets the message, so at most one alarm is
     * raised per packet. It compares the stored readings, not the converted values shown on the
     * graph.
     */
    private void checkAlarm()
    {
        if (alarmDataModel == null)
        {
            return;
        }
        
        String alarmMessage = "";
        if (alarmDataModel.isProbe1LowAlarmRing(temperature1))
        {
            alarmMessage = "Lower limit reached for " + getAlarmHeader(1) + " on sensor " + sensorId
                    + ". Press the ok to disable the alarm.";
        }
        else if (alarmDataModel.isProbe2LowAlarmRing(temperature2))
        {
            alarmMessage = "Lower limit reached for " + getAlarmHeader(2) + " on sensor " + sensorId
                    + ". Press the ok to disable the alarm.";
        }
        else if (alarmDataModel.isProbe1HighAlarmRing(temperature1))
        {
            alarmMessage = "Higher limit reached for " + getAlarmHeader(1) + " on sensor " + sensorId
                    + ". Press the ok to disable the alarm.";
        }
        else if (alarmDataModel.isProbe2HighAlarmRing(temperature2))
        {
            alarmMessage = "Higher limit reached for " + getAlarmHeader(2) + " on sensor " + sensorId
                    + ". Press the ok to disable the alarm.";
        }
        
        Log.e("AlarmString", alarmMessage);
        
        // An empty message means no limit was hit, so observers hear only of real alarms.
        if (!alarmMessage.equals(""))
            observerManager.notifyAlarmObservable(alarmMessage, macAddress, connectionType);
        
    }
}
