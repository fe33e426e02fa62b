/*
 * Shows known sensors as an expandable list in which each sensor is one group with a single detail
 * child. A header shows a 1-based index, the sensor's name and serial, and a dot that turns green
 * when the sensor's MAC address matches the current device in Constants.ALLDEVICES. The child
 * shows the sensor's details and two buttons. View makes the sensor current, resets snapshot and
 * chart data, unwinds the back stack and rebuilds the main graph. Delete drops the sensor from the
 * list and the database. The adapter holds the caller's own list, so the caller also sees any
 * removal made here.
 */
package com.draverio.iCelsius2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.activity.MainActivity;
import com.draverio.iCelsius2.datamodel.SensorDataModel;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.wifi.NetworkConnection;
import com.github.mikephil.charting.data.LineData;

import java.util.List;

public class SensorExpandableListAdapter extends BaseExpandableListAdapter
{
	private Context context;
	private List<SensorDataModel> headerDataModels;

	public SensorExpandableListAdapter(Context context, List<SensorDataModel> headerDataModels)
	{
		this.context = context;
		this.headerDataModels = headerDataModels;
	}

	/**
	 * A new list replaces the current one, whatever its size, and is drawn.
	 */
	public void updateHeaders(List<SensorDataModel> sensorDataModels){
		// Passing the list already held skips the assignment but still redraws, which picks up
		// changes made to that list in place.
		if (sensorDataModels != headerDataModels)
			headerDataModels = sensorDataModels;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount()
	{
		return headerDataModels.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Every group has exactly one child, and getChild returns the same model as getGroup.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return headerDataModels.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return headerDataModels.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// With one child per group this is always 0; this id and the group id both follow
		// positions, which is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean b, View view, ViewGroup viewGroup)
	{
		// The holder is stored in the view's tag when the view is inflated and reused when it is
		// recycled, so findViewById runs only once per view.
		HeaderHolder headerHolder;
		if (view == null) {
			view = View.inflate(context, R.layout.expandablelist_header, null);
			headerHolder = new HeaderHolder(view);
			view.setTag(headerHolder);
		}
		else {
			headerHolder = (HeaderHolder) view.getTag();
		}

		final SensorDataModel model = headerDataModels.get(groupPosition);
		// Positions start at 0, so the first sensor is shown as 1.
		headerHolder.rowIndex.setText(String.valueOf(groupPosition + 1));
		headerHolder.probeName.setText(model.getName());
		String serialStr = "(ID " + model.getSerialNumber() + ")";
		headerHolder.probeSerial.setText(serialStr);

		// The current device is looked up only when at least one device exists; with no devices,
		// as with a non-matching MAC, the dot is white.
		if (Constants.ALLDEVICES.getDeviceCount() > 0) {
			if (Constants.ALLDEVICES.getCurrentDevice().getMacAddress().equals(model.getMacAddress())) {
				headerHolder.circleView.setColorFilter(Color.GREEN);
			} else {
				headerHolder.circleView.setColorFilter(Color.WHITE);
			}
		}else{
			headerHolder.circleView.setColorFilter(Color.WHITE);
		}

		return view;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean b, View view, ViewGroup viewGroup)
	{
		ChildHolder childHolder;
		if (view == null) {
			view = View.inflate(context, R.layout.expandablelist_item, null);
			childHolder = new ChildHolder(view);
			view.setTag(childHolder);
		}
		else {
			childHolder = (ChildHolder) view.getTag();
		}

		final SensorDataModel model = headerDataModels.get(groupPosition);

		childHolder.temperatureRange.setText(model.getRange());
		childHolder.storeAndForward.setText(model.getStoreAndForward());
		childHolder.scanError.setText(model.getScanError());
		childHolder.ssidConnected.setText(model.getSsid());
		childHolder.communicationMode.setText(model.getCommunicationMode().name());
		// Units are appended for display: an RSSI of -60 shows as "-60 dBm", and a battery level
		// of 80 shows as "80%".
		String rssiStr = model.getRssi() + " dBm";
		childHolder.rssi.setText(rssiStr);
		String batteryStr = model.getBatteryLevel() + "%";
		childHolder.batteryLevel.setText(batteryStr);
		childHolder.macAddress.setText(model.getMacAddress());
		childHolder.firmware.setText(model.getFirmware());
		String proID = model.getProbeId() + "";
		childHolder.probeId.setText(proID);

		childHolder.viewSensor.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Mode 2 goes through MainActivity's Wi-Fi connection. It switches to remote
				// reading for this serial, requests an auth token and registers the sensor in
				// Constants.ALLDEVICES before selecting it.
				if (model.getCommMode() == 2) {
					((MainActivity)context).iCelsiusWifi.currentMode = NetworkConnection.ReadMode.REMOTE;
					((MainActivity)context).iCelsiusWifi.setSerialNumber(model.getSerialNumber());
					((MainActivity)context).iCelsiusWifi.onGetAuthToken(Helper.AUTH_STRING);

					// The store-and-forward text maps "OFF" to 0 and any other value to 1.
					Constants.ALLDEVICES.addOrUpdateWifiDevice(model.getMacAddress(), model.getSerialNumber(),
							model.getStoreAndForward().equals("OFF") ? 0 : 1, 0, System.currentTimeMillis(),
							model.getRssi(), model.getBatteryLevel(), model.getProbeId(), model.getName(), model.getCommMode(),
							model.getFirmware(), 0L, 0, -325.0, -325.0, -325.0, -325.0, 0.0, 0.0, false, "");

					boolean success = Constants.ALLDEVICES.setCurrentDevice(model.getSerialNumber());
					// Snapshot records and chart data are reset only when switching to this device
					// succeeds; unlike the other branch, this one shows no message on failure.
					if (success) {
						Constants.snapShotRecord.clear();
						Constants.data = new LineData();
					}
				}
				else {
					boolean success = Constants.ALLDEVICES.setCurrentDevice(model.getSerialNumber());
					if (success) {
						Constants.snapShotRecord.clear();
						Constants.data = new LineData();
					}
					else {
						Toast.makeText(context, "Failed to get data from the selected sensor", Toast.LENGTH_SHORT).show();
					}
				}

				// An inclusive pop (flag 1) up to the first entry's id empties the back stack;
				// getBackStackEntryAt(0) needs at least one entry to exist.
				int id = ((MainActivity) context).getSupportFragmentManager().getBackStackEntryAt(0).getId();
				((MainActivity) context).getSupportFragmentManager().popBackStack(id, 1);
				// Alarms are cleared and the graph is rebuilt even when selecting the device
				// failed.
				Constants.alarmDataModels.clear();
				((MainActivity) context).mainFragment.initGraph();
			}
		});

