/*
 * Appends text lines to a file under the external storage folder ICelsius/Hex, named by the time
 * of initialization. Writing happens only while writeLog is true; the first write creates the
 * file, and closeFile makes the next write start a new one.
 */
package com.draverio.iCelsius2.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    /**
     * Read once at class load, so later mount or unmount changes are not seen.
     */
    private static final String state = Environment.getExternalStorageState();
    private static File logFile;
    private static boolean isInitialized;
    private static boolean writeLog = false;
    private static boolean isExternalStorageAvailable;
    private static boolean isExternalStorageWritable;

    private static void initializeLogger() {
        closeFile();

        // Set before the file is created, so a failed creation is not retried until closeFile
        // runs.
        isInitialized = true;

        // Day, month abbreviation and time to the second, so two initializations in one second
        // share a file.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd:MMM_HH:mm:ss", Locale.ENGLISH);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            isExternalStorageWritable = true;
            isExternalStorageAvailable = true;
            try {
                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();

                File folder = new File(extStorageDirectory + "/ICelsius/Hex");
                folder.mkdirs();

                String fileName = simpleDateFormat.format(new Date().getTime()) + ".txt";

                logFile = new File(folder.toString(), fileName);

                if (!logFile.exists())
                    logFile.createNewFile();

            } catch (Exception e) {

            }

        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            isExternalStorageAvailable = true;
            isExternalStorageWritable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            isExternalStorageAvailable = false;
            isExternalStorageWritable = false;
        }
    }

    public static void addRecordToLog(String message) {
        if (!writeLog) {
            return;
        }
        if (!isInitialized) {
            initializeLogger();
        }

        if (isExternalStorageAvailable && isExternalStorageWritable) {
            BufferedWriter bw;
            try {
                // Opened in append mode and closed on every call, so each line is written out
                // before the method returns; any error, including a missing file, is silently
                // dropped.
                bw = new BufferedWriter(new FileWriter(logFile, true));

                bw.write(message);
                bw.newLine();
                bw.flush();
                bw.close();

            } catch (Exception e) {

            }
        }
    }

    public static void closeFile() {
        logFile = null;
        isInitialized = false;
    }
}
