/*
 * Shows every sensor from the shared database in an expandable list, building a new adapter from
 * the current sensors each time the view is created.
 */
package com.draverio.iCelsius2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.adapter.SensorExpandableListAdapter;
import com.draverio.iCelsius2.datamodel.SensorDataModel;
import com.draverio.iCelsius2.utils.Constants;

import java.util.List;

public class SensorListFragment extends Fragment {

    private SensorExpandableListAdapter expandableListAdapter;

    private View view;

    public SensorListFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_sensors, container, false);
        ExpandableListView sensorsList = view.findViewById(R.id.sensors_expandableList);

        // Must run before setAdapter because it is what creates the adapter; a recreated view
        // therefore lists the sensors as they are now.
        LoadDataModels();

        sensorsList.setAdapter(expandableListAdapter);
        expandableListAdapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void LoadDataModels()
    {
        List<SensorDataModel> SensorDataModels = Constants.db.getAllSensors();
        expandableListAdapter = new SensorExpandableListAdapter(getContext(), SensorDataModels);
    }
}
