/*
 * Landscape game card, built as a RelativeLayout that paints its own background: a rounded light
 * frame whose size comes from the scaled viewRect, with the creative bitmap placed inside it. The
 * constructor scales the sizes once and sets up a click that opens the game URL with ACTION_VIEW.
 * onDraw recomputes the rects on each pass before painting. refreshBitmap replaces the image and
 * requests a redraw.
 */
package com.jalvedex.cross.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvedex.cross.internal.NewPanelActivity;
import com.jalvedex.cross.utils.ScaleRect;
import com.jalvedex.cross.utils.Utils;

public class MajorADViewLandscape extends RelativeLayout{
	private String gameUrl, gameName, gameDesc;//the game info
	private Bitmap bitmap;//creative image bitmap
	
	/*layout*/
	private ScaleRect imageRect = new ScaleRect(454,222);//ImageRect
	/**
	 * Gives the frame's width and height directly, so the drawn frame does not follow the layout's
	 * measured size.
	 */
	private ScaleRect viewRect  = new ScaleRect(486,251);//Main Rect
	private ScaleRect buttonRect = new ScaleRect(93,43);//Button Rect
	
	private int imagePadding = 16;//distance between view`s edge and CREATIVE square
	private int blurRadius = NewPanelActivity.w_shadow;
	private int gameNameTextSize = 22;
	private int gameIntroTextSize = 16;
	private int playTextSize = 25;
	
	private RectF viewDrawRect,imageDrawRect;
	private Rect buttonDrawRect;
	private ImageView iv;
	
	Paint paint;
	
	public MajorADViewLandscape(Context context,Bitmap b,String url,String name,String desc,float scale){
		super(context);
		// A ViewGroup skips onDraw by default, so without this call neither the frame nor the
		// bitmap would be painted.
		setWillNotDraw(false);
        paint = new Paint();
		this.bitmap = b;
		this.gameName = name;
		this.gameUrl = url;
		this.gameDesc = desc;
		
		// Only the image and view rects are scaled. buttonRect stays at 93x43 and blurRadius stays
		// unscaled.
		imageRect.setScale(scale);
		viewRect.setScale(scale);
		
		// Each size is truncated after scaling. For example, padding 16 at scale 1.5 becomes 24.
		imagePadding = (int)(imagePadding * scale);
		gameNameTextSize = (int)(gameNameTextSize * scale);
		gameIntroTextSize = (int)(gameIntroTextSize * scale);
		playTextSize = (int)(playTextSize * scale);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// The intent is launched only when Utils.isEmpty reports gameUrl as not empty.
				if(!Utils.isEmpty(gameUrl)){
					intent.setData(Uri.parse(gameUrl));
					context.startActivity(intent);
				}
			}
		});
		
	}
	
	public void refreshBitmap(Bitmap b){
		this.bitmap = b;
		this.postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// A RelativeLayout draws its children after onDraw, so any child views appear over the
		// frame and image.
		super.onDraw(canvas);
		calculateDrawRects();
		drawBackFrame(canvas);
		// Without a bitmap, only the frame is painted.
		if(bitmap != null)
			canvas.drawBitmap(bitmap, null, imageDrawRect, null);
	}
	
	private void calculateDrawRects(){
		int left = blurRadius;
		int top = 0;
		// The frame size comes from viewRect, not from the layout's measured size. It starts
		// blurRadius from the left edge and flush with the top.
		int right = (left + viewRect.getW());
		int bottom = (top + viewRect.getH());
		viewDrawRect = new RectF(left,top,right,bottom);
		Log.d("APP FLOOD","view:"+left+":"+right);
		// With a radius of 5, padding 16 and scale 1, the frame spans 5..491 by 0..251 and the
		// image runs from (21,16) to (475,238).
		imageDrawRect = new RectF(left + imagePadding,top+ imagePadding,left+imagePadding+imageRect.getW(),top+imagePadding+imageRect.getH());
		// The button shares the image's right edge and sits one padding below it. In the example
		// above, that is x 382..475 and y 254..297.
		int buttonLeft = (int) (imageDrawRect.right - buttonRect.getW());
		int buttonTop = (int) (imageDrawRect.bottom+ imagePadding);
		int buttonRight = (int) imageDrawRect.right;
		int buttonBottom = buttonTop + buttonRect.getH();
		buttonDrawRect = new Rect(buttonLeft,buttonTop,buttonRight,buttonBottom);
	}
	private void drawBackFrame(Canvas canvas){
		paint.setColor(0xfff7f8fd);
		paint.setStyle(Style.FILL);
		canvas.drawRoundRect(viewDrawRect, 3, 3, paint);
	}
}
