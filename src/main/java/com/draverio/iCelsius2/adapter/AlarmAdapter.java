/*
 * Shows one expandable group per entry of the shared static list Constants.alarmDataModels, titled
 * with the device name and probe, with one child row under each group that edits that entry's
 * alarm. The child's check boxes, seek bars and sound spinners write straight into the model
 * object taken from that list, so edits land in the shared list with no separate save step. Any
 * other code reading Constants.alarmDataModels sees them at once. Counts and rows are read from
 * the list on every call, so entries changed elsewhere show once the list view redraws.
 */
package com.draverio.iCelsius2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.datamodel.AlarmDataModel;
import com.draverio.iCelsius2.utils.Constants;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class AlarmAdapter extends BaseExpandableListAdapter{

    private Context context;

    public AlarmAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return Constants.alarmDataModels.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each alarm has exactly one child row holding all of its controls.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return Constants.alarmDataModels.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Log.e("GroupPosition","Group : " + groupPosition + " Child : " + childPosition);
        // The child and its group return the same model object.
        return Constants.alarmDataModels.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and shift when the list changes, matching hasStableIds returning
        // false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Log.e("Groupposition","Group : " + groupPosition + "Child : " +childPosition);
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = View.inflate(context, R.layout.listitem_alarmgroupview, null);
        }
        TextView title = (TextView) convertView.findViewById(R.id.alarmGroupView_title);
        AlarmDataModel model = Constants.alarmDataModels.get(groupPosition);
        // Probe id 1 is labelled "Probe 1"; any other id gets the label "Probe2".
        title.setText(model.getDeviceName() + "(" + (model.getProbeId() == 1 ? "Probe 1)":"Probe2)"));
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Created once per inflated row and reused afterwards through the view's tag.
        final MyHolder viewHolder;
        if(convertView == null){
            convertView = View.inflate(context, R.layout.listitem_alarmlistitem, null);
            viewHolder = new MyHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (MyHolder) convertView.getTag();
        }
         // Looked up by group position on every bind, so the listeners below capture the model for
         // the probe this row now shows.
         final AlarmDataModel model = Constants.alarmDataModels.get(groupPosition);
        // A recycled row still holds the previous probe's listeners; they go before its controls
        // are set, so setting them writes nothing into that probe's model.
        viewHolder.upperAlarmCheckBox.setOnCheckedChangeListener(null);
        viewHolder.lowerAlarmCheckBox.setOnCheckedChangeListener(null);
        viewHolder.upperDiscreteSeekBar.setOnProgressChangeListener(null);
        viewHolder.lowerDiscreteSeekBar.setOnProgressChangeListener(null);
        viewHolder.upperAlarmCheckBox.setChecked(model.isUpperLimitActive());
        viewHolder.lowerAlarmCheckBox.setChecked(model.isLowerLimitActive());


        // Both bars span the device's whole range, and the int casts drop any fractional part of
        // the stored limits.
        viewHolder.upperDiscreteSeekBar.setMax((int) model.getDeviceUpperLimit());
        viewHolder.upperDiscreteSeekBar.setMin((int) model.getDeviceLowerLimit());

        viewHolder.lowerDiscreteSeekBar.setMax((int) model.getDeviceUpperLimit());
        viewHolder.lowerDiscreteSeekBar.setMin((int) model.getDeviceLowerLimit());

        // Progress is set while no listener is attached, so it does not echo back into the model.
        viewHolder.lowerDiscreteSeekBar.setProgress((int) model.getLowerLimit());
        viewHolder.upperDiscreteSeekBar.setProgress((int) model.getUpperLimit());

        // The label shows the model value with the unit taken from Constants.ALLDEVICES.
        viewHolder.upperTempText.setText(model.getUpperLimit() + " " +  Constants.ALLDEVICES.getTemperatureUnit());
        viewHolder.lowerTempText.setText(model.getLowerLimit() + " " +  Constants.ALLDEVICES.getTemperatureUnit());


        // New listeners capture this bind's model, so toggling writes only to the probe the row
        // currently shows.
        viewHolder.upperAlarmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                model.setUpperLimitActive(isChecked);
            }
        });
        viewHolder.lowerAlarmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                model.setLowerLimitActive(isChecked);
            }
        });

        // A new adapter is built on every bind from the R.array.alarms strings.
        String[] alarms = context.getResources().getStringArray(R.array.alarms);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, alarms){
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // Only the closed spinner's view is recoloured white; the drop-down rows keep the
                // style of simple_spinner_dropdown_item.
                View view = super.getView(position, convertView, parent);
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                text1.setTextColor(Color.WHITE);
                return view;
            }
        };
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Both spinners share this adapter, and the model stores the selected position as an index
        // into R.array.alarms. Setting an adapter selects its first item, so the stored sound is
        // selected after it.
        viewHolder.upperSoundSpinner.setAdapter(arrayAdapter);
        viewHolder.upperSoundSpinner.setSelection(model.getSelectedUpperSound());

        viewHolder.upperSoundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen index into R.array.alarms, the same index setSelection reads
                // back on the next bind.
                model.setSelectedUpperSound(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        viewHolder.lowerSoundSpinner.setAdapter(arrayAdapter);
        viewHolder.lowerSoundSpinner.setSelection(model.getSelectedLowerSound());
        viewHolder.lowerSoundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                model.setSelectedLowerSound(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Dragging updates both the label and the model limit, so the label follows the bar
        // without a rebind.
        viewHolder.upperDiscreteSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                viewHolder.upperTempText.setText(String.valueOf(value + " " + context.getString(R.string.centigrade)));
                model.setUpperLimit(value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        viewHolder.lowerDiscreteSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                viewHolder.lowerTempText.setText(String.valueOf(value + " " + context.getString(R.string.centigrade)));
                model.setLowerLimit(value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false keeps the child row from being selected as a whole; its controls still
        // take input.
        return false;
    }


    /**
     * Caches the child row's controls so findViewById runs only when a row is inflated.
     */
    class MyHolder {

        private CheckBox upperAlarmCheckBox;
        private CheckBox lowerAlarmCheckBox;
        private TextView upperTempText;
        private TextView lowerTempText;
        private DiscreteSeekBar upperDiscreteSeekBar;
        private DiscreteSeekBar lowerDiscreteSeekBar;
        private Spinner upperSoundSpinner;
        private Spinner lowerSoundSpinner;

        MyHolder(View view) {
            upperAlarmCheckBox = (CheckBox) view.findViewById(R.id.alarmListItem_upperCheckbox);
            lowerAlarmCheckBox = (CheckBox) view.findViewById(R.id.alarmListItem_lowerCheckbox);
            upperTempText = (TextView) view.findViewById(R.id.alarmListItem_upperTemperatureText);
            lowerTempText = (TextView) view.findViewById(R.id.alarmListItem_lowerTemperatureText);
            upperDiscreteSeekBar = (DiscreteSeekBar) view.findViewById(R.id.alamListItem_upperSeekbar);
            lowerDiscreteSeekBar = (DiscreteSeekBar) view.findViewById(R.id.alarm_probe1UpperSeekbar);
            upperSoundSpinner = (Spinner) view.findViewById(R.id.alarmListItem_upperSoundSpinner);
            lowerSoundSpinner = (Spinner) view.findViewById(R.id.alarmListItem_lowerSoundSpinner);

        }
    }
}
