/*
 * Declares USD revenue tracking, pause and resume lifecycle hooks, named event logging, and an id
 * getter.
 */
package com.nordanix.plugins.adjust;

public interface IAdjust {

  void trackRevenueInUsd(final double value);

  void onPause();

  void onResume();

  void logEvent(final String name);

  String getAdid();

}
