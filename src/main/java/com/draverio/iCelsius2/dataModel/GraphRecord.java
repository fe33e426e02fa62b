package com.draverio.iCelsius2.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 
 * datamodel
 * 
 * This class represents a single data point
 *
 */
public class GraphRecord {
	
	// unique id for the datapoint
	// id = -1 if new record
	private int dataId = -1;
	
	// temp
	private float data1;
	
	// temp
	private float data2 = 0;
	
	// unix time
	private long time;
	
	/**
	 * Constructor with id
	 */
	public GraphRecord(int id) {
		dataId = id;
	}
	
	/**
	 * Default Constructor
	 */
	public GraphRecord() {
	}
	
	/**
	 * get dataId
	 * @return int
	 */
	public int getId() {
		return dataId;
	}
	
	/**
	 * set dataId
	 * @param dataId
	 */
	public void setId(int dataId) {
		this.dataId = dataId;
	}
	
	/**
	 * get data1
	 * @return float
	 */
	public float getData1() {
		return data1;
	}
	
	/**
	 * set data1
	 * @param data1
	 */
	public void setData1(float data1) {
		this.data1 = data1;
	}
	
	/**
	 * get data2
	 * @return float
	 */
	public float getData2() {
		return data2;
	}
	
	/**
	 * set data2
	 * @param data2
	 */
	public void setData2(float data2) {
		this.data2 = data2;
	}
	
	/**
	 * get time
	 * @return long
	 */
	public long getTime() {
		return time;
	}
	
	/**
	 * set time
	 * @param time
	 */
	public void setTime(long time) {
		this.time = time;
	}
	
	/**
	 * construct datapoint class from db
	 * @param cursor
	 */
	public GraphRecord(Cursor cursor) {
		// set id
		this.dataId = cursor.getInt(cursor.getColumnIndex("recordingsID"));
		// set time
		this.time = cursor.getLong(cursor.getColumnIndex("time"));
		// set temp
		this.data1 = (float)cursor.getDouble(cursor.getColumnIndex("data1"));
		// Stored as a double and narrowed to float.
		this.data2 = (float)cursor.getDouble(cursor.getColumnIndex("data2"));
	}
	
	/**
	 * getContentValues
	 * @return ContentValues
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// These column names must match the ones read in the cursor constructor.
		values.put("data1", this.getData1());
		values.put("data2", this.getData2());
		
		values.put("time", this.getTime());
		// Writes dataId to the same column the cursor constructor reads it from, so an unsaved
		// record stores -1.
		values.put("recordingsID", this.getId());
        return values;
	}
	
	
	
}
