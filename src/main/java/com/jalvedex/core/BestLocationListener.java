/*
 * Callbacks through which a location tracker hands out accepted fixes and asks a listener to
 * resume its location display.
 */
package com.jalvedex.core;

import android.location.Location;

public interface BestLocationListener {
  void onBestLocation(Location location);
  void resumeMyLocation();
}
