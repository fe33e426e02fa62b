/*
 * Holds the one int argument, recordingId, for the history detail screen, and turns it into a
 * Bundle and back for the Navigation component. fromBundle and toBundle both use -1 when the key
 * is absent. Builder edits its own copy of the map and build copies that into a new instance.
 * equals compares whether the key is present and the id value, and hashCode uses the id.
 */
package com.draverio.iCelsius2.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class HistoryDetailFragmentArgs implements NavArgs {
  /**
   * Raw map from the key "recordingId" to a boxed Integer; the raw type is why the methods
   * suppress unchecked warnings.
   */
  private final HashMap arguments = new HashMap();

  private HistoryDetailFragmentArgs() {
  }

  private HistoryDetailFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static HistoryDetailFragmentArgs fromBundle(@NonNull Bundle bundle) {
    HistoryDetailFragmentArgs __result = new HistoryDetailFragmentArgs();
    bundle.setClassLoader(HistoryDetailFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("recordingId")) {
      int recordingId;
      recordingId = bundle.getInt("recordingId");
      __result.arguments.put("recordingId", recordingId);
    } else {
      // An absent key is stored as -1, so getRecordingId on a bundle-made instance always has a
      // value to unbox.
      __result.arguments.put("recordingId", (int) -1);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public int getRecordingId() {
    return (int) arguments.get("recordingId");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("recordingId")) {
      int recordingId = (int) arguments.get("recordingId");
      __result.putInt("recordingId", recordingId);
    } else {
      __result.putInt("recordingId", (int) -1);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    HistoryDetailFragmentArgs that = (HistoryDetailFragmentArgs) object;
    // Key presence is compared before the values, so a present id never matches an absent one.
    if (arguments.containsKey("recordingId") != that.arguments.containsKey("recordingId")) {
      return false;
    }
    if (getRecordingId() != that.getRecordingId()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Standard 31-multiplier hash over the id, so id 5 gives 31 + 5 = 36; equal ids give equal
    // hashes, which fits equals.
    result = 31 * result + getRecordingId();
    return result;
  }

  @Override
  public String toString() {
    return "HistoryDetailFragmentArgs{"
        + "recordingId=" + getRecordingId()
        + "}";
  }

  /**
   * Copying the original's map in the constructor means changes made through the Builder never
   * reach the instance it came from.
   */
  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    public Builder(HistoryDetailFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public HistoryDetailFragmentArgs build() {
      HistoryDetailFragmentArgs result = new HistoryDetailFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setRecordingId(int recordingId) {
      this.arguments.put("recordingId", recordingId);
      return this;
    }

    @SuppressWarnings("unchecked")
    public int getRecordingId() {
      return (int) arguments.get("recordingId");
    }
  }
}
