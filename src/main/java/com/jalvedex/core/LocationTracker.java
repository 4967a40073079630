/*
 * Shares one location tracker that listens to all enabled providers while at least one listener is
 * active. It keeps the best fix, judged by age and accuracy, and pushes each accepted fix to the
 * active listeners. register subscribes to the providers and seeds from their last known fixes,
 * and unregister stops updates once the list is empty. pause sets a listener aside so that resume
 * can register it again. The best fix and the address lookup can be read at any time.
 */
package com.jalvedex.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class LocationTracker
  implements LocationListener
{
  /**
   * Created eagerly; getInstance always returns this object.
   */
  private static LocationTracker INSTANCE = new LocationTracker();
  /**
   * Null until the first non-null fix, and kept even after every listener unregisters.
   */
  private Location bestLocation;
  private ArrayList<BestLocationListener> listeners = new ArrayList(4);
  /**
   * Listeners removed by pause, which resume may register again; register removes their entry
   * here.
   */
  private ArrayList<BestLocationListener> pausedListeners = new ArrayList(4);

  /**
   * Stores the fix and hands it to each active listener in registration order; a null fix is
   * ignored.
   */
  private void onBestLocationChanged(Location location) {
    if (location != null) {
      this.bestLocation = location;
      location.getLatitude();
      location.getLongitude();
      for (int i = 0; i < this.listeners.size(); i++)
        this.listeners.get(i).onBestLocation(location);
    }
  }

  // Takes a fix younger than five minutes if it is at least as accurate,
  // or any such fix once the current best one is older than five minutes.
  private void updateLocation(Location location)
  {
    // The first non-null fix is always taken, and a null fix is always ignored.
    if ((location != null) && (this.bestLocation == null))
      onBestLocationChanged(location);
    else if (location != null)
    {
      Date date = new Date();
      // Ages are in milliseconds relative to now. For example, a fix taken two minutes ago has age
      // 120000 and is still usable.
      long newTime = date.getTime() - location.getTime();
      long curTime = date.getTime() - this.bestLocation.getTime();
      boolean canUseNew = newTime <= 300000L;
      boolean curIsOld = curTime > 300000L;

      boolean hasAccuracy = (location.hasAccuracy()) || (this.bestLocation.hasAccuracy());
      // True when only the new fix has an accuracy, or when both have one and the new radius is
      // not larger. A new fix without accuracy never counts when the best one has it. For example,
      // 20 m against 50 m passes.
      boolean moreAccurate = (hasAccuracy) && (((location.hasAccuracy()) && (!this.bestLocation.hasAccuracy())) || (((location.hasAccuracy()) || (!this.bestLocation.hasAccuracy())) && (location.getAccuracy() <= this.bestLocation.getAccuracy())));

      if ((hasAccuracy) && (moreAccurate) && (canUseNew)) {
        onBestLocationChanged(location);
      } else if ((canUseNew) && (curIsOld)) {
        onBestLocationChanged(location);
      }
    }
  }

  /**
   * Asks the geocoder for at most one address and joins its lines with a comma and space, so lines
   * A and B give "A, B". Returns an empty string for a null location, no match or a failed lookup.
   * The call blocks while the geocoder runs.
   */
  public String getAddress(Location location)
  {
	String address = "";
	if (location != null) {
      Geocoder geocoder = new Geocoder(AppContext.getApplicationContext(), Locale.getDefault());
      try {
        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        if (addresses.size() > 0) {

          int lastLineIndex = addresses.get(0).getMaxAddressLineIndex();
          address = "";
          for (int index = 0; index <= lastLineIndex; index++) {
            address = address + addresses.get(0).getAddressLine(index);
            if (index != lastLineIndex) {
              address = address + ", ";
            }
          }
        }
      }
      catch (Exception e) {
        Logger.e(e, "Failed in getAddress");
      }
    }
    Logger.i("Map view get addess:%s",address);
    return address;
  }

  public String getCurrentAddress() {
    return getAddress(this.bestLocation);
  }

  public static LocationTracker getInstance()
  {
	
    return INSTANCE;
  }

  public Location getPosition() {
    return this.bestLocation;
  }

  public void onLocationChanged(Location location)
  {
    
    updateLocation(location);
  }
  /**
   * Shows an info message whenever any provider is disabled.
   */
  public void onProviderDisabled(String provider) {

    Navigator.showInfo(AppContext.getString("gps_dis"));
    
  }

  public void onProviderEnabled(String provider)
  {
  }

  public void onStatusChanged(String provider, int status, Bundle extras)
  {
  }

  /**
   * Records the listener as paused only if it was active, then unregisters it, which stops updates
   * if it was the last one.
   */
  public void pause(BestLocationListener listener) {
    if (this.listeners.indexOf(listener) != -1 && this.pausedListeners.indexOf(listener) == -1) {
      this.pausedListeners.add(listener);
    }

    unregister(listener);
  }

  /**
   * Does nothing for a listener that is already active. Otherwise it asks the listener to resume
   * its location display and passes each enabled provider's last known fix through the usual
   * acceptance rule. It then subscribes this tracker to every provider with zero minimum time and
   * distance.
   */
  public synchronized void register(BestLocationListener listener) {
    if (this.listeners.indexOf(listener) == -1) {
      if (this.pausedListeners.indexOf(listener) != -1) {
        this.pausedListeners.remove(listener);
      }
      this.listeners.add(listener);

      LocationManager locationManager = (LocationManager)AppContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
      listener.resumeMyLocation();
     
      
      List<String> providers = locationManager.getProviders(true);
      for (int index = 0; index < providers.size(); index++) {
        String providerName = providers.get(index);
        if (locationManager.isProviderEnabled(providerName)) {
          updateLocation(locationManager.getLastKnownLocation(providerName));
        }
        locationManager.requestLocationUpdates(providerName, 0L, 0.0F, this);
      }
    }
  }

  /**
   * Only a paused listener is registered again; any other is left alone.
   */
  public void resume(BestLocationListener listener) {
	
	    if (this.pausedListeners.indexOf(listener) != -1)
	      register(listener);
	  
  }

  /**
   * Removing an unknown listener has no effect. Updates stop only when no active listeners remain,
   * and any failure while stopping them is swallowed.
   */
  public synchronized void unregister(BestLocationListener listener) {
    this.listeners.remove(listener);
    try {
      if (this.listeners.isEmpty()) {
        LocationManager locationManager = (LocationManager)AppContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
      }
    }
    catch (Exception e)
    {
    }
  }
}
