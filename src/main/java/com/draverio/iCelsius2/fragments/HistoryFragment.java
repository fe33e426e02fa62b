/*
 * Lists saved recordings in a RecyclerView, one row each with temperature, unit, name and start
 * time; tapping a row asks MainActivity to open the detail screen for that recording's id.
 * onCreateView attaches the adapter, then loads every recording from Helper.db and calls
 * loadDataModel on each one. The adapter reads the recordingModels field on every call, so it sees
 * the list that loading assigns. The tab listener takes no action.
 */
package com.draverio.iCelsius2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.dataModel.history.HistoryRecordingModel;
import com.draverio.iCelsius2.utils.Helper;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends Fragment {
    private MainActivity activity;
    /**
     * One formatter, with English month names such as "05 Mar 2021 - 14:30", used by every row
     * holder.
     */
    private SimpleDateFormat sdf;

    private List<HistoryRecordingModel> recordingModels;
    private HistoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recording_history, container, false);
        activity = (MainActivity)getActivity();
        // Starts with an empty list, so the adapter reports zero rows until loadHistoryModels
        // replaces it.
        recordingModels = new ArrayList<>();

        TabLayout tabLayout = view.findViewById(R.id.history_tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        sdf = new SimpleDateFormat("dd MMM yyyy - HH:mm", Locale.ENGLISH);
        RecyclerView rv = view.findViewById(R.id.history_recycler);
        rv.setAdapter(adapter = new HistoryAdapter());
        rv.setHasFixedSize(true);
        // Get all data from database
        loadHistoryModels();
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Also set here, so the activity is available from attach onward, before onCreateView
        // runs.
        activity = (MainActivity) context;
        super.onAttach(context);
    }

    private void loadHistoryModels(){
        // Swaps in a new list of every stored recording; loadDataModel is called on each, on the
        // thread running onCreateView.
        recordingModels = Helper.db.getAllRecordings();

        for(HistoryRecordingModel recordingModel:recordingModels) {
            recordingModel.loadDataModel();
        }
    }

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryHolder> {
        @NonNull
        @Override
        public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new HistoryHolder(LayoutInflater.from(getActivity()).inflate(R.layout.listitem_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final HistoryHolder holder, int position) {
            // The position indexes recordingModels directly, so the count from getItemCount must
            // match this list.
            final HistoryRecordingModel model = recordingModels.get(position);
            holder.bind(model);
        }

        @Override
        public int getItemCount() {
            return (recordingModels.size());
        }
    }
    private class HistoryHolder extends RecyclerView.ViewHolder {
        private final TextView temp;
        private final TextView unit;
        private final TextView name;
        private final TextView date;

        public HistoryHolder(@NonNull View itemView) {
            super(itemView);
            temp = itemView.findViewById(R.id.historyItem_temperature);
            unit = itemView.findViewById(R.id.historyItem_unit);
            name = itemView.findViewById(R.id.historyItem_name);
            date = itemView.findViewById(R.id.historyItem_date);
        }

        void bind(final HistoryRecordingModel model) {
            temp.setText(model.getTempText());
            unit.setText(model.getUnit1());
            // An empty recording name falls back to the device display name.
            name.setText(model.getRecordingName().length() == 0? model.getDisplayName() : model.getRecordingName());
            // The start time is treated as epoch milliseconds by Date.
            date.setText(sdf.format(new Date(model.getStartTime())));

            // The listener is set again on every bind, so a recycled row opens the recording it is
            // showing now, not the one it first showed.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showHistoryDetailFragment(model.getRecordingId());
                }
            });
        }


    }

}
