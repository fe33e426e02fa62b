/*
 * Lists scanned access points in a RecyclerView and lets the user pick one. The step holds the
 * list; an inner adapter and holder render it from that field. updateAccessPointList replaces the
 * list and redraws it. A tap on a row clears every selection flag, selects the tapped point and
 * records it as the step's choice. It then redraws all rows and passes the choice to the fragment.
 * The step is valid once any point has been chosen. The adapter is made in
 * createStepContentLayout, so updateAccessPointList needs that layout first.
 */
package com.draverio.iCelsius2.configureStep;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.dataModel.AccessPoint;
import com.draverio.iCelsius2.fragments.ConfigureFragment;

import ernestoyaquello.com.verticalstepperform.Step;

import java.util.ArrayList;
import java.util.List;

public class SelectApStep extends Step<Boolean> {

    /**
     * Starts empty, so the list shows no rows before the first update. The adapter reads this
     * field on every call, so replacing the reference is enough to change what it shows.
     */
    private List<AccessPoint> accessPoints = new ArrayList<>();
    private ConfigureFragment fragment;
    private RecyclerView recyclerView;
    private AccessPointAdapter adapter;
    /**
     * Stays null until a row is tapped; isStepDataValid only checks whether it is null.
     */
    private AccessPoint selectedAccessPoint;
    private boolean connected;


    public SelectApStep(String title) {
        super(title);
    }

    public SelectApStep(ConfigureFragment fragment, String title) {
        super(title);
        this.fragment = fragment;
    }

    @Override
    public Boolean getStepData() {
        return null;
    }

    @Override
    public String getStepDataAsHumanReadableString() {
        return null;
    }

    @Override
    public void restoreStepData(Boolean data) {}

    @Override
    protected IsDataValid isStepDataValid(Boolean data) {
        return new IsDataValid(selectedAccessPoint != null);
    }

    @Override
    protected View createStepContentLayout() {
        Log.e("Create", "step created");
        View view = LayoutInflater.from(getContext()).inflate(R.layout.step_scanap, null, false);
        recyclerView = view.findViewById(R.id.stepScanAp_recycler);
        adapter = new AccessPointAdapter();
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    protected void onStepOpened(boolean animated) {

    }

    @Override
    protected void onStepClosed(boolean animated) {

    }

    @Override
    protected void onStepMarkedAsCompleted(boolean animated) {

    }

    @Override
    protected void onStepMarkedAsUncompleted(boolean animated) {

    }

    public void updateAccessPointList(List<AccessPoint> accessPoints) {
        // The given list is kept by reference, and its selection flags are changed in place when a
        // row is tapped.
        this.accessPoints = accessPoints;
        adapter.notifyDataSetChanged();

    }

    private class AccessPointHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView security;
        private final ImageView rssi;

        public AccessPointHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.listItem_apName);
            security = itemView.findViewById(R.id.listItem_apSecurity);
            rssi = itemView.findViewById(R.id.listItem_apRssi);
        }

        /**
         * The tapped item is looked up by the position passed to this bind call, so the list must
         * not change between binding and the tap.
         */
        void bind(int position) {
            name.setText(accessPoints.get(position).getName());
            security.setText(accessPoints.get(position).getSecurityString());
            // Only the name color shows the selection: blue when selected, black otherwise.
            name.setTextColor(ContextCompat.getColor(getContext(), accessPoints.get(position).isSelected() ? R.color.textColorBlue : R.color.textColorBlack));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing every flag first keeps at most one access point selected.
                    for (AccessPoint accessPoint: accessPoints) {
                        accessPoint.setSelected(false);
                    }
                    selectedAccessPoint = accessPoints.get(position);
                    accessPoints.get(position).setSelected(true);
                    // Redraws all rows so the previously selected name turns black again.
                    adapter.notifyDataSetChanged();
                    fragment.setSelectedAccessPoint(selectedAccessPoint);
                }
            });
        }
    }

    private class AccessPointAdapter extends RecyclerView.Adapter<AccessPointHolder> {
        @Override
        public AccessPointHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AccessPointHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_accesspoint, parent, false));
        }

        @Override
        public void onBindViewHolder(AccessPointHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return accessPoints.size();
        }
    }
}
