/*
 * Describes the move from the history list to the detail screen as a NavDirections object that
 * holds the action id and an optional recordingId, which is packed into a Bundle under the same
 * key the detail screen's args read. Setting the id returns the same object so calls can be
 * chained.
 */
package com.draverio.iCelsius2.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.draverio.iCelsius2.R;

import java.util.HashMap;

public class HistoryFragmentDirections {
  private HistoryFragmentDirections() {
  }

  @NonNull
  public static ActionBottomNavigationHistoryToHistoryDetailFragment actionBottomNavigationHistoryToHistoryDetailFragment(
      ) {
    // The id is not set here. Until setRecordingId is called, getArguments sends -1 and
    // getRecordingId gives it.
    return new ActionBottomNavigationHistoryToHistoryDetailFragment();
  }

  /**
   * equals compares key presence, the id and the action id, and hashCode combines the id and the
   * action id.
   */
  public static class ActionBottomNavigationHistoryToHistoryDetailFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionBottomNavigationHistoryToHistoryDetailFragment() {
    }

    @NonNull
    public ActionBottomNavigationHistoryToHistoryDetailFragment setRecordingId(int recordingId) {
      // Returns this, so a chain such as the factory call followed by setRecordingId(7) sends 7.
      this.arguments.put("recordingId", recordingId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("recordingId")) {
        int recordingId = (int) arguments.get("recordingId");
        __result.putInt("recordingId", recordingId);
      } else {
        __result.putInt("recordingId", (int) -1);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_bottomNavigation_history_to_historyDetailFragment;
    }

    @SuppressWarnings("unchecked")
    public int getRecordingId() {
      // Unlike the getter in HistoryDetailFragmentArgs, this one checks for the key and returns -1
      // when it is absent, rather than unboxing a missing value.
      return arguments.containsKey("recordingId") ? (int) arguments.get("recordingId") : -1;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionBottomNavigationHistoryToHistoryDetailFragment that = (ActionBottomNavigationHistoryToHistoryDetailFragment) object;
      if (arguments.containsKey("recordingId") != that.arguments.containsKey("recordingId")) {
        return false;
      }
      if (getRecordingId() != that.getRecordingId()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + getRecordingId();
      // For example, id 7 gives 31 × (31 + 7) = 1178, plus the action id.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionBottomNavigationHistoryToHistoryDetailFragment(actionId=" + getActionId() + "){"
          + "recordingId=" + getRecordingId()
          + "}";
    }
  }
}
