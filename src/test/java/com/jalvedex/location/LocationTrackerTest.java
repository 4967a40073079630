package com.jalvedex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.jalvedex.TestHost;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.BestLocationListener;
import com.jalvedex.core.LocationTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTrackerTest.Geo.class)
public class LocationTrackerTest {
  /** Geocoder of this machine: any place has the two lines "lat N" and "lon E". */
  @Implements(Geocoder.class)
  public static class Geo {
    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
      Address a = new Address(Locale.US);
      a.setAddressLine(0, "lat " + lat);
      a.setAddressLine(1, "lon " + lon);
      return Collections.singletonList(a);
    }
  }

  static final class Listener implements BestLocationListener {
    final List<Location> fixes = new ArrayList<>();
    int resumes;

    @Override
    public void onBestLocation(Location l) {
      fixes.add(l);
    }

    @Override
    public void resumeMyLocation() {
      resumes++;
    }
  }

  private final LocationTracker tracker = LocationTracker.getInstance();
  private final List<Listener> used = new ArrayList<>();
  private ShadowLocationManager lm;

  @Before
  public void setUp() {
    TestHost.start();
    lm = shadowOf((LocationManager) AppContext.getApplicationContext().getSystemService("location"));
  }

  @After
  public void tearDown() {
    for (Listener l : used) tracker.unregister(l);
  }

  private Listener listener() {
    Listener l = new Listener();
    used.add(l);
    return l;
  }

  private static Location fix(String provider, float accuracy, long ageMs) {
    Location l = new Location(provider);
    l.setLatitude(1.5);
    l.setLongitude(2.5);
    l.setAccuracy(accuracy);
    l.setTime(System.currentTimeMillis() - ageMs);
    return l;
  }

  /** The fix that is (or reached a listener as) the best one: a copy of want. */
  private static void assertFix(Location want, Location got) {
    assertEquals(want.getTime(), got.getTime());
    assertEquals(want.getAccuracy(), got.getAccuracy(), 0);
  }

  private Location sent(Location l) {
    lm.simulateLocation(l);
    TestHost.idle();
    return l;
  }

  @Test
  public void registerSeedsListenerAndKeepsBestFix() throws Exception {
    Location gps = fix(LocationManager.GPS_PROVIDER, 0, 0);
    lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
    lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 50, 0));
    Listener l = listener();
    tracker.register(l);
    assertEquals(1, l.resumes);
    assertSame(gps, tracker.getPosition());
    assertSame(gps, l.fixes.get(l.fixes.size() - 1));
    assertTrue(lm.getLocationUpdateListeners().contains(tracker));

    sent(fix(LocationManager.GPS_PROVIDER, 20, 0));   // fresh but less accurate
    assertFix(gps, tracker.getPosition());
    Location tie = sent(fix(LocationManager.GPS_PROVIDER, 0, 299_700)); // as accurate, 4:59.7 old
    assertFix(tie, tracker.getPosition());
    sent(fix(LocationManager.GPS_PROVIDER, 0, 300_500));  // older than five minutes
    assertFix(tie, tracker.getPosition());
    Thread.sleep(600);                                     // the best one is now older than five minutes
    Location rough = sent(fix(LocationManager.GPS_PROVIDER, 500, 0));
    assertFix(rough, tracker.getPosition());
    assertFix(rough, l.fixes.get(l.fixes.size() - 1));

    assertEquals("lat 1.5, lon 2.5", tracker.getCurrentAddress());
    assertEquals("", tracker.getAddress(null));
  }

  @Test
  public void pauseAndResumeReRegisterOnlyPausedListeners() {
    Listener a = listener();
    Listener never = listener();
    tracker.register(a);
    tracker.pause(a);
    assertFalse(lm.getLocationUpdateListeners().contains(tracker));
    sent(fix(LocationManager.GPS_PROVIDER, 0, 0));
    assertTrue(a.fixes.isEmpty());

    tracker.pause(never);
    tracker.resume(never);
    assertEquals(0, never.resumes);
    tracker.resume(a);
    tracker.resume(a);
    assertEquals(2, a.resumes);
    Location next = sent(fix(LocationManager.GPS_PROVIDER, 0, 0));
    assertFix(next, a.fixes.get(a.fixes.size() - 1));
    assertTrue(never.fixes.isEmpty());

    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    TestHost.idle();
    assertEquals(AppContext.getString("gps_dis"), ShadowToast.getTextOfLatestToast());
  }
}
