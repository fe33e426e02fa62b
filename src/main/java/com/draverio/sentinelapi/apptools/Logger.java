package com.draverio.sentinelapi.apptools;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    private static final String TAG = "Logger";

    /**
     * Read once when the class loads, so later changes to the storage state are not seen by this
     * logger.
     */
    private static String state = Environment.getExternalStorageState();
    private static boolean isExternalStorageWritable; // Whether permission to write is permitted
    private static boolean isExternalStorageAvailable; //Whether you have permission to write and read. If you do not have access to R/W permission then you are not able to Write the log
    private static boolean isInitialized; //Whether logger is initialized or not
    public static boolean writeLog = true; // Make this false if you do not want to write to file
    private static File logFile; // File the log records are appended to

    private static SimpleDateFormat simpleDateFormat;

    /**
     * Each call opens the file in append mode and closes it again, so every record is on disk when
     * this returns.
     */
    public static void addRecordToLog(String logInfo) {
        if (isInitialized == false) {
            initializeLogger();
        }
        if (writeLog && isExternalStorageAvailable && isExternalStorageWritable) {
            // The timestamp follows the message, e.g. "Start" becomes "Start at: 14:03:07:045".
            logInfo += getFormattedTime();
            try {
                BufferedWriter writer= new BufferedWriter(new FileWriter(logFile, true));
                writer.write(logInfo + "\r\n");
                // After the "\r\n" this adds a platform line break, leaving a blank line between
                // records.
                writer.newLine();
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void initializeLogger()  {
        // Set first, so setup runs only once (until onDestroy) even if the steps below fail.
        isInitialized = true;
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss:SSS", Locale.ENGLISH);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            isExternalStorageWritable = true;
            isExternalStorageAvailable = true;
            try {
                String path = Environment.getExternalStorageDirectory().toString();
                File logDirectory = new File (path + "/Trace/SentinelAPI/Log");
                logDirectory.mkdirs(); // Make directories if not exists
                // Named with epoch milliseconds, so each logger start writes to a new file rather
                // than an older one.
                String logFileName = "SetinelTrace_Log_" + new Date().getTime() + ".txt";
                logFile = new File(logDirectory.toString(), logFileName);
                if (!logFile.exists()){
                    try {
                        if (logFile.createNewFile()) {
                            Log.i(TAG, "Logfile created at " + logFile.getPath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            isExternalStorageAvailable = true;
            isExternalStorageWritable = false;
            Log.i(TAG, "Write permission not available");
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            isExternalStorageWritable = false;
            isExternalStorageAvailable = false;
            Log.i(TAG, "External storage permission not available");
        }
    }

    private static String getFormattedTime() {
        // Relies on the format set in initializeLogger, which addRecordToLog always runs first.
        String formattedTime = simpleDateFormat.format(System.currentTimeMillis());
        return " at: " + formattedTime;
    }

    static void onDestroy() {
        logFile = null;
        isInitialized = false;
    }
}
