/*
 * Draws one game card as a custom View: a light rounded frame inset by a shadow margin, the
 * creative bitmap near its top-left corner, the game name and description under the image, and a
 * green "Play" button right-aligned below the image. The constructor scales every base size once
 * by the given factor. onDraw rebuilds the draw rects from the current width and height on each
 * pass, then paints frame, image, text and button in that order, so each layer lies over the
 * previous one. refreshBitmap swaps the image and requests a redraw, and a click opens the game
 * URL through an ACTION_VIEW intent.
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
import android.util.Log;
import android.view.View;

import com.jalvedex.cross.internal.NewPanelActivity;
import com.jalvedex.cross.utils.ScaleRect;
import com.jalvedex.cross.utils.Utils;

public class MajorADView extends View{
	/**
	 * gameName and gameDesc must be non-null, since drawGameText measures gameName with length()
	 * and draws both strings.
	 */
	private String gameUrl, gameName, gameDesc;//the game info
	private Bitmap bitmap;//creative image bitmap
	
	/*layout*/
	private ScaleRect imageRect = new ScaleRect(421,206);//ImageRect
	private ScaleRect buttonRect = new ScaleRect(93,43);//Button Rect
	
	private int imagePadding = 13;//distance between view`s edge and CREATIVE square
	/**
	 * Replaced in the constructor by the scaled value, and used as the inset of the frame from
	 * every edge of the view.
	 */
	private int blurRadius = NewPanelActivity.w_shadow;
	private int gameNameTextSize = 22;
	private int gameIntroTextSize = 16;
	private int playTextSize = 25;
	
	private RectF viewDrawRect,imageDrawRect;
	private Rect buttonDrawRect;
	
	/**
	 * One Paint is shared by every draw step and every frame. Settings from drawPlayButton, such
	 * as the shadow layer and anti-alias, are still set when the next onDraw paints the frame and
	 * text.
	 */
	Paint paint = new Paint();
	
	public MajorADView(Context context,Bitmap b,String url,String name,String desc,float scale){
		super(context);
		this.bitmap = b;
		this.gameName = name;
		this.gameUrl = url;
		this.gameDesc = desc;
		
		Log.d("APP FLOOD","scale:"+scale);
		Log.d("APP FLOOD","before scale:"+getWidth());
		
		imageRect.setScale(scale);
		buttonRect.setScale(scale);
		
		Log.d("APP FLOOD","after scale:"+getWidth());
		
		// Each size is truncated to int after scaling. For example, at scale 1.5 the padding 13
		// becomes 19 and the play text size 25 becomes 37.
		imagePadding = (int)(imagePadding * scale);
		gameNameTextSize = (int)(gameNameTextSize * scale);
		gameIntroTextSize = (int)(gameIntroTextSize * scale);
		playTextSize = (int)(playTextSize * scale);
		
		blurRadius = (int)(NewPanelActivity.w_shadow * scale);
		
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// An activity is started only when Utils.isEmpty reports the URL as not empty;
				// otherwise the click does nothing.
				if(!Utils.isEmpty(gameUrl)){
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
				}
			}
		});
	}
	
	public void refreshBitmap(Bitmap b){
		this.bitmap = b;
		// postInvalidate can be called from any thread, and the new bitmap is picked up on the
		// next onDraw.
		this.postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d("APP FLOOD","majoradview "+this.getWidth()+":"+this.getHeight());
		// The rects are recomputed on every draw, so a change in the view's size is reflected
		// without any other hook.
		calculateDrawRects();
		drawBackFrame(canvas);
		// With no bitmap, the frame, text and button are still drawn, and the image area shows the
		// frame colour.
		if(bitmap != null)
			canvas.drawBitmap(bitmap, null, imageDrawRect, null);
		drawGameText(canvas);
		drawPlayButton(canvas);
	}
	
	private void calculateDrawRects(){
		int left = blurRadius;
		int top = blurRadius;
		// Equals getWidth() - blurRadius, leaving a blurRadius margin on both sides. For example,
		// width 480 and radius 5 give 5..475.
		int right = (getWidth()  + blurRadius) - blurRadius * 2;
		int bottom = (getHeight()  + blurRadius) - blurRadius * 2;
		viewDrawRect = new RectF(left,top,right,bottom);
		Log.d("APP FLOOD","view:"+left+":"+right);
		// The image sits imagePadding inside the frame corner. With a radius of 5, padding 13 and
		// scale 1, it runs from (18,18) to (439,224).
		imageDrawRect = new RectF(left + imagePadding,top+ imagePadding,left+imagePadding+imageRect.getW(),top+imagePadding+imageRect.getH());
		// The button is placed imagePadding below the image and shares its right edge. Continuing
		// the example, it spans x 346..439 and y 237..280.
		int buttonLeft = (int) (imageDrawRect.right - buttonRect.getW());
		int buttonTop = (int) (imageDrawRect.bottom+ imagePadding);
		int buttonRight = (int) imageDrawRect.right;
		int buttonBottom = buttonTop + buttonRect.getH();
		buttonDrawRect = new Rect(buttonLeft,buttonTop,buttonRight,buttonBottom);
	}
	private void drawBackFrame(Canvas canvas){
		paint.setColor(0xfff7f8fd);
		paint.setStyle(Style.FILL);
		// The corner radius of 3 px is not scaled.
		canvas.drawRoundRect(viewDrawRect, 3, 3, paint);
	}
	
	private void drawGameText(Canvas canvas){
		paint.setColor(0xff555f74);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(gameNameTextSize);
		paint.setTextAlign(Align.LEFT);
		Rect rect = new Rect();
		paint.getTextBounds(gameName, 0, gameName.length(), rect);
		int textHeight = rect.height();

		// The name's baseline is the button top plus the text's measured height, so the name's top
		// lines up with the button's top, left-aligned with the image.
		canvas.drawText(gameName, imageDrawRect.left, buttonDrawRect.top + textHeight, paint);
		
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(gameIntroTextSize);
		// The description's baseline is the button's bottom, so both text lines fill the button's
		// vertical band to its left. Typeface and size are reset here, but the alignment set above
		// still applies.
		canvas.drawText(gameDesc, imageDrawRect.left, buttonDrawRect.bottom, paint);
	}
	
	private void drawPlayButton(Canvas canvas){
		GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP,new int[]{0xff628b00,0xffaed428});
		gd.setCornerRadius(3);
		gd.setBounds(buttonDrawRect);
		gd.draw(canvas);
		paint.setColor(0xffeff1f4);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Align.CENTER);
		paint.setShadowLayer(2,0,-1, 0xff457100);
		paint.setTextSize(playTextSize);
		FontMetrics fm = paint.getFontMetrics();
		// Half the font's full height minus its bottom is how far the baseline must sit below the
		// centre to centre the glyphs vertically. For example, top -30 and bottom 8 give 38/2 - 8
		// = 11.
		int fontOffsetY = (int)(Math.ceil(fm.bottom - fm.top) / 2 - fm.bottom);
		canvas.drawText("Play", buttonDrawRect.centerX(), buttonDrawRect.centerY() + fontOffsetY, paint);
	}

}
