// Stand-in for the Google Maps add-on (API v1) MyLocationOverlay: keeps the last fix it is given as a
// LocationListener and, when the map draws it, draws that fix through drawMyLocation with the stock
// marker: the framework's pulsing location dot (a level list). It casts that drawable to
// LevelListDrawable, so on a device whose framework ships a plain bitmap under the name
// (markerResource) the stock drawing throws ClassCastException.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.LevelListDrawable;
import android.location.Location;
import android.location.LocationListener;

public class MyLocationOverlay implements LocationListener {
  /** Name of the framework drawable the device offers as the location dot. */
  public static String markerResource = "ic_maps_indicator_current_position_anim";

  private final Context context;
  private Location lastFix;

  public MyLocationOverlay(Context context, MapView mapView) {
    this.context = context;
  }

  @Override
  public void onLocationChanged(Location location) {
    this.lastFix = location;
  }

  /** Called by the map on each of its draws; draws the last fix, if any. */
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    if (shadow || this.lastFix == null) {
      return;
    }
    GeoPoint point = new GeoPoint((int) (this.lastFix.getLatitude() * 1E6), (int) (this.lastFix.getLongitude() * 1E6));
    drawMyLocation(canvas, mapView, this.lastFix, point, mapView.getDrawingTime());
  }

  protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
    int id = this.context.getResources().getIdentifier(markerResource, "drawable", "android");
    LevelListDrawable dot = (LevelListDrawable) this.context.getResources().getDrawable(id, null);
    // The dot pulses once a second: the draw time picks the level (0..10000), and so the frame.
    dot.setLevel((int) (when % 1000L) * 10);
    Point p = mapView.getProjection().toPixels(myLocation, null);
    int w = dot.getIntrinsicWidth();
    int h = dot.getIntrinsicHeight();
    dot.setBounds(p.x - w / 2, p.y - h / 2, p.x - w / 2 + w, p.y - h / 2 + h);
    dot.draw(canvas);
  }
}
