/*
 * Carries one temperature reading and turns it into a JSON request body, which getBody also logs.
 * The unit is quoted but not escaped, and temp is inserted raw, so it must already be numeric
 * text.
 */
package com.draverio.iCelsius2.datamodel;

import android.util.Log;

public class FoodInspectionDataModel {


	private String unit;
	private String temp;
	private long timestamp;


	public FoodInspectionDataModel(String unit, String temp, long timestamp) {
		this.unit = unit;
		this.temp = temp;
		this.timestamp = timestamp;
	}

	public String getTemp() {
		return temp;
	}


	public String getBody() {
		String postBody = "{" +
				           "\"unit\":\"" + unit + "\"," +
				           "\"temp\":" + temp + "," +
				           "\"timestamp\":" + timestamp +
				          "}";
		Log.e("Body", postBody);
		return postBody;
	}


}
