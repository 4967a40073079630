// Stand-in for the Google Maps add-on (API v1) Projection: turns a GeoPoint into screen pixels of a MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
  /** Fills out (or a new Point when out is null) with the pixel position of in, and returns it. */
  Point toPixels(GeoPoint in, Point out);
}
