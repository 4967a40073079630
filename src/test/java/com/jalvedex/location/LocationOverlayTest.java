package com.jalvedex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.jalvedex.TestHost;
import com.jalvedex.core.LocationOverlay;
import com.jalvedex.core.ResourceIds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationOverlayTest {
  /** Canvas that notes the circles (x, y, radius, colour) and bitmaps drawn on it. */
  static final class Rec extends Canvas {
    final List<int[]> circles = new ArrayList<>();
    final List<Bitmap> bitmaps = new ArrayList<>();

    @Override
    public void drawCircle(float x, float y, float r, Paint p) {
      circles.add(new int[] {(int) x, (int) y, (int) r, p.getColor()});
    }

    @Override
    public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) {
      bitmaps.add(b);
    }

    @Override
    public void drawBitmap(Bitmap b, float left, float top, Paint p) {
      bitmaps.add(b);
    }
  }

  @After
  public void tearDown() {
    MyLocationOverlay.markerResource = "ic_maps_indicator_current_position_anim";
  }

  @Test
  public void drawsStockUntilItThrowsThenOwnCircleAndMarker() throws Exception {
    TestHost.start();
    MapView map = new MapView(TestHost.game, "key");
    map.layout(0, 0, 400, 400);
    LocationOverlay overlay = new LocationOverlay(TestHost.game, map);
    Location fix = new Location("gps");
    fix.setLatitude(0.0002);
    fix.setLongitude(-0.0003);
    fix.setAccuracy(50);
    overlay.onLocationChanged(fix);
    Point at = map.getProjection().toPixels(new GeoPoint(200, -300), null);

    Rec stock = new Rec();
    overlay.draw(stock, map, false);
    assertEquals(0, stock.circles.size());
    assertEquals(1, stock.bitmaps.size());

    // A device whose maps library finds a plain bitmap as its location dot: the stock drawing throws.
    MyLocationOverlay.markerResource = "ic_maps_indicator_current_position";
    Drawable own = TestHost.game.getResources().getDrawable(ResourceIds.drawableID("mylocation"), null);
    for (int i = 0; i < 2; i++) {
      Rec c = new Rec();
      overlay.draw(c, map, false);
      assertEquals(2, c.circles.size());
      // 50 m at the equator at zoom 17 (256 * 2^17 px for 40075 km) are about 42 px.
      for (int[] circle : c.circles) {
        assertEquals(at.x, circle[0]);
        assertEquals(at.y, circle[1]);
        assertEquals(42, circle[2], 2);
      }
      assertEquals(0xff6666ff, c.circles.get(0)[3]);
      assertEquals(0x186666ff, c.circles.get(1)[3]);
      assertEquals(1, c.bitmaps.size());
      assertEquals(own.getIntrinsicWidth(), c.bitmaps.get(0).getWidth());
      // Where the marker goes (Robolectric's default canvas ignores a drawable's bounds).
      Field f = LocationOverlay.class.getDeclaredField("locationDrawable");
      f.setAccessible(true);
      Rect r = ((Drawable) f.get(overlay)).getBounds();
      int w = own.getIntrinsicWidth() / 2, h = own.getIntrinsicHeight() / 2;
      assertEquals(new Rect(at.x - w, at.y - h, at.x + w, at.y + h), r);
      assertTrue(w > 0);
      // It stays self-drawn once the stock drawing failed, even where that would work again.
      MyLocationOverlay.markerResource = "ic_maps_indicator_current_position_anim";
    }
  }
}
