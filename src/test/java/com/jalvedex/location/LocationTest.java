/*
 * Tests LocationTracker's choice of the best location, pausing and resuming its listeners, the
 * disabled-GPS toast, and how LocationOverlay draws under Robolectric. Geo replaces the Geocoder
 * so addresses are predictable, and Listener records the locations and resume calls the tracker
 * sends it. Locations go in through the shadow LocationManager, and the main looper is idled so
 * they are delivered before the assertions. The tracker is a shared singleton, so every listener
 * made by listener() is unregistered after each test.
 */
package com.jalvedex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.jalvedex.TestHost;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.BestLocationListener;
import com.jalvedex.core.LocationOverlay;
import com.jalvedex.core.LocationTracker;
import com.jalvedex.core.ResourceIds;

import java.lang.reflect.Field;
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
@Config(shadows = LocationTest.Geo.class)
public class LocationTest {
  /** Geocoder: any place has the lines "lat N" and "lon E". */
  @Implements(Geocoder.class)
  public static class Geo {
    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
      // The two lines come back from the tracker joined as "lat 1.5, lon 2.5".
      Address a = new Address(Locale.US);
      a.setAddressLine(0, "lat " + lat);
      a.setAddressLine(1, "lon " + lon);
      return Collections.singletonList(a);
    }
  }

  static final class Listener implements BestLocationListener {
    final List<Location> fixes = new ArrayList<>();
    int resumes;
    @Override public void onBestLocation(Location l) { fixes.add(l); }
    @Override public void resumeMyLocation() { resumes++; }
  }

  private static final String GPS = LocationManager.GPS_PROVIDER;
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
    // Unregistering every listener keeps the singleton tracker from carrying registrations into
    // the next test.
    for (Listener l : used) tracker.unregister(l);
  }

  private Listener listener() {
    used.add(new Listener());
    return used.get(used.size() - 1);
  }

  private static Location fix(String provider, float accuracy, long ageMs) {
    Location l = new Location(provider);
    l.setLatitude(1.5);
    l.setLongitude(2.5);
    l.setAccuracy(accuracy);
    // ageMs counts back from now, so 0 gives a fresh location.
    l.setTime(System.currentTimeMillis() - ageMs);
    return l;
  }

  /** got is want or the copy LocationManager delivered of it. */
  private static void assertFix(Location want, Location got) {
    assertEquals(want.getTime(), got.getTime());
    assertEquals(want.getAccuracy(), got.getAccuracy(), 0);
  }

  private Location sent(Location l) {
    lm.simulateLocation(l);
    // Idling the main looper delivers the update to the tracker before the caller asserts.
    TestHost.idle();
    return l;
  }

  @Test
  public void registerSeedsListenerAndKeepsBestFix() throws Exception {
    Location gps = fix(GPS, 0, 0);
    // The GPS location with accuracy 0 beats the network one at 50, so register seeds the listener
    // with that very instance.
    lm.setLastKnownLocation(GPS, gps);
    lm.setLastKnownLocation("network", fix("network", 50, 0));
    Listener l = listener();
    tracker.register(l);
    assertEquals(1, l.resumes);
    assertSame(gps, tracker.getPosition());
    assertSame(gps, l.fixes.get(l.fixes.size() - 1));

    // The rules traced below: a fresher but less accurate location loses while the best is under
    // five minutes old; an equally accurate newer one wins even at 4:58 old; one over five minutes
    // old is ignored; and once the best itself is over five minutes old, a fresh one wins even at
    // 500.
    sent(fix(GPS, 20, 0)); // fresh but less accurate
    assertFix(gps, tracker.getPosition());
    Location tie = sent(fix(GPS, 0, 298_000)); // as accurate, 4:58 old
    assertFix(tie, tracker.getPosition());
    sent(fix(GPS, 0, 300_500)); // older than five minutes
    assertFix(tie, tracker.getPosition());
    // tie was made 298 s old, so this waits about two more seconds.
    TestHost.waitFor(() -> System.currentTimeMillis() - tie.getTime() > 300_000); // now the best one is older than five minutes
    Location rough = sent(fix(GPS, 500, 0));
    assertFix(rough, tracker.getPosition());
    assertFix(rough, l.fixes.get(l.fixes.size() - 1));

    assertEquals("lat 1.5, lon 2.5", tracker.getCurrentAddress());
    // A null location gives an empty address rather than an exception.
    assertEquals("", tracker.getAddress(null));
  }

  @Test
  public void pauseAndResumeReRegisterOnlyPausedListeners() {
    Listener a = listener();
    Listener never = listener();
    tracker.register(a);
    tracker.pause(a);
    // Pausing the only listener takes the tracker off the LocationManager, so the next location
    // reaches nobody.
    assertFalse(lm.getLocationUpdateListeners().contains(tracker));
    sent(fix(GPS, 0, 0));
    assertTrue(a.fixes.isEmpty());

    // never was never registered, so pause and resume leave it alone: it gets no resume call and
    // no locations.
    tracker.pause(never);
    tracker.resume(never);
    assertEquals(0, never.resumes);
    tracker.resume(a);
    // register gave one resume call and the first resume another; the second resume, with a no
    // longer paused, adds none, so the count is 2.
    tracker.resume(a);
    assertEquals(2, a.resumes);
    Location next = sent(fix(GPS, 0, 0));
    assertFix(next, a.fixes.get(a.fixes.size() - 1));
    assertTrue(never.fixes.isEmpty());

    // Turning GPS off makes the tracker show the "gps_dis" string as a toast.
    lm.setProviderEnabled(GPS, false);
    TestHost.idle();
    assertEquals(AppContext.getString("gps_dis"), ShadowToast.getTextOfLatestToast());
  }

  /** Canvas that notes the circles (x, y, radius) and bitmaps drawn on it. */
  static final class Rec extends Canvas {
    final List<int[]> circles = new ArrayList<>();
    final List<Bitmap> bitmaps = new ArrayList<>();
    @Override public void drawCircle(float x, float y, float r, Paint p) { circles.add(new int[] {(int) x, (int) y, (int) r}); }
    @Override public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) { bitmaps.add(b); }
    @Override public void drawBitmap(Bitmap b, float x, float y, Paint p) { bitmaps.add(b); }
  }

  @Test
  public void drawsStockUntilItThrowsThenOwnCircleAndMarker() throws Exception {
    Context app = TestHost.game;
    MapView map = new MapView(app, "key");
    map.layout(0, 0, 400, 400);
    LocationOverlay overlay = new LocationOverlay(app, map);
    Location fix = new Location("gps");
    fix.setLatitude(0.0002);
    fix.setLongitude(-0.0003);
    fix.setAccuracy(50);
    overlay.onLocationChanged(fix); // as LocationManager hands it over
    // GeoPoint takes microdegrees, so 0.0002 and -0.0003 become 200 and -300, the same spot as the
    // location above.
    Point at = map.getProjection().toPixels(new GeoPoint(200, -300), null);

    Rec stock = new Rec();
    // The stock drawing puts one bitmap on the canvas and no circles.
    overlay.draw(stock, map, false);
    assertEquals(0, stock.circles.size());
    assertEquals(1, stock.bitmaps.size());

    // A device whose maps library finds a plain bitmap as its location dot: the stock drawing throws.
    MyLocationOverlay.markerResource = "ic_maps_indicator_current_position";
    Drawable own = app.getResources().getDrawable(ResourceIds.drawableID("mylocation"), null);
    // Two passes: the first right after the stock drawing fails, the second after the resource is
    // switched back, and both must be self-drawn.
    for (int i = 0; i < 2; i++) {
      Rec c = new Rec();
      overlay.draw(c, map, false);
      assertEquals(2, c.circles.size());
      // 50 m at zoom 17 (256 * 2^17 px for 40075 km) are about 42 px.
      for (int[] circle : c.circles) {
        assertEquals(at.x, circle[0]);
        assertEquals(at.y, circle[1]);
        assertEquals(42, circle[2], 2);
      }
      assertEquals(1, c.bitmaps.size());
      assertEquals(own.getIntrinsicWidth(), c.bitmaps.get(0).getWidth());
      // Where the marker goes (Robolectric's legacy canvas ignores bounds).
      Field f = LocationOverlay.class.getDeclaredField("locationDrawable");
      f.setAccessible(true);
      // The marker's bounds are centred on the location's pixel, extending half the intrinsic
      // width and height to each side.
      Rect r = ((Drawable) f.get(overlay)).getBounds();
      int w = own.getIntrinsicWidth() / 2, h = own.getIntrinsicHeight() / 2;
      assertEquals(new Rect(at.x - w, at.y - h, at.x + w, at.y + h), r);
      // Once failed, it stays self-drawn even where the stock drawing works again.
      MyLocationOverlay.markerResource = "ic_maps_indicator_current_position_anim";
    }
  }
}
