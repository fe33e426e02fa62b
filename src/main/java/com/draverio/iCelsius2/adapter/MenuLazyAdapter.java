/*
 * Renders each map in the list as a menu row with a white-tinted icon and a title, and reuses
 * recycled row views.
 */
package com.draverio.iCelsius2.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draverio.iCelsius2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuLazyAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, Object>> data;
	private ColorFilter filter;
	
	public MenuLazyAdapter(Activity a, ArrayList<HashMap<String, Object>> d) {
		activity = a;
		data = d;
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position, not the map, so a caller that needs a row's data must read the list
	 * itself.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = View.inflate(activity, R.layout.menu_item_layout, null);

		HashMap<String, Object> recordData = new HashMap<>();
		recordData = data.get(position);
		ImageView img = (ImageView) vi.findViewById(R.id.menuIcon);
		TextView menuTitle = (TextView) vi.findViewById(R.id.menuName);

		// Each map needs an Integer drawable id under "icon" and a String under "title"; if the
		// icon is missing, unboxing null throws NullPointerException.
		img.setImageResource((Integer)recordData.get("icon"));
		img.setColorFilter(Color.WHITE);
		// The first menu icon is shown rotated; a recycled row's rotation is reset for the others.
		img.setRotation(position == 0 ? 45 : 0);
		menuTitle.setText((String) recordData.get("title"));


		return vi;
	}
}
