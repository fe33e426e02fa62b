/*
 * Supplies NavDirections for the three navigation actions that leave the dashboard. Each static
 * method wraps one action ID in an ActionOnlyNavDirections that carries no arguments, ready to be
 * passed to a NavController.
 */
package com.draverio.iCelsius2.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.draverio.iCelsius2.R;

public class DashboardFragmentDirections {
  /**
   * Private so the class only serves its static factory methods.
   */
  private DashboardFragmentDirections() {
  }

  public static NavDirections actionBottomNavigationDashboardToConfigureFragment1() {
    return new ActionOnlyNavDirections(R.id.action_bottomNavigation_dashboard_to_configureFragment1);
  }

  public static NavDirections actionBottomNavigationDashboardToSensorInfoFragment() {
    return new ActionOnlyNavDirections(R.id.action_bottomNavigation_dashboard_to_sensorInfoFragment);
  }

  public static NavDirections actionBottomNavigationDashboardToGraphFragment() {
    return new ActionOnlyNavDirections(R.id.action_bottomNavigation_dashboard_to_graphFragment);
  }
}
