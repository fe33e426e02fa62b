/*
 * Tracks a tilt sensor that is never connected: each BLE advertisement is parsed at fixed byte
 * offsets of the raw scan record into battery level, temperature, firmware version, roll and
 * pitch. The constructor fixes the product id and name and handles the first advertisement through
 * updateData, which also accepts later scan results. After parsing, updateData starts the 100 ms
 * graph loop when needed, notifies observers, stamps lastSeenTime and appends roll and pitch to an
 * active recording. The chart starts with 500 padding points of the current temperature and then
 * gains one live point per tick.
 */
package com.draverio.iCelsius2.dataModel;

import android.bluetooth.le.ScanResult;

import com.draverio.iCelsius2.dataModel.alarm.AlarmDataModel;
import com.draverio.iCelsius2.dataModel.history.HistoryDataModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.ObserverManager;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TiltModel extends ICelsiusModel
{
    /**
     * Refreshed from every advertisement passed to updateData.
     */
    private int rssi;
    private float temperature;
    private final String productName;
    private int chargingStatus;
    private final String sleepTime;
    private float roll;
    private float pitch;
    String hexString="";

    /**
     * Redraws the chart every 100 ms and stops rescheduling once isDisconnected reports the beacon
     * gone; updateData restarts it.
     */
    private final Runnable updateGraph = new Runnable()
    {
        @Override
        public void run()
        {
            updateGraphData();
            if (!isDisconnected()) handler.postDelayed(this, 100);
        }
    };

    public TiltModel(ScanResult scanResult, ObserverManager aObserverManager)
    {
        super(scanResult, aObserverManager);
        this.connectionType = ConnectionType.BLUETOOTH;

        // manually add values
        this.sleepTime = "NA";
        this.dual =true;
        // Fixed rather than read from the advertisement, so the product name is resolved once
        // here.
        this.productId = 0xD3;
        this.productName = Constants.getProbeName(productId);
        this.disconnectionTime = 50000L;
        // Parsing runs before notifyDeviceFound, so observers find the first values already set.
        updateData(scanResult);
        observerManager.notifyDeviceFound();
    }

    public void updateData(ScanResult scanResult)
    {
        try
        {
            rssi = scanResult.getRssi();

            // Without manufacturer data the readings keep their previous values, but the observer
            // calls, lastSeenTime and recording below still run.
            if(scanResult.getScanRecord().getManufacturerSpecificData().size() > 0)
            {
                // getBytes returns the whole raw advertisement, so the offsets below count from
                // its first byte, not from the manufacturer payload.
                byte[] data = scanResult.getScanRecord().getBytes();

                if(data == null)
                {
                    return ;
                }

                // The signed byte value becomes the battery level.
                batteryLevel = Integer.parseInt(String.valueOf(data[25]));

                byte[] tempBytes = {data[26], data[27]};
                short numberCode = ByteBuffer.wrap(tempBytes).order(ByteOrder.BIG_ENDIAN).getShort();
                // Bytes 26-27 are hundredths of a degree, e.g. 0x09, 0xC4 gives 2500, i.e. 25.00,
                // before the offset.
                temperature = numberCode / 100.0f;
                temperature +=Helper.tempOffset;

                // High nibble and low nibble of byte 35 form the version text, e.g. 0x12 gives
                // "1.2".
                int major=(data[35]>>4);
                int minor = (data[35] & 0X0F);

                firmware=major+"."+minor;

                short x_val = ByteBuffer.wrap(new byte[]{data[36], data[37]}).order(ByteOrder.BIG_ENDIAN).getShort();
                short y_val = ByteBuffer.wrap(new byte[]{data[38], data[39]}).order(ByteOrder.BIG_ENDIAN).getShort();
                short z_val = ByteBuffer.wrap(new byte[]{data[40], data[41]}).order(ByteOrder.BIG_ENDIAN).getShort();

                // Same formulas as for a connected sensor: roll from atan2 spans -180 to 180
                // degrees, and pitch from atan spans -90 to 90.
                roll = (float) Math.toDegrees(Math.atan2(y_val, z_val));
                pitch = (float) Math.toDegrees(Math.atan(-x_val / Math.sqrt((y_val * y_val) + (z_val * z_val))));
                probe1Name = "Roll";
                probe2Name = "Pitch";
            }

            // The first run of updateGraph creates graphData, so the loop is started only once per
            // model, or again after a silence that made the beacon count as gone stopped it. A
            // start still pending is dropped first, so one loop runs.
            if (graphData == null || isDisconnected())
            {
                handler.removeCallbacks(updateGraph);
                handler.post(updateGraph);
            }
            // lastSeenTime is refreshed only after the isDisconnected check above, so that check
            // still sees the silence that stopped the loop.
            observerManager.notifyTiltBeaconNotification(macAddress);
            observerManager.notifyBatteryReceived(batteryLevel, macAddress);
            lastSeenTime = System.currentTimeMillis();
            updateRecording();
            if (alarmDataModel == null)
            {
                alarmDataModel = new AlarmDataModel(productId, connectionType);
            }
            checkAlarm();
        }
        catch (Exception e)
        {
            // Any failure, such as a missing scan record or a record too short for offset 41,
            // skips the rest of this update, including the lastSeenTime refresh.
            e.printStackTrace();
        }
    }

    public int getRssi()
    {
        return rssi;
    }

    public String getProductName()
    {
        return productName;
    }

    public float getTemperature()
    {
        return temperature;
    }

    @Override
    public int getBatteryLevel()
    {
        return batteryLevel;
    }

    @Override
    public int getChargingStatus()
    {
        return chargingStatus;
    }

    @Override
    public String getFirmware()
    {
        return firmware;
    }

    public String getSleepTime()
    {
        return sleepTime;
    }

    public float getRoll()
    {
        return roll;
    }

    public String getHexString()
    {
        return hexString;
    }

    public float getPitch()
    {
        return pitch;
    }

    @Override
    public String getUnitSymbol(int aSelection)
    {
        if(aSelection==0)
        {
            return Helper.isCelsius ?"\u2103" :"\u2109" ;
        }
        else
        {
            return "\u00B0";
        }
    }

    /**
     * With an empty data set it adds 500 copies of the current converted temperature at x =
     * 0..499, tagged with EntryTime offsets 500 down to 1.
     */
    private void addInitialEntry()
    {
        ILineDataSet set = this.graphData.getDataSetByIndex(0);
        String aUnit = getUnitSymbol(0);
        int addMaximum = 500;

        if(this.graphData.getEntryCount() > 500)
        {
            addMaximum+= (this.graphData.getEntryCount()-500);
        }

        for(int i=0;i<addMaximum;i++)
        {
            this.graphData.addEntry(new Entry(set.getEntryCount(), getConvertedTemperature(getTemperature(),  getUnitSymbol(0)), null,
                    new EntryTime(addMaximum-i,aUnit)),0);
        }
    }

    /**
     * A fresh LineData has no data set, so the first tick creates one, pads it to 500 points and
     * appends the live point at x = 500.
     */
    private void updateGraphData()
    {
        if(graphData==null)
        {
            graphData = new LineData();
        }

        if(this.getTemperature() == 0 && this.graphData.getDataSetCount()>0 && this.graphData.getDataSetByIndex(0).getEntryCount() <500)
        {
            return;
        }

        else
        {
            ILineDataSet set = this.graphData.getDataSetByIndex(0);
            if (set == null)
            {
                set = createSet(0);
                this.graphData.addDataSet(set);
            }

            if (set.getEntryCount() < 500)
            {
                addInitialEntry();
            }

            this.graphData.addEntry(new Entry(set.getEntryCount(), getConvertedTemperature(getTemperature(),  getUnitSymbol(0)), null, new EntryTime(getUnitSymbol(0))), 0);
            createProbeLine1( getConvertedTemperature(getTemperature(),  getUnitSymbol(0)), getUnitSymbol(0));
        }
    }

    /**
     * Clearing graphData makes the next updateData restart the loop and rebuild the chart in the
     * new unit.
     */
    public void unitChanged()
    {
        handler.removeCallbacks(updateGraph);
        if(graphData!=null)
        {
            graphData.clearValues();
        }

        graphData = null;
        observerManager.notifyProbeChanged(this.macAddress);
    }

    /**
     * While a recording with a valid id is active, each advertisement moves its end time forward
     * and adds one row holding roll and pitch, both in degrees.
     */
    private void updateRecording()
    {
        // check recording is on or not
        if(!this.recording)
        {
            return;
        }

        // invalid recording id
        if(historyRecordingModel.getRecordingId()==-1)
        {
            return;
        }

        // update history recording model
        historyRecordingModel.setEndTime(System.currentTimeMillis());
        historyRecordingModel.setProbeId(productId);
        historyRecordingModel.setProductName(productName);
        historyRecordingModel.setUnit1(getUnitSymbol(1));
        historyRecordingModel.setUnit2(getUnitSymbol(2));
        Helper.db.updateRecordingModel(historyRecordingModel);

        // add data model
        HistoryDataModel dataModel = new HistoryDataModel();
        dataModel.setRecordingId(historyRecordingModel.getRecordingId());
        dataModel.setTemperature1(getRoll());
        if(isDual())
        {
            dataModel.setTemperature2(getPitch());
        }
        dataModel.setTime(System.currentTimeMillis());
        Helper.db.addRecordingData(dataModel);
    }
    private void checkAlarm()
    {

    }
}
