/*
 * Paints a title bar: a dark fill, then a blue vertical gradient over the full bounds, with
 * CPConfig.PANEL_TOP_TEXT centred in bold white-grey text with a small shadow. The constructor
 * scales the text size, prepares the paints and gradient, computes the baseline offset once, and
 * sets the view id to NewPanelActivity.ID_TOP_TV. onDraw then only lays out the layers against the
 * current size.
 */
package com.jalvedex.cross.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.Log;
import android.view.View;

import com.jalvedex.cross.internal.CPConfig;
import com.jalvedex.cross.internal.NewPanelActivity;

public class PanelTitleBar extends View{
	int textSize = 25;
	Paint shadowPaint,bgPaint,textPaint;
	int fontOffsetY;
	GradientDrawable bgDrawable;
	public PanelTitleBar(Context context,float scale) {
		super(context);
		bgDrawable = new GradientDrawable(Orientation.BOTTOM_TOP,new int[]{0xff173d6a,0xff4098d8});
		setId(NewPanelActivity.ID_TOP_TV);
		textSize = (int)(textSize * scale);
		textPaint = new Paint();
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(0xffeff1f4);
		textPaint.setShadowLayer(2,0,-1, 0xff405d84);
		FontMetrics fm = textPaint.getFontMetrics();
		// Computed once, because the text size does not change later. For example, top -30 and
		// bottom 8 give an offset of 11 below the centre.
		fontOffsetY = (int)(Math.ceil(fm.bottom - fm.top) / 2 - fm.bottom);

		Log.d("APP FLOOD","font: "+fontOffsetY);
		shadowPaint= new Paint();
		shadowPaint.setColor(0xff002454);
		bgPaint = new Paint();
		bgPaint.setColor(0xff061130);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
		// The layers go dark fill, shadow fill, then the gradient with opaque colours over the
		// same bounds, with the text drawn last.
		canvas.drawRect(0, 0, getWidth(), getHeight() + 1, shadowPaint);
		bgDrawable.setBounds(0, 0, getWidth(), getHeight());
		bgDrawable.draw(canvas);
		canvas.drawText(CPConfig.PANEL_TOP_TEXT, getWidth() / 2, getHeight() / 2 + fontOffsetY, textPaint);
	}
}
