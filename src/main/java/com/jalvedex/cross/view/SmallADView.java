/*
 * Draws a small game card: the creative bitmap at a padded position, and under it an orange
 * gradient button labelled "Play " followed by the game name. Type 21 also gets a light rounded
 * back frame. The constructor picks the base sizes by type and scales them once, so onDraw only
 * reads fields. A click opens the URL with ACTION_VIEW, and refreshBitmap swaps the image and
 * requests a redraw.
 */
package com.jalvedex.cross.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.view.View;

import com.jalvedex.cross.utils.ScaleRect;
import com.jalvedex.cross.utils.Utils;

public class SmallADView extends View {
	private Bitmap bitmap = null;
	private int i_toTop = 15;
	private int h_imagetobutton =15;
	private int i_fromLeft = 15;
	private float scale = 1;
	private ScaleRect r_image = new ScaleRect(182,89);
	ScaleRect r_button = new ScaleRect(182,32);
	private int textSize = 20;
	/**
	 * Offsets the image and button from the top-left, and insets the frame on every side.
	 */
	public int w_shadow = 5;
	private int type;
	private String name;
	Paint paint;
	
	
	public SmallADView(Context context,Bitmap bitmap,final String url,String name,float scale,int type){
		super(context);
		this.bitmap = bitmap;
		this.scale = scale;
		this.name = name;
		this.type = type;
		// type 21 uses the larger layout with a back frame
		if(type == 21){
			i_toTop = (int)(15*scale);
			h_imagetobutton = i_toTop;
			i_fromLeft = (int)(15*scale);
			r_image.setScale(scale);
			r_button.setScale(scale);
			w_shadow = (int)(w_shadow *scale);
			textSize = (int)(20 * scale);
		}else{
			i_toTop = (int)(11*scale);
			h_imagetobutton = (int)(8*scale);
			i_fromLeft = (int)(8*scale);
			r_image = new ScaleRect(155,76);
			r_image.setScale(scale);
			r_button =new ScaleRect(155,25); 
			r_button.setScale(scale);
			w_shadow = (int)(w_shadow *scale);
			textSize = (int)(15 * scale);
		}
		paint = new Paint();
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// The intent is launched only when Utils.isEmpty reports the URL as not empty.
				if(!Utils.isEmpty(url)){
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
				}
			}
		});
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only type 21 paints a frame; other types draw the image and button over whatever lies
		// behind the view.
		if(type == 21){
		drawBackFrame(canvas);
		}
		drawADImage(canvas);
		drawPlayButton(canvas);
	}
	
	public void refreshBitmap(Bitmap b){
		this.bitmap = b;
		this.postInvalidate();
	}
	
	private void drawBackFrame(Canvas canvas){
		paint.setColor(0xffc2cde1);
		paint.setColor(0xfff7f8fd);
		paint.clearShadowLayer();
		paint.setStyle(Style.FILL);
		// The frame is inset 1 + w_shadow at the left and top, and 2 + w_shadow at the right and
		// bottom. With width 222 and w_shadow 5, it spans x 6..215.
		canvas.drawRoundRect(new RectF(new Rect(1+w_shadow,1+w_shadow,getWidth() - 2 - w_shadow, getHeight() - 2 - w_shadow)), 3, 3, paint);
		
	}
	
	private void drawADImage(Canvas canvas){
		// For type 21 at scale 1, the image runs from (20,20) to (202,109).
		RectF r = new RectF(i_fromLeft + w_shadow,i_toTop + w_shadow,i_fromLeft + r_image.getW() + w_shadow, i_toTop + r_image.getH() + w_shadow);
		if(bitmap != null)
		canvas.drawBitmap(bitmap,null, r, null);
	}
	
	private void drawPlayButton(Canvas canvas){
		GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP,new int[]{0xffd45000,0xfff27d00});
		gd.setCornerRadius(3);
		// The button starts h_imagetobutton below the image, at the same left edge. For type 21 at
		// scale 1, it spans (20,124) to (202,156).
		gd.setBounds(getRect(i_fromLeft + w_shadow, h_imagetobutton + i_toTop + r_image.getH() + w_shadow,r_button.getW(), r_button.getH()));
		gd.draw(canvas);
		String text ="Play "+ name;
		paint.setColor(0xffeff1f4);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Align.CENTER);
		paint.setShadowLayer(2,0,-1, 0xffa55e00);
		paint.setTextSize(textSize);
		FontMetrics fm = paint.getFontMetrics();
		// The baseline is pushed below the button centre by half the font height minus its bottom,
		// which centres the label vertically.
		int fontOffsetY = (int)(Math.ceil(fm.bottom - fm.top) / 2 - fm.bottom);
		canvas.drawText(text, gd.getBounds().centerX(), gd.getBounds().centerY() + fontOffsetY, paint);
	}
	/**
	 * Converts a left and top position with a width and height into a Rect.
	 */
	private Rect getRect(int left,int top,int w,int h){
		return new Rect(left,top,left+w,top+h);
	}
}
