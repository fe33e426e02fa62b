/*
 * Keeps a process-wide handle to the application object and one private SharedPreferences store,
 * with typed write and read helpers over that store. onCreate sets both the static instance and
 * the store, so it must run before getInstance, updateSettings or settingsGet are used. Each
 * helper picks the matching SharedPreferences setter or getter from the runtime type of the value
 * it is given.
 */
package com.draverio.iCelsius2.application;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Set;

public class ICelsius extends Application {

    /**
     * Assigned in onCreate and null until then.
     */
    private static ICelsius instance;
    private SharedPreferences mSettingsShared;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        mSettingsShared = getSharedPreferences("iCelsiusNew", MODE_PRIVATE);
    }

    public static ICelsius getInstance(){
        return instance;
    }

    /**
     * Returns false without writing anything when the value's type is not one of the handled ones;
     * for example, a Double or a null falls through to the final else.
     */
    public boolean updateSettings(String key,Object obj){
        SharedPreferences.Editor editor=mSettingsShared.edit();
        if(obj instanceof String){
            editor.putString(key,(String)obj);
        }else if(obj instanceof Boolean){
            editor.putBoolean(key,(boolean)obj);
        }else if(obj instanceof Float){
            editor.putFloat(key,(float)obj);
        }else if(obj instanceof Integer){
            editor.putInt(key,(int)obj);
        }else if(obj instanceof Long){
            editor.putLong(key,(long)obj);
        }else if(obj instanceof Set<?>){
            Set<?> set=(Set<?>)obj;
            // Only the first element is type-checked, and an empty set is stored as it is.
            if (!set.isEmpty() && !(set.iterator().next() instanceof String)) {
                return false;
            }
            editor.putStringSet(key,(Set<String>) obj);
        }else{
            return false;
        }
        // apply commits asynchronously, so a true result means the write is queued, not that it is
        // already on disk.
        editor.apply();
        return true;
    }

    /**
     * The default's runtime type chooses the getter, so 0 reads an int and 0L reads a long; an
     * unhandled or null default returns null. A stored value of another type makes the
     * SharedPreferences getter throw ClassCastException.
     */
    public Object settingsGet(String key, Object defValue){
        if(defValue instanceof String){
            return mSettingsShared.getString(key,(String)defValue);
        }else if(defValue instanceof Boolean){
            return mSettingsShared.getBoolean(key,(boolean)defValue);
        }else if(defValue instanceof Float){
            return mSettingsShared.getFloat(key,(float)defValue);
        }else if(defValue instanceof Integer){
            return mSettingsShared.getInt(key,(int)defValue);
        }else if(defValue instanceof Long){
            return mSettingsShared.getLong(key,(long)defValue);
        }else if(defValue instanceof Set<?>){
            return mSettingsShared.getStringSet(key,(Set<String>) defValue);
        }else{
            return null;
        }
    }
}
