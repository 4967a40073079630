/*
 * Map overlay that draws the device location with the library's default rendering. The first time
 * that rendering throws, the overlay switches for good to its own drawing: an accuracy circle and
 * a marker icon centered on the fix.
 */
package com.jalvedex.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

public final class LocationOverlay extends MyLocationOverlay {
	private Drawable locationDrawable;
	private int width;
	private int height;
	private Paint circlePaint;
	private Point centerPoint;
	private Point accuracyPoint;
	/**
	 * Set once the default drawing throws and never reset, so every later frame skips the default
	 * path.
	 */
	private boolean fallbackMode = false;

	public LocationOverlay(Context context, MapView view) {
		super(context, view);
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView view, Location location, GeoPoint point, long when) {
		if (!this.fallbackMode) {
			try {
				super.drawMyLocation(canvas, view, location, point, when);
				return;
			} catch (Exception e) {
				Logger.e("draw myLocation bug :%s", e.toString());
				this.fallbackMode = true;
			}
		}
		if (this.fallbackMode) {
			// The paint, the icon, its size and the reusable points are created on the first
			// fallback draw and reused for every later frame.
			if (this.locationDrawable == null) {
				this.circlePaint = new Paint();
				this.circlePaint.setAntiAlias(true);
				this.circlePaint.setStrokeWidth(2);

				this.locationDrawable = view.getContext().getResources().getDrawable(ResourceIds.drawableID("mylocation"));

				this.width = this.locationDrawable.getIntrinsicWidth();
				this.height = this.locationDrawable.getIntrinsicHeight();

				this.centerPoint = new Point();
				this.accuracyPoint = new Point();
			}

			Projection proj = view.getProjection();
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			float accuracy = location.getAccuracy();

			// Converts accuracy in meters to degrees of longitude, using the length of one degree
			// at this latitude. For example, if one degree spans 80000 m and accuracy is 40 m, the
			// edge point lies 0.0005 degrees west.
			float[] res = new float[1];
			Location.distanceBetween(lat, lon, lat, lon + 1, res);
			float degreeMeters = res[0];
			// GeoPoint takes microdegrees, hence the 1E6 factor.
			proj.toPixels(new GeoPoint((int) (lat * 1E6), (int) ((lon - accuracy / degreeMeters) * 1E6)), this.accuracyPoint);
			proj.toPixels(point, this.centerPoint);

			// The radius in pixels is the horizontal distance from the west edge point to the
			// center.
			int radius = this.centerPoint.x - this.accuracyPoint.x;
			// Draws an opaque outline, then a fill in the same RGB with a low alpha, both with the
			// same radius.
			this.circlePaint.setColor(0xff6666ff);
			this.circlePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(this.centerPoint.x, this.centerPoint.y, radius, this.circlePaint);
			this.circlePaint.setColor(0x186666ff);
			this.circlePaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(this.centerPoint.x, this.centerPoint.y, radius, this.circlePaint);

			// Centers the icon on the fix using its intrinsic size.
			this.locationDrawable.setBounds(this.centerPoint.x - this.width / 2, this.centerPoint.y - this.height / 2,
					this.centerPoint.x + this.width / 2, this.centerPoint.y + this.height / 2);
			this.locationDrawable.draw(canvas);
		}
	}
}
