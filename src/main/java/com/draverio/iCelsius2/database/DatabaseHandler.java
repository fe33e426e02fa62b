/*
 * Opens the SQLite file on construction and keeps one writable connection, and each read and write
 * method reaches the database through getDb, which reopens that connection if it was closed.
 * Recording rows are mapped to and from HistoryRecordingModel, sample rows to and from
 * HistoryDataModel, and photo rows to and from RecordingImageModel, each column by column using
 * the names declared below. Samples and photos are fetched for one recording at a time by the
 * recordingId they carry. Any schema version change drops all three tables and recreates them
 * empty.
 */
package com.draverio.iCelsius2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draverio.iCelsius2.dataModel.history.HistoryDataModel;
import com.draverio.iCelsius2.dataModel.history.HistoryRecordingModel;
import com.draverio.iCelsius2.datamodel.RecordingImageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores recordings in one table, their samples in another and their photos in a third, linked
 * only by the recordingId value. There is no foreign key, so samples and photos must be removed by
 * hand when a recording is deleted.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHandler";
    //Database properties
    private static final int DATABASE_VERSION = 7; /*Database Version, change this whenever you update the database*/
    private static final String DATABASE_NAME = "iCelsiusDb";


    //Recording table properties
    private final String TABLE_RECORDING = "recodingTable";
    /**
     * These strings are the stored table and column names; onCreate runs only for a new database
     * file, so changing one needs a DATABASE_VERSION change, and that makes onUpgrade drop every
     * table.
     */
    private final String KEY_ID = "recordingId";
    private final String KEY_DISPLAY = "displayName";
    private final String KEY_RECORDING_NAME = "name";
    private final String KEY_PROBE_ID = "probeId";
    private final String KEY_PRODUCT_NAME = "productName";
    private final String KEY_START_TIME = "startTime";
    private final String KEY_END_TIME = "endTime";
    private final String KEY_NOTES = "notes";
    private final String KEY_DUAL = "dual";
    private final String KEY_CONNECTION_TYPE = "connectionType";
    private final String KEY_DEVICE_TYPE = "deviceType";
    private final String KEY_UNIT1 = "unit1";
    private final String KEY_UNIT2 = "unit2";
    private final String KEY_SENSOR_ID = "sensorId";
    private final String KEY_PROBE1_NAME = "probe1Name";
    private final String KEY_PROBE2_NAME = "probe2Name";


    //Data table properties
    private final String TABLE_DATA = "recordingDataTable";
    private final String KEY_DATA_ID = "id";
    /**
     * Holds the owning recording's KEY_ID value; the column has no index or unique constraint, so
     * one recording owns many sample rows.
     */
    private final String KEY_DATA_RECORDING_ID = "recordingId";
    private final String KEY_DATA_TEMP1 = "temp1";
    private final String KEY_DATA_TEMP2 = "temp2";
    private final String KEY_DATA_TIME = "time";

    //Image table properties: the photos of a recording and their notes
    private final String TABLE_IMAGE = "recordingImageTable";
    private final String KEY_IMAGE_ID = "id";
    /**
     * Same role as KEY_DATA_RECORDING_ID: the owning recording's id, written from the image
     * model's getForiegnId.
     */
    private final String KEY_IMAGE_RECORDING_ID = "recordingId";
    private final String KEY_IMAGE_FILE = "fileName";
    private final String KEY_IMAGE_NOTES = "notes";
    private final String KEY_IMAGE_DATE = "date";

    /**
     * Connection opened in the constructor; methods go through getDb instead of this field so that
     * a closed connection is reopened first.
     */
    private SQLiteDatabase db;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here runs onCreate or onUpgrade when needed, so constructing this class touches
        // the disk and, after a version change, empties every table.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The declared types give SQLite column affinity, so numbers that the add and update
        // methods put as strings are stored as INTEGER or, for the DOUBLE columns, REAL values.
        String recordCreate = "CREATE TABLE " + TABLE_RECORDING + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_DISPLAY + " TEXT," + KEY_PROBE_ID + " INTEGER," + KEY_PRODUCT_NAME + " TEXT," +
                KEY_START_TIME + " INTEGER," + KEY_END_TIME + " INTEGER," + KEY_DUAL + " INTEGER," +
                KEY_CONNECTION_TYPE + " INTEGER," + KEY_DEVICE_TYPE + " INTEGER," + KEY_UNIT1 + " TEXT," + KEY_UNIT2 + " TEXT," + KEY_SENSOR_ID + " INTEGER," + KEY_NOTES + " TEXT," +
                KEY_RECORDING_NAME + " TEXT," + KEY_PROBE1_NAME + " TEXT," + KEY_PROBE2_NAME + " TEXT" + ")";

        db.execSQL(recordCreate);

        String dataCreate = "CREATE TABLE " + TABLE_DATA + "(" + KEY_DATA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_DATA_RECORDING_ID + " INTEGER," + KEY_DATA_TEMP1 + " DOUBLE," + KEY_DATA_TEMP2 + " DOUBLE," + KEY_DATA_TIME + " INTEGER" + ")";
        db.execSQL(dataCreate);

        db.execSQL("CREATE TABLE " + TABLE_IMAGE + "(" + KEY_IMAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_IMAGE_RECORDING_ID + " INTEGER," +
                KEY_IMAGE_FILE + " TEXT," + KEY_IMAGE_NOTES + " TEXT," + KEY_IMAGE_DATE + " TEXT" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDING);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGE);
        // Every upgrade, from any old version, ends with three empty tables; no rows are carried
        // over.
        onCreate(db);
    }



    /**
     * Opens a connection when none exists or the current one is closed, and otherwise returns the
     * same object, so all callers share one connection.
     */
    private SQLiteDatabase getDb() {
        if (db != null) {
            if (!db.isOpen()) {
                db = getWritableDatabase();
            }
        } else {
            db = getWritableDatabase();
        }
        return db;
    }

    /************ Recording Table ********************/
    public HistoryRecordingModel addRecordingModel(HistoryRecordingModel recordingModel) {
        ContentValues values = new ContentValues();
        values.put(KEY_DISPLAY, recordingModel.getDisplayName());
        // Numbers are put as strings here; INTEGER affinity converts numeric text back to integers
        // when the row is stored.
        values.put(KEY_PROBE_ID, String.valueOf(recordingModel.getProbeId()));
        values.put(KEY_PRODUCT_NAME, recordingModel.getProductName());
        values.put(KEY_START_TIME, String.valueOf(recordingModel.getStartTime()));
        values.put(KEY_END_TIME, String.valueOf(recordingModel.getEndTime()));
        values.put(KEY_NOTES, recordingModel.getNotes());
        values.put(KEY_DUAL, String.valueOf(recordingModel.isDual() ? 1 : 0));
        values.put(KEY_CONNECTION_TYPE, String.valueOf(recordingModel.getConnectionType()));
        values.put(KEY_DEVICE_TYPE, String.valueOf(recordingModel.getDeviceType()));
        values.put(KEY_UNIT1, recordingModel.getUnit1());
        values.put(KEY_UNIT2, recordingModel.getUnit2());
        values.put(KEY_SENSOR_ID, recordingModel.getSensorId());
        values.put(KEY_RECORDING_NAME, recordingModel.getRecordingName());
        values.put(KEY_PROBE1_NAME, recordingModel.getProbe1Name());
        values.put(KEY_PROBE2_NAME, recordingModel.getProbe2Name());

        getDb().insert(TABLE_RECORDING, null, values);
        // Reads back the row with the highest recordingId to learn the id SQLite generated, since
        // AUTOINCREMENT gives each new row a larger id than any before it. The caller's model is
        // left unchanged; only the returned model carries the id.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_RECORDING + " ORDER BY " + KEY_ID + " DESC LIMIT 1", null);
        // Stays a blank model with id -1 if the query finds no row.
        HistoryRecordingModel insertedModel = new HistoryRecordingModel();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                insertedModel = getRecordingModel(cursor);
            }
            cursor.close();
        }
        return insertedModel;
    }

    public void updateRecordingModel(HistoryRecordingModel recordingModel) {
        ContentValues values = new ContentValues();
        values.put(KEY_DISPLAY, recordingModel.getDisplayName());
        values.put(KEY_PROBE_ID, String.valueOf(recordingModel.getProbeId()));
        values.put(KEY_PRODUCT_NAME, recordingModel.getProductName());
        values.put(KEY_NOTES, recordingModel.getNotes());
        values.put(KEY_START_TIME, String.valueOf(recordingModel.getStartTime()));
        values.put(KEY_END_TIME, String.valueOf(recordingModel.getEndTime()));
        values.put(KEY_DUAL, String.valueOf(recordingModel.isDual() ? 1 : 0));
        values.put(KEY_CONNECTION_TYPE, String.valueOf(recordingModel.getConnectionType()));
        values.put(KEY_DEVICE_TYPE, String.valueOf(recordingModel.getDeviceType()));
        values.put(KEY_UNIT1, recordingModel.getUnit1());
        values.put(KEY_UNIT2, recordingModel.getUnit2());
        values.put(KEY_SENSOR_ID, recordingModel.getSensorId());
        values.put(KEY_RECORDING_NAME, recordingModel.getRecordingName());
        values.put(KEY_PROBE1_NAME, recordingModel.getProbe1Name());
        values.put(KEY_PROBE2_NAME, recordingModel.getProbe2Name());

        // Matches on recordingId, so a model still holding -1 updates no rows; every listed column
        // is overwritten from the model as it is now, notes and names included.
        getDb().update(TABLE_RECORDING, values, KEY_ID + " = ?", new String[]{String.valueOf(recordingModel.getRecordingId())});
    }

    public List<HistoryRecordingModel> getAllRecordings() {
        List<HistoryRecordingModel> list = new ArrayList<>();
        // No ORDER BY, so the list comes in no guaranteed order, not sorted by start time.
        String selectQuery = "SELECT * FROM " + TABLE_RECORDING;
        Cursor cursor = getDb().rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HistoryRecordingModel recordingModel = getRecordingModel(cursor);
                    list.add(recordingModel);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    public HistoryRecordingModel getRecordingModel(int recordingId) {
        // Stays a blank model with recordingId -1 when no row has that id, so callers check for
        // -1, not null.
        HistoryRecordingModel recordingModel = new HistoryRecordingModel();
        String selectQuery = "SELECT * FROM " + TABLE_RECORDING + " WHERE " + KEY_ID + " = " + recordingId;
        Cursor cursor = getDb().rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                recordingModel = getRecordingModel(cursor);
            }
            cursor.close();
        }
        return recordingModel;
    }

    /**
     * Maps the cursor's current row by column name, so it works for any SELECT * on this table
     * whatever the column order; the caller must already have moved the cursor onto a row.
     */
    private HistoryRecordingModel getRecordingModel(Cursor cursor) {
        HistoryRecordingModel model = new HistoryRecordingModel();
        model.setConnectionType(cursor.getInt(cursor.getColumnIndex(KEY_CONNECTION_TYPE)));
        model.setDeviceType(cursor.getInt(cursor.getColumnIndex(KEY_DEVICE_TYPE)));
        model.setDisplayName(cursor.getString(cursor.getColumnIndex(KEY_DISPLAY)));
        // dual is stored as 1 or 0; any value other than 1 reads as false.
        model.setDual(cursor.getInt(cursor.getColumnIndex(KEY_DUAL)) == 1);
        model.setEndTime(cursor.getLong(cursor.getColumnIndex(KEY_END_TIME)));
        model.setProbeId(cursor.getInt(cursor.getColumnIndex(KEY_PROBE_ID)));
        model.setNotes(cursor.getString(cursor.getColumnIndex(KEY_NOTES)));
        model.setProductName(cursor.getString(cursor.getColumnIndex(KEY_PRODUCT_NAME)));
        model.setRecordingId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
        model.setSensorId(cursor.getLong(cursor.getColumnIndex(KEY_SENSOR_ID)));
        model.setStartTime(cursor.getLong(cursor.getColumnIndex(KEY_START_TIME)));
        model.setUnit1(cursor.getString(cursor.getColumnIndex(KEY_UNIT1)));
        model.setUnit2(cursor.getString(cursor.getColumnIndex(KEY_UNIT2)));
        model.setRecordingName(cursor.getString(cursor.getColumnIndex(KEY_RECORDING_NAME)));
        model.setProbe1Name(cursor.getString(cursor.getColumnIndex(KEY_PROBE1_NAME)));
        model.setProbe2Name(cursor.getString(cursor.getColumnIndex(KEY_PROBE2_NAME)));

        return model;
    }


    public void deleteRecordingModel(int recordingId) {
        // Samples are deleted first, then the recording row; photo rows for this id are left in
        // place, and deleteAllImageRecords removes them.
        deleteHistoryData(recordingId);
        getDb().delete(TABLE_RECORDING, KEY_ID + "=?", new String[]{String.valueOf(recordingId)});
    }


    /*************** Data Table*********************/
    public void addRecordingData(HistoryDataModel dataModel) {
        ContentValues values = new ContentValues();
        values.put(KEY_DATA_RECORDING_ID, String.valueOf(dataModel.getRecordingId()));
        // Each float is written as its decimal string, e.g. 23.5f becomes "23.5", and the DOUBLE
        // column stores it as REAL.
        values.put(KEY_DATA_TEMP1, String.valueOf(dataModel.getTemperature1()));
        values.put(KEY_DATA_TEMP2, String.valueOf(dataModel.getTemperature2()));
        values.put(KEY_DATA_TIME, String.valueOf(dataModel.getTime()));

        getDb().insert(TABLE_DATA, null, values);
    }



    public List<HistoryDataModel> getAllRecordingData(int recordId) {
        // recordId is quoted as text, e.g. recordingId='5'; SQLite applies the column's INTEGER
        // affinity to the literal before comparing, so it still matches the integer 5. An id with
        // no samples yields an empty list.
        String selectQuery = "SELECT * FROM " + TABLE_DATA + " WHERE " + KEY_DATA_RECORDING_ID + "=" + "'" + recordId + "'";
        Cursor cursor = getDb().rawQuery(selectQuery, null);
        List<HistoryDataModel> dataModels = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HistoryDataModel data = new HistoryDataModel();
                    data.setId(cursor.getInt(cursor.getColumnIndex(KEY_DATA_ID)));
                    // Taken from the argument instead of the row, since every matched row has this
                    // id.
                    data.setRecordingId(recordId);
                    // Read as double and narrowed back to float, matching the float values that
                    // addRecordingData wrote.
                    data.setTemperature1((float) cursor.getDouble(cursor.getColumnIndex(KEY_DATA_TEMP1)));
                    data.setTemperature2((float) cursor.getDouble(cursor.getColumnIndex(KEY_DATA_TEMP2)));
                    data.setTime(cursor.getLong(cursor.getColumnIndex(KEY_DATA_TIME)));
                    dataModels.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return dataModels;
    }
    /**
     * Removes every sample of one recording; its only caller is deleteRecordingModel.
     */
    private void deleteHistoryData(int recordId){
        getDb().delete(TABLE_DATA, KEY_DATA_RECORDING_ID + "=?", new String[]{String.valueOf(recordId)});
    }

    /*************** Image Table*********************/
    public RecordingImageModel addImageRecord(RecordingImageModel imageModel) {
        // insert returns the new row id as a long, or -1 on failure; it is cast to int and set on
        // the same object that is returned, so the caller's model gains its id.
        imageModel.setId((int) getDb().insert(TABLE_IMAGE, null, getImageValues(imageModel)));
        return imageModel;
    }

    public void updateImageRecord(RecordingImageModel imageModel) {
        getDb().update(TABLE_IMAGE, getImageValues(imageModel), KEY_IMAGE_ID + "=?", new String[]{String.valueOf(imageModel.getId())});
    }

    /**
     * Shared by add and update so both write the same four columns; the id is left out, so an
     * insert gets a generated one and an update keeps the existing one.
     */
    private ContentValues getImageValues(RecordingImageModel imageModel) {
        ContentValues values = new ContentValues();
        values.put(KEY_IMAGE_RECORDING_ID, imageModel.getForiegnId());
        values.put(KEY_IMAGE_FILE, imageModel.getFileName());
        values.put(KEY_IMAGE_NOTES, imageModel.getNotes());
        values.put(KEY_IMAGE_DATE, imageModel.getDate());
        return values;
    }

    public List<RecordingImageModel> getAllImageRecords(int recordingId) {
        List<RecordingImageModel> list = new ArrayList<>();
        Cursor cursor = getDb().rawQuery("SELECT * FROM " + TABLE_IMAGE + " WHERE " + KEY_IMAGE_RECORDING_ID + "=?", new String[]{String.valueOf(recordingId)});
        // A new cursor sits before the first row, so moveToNext alone visits every row, and an
        // empty result skips the loop.
        while (cursor.moveToNext()) {
            RecordingImageModel imageModel = new RecordingImageModel();
            imageModel.setId(cursor.getInt(cursor.getColumnIndex(KEY_IMAGE_ID)));
            imageModel.setForiegnId(recordingId);
            imageModel.setFileName(cursor.getString(cursor.getColumnIndex(KEY_IMAGE_FILE)));
            imageModel.setNotes(cursor.getString(cursor.getColumnIndex(KEY_IMAGE_NOTES)));
            imageModel.setDate(cursor.getString(cursor.getColumnIndex(KEY_IMAGE_DATE)));
            list.add(imageModel);
        }
        cursor.close();
        return list;
    }

    public void deleteAllImageRecords(int recordingId) {
        // Deletes only the rows; files named by fileName are not touched by this method.
        getDb().delete(TABLE_IMAGE, KEY_IMAGE_RECORDING_ID + "=?", new String[]{String.valueOf(recordingId)});
    }
}