		childHolder.deleteSensor.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Removes the model from the list the caller also holds, deletes the stored sensor
				// data by serial number and redraws.
				headerDataModels.remove(model);
				Constants.db.deleteSensorData(model.getSerialNumber());
				notifyDataSetChanged();
			}
		});

		return view;
	}

	/**
	 * Caches the child's views once per inflated view so recycled views skip the lookups.
	 */
	class ChildHolder{
		private TextView temperatureRange;
		private TextView probeId;
		private TextView firmware;
		private TextView macAddress;
		private TextView batteryLevel;
		private TextView rssi;
		private TextView communicationMode;
		private TextView ssidConnected;
		private TextView scanError;
		private TextView storeAndForward;
		private Button viewSensor;
		private Button deleteSensor;

		ChildHolder(View view){
			temperatureRange = (TextView) view.findViewById(R.id.temperatureRange);
			probeId = (TextView) view.findViewById(R.id.probeId);
			firmware = (TextView) view.findViewById(R.id.firmware);
			macAddress = (TextView) view.findViewById(R.id.macAddress);
			batteryLevel = (TextView) view.findViewById(R.id.batteryLevel);
			rssi = (TextView) view.findViewById(R.id.rssi);
			communicationMode = (TextView) view.findViewById(R.id.communicationMode);
			ssidConnected = (TextView) view.findViewById(R.id.ssidConnected);
			scanError = (TextView) view.findViewById(R.id.scanError);
			storeAndForward = (TextView) view.findViewById(R.id.storeAndForward);
			viewSensor = (Button) view.findViewById(R.id.viewSensor);
			deleteSensor = (Button) view.findViewById(R.id.deleteSensor);
		}
	}

	class HeaderHolder{
		private TextView probeName;
		private TextView probeSerial;
		private ImageView circleView;
		private TextView rowIndex;

		HeaderHolder(View view){
			circleView = (ImageView) view.findViewById(R.id.listHeader_sensorCircle);
			rowIndex = (TextView) view.findViewById(R.id.listHeader_sensorCount);
			probeName = (TextView) view.findViewById(R.id.listHeader_sensorName);
			probeSerial = (TextView) view.findViewById(R.id.listHeader_sensorSerial);
		}
	}

	@Override
	public boolean isChildSelectable(int i, int i1)
	{
		// Children are not selectable; their buttons handle clicks themselves.
		return false;
	}
}
