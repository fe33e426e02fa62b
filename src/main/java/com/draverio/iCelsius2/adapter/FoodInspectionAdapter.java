/*
 * Keeps an in-memory list of recorded temperatures and shows each one as a numbered row with a
 * delete button. addRecord appends an entry and refreshes the view, and a row's delete button
 * removes its entry and refreshes. getRecordedTemp exposes that same live list to callers.
 */
package com.draverio.iCelsius2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.datamodel.FoodInspectionDataModel;

import java.util.ArrayList;
import java.util.List;

public class FoodInspectionAdapter extends BaseAdapter {

    private List<FoodInspectionDataModel> recordedTemp;
    private Context context;


    public FoodInspectionAdapter(Context context) {
        this.context = context;
        recordedTemp = new ArrayList<>();
    }

    public void addRecord(FoodInspectionDataModel model) {
        recordedTemp.add(model);
        notifyDataSetChanged();
    }

    public List<FoodInspectionDataModel> getRecordedTemp() {
        // Returns the adapter's own list, so changes a caller makes to it show only after
        // notifyDataSetChanged.
        return recordedTemp;
    }

    @Override
    public int getCount() {
        return recordedTemp.size();
    }

    @Override
    public Object getItem(int position) {
        return recordedTemp.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MyHolder myHolder;
        if(convertView == null){
            convertView = View.inflate(context, R.layout.listitem_foodinspection, null);
            myHolder = new MyHolder(convertView);
            convertView.setTag(myHolder);
        }else{
            myHolder = (MyHolder) convertView.getTag();
        }
        // Numbers come from the position: after deleting row 2 of 3, the old third row is rebound
        // and shows 2.
        myHolder.counter.setText(String.valueOf(position + 1));
        // The unit label is always the centigrade string.
        String temperature = recordedTemp.get(position).getTemp() + " " + context.getString(R.string.centigrade);
        myHolder.temperature.setText(temperature);
        // The listener captures this bind's position; notifyDataSetChanged rebinds the rows, so
        // each button gets its new position.
        myHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordedTemp.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }


    class MyHolder {

        private TextView counter;
        private TextView temperature;
        private ImageView delete;

        MyHolder(View view) {
            counter = (TextView) view.findViewById(R.id.count);
            temperature = (TextView) view.findViewById(R.id.text);
            delete = (ImageView) view.findViewById(R.id.deleteBtn);
        }
    }
}
