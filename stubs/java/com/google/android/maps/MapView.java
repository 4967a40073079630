// Stand-in for the Google Maps add-on (API v1) MapView: a View without tiles whose projection is a
// plain linear one (equal pixels per microdegree on both axes, 256 * 2^zoom pixels for 360 degrees)
// around the map's center, which sits in the middle of the view.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

public class MapView extends View {
  private final GeoPoint center = new GeoPoint(0, 0);
  private final int zoomLevel = 17;

  public MapView(Context context, String apiKey) {
    super(context); // no tiles are loaded, so the key is not used
  }

  public Projection getProjection() {
    final int centerX = getWidth() / 2;
    final int centerY = getHeight() / 2;
    final double pixelsPerE6 = 256.0 * (1 << this.zoomLevel) / 360e6;
    return new Projection() {
      @Override
      public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
          out = new Point();
        }
        out.x = centerX + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerE6);
        out.y = centerY - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerE6);
        return out;
      }
    };
  }
}
