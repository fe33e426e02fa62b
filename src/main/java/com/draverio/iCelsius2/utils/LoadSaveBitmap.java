/*
 * Saves, loads and deletes one PNG bitmap file whose location is set through chained setters.
 * setFileName, setDirectory and setExternal only record values and return this, so they must be
 * called before save, loadBitmap or deleteFile. Each of those three resolves the path through
 * createFile. Failures are printed rather than thrown: save reports nothing, and loadBitmap
 * returns null.
 */
package com.draverio.iCelsius2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * class to load,save bitmaps in internal or external storage with different configurations
 */
public class LoadSaveBitmap {
    private String fileName;
    private String directoryName;
    /**
     * False by default, which selects the app's private internal storage.
     */
    private boolean external;
    private Context context;

    public LoadSaveBitmap(Context context) {
        this.context = context;
    }

    public LoadSaveBitmap setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public LoadSaveBitmap setDirectory(String directoryName) {
        this.directoryName = directoryName;
        return this;
    }

    public LoadSaveBitmap setExternal(boolean external) {
        this.external = external;
        return this;
    }

    /**
     * method to save Bitmap
     *
     * @param bitmap  bitmap
     * @param quality image quality
     */
    public void save(Bitmap bitmap, int quality) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(createFile());
            // The format is always PNG, which is lossless, so Android ignores the quality
            // argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally so the file handle is released even when compress
            // throws.
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * method to save Bitmap
     *
     * @param bitmap               bitmap
     * @param quality              image quality
     * @param smallNavigationImage true to compress the bitmap to 250,320, to save memory
     */
    public void save(Bitmap bitmap, int quality, boolean smallNavigationImage) {
        if (smallNavigationImage)
            bitmap = Bitmap.createScaledBitmap(bitmap, 250, 320, false);

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(createFile());
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Create or retrieve file if exist
    private File createFile() {
        File myDir;
        if (external) {
            // A subfolder of the shared public Pictures directory, named by directoryName.
            myDir = getAlbumStorageDir(directoryName); // External file system
        } else {
            // getDir with MODE_PRIVATE returns a directory under the app's internal data and
            // creates it when it is absent.
            myDir = context.getDir(directoryName, Context.MODE_PRIVATE); // Internal storage
        }

        // A failure to create the directory is only logged; the File is still returned, and
        // opening a stream on it then fails and is caught by the caller.
        if (!myDir.exists() && !myDir.mkdirs()) {
            Log.e("LoadSaveBitmap", "error creating directory " + directoryName);
        }
        return new File(myDir, fileName);
    }

    /**
     * Get a file path from a user-defined album name
     */
    private File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
    }

    public Bitmap loadBitmap() {
        FileInputStream inputStream = null;
        Bitmap bm;
        try {
            inputStream = new FileInputStream(createFile());
            // decodeStream returns null for data it cannot decode, so null comes back both for
            // unreadable content and for a missing file.
            bm = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            bm = null;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bm;
    }

    public boolean deleteFile() {
        // createFile also creates the directory if it is missing, so a delete can leave an empty
        // directory behind. The call returns false when the file did not exist or could not be
        // removed.
        return createFile().delete();
    }

}
