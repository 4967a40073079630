package com.jalvedex.cross.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

/**
 * Dashed outline: a frame just inside the view's bounds, or, when line is true, one horizontal
 * line through its middle. Dashes and gaps are both dash pixels long.
 */
public class DashedLineView extends View {
	private Paint paint;
	private boolean line;

	public DashedLineView(Context context, int color, boolean line, int stroke, int dash) {
		super(context);
		this.line = line;
		paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setPathEffect(new DashPathEffect(new float[] { dash, dash }, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is centred on the path, so half of it is inset to stay inside the view.
		float half = paint.getStrokeWidth() / 2;
		if (line) {
			canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
		} else {
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, paint);
		}
	}
}
